/*
 * One node in a page tree built from server data. It stores only uids of child pages and objects,
 * plus one ref per object, and resolves them through the shared NXCache singleton when asked.
 * Parsing rebuilds a page with clear, then addPage and addObject, each of which registers the item
 * with the cache before storing its uid. The collection queries walk child pages recursively
 * through the cache and collect results into sets. Display settings such as layout, colours, icon,
 * password and minimum height are plain properties with defaults.
 */
package at.anext.nxi;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * Page class definition to store the data retrieved from the server.
 */
public class NXPage {

    public enum Layout {
        automatic, vertical, absolute
    }

    private NXPage parent;
    /**
     * Child page uids in the order addPage was called; the same uid can appear twice if added
     * twice.
     */
    private LinkedList<String> pages = new LinkedList<String>();
    private LinkedList<String> objects = new LinkedList<String>();
    /**
     * Runs parallel to objects: addObject appends to both and clear empties both, so the nth ref
     * belongs to the nth object uid.
     */
    private LinkedList<String> references = new LinkedList<String>();
    private String uid = "";
    private String name = "";
    private String pageType = "";
    private String password = "";
    private String url = "";
    private Layout layout = Layout.automatic;
    private String icon = null;
    private String anim = null;
    private String bgurl;
    private String bgcolor;
    private boolean enableLogout = true;
    /**
     * Default kept when no valid minimum height is supplied.
     */
    private int minHeight = 800;

    public NXPage(String uid) {
        super();
        this.uid = uid;
    }

    public void setMinHeight(String v) {
        try {
            // Input such as "abc" or null throws, gets logged through NXI.log and leaves the
            // previous value in place.
            this.minHeight = Integer.parseInt(v);
        } catch (Exception exc) {
            NXI.log.error("", exc);
        }
    }

    public void setEnableLogout(boolean b) {
        this.enableLogout = b;
    }

    public boolean isEnableLogout() {
        return this.enableLogout;
    }

    public int getMinHeight() {
        return this.minHeight;
    }

    public void setAnim(String anim) {
        this.anim = anim;
    }

