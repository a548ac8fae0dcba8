/*
 * Client for the nxi server, used as a lazily created singleton that holds the config, the login
 * result, the register handle and the set of registered object uids. Each do method builds a
 * slash-separated context, turns it into a URL with config.createURL, and runs an NXRequest thread
 * that fetches it with a GET, parses the body, may update NXCache, then calls the handler on that
 * thread. Callers must call setConfig, then doLogin, before any method that reads
 * login.getToken(). A successful doRegister stores the handle and starts an NXUpdateThread;
 * doUpdate reuses one update request whose handler caches changed objects and notifies listeners.
 * A failed update, like doLogout, resets all client-side state and rebuilds the HTTP client.
 */
package at.anext.nxi;

import at.anext.xtouch.XLog;

import java.net.SocketTimeoutException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class NXI {

	public static long serverTimeOffset = 0;
	
	public static TimeZone serverTimeZone = TimeZone.getDefault();
	
	protected static NXLog log = new NXLog() {
		@Override
		public void debug(String message) {
			System.out.println(message);
		}
		@Override
		public void info(String message) {
			System.out.println(message);
		}
		@Override
		public void warn(String message, Exception e) {
			System.err.println(message);
			e.printStackTrace();
		}
		@Override
		public void warn(Exception e) {
			e.printStackTrace();
		}
		@Override
		public void error(String message, Throwable thrown) {
			System.err.println(message);
			thrown.printStackTrace();
		}
	};

	/**
	 * Replaces the static log used by every request from then on.
	 */
	public static void setLog(NXLog log) {
		NXI.log = log;
	}

	private static NXI instance;
	
	public static NXI get() {
		if (instance == null) {
			instance = new NXI();
			instance.init();
		}
		return instance;
	}
	
	private HttpClient httpClient;

	private NXLogin login;

	/**
	 * Register result; its token is the last path segment of update and unregister requests, and
	 * it stays null until a register response parses as OK.
	 */
	private NXRegister handle = null;

	private NXConfig config = null;

	/**
	 * Uids whose register call got an OK response; doRegister skips these, and both a new login
	 * and a client-side logout empty the set.
	 */
	private Set<String> registeredObjects = Collections.synchronizedSet(new HashSet<String>());

	private Collection<NXUpdateListener> listeners = Collections.synchronizedSet(new HashSet<NXUpdateListener>());
	
	private Collection<Runnable> postUpdateListeners = Collections.synchronizedSet(new HashSet<Runnable>());
	
	/**
	 * A Thread can only be started once, so doRegister replaces this with a new instance when it
	 * is stopping or stopped.
	 */
	private NXUpdateThread updateThread = new NXUpdateThread(this);

	private NXConnectionListener connectionListener = new NXConnectionListener() {
		
		@Override
		public void connectionLost(int cause, Exception e) {
			log.warn("connection lost: "+cause, e);
		}
	};
	
	public void setConnectionListener(NXConnectionListener connectionListener) {
		this.connectionListener = connectionListener;
	}
	
	/**
	 * One reusable request that doUpdate runs synchronously rather than as a new thread. Any
	 * response not reported OK, including the timeout and exception paths that call the handler
	 * with a null update, logs out client-side and reports connectionLost(0, null).
	 */
	private NXRequest<NXUpdate> updateRequest = new NXRequest<NXUpdate>(new NXResponseHandler<NXUpdate>() {
		public void handleAsync(NXResponse response, NXUpdate update) {
			if (response.isOK()) {
				NXObject[] objects = update.getUpdatedObjects();
				if (objects.length > 0) {
					NXCache.get().update(objects);
					notifyListeners(objects);
				}
			} else {
				logoutClientSide();
				connectionListener.connectionLost(0, null);
			}
		}
	}) {

		@Override
		NXUpdate parse(String text) {
			// A body starting with "{" goes to the JSON parser; anything else goes to the other
			// update parser.
			return text.startsWith("{") ? NXParser.parseUpdateJson(text, response) : NXParser.parseUpdate(text,response);
		}

		@Override
		public void update(String title, String context) {
			super.update(title, context);
			// Appends type=json with "&" if the URL already has a query and "?" otherwise, e.g.
			// ".../update/tok/" becomes ".../update/tok/?type=json".
			this.url += (this.url.contains("?")?"&":"?")+"type=json";
		}
	};

	/**
	 * Connect timeout 3000 ms, socket read timeout 20000 ms, HTTP/1.1, with only plain http on
	 * port 80 registered; a thread-safe connection manager backs the client because request
	 * threads share it. Called again after client-side logout to get a fresh client and clear
	 * login and handle.
	 */
	private void init() {
		
		final HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
		HttpConnectionParams.setSoTimeout(httpParameters, 20000);
		HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);
		httpClient = new DefaultHttpClient(cm, httpParameters);
		login = null;
		handle = null;
		
	}

	public void register(NXUpdateListener listener) {
		listeners.add(listener);
	}
	
	public void unregister(NXUpdateListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * These runnables run after every notifyListeners call, after all update listeners.
	 */
	public void register(Runnable postUpdateListener) {
		postUpdateListeners.add(postUpdateListener);
	}
	
	public void unregister(Runnable postUpdateListener) {
		postUpdateListeners.remove(postUpdateListener);
	}
	
	/**
	 * Listeners and post-update runnables are iterated over copies, so one may unregister during
	 * its update. Post-update runnables run once per call after all listeners, whether or not any
	 * object matched.
	 */
	protected synchronized void notifyListeners(NXObject... objects) {
		for (NXUpdateListener listener : listeners.toArray(new NXUpdateListener[0])) {
			for (NXObject object : objects) {
				if (listener.accept(object)) {
					listener.update(object);
				}
			}
		}
		for (Runnable r : postUpdateListeners.toArray(new Runnable[0])) {
			r.run();
		}
	}

	public NXPage getRootPage() {
		return NXCache.get().getRootPage();
	}

	/**
	 * Drops login, handle, registrations and update listeners (post-update runnables are kept),
	 * stops the update thread, clears the cache and rebuilds the HTTP client. Exceptions are only
	 * logged, so callers such as doLogout go on to send their request.
	 */
	private void logoutClientSide() {
		try {
			login = null;
			handle = null;
			registeredObjects.clear();
			listeners.clear();
			updateThread.stopMe();
			NXCache.get().clear();
			init();
		} catch (Exception e) {
			log.warn(e);
		}
	}
	
	/**
	 * Local state is cleared before the request is sent; the context uses only config values and
	 * the timestamp hash, not the login token, so it still works with login already null. Parse
	 * errors are logged and the result is always null.
	 */
	public void doLogout(NXResponseHandler<Void> handler) {

		logoutClientSide();
		log.debug("logging out");

		final String title = "Logout";
		final long ts = System.currentTimeMillis();
		String context = new StringBuilder()
			.append(ts).append("/")
			.append(NXC.LOGOUT).append("/")
			.append(config.getUsername()).append("/")
			.append(config.createHash(ts))
			.toString();

		new NXRequest<Void>(title, context, handler) {
			Void parse(String text) {
				try {
					NXParser.parseResponse(text, response);
				} catch (Exception e) {
					log.warn(e);
				}
				return null;
			}
		}.start();

	}
	
	/**
	 * Context is "<ts>/login/<username>/<hash of ts>". On OK the login, whose token later requests
	 * need, is stored and registrations are cleared so objects get registered again under the new
	 * session. The handler gets the parsed login even when the response is not OK.
	 */
	public void doLogin(NXResponseHandler<NXLogin> handler) {

		final String title = "Login";
		final long ts = System.currentTimeMillis();
		String context = new StringBuilder()
			.append(ts).append("/")
			.append(NXC.LOGIN).append("/")
			.append(config.getUsername()).append("/")
			.append(config.createHash(ts))
			.toString();

		new NXRequest<NXLogin>(title, context, handler) {
			NXLogin parse(String text) {
				NXLogin login = NXParser.parseLogin(text, response);
				if (response.isOK()) {
					registeredObjects.clear();
					NXI.this.login = login;
				}
				return login;
			}
		}.start();

	}

	/**
	 * Chains login and page read; the handler gets the login together with the response of the
	 * last step run: the login response if login failed, otherwise the page response.
	 */
	public void doLoginReadPage(final NXResponseHandler<NXLogin> handler) {
		XLog.debug("login");
		doLogin(new NXResponseHandler<NXLogin>() {
			@Override
			public void handleAsync(NXResponse response, final NXLogin login) {
				if (response.isOK()) {
					// read page on successful login
					doReadPage(new NXResponseHandler<NXPage>() {
						@Override
						public void handleAsync(NXResponse response, NXPage page) {
							// call response handler default
							handler.handleAsync(response, login);
						}
					});
				} else {
					// call response handler on failed login
					handler.handleAsync(response, login);
				}
			}
		});
	}

	/**
	 * Three chained steps: login, page read, then one request for every type identifier the page
	 * reports. The handler is called once, with the login and the response of the last step
	 * attempted.
	 */
	public void doLoginReadPageAndTypes(final NXResponseHandler<NXLogin> handler) {
		XLog.debug("login");
		doLogin(new NXResponseHandler<NXLogin>() {
			@Override
			public void handleAsync(NXResponse response, final NXLogin login) {
				XLog.debug("read page");
				if (response.isOK()) {
					// read page on successful login
					doReadPage(new NXResponseHandler<NXPage>() {
						@Override
						public void handleAsync(NXResponse response, final NXPage page) {
							XLog.debug("read types");
							if (response.isOK()) {
								// read types on successful read page ...
								String[] types = page.getAllTypes().toArray(new String[0]);
								doReadTypes(types, new NXResponseHandler<NXType[]>() {
									@Override
									public void handleAsync(NXResponse response, NXType[] data) {
										XLog.debug("handle");
										// call response handler default
										handler.handleAsync(response, login);										
									}
								});
							} else {
								// call response handler on failed read page
								handler.handleAsync(response, login);
							}
						}
					});
				} else {
					// call response handler on failed login
					handler.handleAsync(response, login);
				}
			}
		});
	}
	
	/**
	 * Needs a successful login first; path "token/read/page". The root page in NXCache is replaced
	 * only on an OK parse.
	 */
	public void doReadPage(NXResponseHandler<NXPage> handler) {

		final String title = "Page";
		String context = new StringBuilder()
			.append(login.getToken()).append("/")
			.append(NXC.READ).append("/")
			.append(NXC.PAGE)
			.toString();

		new NXRequest<NXPage>(title, context, handler) {
			NXPage parse(String xml) {
				// Logs the whole response body at info level.
				XLog.info("Parsing page xml: "+xml);
				NXPage page = NXParser.parseReadPage(xml, response);
				if (response.isOK()) {
					NXCache.get().setRootPage(page);
				}
				return page;
			}
		}.start();

	}

	public void doReadType(String type, NXResponseHandler<NXType> handler) {

		final String title = "Type";
		String context = new StringBuilder()
			.append(login.getToken()).append("/")
			.append(NXC.READ).append("/")
			.append(NXC.TYPE).append("/")
			.append(type)
			.toString();

		new NXRequest<NXType>(title, context, handler) {
			NXType parse(String xml) {
				NXType[] type = NXParser.parseType(xml, response);
				if (response.isOK()) {
					NXCache.get().update(type);
				}
				// All parsed types are cached on OK, but only the first is returned, or null if
				// the parser found none.
				return type.length >= 1 ? type[0] : null;
			}
		}.start();

	}

	public void doReadTypes(final String[] types, NXResponseHandler<NXType[]> handler) {

		final String title = "Type";
		String context = new StringBuilder()
			.append(login.getToken()).append("/")
			.append(NXC.READ).append("/")
			.append(NXC.TYPE).append("/")
			.toString();
		// E.g. types {"a","b"} give "token/read/type/a,b"; an empty array leaves the path ending
		// in "type/".
		for (int i=0; i<types.length; i++) {
			if (i > 0) {
				context += NXC.SPLIT_TYPES;
			}
			context += types[i];
		}

		new NXRequest<NXType[]>(title, context, handler) {
			NXType[] parse(String xml) {
				NXType[] type = NXParser.parseType(xml, response);
				if (response.isOK()) {
					NXCache.get().update(type);
				}
				return type;
			}
		}.start();

	}
	
	/**
	 * Sends no token, so it can run before login.
	 */
	public void doInfo(NXResponseHandler<NXInfo> handler) {

		final String title = "Info";
		String context = NXC.INFO;

		new NXRequest<NXInfo>(title, context, handler) {
			NXInfo parse(String xml) {
				return NXParser.parseInfo(xml, response);
			}
		}.start();

	}

	/**
	 * A null map is replaced by an empty one in the main overload.
	 */
	public void doWriteObject(final String objUid, String evtName,
			NXResponseHandler<NXObject> handler) {
		doWriteObject(objUid, evtName, (Map<String,String>)null, handler);
	}
	
	public void doWriteObject(final String objUid, String evtName,
			String value, NXResponseHandler<NXObject> handler) {
		// A single value is sent under the parameter key "value".
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("value", value);
		doWriteObject(objUid, evtName, map, handler);
	}
	
	public void doWriteObject(final String objUid, String evtName,
			Map<String,String> parameters, NXResponseHandler<NXObject> handler) {
		
		if (parameters == null) {
			parameters = new HashMap<String,String>();
		}
		
		final String title = "Write:"+objUid+":"+evtName;
		StringBuilder sb = new StringBuilder();
		sb.append(login.getToken()).append("/")
			.append(NXC.WRITE).append("/")
			.append(objUid).append("/")
			.append(evtName);
		String context = sb.toString();

		new NXRequest<NXObject>(title, context, parameters, handler) {
			// The response is parsed only for its status; the result is whatever NXCache holds for
			// objUid, null if never cached, and this method itself puts nothing into the cache.
			NXObject parse(String xml) {
				NXParser.parserWriteResponse(xml, response);
				return NXCache.get().getObject(objUid);
			}
		}.start();

	}

	public void doReadObject(final String objectUID,
			NXResponseHandler<NXObject> handler) {
		
		final String title = "Read:"+objectUID;
		String context = new StringBuilder()
			.append(login.getToken()).append("/")
			.append(NXC.READ).append("/")
			.append(objectUID)
			.toString();

		new NXRequest<NXObject>(title, context, handler) {
			NXObject parse(String xml) {
				return NXParser.parserReadObject(xml, response);
			}
		}.start();
		
	}

	/**
	 * Uids are joined with commas into one query, e.g. {"a","b"} gives "token/read?uids=a,b".
	 * Before parsing, the cached objects are fetched in the same order as objectUIDs and passed to
	 * the parser; uids not in the cache give null entries.
	 */
	public void doReadObject(final String[] objectUIDs,
			NXResponseHandler<NXObject[]> handler) {
		
		StringBuilder uids = new StringBuilder();
		for (int i=0; i<objectUIDs.length; i++) {
			if (i > 0) uids.append(",");
			uids.append(objectUIDs[i]);
		}
		
		final String title = "Read:"+uids;
		String context = new StringBuilder()
			.append(login.getToken()).append("/")
			.append(NXC.READ).append("?")
			.append(NXC.UIDS).append("=").append(uids)
			.toString();

		new NXRequest<NXObject[]>(title, context, handler) {
			NXObject[] parse(String xml) {
				NXObject[] objects = NXCache.get().getObjects(objectUIDs);
				NXParser.parserReadObjects(xml, response, objects);
				return objects;
			}
		}.start();
		
	}

	public boolean isReady() {
		return login != null;
	}
	
	/**
	 * Throws before any request if not logged in, and returns without a request if every uid is
	 * already registered. On an OK response the update thread is started or replaced, and every
	 * uid passed in is marked registered, including ones that were already registered.
	 */
	public void doRegister(final String... objectUIDs) throws NXNotReadyException {
		if (login == null) {
			throw new NXNotReadyException();
		}

		final String title = "Register";

		// filter out already registered objects ...
		HashSet<String> toRegister = new HashSet<String>();
		for (String uid : objectUIDs) {
			if (!registeredObjects.contains(uid)) {
				toRegister.add(uid);
			}
		}
		if (toRegister.size() == 0) {
			return;
		}
		
		String context = new StringBuilder()
			.append(login.getToken()).append("/")
			.append(NXC.REGISTER).append("/")
			.append("?").append(NXC.UIDS).append("=")
			.append(NXUtils.flat(toRegister))
			.toString();

		new NXRequest<NXRegister>(title, context, new NXResponseHandler<NXRegister>() {
			public void handleAsync(NXResponse response, NXRegister update) {
				if (response.isOK()) {
					
					// check running updates ...
					if (updateThread.isStopping() || updateThread.isStopped()) {
						updateThread = new NXUpdateThread(NXI.this);
					}
					
					// run updateThread on successful register
					if (!updateThread.isRunning()) {
						updateThread.start();
					}
					for (String uid : objectUIDs) {
						registeredObjects.add(uid);
					}
				}
			}
		}) {
			NXRegister parse(String xml) {
				// The handle is set during parsing, which runs before the handler starts the
				// update thread, so the thread's first poll finds a handle.
				NXRegister register = NXParser.parseRegister(xml, response);
				if (response.isOK()) {
					NXI.this.handle = register;
				}
				return register;
			}
		}.start();
		
	}

	/**
	 * Without a handle nothing is sent and the handler is never called. Path
	 * "token/unregister/<handle token>"; an OK response clears the handle, but the update thread
	 * is not stopped here.
	 */
	public void doUnregister(NXResponseHandler<Void> handler) {
		
		final String title = "Unregister";
	
		if (handle != null) {

			String context = new StringBuilder().append(login.getToken())
					.append("/").append(NXC.UNREGISTER).append("/")
					.append(handle.getToken()).toString();

			new NXRequest<Void>(title, context, handler) {
				Void parse(String text) {
					if (response.isOK()) {
						NXI.this.handle = null;
					}
					return null;
				}
			}.start();
			
		}
	}

	/**
	 * Runs synchronously on the calling thread, one thread at a time, as all share one request.
	 * Requires both login and handle to be set.
	 */
	protected synchronized void doUpdate() {

		final String title = "Update";

		String context = new StringBuilder()
				.append(login.getToken()).append("/")
				.append(NXC.UPDATE).append("/")
				.append(handle.getToken()).append("/")
				.toString();

		// update also gives the request a fresh NXResponse, so the status of the previous poll
		// does not carry over.
		updateRequest.update(title, context);
		// run is called directly, not start, so the caller blocks until the response has been
		// handled.
		updateRequest.run();
		
	}

	public void setConfig(NXConfig config) {
		this.config = config;
	}

	public NXConfig getConfig() {
		return config;
	}

	public boolean isLoggedIn() {
		return login != null;
	}
	
	/**
	 * A one-shot thread per request, except for the reused update request. run fetches url with a
	 * GET, parses the body and calls the handler on this thread.
	 */
	private abstract class NXRequest<T> extends Thread {

		protected NXResponse response = new NXResponse();
		private NXResponseHandler<T> handler;
		protected String url;

		/**
		 * Leaves url null until update sets it; only the update request uses this constructor.
		 */
		NXRequest(NXResponseHandler<T> handler) {
			this.handler = handler;
		}
		
		NXRequest(String title, String context, Map<String,String> params, NXResponseHandler<T> handler) {
			setName(title);
			// Without config the url stays null, and run reports "Config Missing" as status
			// UNKNOWN_EXCEPTION.
			url = config != null ? config.createURL(context, params) : null;
			this.handler = handler;
		}

		NXRequest(String title, String context, NXResponseHandler<T> handler) {
			// No extra parameters: an empty map is passed to createURL.
			this(title, context, new HashMap<String,String>(), handler);
		}
		
		public void update(String title, String context) {
			setName(title);
			url = config != null ? config.createURL(context, null) : null;
			response = new NXResponse();
		}

		abstract T parse(String text);

		/**
		 * Sets the failure status, records the exception and calls the handler with a null result;
		 * exceptions from the handler are logged, not rethrown.
		 */
		private void handleException(int statusCode, Exception e) {
			log.warn(e);
			response.setStatus(statusCode);
			response.addException(e);
			if (handler != null) {
				try {
					handler.handleAsync(response, null);
				} catch (Exception e2) {
					log.warn(e2);
				}
			}
		}

		public void run() {
			try {
				if (url == null) throw new Exception("Config Missing");
				HttpGet httpget = new HttpGet(url);
				HttpResponse httpResponse = httpClient.execute(httpget);
				// OK is set as soon as any HTTP response arrives, before the body is read; its
				// HTTP status code is not checked. If reading or parsing then fails, the Exception
				// branch overwrites the status with UNKNOWN_EXCEPTION and the handler is called
				// once, with null.
				response.setOK();
				String responseString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				T responseObject = parse(responseString);
				if (handler != null) {
					try {
						// Handler exceptions are caught here so they do not reach the outer catch
						// and call the handler a second time as a failed request.
						handler.handleAsync(response, responseObject);
					} catch (Exception e) {
						log.warn(e);
					}
				}
			} catch (ConnectTimeoutException e) {
				// server not responding
				XLog.error("CTE:", e);
				handleException(NXResponse.CONNECTION_TIMEOUT, e);
			} catch (SocketTimeoutException e) {
				XLog.error("STE:", e);
				handleException(NXResponse.SOCKET_TIMEOUT, e);
			} catch (Exception e) {
				XLog.error("Ex:", e);
				handleException(NXResponse.UNKNOWN_EXCEPTION, e);
			} catch (Throwable t) {
				XLog.error("T:", t);
			}
		}

	}
}
