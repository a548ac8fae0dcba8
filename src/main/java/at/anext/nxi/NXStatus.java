/*
 * Holds one named status reading with its timestamp and a map of string parameters, chiefly
 * "value", "id", "state" and "durability". The typed accessors read the "value" entry or a named
 * entry and convert it. Most of them catch any failure, log it at debug level and return a
 * default, so callers get 0, false or "" instead of an exception.
 */
package at.anext.nxi;

import at.anext.xtouch.XLog;

import java.util.HashMap;

public class NXStatus {
  private String key = "";
  private long timestamp = 0;
  private HashMap<String,NXValue> parameters = new HashMap<>();

  public NXStatus(String key, long timestamp) {
    this.key = key;
    this.timestamp = timestamp;
  }

  @Override
  public String toString() {
    return key + "/" + timestamp + "/" + parameters;
  }

  public String getKey() {
    return key;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void putParam(String key, NXValue value) {
    parameters.put(key, value);
  }

  /**
   * An empty or missing value string stays 0 without logging, while unparsable text is logged and
   * also gives 0.
   */
  public double doubleValue() {
    double value = 0;
    try {
      String v = getValue().value;
      if (v != null && v.length() > 0) {
        value = Double.parseDouble(getValue().value);
      }
    } catch (Exception e) {
      XLog.debug("could not parse(1) '" + getValue() + "'");
    }
    return value;
  }

  public NXValue getValue() {
    return parameters.get("value");
  }

  /**
   * An empty "id" string is read as 0, and non-numeric text throws NumberFormatException to the
   * caller.
   */
  public int getId() {
    return Integer.parseInt(parameters.get("id").toString().length()==0?"0":parameters.get("id").toString());
  }

  /**
   * Unlike getId and getDurability, an empty "state" string is not mapped to 0 and throws
   * NumberFormatException.
   */
  public int getState() {
    return Integer.parseInt(parameters.get("state").toString());
  }

  public int getDurability() {
    return Integer.parseInt(parameters.get("durability").toString().length() == 0 ? "0" : parameters.get("durability").toString());
  }

  public NXValue get(String param) {
    return parameters.get(param);
  }

  /**
   * Only the exact lowercase string "true" yields true, and a missing "value" entry is caught and
   * gives false.
   */
  public boolean booleanValue() {
    boolean value;
    try {
      value = "true".equals(getValue().value);
    } catch (Exception e) {
      XLog.debug("could not parse(2) '" + getValue() + "'");
      value = false;
    }
    return value;
  }

  public int intValue() {
    int value = 0;
    try {
      value = Integer.parseInt(getValue().value);
    } catch (Exception e) {
      XLog.debug("could not parse(3) '" + getValue() + "'");
      value = 0;
    }
    return value;
  }

  /**
   * A missing param entry raises NullPointerException inside the try, so the result is 0.
   */
  public int intValueFor(String param) {
    int value = 0;
    try {
      value = Integer.parseInt(get(param).value);
    } catch (Exception e) {
      XLog.debug("could not parse(4) '" + getValue() + "'");
      value = 0;
    }
    return value;
  }

  /**
   * A missing "value" entry leaves the default "" in place.
   */
  public String getUnit() {
    String unit = "";
    try {
      unit = getValue().unit;
    } catch (Exception e) {
      XLog.debug("could not parse(5) '" + getValue() + "'");
    }
    return unit;
  }

  public long longValue() {
    long value = 0;
    try {
      value = Long.parseLong(getValue().value);
    } catch (Exception e) {
      XLog.debug("could not parse(6) '" + getValue() + "'");
      value = 0;
    }
    return value;
  }

  public String stringValue() {
    String value = "";
    try {
      value = getValue().value;
    } catch (Exception e) {
      XLog.debug("could not parse(7) '" + getValue() + "'");
    }
    return value;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  /**
   * An absent parameter is caught and yields "".
   */
  public String stringValueFor(String string) {
    String value = "";
    try {
      value = get(string).value;
    } catch (Exception e) {
      XLog.debug("could not parse(8) '" + getValue() + "'");
    }
    return value;
  }

  public long longValueFor(String string) {
    long value = 0;
    try {
      value = Long.parseLong(get(string).value);
    } catch (Exception e) {
      XLog.debug("could not parse(9) '" + getValue() + "'");
      value = 0;
    }
    return value;
  }
}