    public String getAnim() {
        return this.anim;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIcon() {
        return this.icon;
    }

    public void setBackgroundURL(String url) {
        this.bgurl = url;
    }

    public String getBackgroundURL() {
        return this.bgurl;
    }

    public void setBackgroundColor(String color) {
        this.bgcolor = color;
    }

    public String getBackgroundColor() {
        return this.bgcolor;
    }

    public void setLayout(String layout) {
        try {
            // valueOf is case sensitive and throws on an unknown name or null, and that exception
            // is swallowed. So "Vertical" or "" leaves the current layout unchanged.
            this.layout = Layout.valueOf(layout);
        } catch (Exception exc) {
        }
        if (this.layout == null) {
            this.layout = Layout.automatic;
        }
    }

    public boolean is(Layout layout) {
        return this.layout == layout;
    }

    public Layout getLayout() {
        return this.layout;
    }

    public String getURL() {
        return this.url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isPasswordSet() {
        // An empty string counts as no password, the same as null.
        return null != this.password && this.password.length() > 0;
    }

    public String getPageType() {
        return this.pageType;
    }

    public boolean isWebPage() {
        // Exact, case-sensitive match, so "WebPage" is not a web page.
        return "webpage".equals(this.pageType);
    }

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUid() {
        return this.uid;
    }

    public String getName() {
        return this.name;
    }

    protected void addPage(NXPage page) {
        // The page is registered with the cache first, so getPages and the recursive queries can
        // resolve the uid recorded on the next line.
        NXCache.get().update(page);
        this.pages.add(page.getUid());
    }

    public NXPage[] getPages() {
        // Resolves the stored uids through the cache, in addPage order.
        return NXCache.get().getPages(this.pages.toArray(new String[0]));
    }

    /**
     * Returns all objects uids including all sub-pages
     * @return Collection of unique uids
     */
    public Collection<String> getAllObjects() {
        // Depth first over every descendant page; the set drops uids shared by several pages.
        HashSet<String> set = new HashSet<String>();
        set.addAll(getObjects());
        for (String pageUid : pages) {
            set.addAll(NXCache.get().getPage(pageUid).getAllObjects());
        }
        return set;
    }

    public Collection<String> getAllObjectsAndPages() {
        HashSet<String> set = new HashSet<String>();
        set.addAll(getObjects());
        for (String pageUid : this.pages) {
            // Added once per child, so a page without children gets no root uid. With child A
            // holding child B, the result is this page's objects, the root uid, B, A and the
            // objects under A; this page's own uid is never included.
            set.add(NXCache.get().getRootPage().getUid()); // add special
                                                           // pseudo root page
            set.addAll(getAllChildPages(pageUid));
            set.add(pageUid);
            set.addAll(NXCache.get().getPage(pageUid).getAllObjects());
        }
        return set;
    }

    public Collection<String> getAllPages() {
        HashSet<String> set = new HashSet<String>();
        // Same page walk as getAllObjectsAndPages but without objects, and likewise empty for a
        // page with no children.
        for (String pageUid : this.pages) {
            set.add(NXCache.get().getRootPage().getUid()); // add special
                                                           // pseudo root page
            set.addAll(getAllChildPages(pageUid));
            set.add(pageUid);
        }
        return set;
    }

    /**
     * Returns every page below the given one but not that page itself; leaves are added without a
     * further recursive call.
     */
    private Collection<String> getAllChildPages(String pageUid) {
        HashSet<String> set = new HashSet<String>();
        for (NXPage page : NXCache.get().getPage(pageUid).getPages()) {
            if (page.getPages().length > 0) {
                set.addAll(getAllChildPages(page.getUid()));
            }
            set.add(page.getUid());
        }
        return set;
    }

    /**
     * Returns all object types including all sub-pages
     * @return Collection of unique types
     */
    public Collection<String> getAllTypes() {
        // Same depth-first walk as getAllObjects, gathering object types instead of uids.
        HashSet<String> set = new HashSet<String>();
        set.addAll(getTypes());
        for (String pageUid : pages) {
            set.addAll(NXCache.get().getPage(pageUid).getAllTypes());
        }
        return set;
    }

    public LinkedList<String> getObjects() {
        // Returns a copy, so callers can edit the result without touching the page.
        LinkedList<String> list = new LinkedList<String>();
        for (String uid : this.objects) {
            list.add(uid);
        }
        return list;
    }

    public LinkedList<String> getReferences() {
        // Copy of the refs in addObject order, matching getObjects position by position.
        LinkedList<String> list = new LinkedList<String>();
        for (String ref : this.references) {
            list.add(ref);
        }
        return list;
    }

    public LinkedList<String> getTypes() {
        LinkedList<String> list = new LinkedList<String>();
        for (String uid : this.objects) {
            // Each type comes from the cached definition of that uid. Null or empty types are
            // skipped and duplicates are kept, unlike getAllTypes.
            String type = NXCache.get().getObjDef(uid).getType();
            if (null != type && type.length() > 0) {
                list.add(type);
            }
        }
        return list;
    }

    protected void addObject(NXObjDef def) {
        // The definition is registered first so getTypes can look it up by uid; uid and ref are
        // appended together to keep both lists aligned.
        NXCache.get().update(def);
        this.objects.add(def.getUid());
        this.references.add(def.getRef());
    }

    @Override
    public String toString() {
        // Builds nested markup by embedding each child page's own toString output, for example
        // <page uid=1><4_4/><page uid=2></page></page>.
        StringBuilder sb = new StringBuilder();
        sb.append("<page uid=" + this.uid + ">");
        for (String uid : this.getObjects()) {
            sb.append("<" + uid + "/>");
        }
        for (String p : this.pages) {
            sb.append(NXCache.get().getPage(p));
        }
        sb.append("</page>");
        return sb.toString();
    }

    /**
     * Clears all internal objects and pages. Useful to start parsing a page
     * afresh.
     */
    public void clear() {
        // Only the three child lists are emptied; parent, name and display settings stay as they
        // were.
        this.pages.clear();
        this.objects.clear();
        this.references.clear();
    }

    public void setParent(NXPage page) {
        this.parent = page;
    }

    public NXPage getParent() {
        return this.parent;
    }

}
