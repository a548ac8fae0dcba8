/*
 * Registry that links uids to handlers and page/object uid pairs to views. Handlers live in a flat
 * map keyed by uid. Views live in a nested map keyed first by page uid and then by object uid,
 * created per page as needed. clearViews drops every view but keeps all handlers.
 */
package at.anext.xtouch.activities;

import android.view.View;

import at.anext.xtouch.handlers.AbstractHandler;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Bridge {

    private HashMap<String,AbstractHandler> uid2handler = new HashMap<String, AbstractHandler>();
    private HashMap<String,Map<String,View>> pageUid2ObjUid2View = 
        new HashMap<String, Map<String,View>>();
	
    /**
     * Returns null for an unknown uid.
     */
    public AbstractHandler getHandlerFor(final String uid) {
		return uid2handler.get(uid);
	}
    
    public View getViewFor(final String pageUid, final String objUid) {
        final Map<String,View> views = pageUid2ObjUid2View.get(pageUid);
        return (views == null) ? null : views.get(objUid);
    }


    /**
     * Null handlers are ignored, and a second handler for the same uid replaces the first.
     */
    public void addHandlerFor(final String uid, final AbstractHandler handler) {
    	if (handler != null) {
                uid2handler.put(uid, handler);
    	}
    }

    /**
     * Creates the inner map for a page on its first view; a repeated object uid on the same page
     * overwrites the earlier view.
     */
    public void addViewFor(final String pageUid, final String objUid, 
            final View view) {
        Map<String,View> views = pageUid2ObjUid2View.get(pageUid);
        if (views == null) {
            views = new HashMap<String,View>();
            pageUid2ObjUid2View.put(pageUid, views);
        }
        views.put(objUid, view);
    }
    
    /**
     * Returns the map's live values view, so later additions show up in it.
     */
    public Collection<AbstractHandler> handlers() {
    	return uid2handler.values();
    }
    
    /**
     * Linear scan over all pages. If the same object uid is on several pages, the page returned
     * depends on HashMap iteration order. Returns null when no page has it.
     */
    public String getPageUidByObject(final String objuid) {
        for (final Map.Entry<String, Map<String,View>> e : pageUid2ObjUid2View.entrySet()) {
            if (e.getValue().containsKey(objuid)) {
                return e.getKey();
            }
        }
        return null;
    }

    public void clearViews() {
        pageUid2ObjUid2View.clear();
    }
}
