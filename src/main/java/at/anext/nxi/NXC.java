/*
 * Holds the string keys and values of the nxi protocol, plus four negative integer failure codes,
 * all as constants with no state. NXI builds request paths from several of them, such as LOGIN,
 * READ, PAGE, TYPE, WRITE, REGISTER, UNREGISTER, UPDATE, UIDS and INFO, and joins type lists with
 * SPLIT_TYPES. Other keys name the fields the parsers and model classes read and write.
 */
package at.anext.nxi;

public class NXC {

	public static final String ANIM = "anim";

	public static final String BGCOLOR = "bgcolor";

	public static final String BGURL = "bgurl";

	public static final String BOOLEAN = "bool";

	public static final String COMPATIBLE = "compatible";

	public static final String COUNTRY = "country";

	public static final String DATATYPE = "data";

	public static final String ENABLELOGOUT = "enablelogout";

	public static final String ENUM = "enum";

	public static final String EVENTLIST = "eventlist";

	public static final String EXPIRES = "expires";

	/**
	 * The failure codes are all negative and distinct: general -1, authorization -2, format -3, no
	 * view assigned -4.
	 */
	public static final int FAILCODE_AUTHORIZATION = -2;

	public static final int FAILCODE_FORMAT = -3;

	public static final int FAILCODE_GENERAL = -1;

	public static final int FAILCODE_NO_VIEW_ASSIGNED = -4;

	public static final String HANDLE = "handle";

	public static final String ICON = "icon";

	public static final String IDENTIFIER = "ident";

	public static final String ID_PAGE = "v8tech.oldxml.Page";

	public static final String ID_WEBPAGE = "an.nxiwebpage";

	/**
	 * NXI.doInfo sends this value alone as the whole request context, with no login token before
	 * it.
	 */
	public static final String INFO = "info";

	public static final String LANGUAGE = "lang";

	public static final String LAYOUT = "layout";

	public static final String LAYOUT_ABSOLUTE = "absolute";

	public static final String LAYOUT_VERTICAL = "vertical";

	public static final String LEFT = "left";

	/**
	 * LOGIN and LOGOUT form the second segment of a path that carries no token, e.g.
	 * "1234/login/user/<hash>" for timestamp 1234.
	 */
	public static final String LOGIN = "login";

	public static final String LOGOUT = "logout";

	public static final String MAX = "max";

	public static final String MIN = "min";

	public static final String MINHEIGHT = "minheight";

	public static final String NAME = "name";

	public static final String NUMBER = "num";

	public static final String OBJECT = "obj";

	public static final String OS = "os";

	public static final String OVERRIDE = "override";

	public static final String PAGE = "page";

	public static final String PAGETYPE = "pagetype";

	public static final String PAGETYPE_WEBPAGE = "webpage";

	public static final String PASSWORD = "password";

	public static final String RANGE = "range";

	/**
	 * READ is reused for every read: "token/read/page", "token/read/type/a,b", "token/read/<uid>"
	 * and "token/read?uids=a,b".
	 */
	public static final String READ = "read";

	public static final String REF = "ref";

	public static final String REGISTER = "register";

	public static final String RESPONSE = "response";

	/**
	 * Joins type identifiers into one path segment in NXI.doReadTypes, e.g. types {"a","b"} give
	 * "a,b".
	 */
	public static final String SPLIT_TYPES = ",";

	public static final String SPLIT_TYPE_UID = ":";

	public static final String STATUS = "status";

	public static final String STATUSLIST = "statuslist";

	public static final String STRING = "txt";

	public static final String STRUCTURE = "v8.structure";

	public static final String TEXT = "text";

	/**
	 * TIMESTAMP and TS hold the same value "ts", so both constants name the same key.
	 */
	public static final String TIMESTAMP = "ts";

	public static final String TIMEZONE = "timezone";

	public static final String TOKEN = "token";

	public static final String TOP = "top";

	public static final String TS = "ts";

	public static final String TYPE = "type";

	public static final String UID = "uid";

	/**
	 * Query parameter name for the comma-joined uid lists of the multi-object read and of
	 * register.
	 */
	public static final String UIDS = "uids";

	public static final String UNIT = "unit";

	public static final String UNREGISTER = "unregister";

	public static final String UPDATE = "update";

	public static final String URL1 = "url1";

	public static final String URL2 = "url2";

	public static final String USER = "user";

	public static final String VERSION = "version";

	public static final String WEBPAGE_URL = "url";

	public static final String WRITE = "write";

	public static final String nxi = "nxi";

}
