/*
 * Filter and callback used for receiving object updates.
 */
package at.anext.nxi;

public interface NXUpdateListener {
  boolean accept(NXObject object);
  void update(NXObject object);
}
