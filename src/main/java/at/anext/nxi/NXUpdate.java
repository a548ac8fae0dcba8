/*
 * Collects the objects and pages changed by one update, in the order they were added.
 */
package at.anext.nxi;

import java.util.LinkedList;

public class NXUpdate {
  private LinkedList<NXObject> objects = new LinkedList<NXObject>();
  private LinkedList<NXPage> pages = new LinkedList<NXPage>();

  /**
   * Each call builds a new array, so later adds do not change an array already returned.
   */
  public NXPage[] getUpdatedPages(){
    return pages.toArray(new NXPage[0]);
  }

  public NXObject[] getUpdatedObjects() {
    return objects.toArray(new NXObject[0]);
  }

  public void add(NXObject object){
    objects.add(object);
  }

  public void add(NXPage page){
    pages.add(page);
  }

}
