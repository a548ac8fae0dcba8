/*
 * Live state of one object keyed by uid, with one NXStatus per status name, created on the first
 * update of that name and reused on later ones.
 */
package at.anext.nxi;

import java.util.HashMap;
import java.util.Map;

/**
 * Object data.
 */
public class NXObject {

    private String uid = "";
    private HashMap<String, NXStatus> statusList = new HashMap<String, NXStatus>();

    public NXObject(String uid) {
        super();
        this.uid = uid;
    }

    public String getUid() {
        return this.uid;
    }

    /**
     * Returns null for a status name that has never been updated.
     */
    public NXStatus getStatus(String status) {
        return this.statusList.get(status);
    }

    public void updateStatus(String status, long timestamp,
            HashMap<String, NXValue> params) {
        // The existing entry is reused rather than replaced, so only its timestamp moves. Each
        // given param is then handed to putParam, and an empty map changes nothing but the
        // timestamp.
        NXStatus entry = this.statusList.get(status);
        if (entry == null) {
            entry = new NXStatus(status, timestamp);
            this.statusList.put(status, entry);
        }
        else {
            entry.setTimestamp(timestamp);
        }
        for (Map.Entry<String, NXValue> e : params.entrySet()) {
            entry.putParam(e.getKey(), e.getValue());
        }
    }

    @Override
    public String toString() {
        return "object: uid=" + this.uid + " statuslist=" + this.statusList;
    }
}
