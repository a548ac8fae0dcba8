/*
 * Parameter of an event or status definition, holding a tag key, display name, data type string
 * and numeric range bounds.
 */
package at.anext.nxi;

/**
 * Parameter of an event or status definition.
 */
public class NXParameter {

    private String dataType;
    private String key;
    private String name;
    /**
     * The defaults span every finite double, so an unset bound does not restrict values.
     * -Double.MAX_VALUE is the lowest finite value, unlike Double.MIN_VALUE, which is the smallest
     * positive one.
     */
    private double rangeMax = Double.MAX_VALUE;
    private double rangeMin = -Double.MAX_VALUE;

    @Override
    public String toString() {
        // Formats as key/name/dataType, for example "val/Value/int".
        return this.key + "/" + this.name + "/" + this.dataType;
    }

    public String getDataType() {
        return this.dataType;
    }

    public String getKey() {
        return this.key;
    }

    public String getName() {
        return this.name;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRangeMax(double rangeMax) {
        this.rangeMax = rangeMax;
    }

    public void setRangeMin(double rangeMin) {
        this.rangeMin = rangeMin;
    }

    public double getRangeMax() {
        return this.rangeMax;
    }

    public double getRangeMin() {
        return this.rangeMin;
    }

}
