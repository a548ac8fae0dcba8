/*
 * Keeps one process-wide, lazily created store of what the server has sent: types by identifier,
 * objects and pages by uid, object definitions by both uid and ref, and the root page. NXI fills
 * it from parsed responses, with types after a type read, changed objects from update polls and
 * the root page after a page read, and empties it on client-side logout. getPage differs from the
 * other lookups: an unknown uid yields a new page that is cached, not null.
 */
package at.anext.nxi;

import at.anext.xtouch.XLog;

import java.util.Collection;
import java.util.HashMap;

public class NXCache {

	private static NXCache instance;

	/**
	 * Created on the first call; clear() empties this same instance rather than replacing it.
	 */
	public static NXCache get() {
		if (instance == null) {
			instance = new NXCache();
		}
		return instance;
	}

	private NXPage rootPage;

	private HashMap<String, NXType> id2Type = new HashMap<String, NXType>();

	private HashMap<String, NXObject> uid2Object = new HashMap<String, NXObject>();

	private HashMap<String, NXObjDef> uid2ObjDef = new HashMap<String, NXObjDef>();

	private HashMap<String, NXObjDef> ref2ObjDef = new HashMap<String, NXObjDef>();

	private HashMap<String, NXPage> uid2Page = new HashMap<String, NXPage>();

	public boolean isPage(String uid) {
		return uid2Page.containsKey(uid);
	}

	/**
	 * An entry with a uid already present replaces the earlier one; a null element throws
	 * NullPointerException from getUid.
	 */
	public void update(NXObject... objects) {
		for (NXObject object : objects) {
			uid2Object.put(object.getUid(), object);
		}
	}

	public void update(NXType... types) {
		for (NXType type : types) {
			id2Type.put(type.getIdentifier(), type);
		}
	}

	public void update(NXPage... pages) {
		for (NXPage page : pages) {
			uid2Page.put(page.getUid(), page);
		}
	}

	/**
	 * Each definition goes into both maps, so a later definition sharing only its uid or only its
	 * ref replaces the earlier one under that key alone, and the two maps can then point to
	 * different definitions.
	 */
	public void update(NXObjDef... defs) {
		for (NXObjDef def : defs) {
			uid2ObjDef.put(def.getUid(), def);
			ref2ObjDef.put(def.getRef(), def);
		}
	}

	public NXObjDef getObjDef(String uid) {
		return uid2ObjDef.get(uid);
	}

	public NXObjDef getObjDefFromRef(String ref) {
		return ref2ObjDef.get(ref);
	}

	public NXPage getRootPage() {
		return rootPage;
	}

	/**
	 * An unknown uid makes a new NXPage(uid) and stores it, so repeated calls for the same uid
	 * return the same instance.
	 */
	public NXPage getPage(String uid) {
		NXPage page = uid2Page.get(uid);
		if (page == null) {
			page = new NXPage(uid);
			update(page);
		}
		return page;
	}

	public NXPage[] getPages(String[] uids) {
		NXPage[] pages = new NXPage[uids.length];
		for (int i = 0; i < uids.length; i++) {
			pages[i] = getPage(uids[i]);
		}
		return pages;
	}

	public void setRootPage(NXPage page) {
		rootPage = page;
	}

	public NXType getType(String id) {
		return id2Type.get(id);
	}

	/**
	 * Also drops the root page, so getRootPage returns null until the next successful page read.
	 */
	public void clear() {
		XLog.info("####### Clearing NXCache");
		rootPage = null;
		uid2Object.clear();
		uid2ObjDef.clear();
		ref2ObjDef.clear();
		uid2Page.clear();
		id2Type.clear();
	}

	/**
	 * Array order follows the collection's iteration order; uids not in the cache leave null
	 * entries.
	 */
	public NXObject[] getObjects(Collection<String> uids) {
		NXObject[] objects = new NXObject[uids.size()];
		int num = 0;
		for (String uid : uids) {
			objects[num++] = getObject(uid);
		}
		return objects;
	}

	public NXObject[] getObjects(String[] uids) {
		NXObject[] objects = new NXObject[uids.length];
		for (int i = 0; i < uids.length; i++) {
			objects[i] = getObject(uids[i]);
		}
		return objects;
	}

	public NXObject getObject(String uid) {
		return uid2Object.get(uid);
	}

}
