/*
 * Object definition read from a page, holding uid, ref, name and type strings, a position that
 * defaults to 20,20, and two optional URLs that the parser sets directly.
 */
package at.anext.nxi;

/**
 * Object definition
 */
public class NXObjDef {
    
    private String uid;
    private String name;
    private String ref;
    private String type;
    private boolean unique = false;
    public int left = 20;
    public int top = 20;
    public String url1 = null;
    public String url2 = null;

    NXObjDef(String uid, String ref, String type, String name) {
        super();
        this.uid = uid;
        this.name = name;
        this.ref = ref;
        // A colon after the first character marks the definition unique and cuts the type there,
        // so "Light:2" gives type "Light". A colon at index 0, or no colon, keeps the whole type
        // and leaves it not unique.
        int idx = type.indexOf(":");
        if (idx > 0) {
            this.type = type.substring(0, idx);
            this.unique = true;
        }
        else {
            this.type = type;
            this.unique = false;
        }
    }
    
    public String getRef() {
        return ref;
    }

    public String getName() {
        return this.name;
    }

    public String getType() {
        return this.type;
    }

    public String getUid() {
        return this.uid;
    }

    public boolean isUnique() {
        return this.unique;
    }
    
    @Override
    public String toString() {
        return this.uid + ":" + this.name;
    }
}
