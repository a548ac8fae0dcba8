/*
 * Immutable record of server information read from an info reply: operating system, version,
 * compatibility string and a timestamp, all fixed in the constructor.
 */
package at.anext.nxi;

import java.util.Date;

public class NXInfo {

    private String os;
    private String version;
    private String compatible;
    private long timestamp;

    public NXInfo(String os, String version, String compatible, long timestamp) {
        super();
        this.os = os;
        this.version = version;
        this.compatible = compatible;
        this.timestamp = timestamp;
    }
    
    public String getOS() {
        return this.os;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getVersion() {
        return this.version;
    }

    public String getCompatible() {
        return this.compatible;
    }

    @Override
    public String toString() {
        // Leaves out the compatible value and wraps the timestamp in Date, so the timestamp is
        // read as epoch milliseconds.
        return "info: os=" + this.os + " version=" + this.version + " timestamp="
                + new Date(this.timestamp);
    }

}
