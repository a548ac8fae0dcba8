/*
 * Describes a device type by its identifier plus two maps of event and status definitions, each
 * keyed by the definition's key. The list getters copy the map values into a TreeSet ordered by
 * definition name, so callers receive arrays sorted alphabetically.
 */
package at.anext.nxi;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class NXType {
  private Map<String, NXEvtDef> eventlist = new HashMap<>();
  private Map<String, NXEvtDef> statuslist = new HashMap<>();
  /**
   * Orders definitions by name only, so two definitions with equal names count as one in the
   * sorted sets.
   */
  private Comparator<NXEvtDef> comparator = new Comparator<NXEvtDef>() {
    @Override
    public int compare(NXEvtDef o1, NXEvtDef o2) {
      return o1.getName().compareTo(o2.getName());
    }
  };
  private String identifier;

  public NXType(String identifier) {
    this.identifier = identifier;
  }

  public String getIdentifier() {
    return identifier;
  }

  /**
   * A second definition with the same key replaces the first.
   */
  public void addEvent(NXEvtDef event) {
    eventlist.put(event.getKey(), event);
  }

  public void addStatus(NXEvtDef status) {
    statuslist.put(status.getKey(), status);
  }

  /**
   * Returns a newly built array sorted by name, and definitions sharing a name appear only once in
   * it.
   */
  public NXEvtDef[] getEventList() {
    TreeSet<NXEvtDef> set = new TreeSet<NXEvtDef>(comparator);
    set.addAll(eventlist.values());
    return set.toArray(new NXEvtDef[0]);
  }

  public NXEvtDef[] getStatusList() {
    TreeSet<NXEvtDef> set = new TreeSet<NXEvtDef>(comparator);
    set.addAll(statuslist.values());
    return set.toArray(new NXEvtDef[0]);
  }

  /**
   * Looks up by key, not by the name used for sorting.
   */
  public NXEvtDef getStatus(String status) {
    return statuslist.get(status);
  }

  @Override
  public String toString() {
    return "type: identifier=" + identifier + " eventlist=" + eventlist + " statuslist=" + statuslist;
  }
}
