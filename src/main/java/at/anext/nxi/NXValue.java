/*
 * A value string with its unit, both starting as "".
 */
package at.anext.nxi;

public class NXValue {
  public String value = "";
  public String unit = "";

  @Override
  public String toString() { return value; }
}
