/*
 * Turns server replies into model objects. Each XML entry point first calls parseResponse, which
 * copies status and text into the NXResponse and updates NXI.serverTimeOffset. It then reads the
 * matching elements only when the response reports OK, and JSON replies take the same route
 * through parseResponseJson. Pages and already cached objects are fetched from NXCache and filled
 * in place, so parsing changes shared instances. A document that cannot be parsed is logged and
 * rethrown unchecked, while a bad attribute or status is mostly logged or ignored and parsing goes
 * on.
 */
package at.anext.nxi;

import at.anext.xtouch.XLog;

import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NXParser {

	/**
	 * Create a document builder using our factory.
	 */
	private static DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	/**
	 * Stays null if creation below fails. parse then throws on it, which is caught, logged and
	 * rethrown like any other parse error.
	 */
	private static DocumentBuilder builder;
	static {
		// do not resolve external entities; unsupported features are ignored
		try {
			// Each feature gets its own try, so a parser that rejects one feature still receives
			// the others.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		} catch (Exception ex) {
		}
		try {
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception ex) {
		}
		try {
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception ex) {
		}
		try {
			builder = factory.newDocumentBuilder();
		} catch (Exception ex) {
			XLog.error("x.touch", "Fatal error - cannot create doc builder", ex);
		}
	}

    public static JSONObject parseResponseJson(String json, NXResponse response) {
        // A missing or non-integer "status" is recorded on the response rather than thrown. "ts"
        // is optional, and a missing "text" throws inside its try and is ignored.
        JSONObject root = parseJson(json);
        
        // get server status
        try {
            response.setStatus(root.getInt("status"));
        } catch (Exception exc) {
            response.addException(exc);
        }

        // get server time
        try {
            if (root.has("ts")) {
                long ts = root.getLong("ts");
                // Offset is server time minus local time: server ts 1000500 against local 1000000
                // gives +500, meaning the server runs 500 ms ahead.
                NXI.serverTimeOffset = ts - System.currentTimeMillis();
            }
        } catch (Exception exc) {
        }

        // get status text
        try {
            String text = root.getString("text");
            if (text != null) {
                response.setText(text);
            }
        } catch (Exception exc) {
        }
        
        return root;
        
    }

	public static Element parseResponse(String xml, NXResponse response) {
		Element root = parse(xml);

		// get server status
		try {
			// DOM getAttribute returns "" for an absent attribute, so a missing status makes
			// parseInt throw, and the exception is recorded on the response.
			response.setStatus(Integer.parseInt(root.getAttribute("status")));
		} catch (Exception exc) {
			response.addException(exc);
		}

		// get server time
		try {
			if (root.hasAttribute("ts")) {
				long ts = Long.parseLong(root.getAttribute("ts"));
				NXI.serverTimeOffset = ts - System.currentTimeMillis();
			}
		} catch (Exception exc) {
		}

		// get status text
		try {
			// Because an absent attribute yields "" rather than null, a reply without text still
			// sets the text to "".
			String text = root.getAttribute("text");
			if (null != text) {
				response.setText(text);
			}
		} catch (Exception exc) {
		}

		return root;
	}

	public static NXPage parseReadPage(String xml, NXResponse response) {
		// Only the first element child of the root is parsed as the page. The result is null when
		// the response is not OK or the root has no element child.
		Element root = parseResponse(xml, response);

		if (response.isOK()) {
			NodeList items = root.getChildNodes();
			for (int i = 0; i < items.getLength(); i++) {
				if (items.item(i) instanceof Element) {
					Element element = (Element) items.item(i);
					return parsePage(element); // only return first 'page'
				}
			}
		}
		return null;
	}

	private static NXPage parsePage(Element element) {

		// parse page
		String uid = element.getAttribute("uid");
		// Reuses the cached page for this uid and clears its children, so re-reading a page
		// replaces its contents instead of appending duplicates.
		NXPage page = NXCache.get().getPage(uid);
		page.clear();

		// getAttribute yields "" for absent attributes, so these null checks always pass and a
		// missing attribute stores "" (for example icon becomes "" rather than null).
		String name = element.getAttribute("name");
		if (null != name) {
			page.setName(name);
		}
		XLog.info("Parsing page with uid "+uid+" name="+name+" - instance="+page.hashCode());
		
		String password = element.getAttribute("password");
		if( null!=password ) {
			page.setPassword(password);
		}
		
		String pageType = element.getAttribute("pagetype");
		if( null!=pageType ) {
			page.setPageType(pageType);
		}

		String url = element.getAttribute("url");
		if( null!=url ) {
			page.setURL(url);
		}
		
		String layout = element.getAttribute("layout");
		if( null!=layout ) {
			// An empty or unknown layout name leaves the current layout in place, since setLayout
			// ignores names valueOf rejects.
			page.setLayout(layout);
		}

		String minheight = element.getAttribute("minheight");
		// Applied only when non-empty, so an absent attribute keeps 800 or whatever value the
		// cached page already had.
		if( null!=minheight && minheight.length()>0 ) {
			page.setMinHeight(minheight);
		}
		
		String enableLogout = element.getAttribute("enablelogout");
		// Logout stays enabled unless the attribute is exactly "false"; absent, "False" or "no"
		// all enable it.
		page.setEnableLogout(!"false".equals(enableLogout));

		String icon = element.getAttribute("icon");
		if( null!=icon ) {
			page.setIcon(icon);
		}		
		
		String anim = element.getAttribute("anim");
		if( null!=anim ) {
			page.setAnim(anim);
		}		
				
		String bgcolor = element.getAttribute("bgcolor");
		if( null!=bgcolor ) {
			page.setBackgroundColor(bgcolor);
		}		
				
		String bgurl = element.getAttribute("bgurl");
		if( null!=bgurl ) {
			page.setBackgroundURL(bgurl);
		}		

		// <page uid="5" name="TestFav" pagetype="Building"
		// refuid="4_4or5or4or5or0or1"><obj uid="4_4" down="cube"
		// counter="1:1" mode="Off" name="Lambda" power="^"
		// ref="Bar_lambda:Light2"/>
		// <obj uid="4_13" reset="1" up="text" ref="Hem_2:Counter2"/>
		// <obj uid="4_20" up="text" ref="Sound_IPLayer:Scene"/>
		NodeList items = element.getChildNodes();
		for (int i = 0; i < items.getLength(); i++) {
			if (items.item(i) instanceof Element) {
				Element child = (Element) items.item(i);
				if ("page".equals(child.getTagName())) {
					// The child is fully parsed before it is linked, so nested pages are built
					// depth first; its parent is set, and then it is registered and recorded in
					// this page.
					NXPage childPage = parsePage(child);
					childPage.setParent(page);
					page.addPage(childPage);
				} else if ("obj".equals(child.getTagName())) {
					String _uid = child.getAttribute("uid");
					String _ref = child.getAttribute("ref");
					String _name = child.getAttribute("name");
					String _type = child.getAttribute("type");
					// A missing type attribute gives "", which makes a definition that is not
					// unique.
					NXObjDef def = new NXObjDef(_uid, _ref, _type, _name);
					try {
						def.url1 = child.getAttribute("url1");
						def.url2 = child.getAttribute("url2");
					} catch( Exception exc ) {	} 
					try {
						// A missing or non-numeric left or top throws and is ignored, keeping the
						// default of 20.
						def.left = Integer.parseInt(child.getAttribute("left"));
					} catch( Exception exc ) {	} 
					try {
						def.top  = Integer.parseInt(child.getAttribute("top"));
					} catch( Exception exc ) {	}
					
					page.addObject(def);
				}
			}
		}

		return page;
	}

	private static Element parse(String xml) {
		try {
			// The string is encoded as UTF-8 bytes for the DOM parser. Any failure, including a
			// null builder, is logged with the raw text and rethrown as RuntimeException.
			Document dom = builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
			return dom.getDocumentElement();
		} catch (Exception e) {
			NXI.log.error(xml, e);
			throw new RuntimeException(e);
		}
	}

    private static JSONObject parseJson(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            // Logs the raw text and rethrows unchecked, so the JSON callers see the same failure
            // behaviour as the XML ones.
            NXI.log.error(json, e);
            throw new RuntimeException(e);
        }
    }

	public static NXLogin parseLogin(String xml, NXResponse response) {
		// Uses the first login element anywhere below the root. A missing or non-numeric expires
		// attribute makes Long.parseLong throw to the caller.
		Element root = parseResponse(xml, response);

		if (response.isOK()) {
			// root
			NodeList items = root.getElementsByTagName("login");
			if( items.getLength()>0 ) {
				Element element = (Element) items.item(0);
				
				NXLogin login = new NXLogin();
				login.setUser( element.getAttribute( "user" ));
				login.setToken( element.getAttribute( "token" ));
				login.setCountry( element.getAttribute("country") );
				login.setTimezone(  element.getAttribute("timezone") );
				login.setLanguage( element.getAttribute("lang") );
				login.setExpires( Long.parseLong( element.getAttribute("expires") ));
				
				return login;
			}
		}
		
		return null;		
	}

	public static NXInfo parseInfo(String xml, NXResponse response) {
		// Reads the first info element anywhere below the root; ts must be numeric, or
		// NumberFormatException reaches the caller.
		Element root = parseResponse(xml, response);

		if (response.isOK()) {
			// root
			NodeList items = root.getElementsByTagName("info");
			if( items.getLength()>0 ) {
				Element element = (Element) items.item(0);
				
				String os = element.getAttribute("os");
				String version = element.getAttribute("version");
				String compatible = element.getAttribute("compatible");
				long timestamp = Long.parseLong( element.getAttribute("ts"));
				
				return new NXInfo(os, version, compatible, timestamp);
			}
		}
		
		return null;
	}
	
	public static void parserWriteResponse(String xml, NXResponse response) {
		// Its effect is what parseResponse stores in the response and in NXI.serverTimeOffset.
		Element root = parseResponse(xml, response);

		if (response.isOK()) {
			// root
			NodeList items = root.getElementsByTagName("write");
			items.getLength();
		}
	}

	public static NXObject parserReadObject(String xml, NXResponse response) {
		Element root = parseResponse(xml, response);

		if (response.isOK()) {
			// root
			NodeList items = root.getElementsByTagName("obj");
			if( items.getLength()>0 ) {
				Element element = (Element) items.item(0);
				return parseObject(element);
			}
		}				

		return null;
	}

	/**
	 * Each element child is a status named by its tag, and each of its element children is a
	 * parameter keyed by tag with trimmed text and a unit attribute. For example, <obj
	 * uid="4_4"><power ts="12"><val unit="W"> 5 </val></power></obj> updates status power at time
	 * 12 with val = "5" in unit "W".
	 */
	private static NXObject parseObject(Element element) {

		// parse object
		String uid = element.getAttribute("uid");
		NXObject object = NXCache.get().getObject(uid);
		// The cache is only read here; a new object created for an unknown uid is returned but not
		// put into the cache by this code.
		if( object==null ) {
			object = new NXObject(uid); // only add new object
		}
		
		// parse all statuslists
		NodeList statuslist = element.getChildNodes();
		for( int i = 0; i < statuslist.getLength(); i++ ) {
			Node n = statuslist.item(i);
			if (n instanceof Element) {
				Element statusEl = (Element) n;
				String status = statusEl.getTagName();
				
				// A status with a missing or non-numeric ts is logged and skipped, while the other
				// statuses of the object are still applied.
				try {
					// parse update time
					long timestamp  = Long.parseLong(statusEl.getAttribute("ts"));
					
					// parse parameters 
					HashMap<String, NXValue> params = new HashMap<String, NXValue>();
					NodeList parameterlist = statusEl.getChildNodes(); 
					for (int j = 0; j < parameterlist.getLength(); j++) {
						if (parameterlist.item(j) instanceof Element) {
							Element paramEl = (Element) parameterlist.item(j);
							
							String key   = paramEl.getTagName();
							NXValue value = new NXValue();
							try {
								value.value = paramEl.getTextContent().trim();
								value.unit  = paramEl.getAttribute("unit");
							} catch( Exception exc ) {
								NXI.log.error("", exc);
							}

							params.put(key, value);
						}
					}
					
					// add status to object
					object.updateStatus(status, timestamp, params);
				}
				catch( Exception exc ) {
					NXI.log.error("status="+status, exc);
				}				
			}
		}
		
		return object;
	}

    /**
     * JSON form of the object parser: "out" holds statuses of {name, ts, data}, and each data
     * entry has a name with an optional value and unit. A missing uid or out throws JSONException
     * to the caller, while a failing status is logged and skipped.
     */
    private static NXObject parseObject(JSONObject obj) throws JSONException {

        // parse object
        String uid = obj.getString("uid");
        NXObject object = NXCache.get().getObject(uid);
        if (object == null) {
            object = new NXObject(uid); // only add new object
        }

        // parse all statuslists
        JSONArray outputList = obj.getJSONArray("out");
        for (int i = 0; i < outputList.length(); i++) {
            JSONObject jsonObj = outputList.getJSONObject(i);
            String status = jsonObj.getString("name");

            try {
                // parse update time
                long timestamp = jsonObj.getLong("ts");

                // parse parameters
                HashMap<String, NXValue> params = new HashMap<String, NXValue>();
                JSONArray dataArray = jsonObj.getJSONArray("data");
                for (int j = 0; j < dataArray.length(); j++) {
                    JSONObject dataObj = dataArray.getJSONObject(j);
                    String key = dataObj.getString("name");
                    NXValue value = new NXValue();
                    try {
                        // value and unit are set only when present in the entry.
                        if (dataObj.has("value")) {
                            value.value = dataObj.getString("value").trim();
                        }
                        if (dataObj.has("unit")) {
                            value.unit = dataObj.getString("unit");
                        }
                    } catch (Exception exc) {
                        NXI.log.error("", exc);
                    }
                    params.put(key, value);
                }

                // add status to object
                object.updateStatus(status, timestamp, params);

            } catch (Exception exc) {
                NXI.log.error("status=" + status, exc);
            }
        }

        return object;
    }

	public static void parserReadObjects(String xml, NXResponse response,
			NXObject[] objects) {
		Element root = parseResponse(xml, response);

		if (response.isOK()) {
			// the reply holds the objects in the order they were asked for
			NodeList items = root.getElementsByTagName("obj");
			// Pairs the i-th obj element with the i-th slot. Extra elements or slots are ignored,
			// so slots past the end of the reply keep their previous contents; nested obj elements
			// also count, in document order.
			for (int i = 0; i < items.getLength() && i < objects.length; i++) {
				objects[i] = parseObject((Element) items.item(i));
			}
		}
	}	
	
	public static NXRegister parseRegister(String xml, NXResponse response) {
		// The register token comes from the "handle" attribute, and expires must be numeric or the
		// parse error escapes to the caller.
		Element root = parseResponse(xml, response);

		if (response.isOK()) {
			// root
			NodeList items = root.getElementsByTagName("register");
			if( items.getLength()>0 ) {
				Element element = (Element) items.item(0);
				
				NXRegister register = new NXRegister();
				register.setToken( element.getAttribute( "handle" ));
				register.setExpires( Long.parseLong( element.getAttribute("expires") ));
				
				return register;
			}
		}
		
		return null;
	}
	
	public static NXUpdate parseUpdate(String xml, NXResponse response) {
		// Every element child of the root is parsed as an object whatever its tag name. The result
		// is null when the response is not OK.
		Element root = parseResponse(xml, response);

		if (response.isOK()) {
			
			NXUpdate update = new NXUpdate();
			
			// parse all objects
			NodeList objectlist = root.getChildNodes();
			for (int i = 0; i < objectlist.getLength(); i++) {
				Node n = objectlist.item(i);
				if (n instanceof Element) {
					NXObject object = parseObject((Element) n);
					if( null!=object ) {
						update.add(object);
					}
				}
			}
			return update;
		}
		
		return null;
	}
	
    public static NXUpdate parseUpdateJson( String json, NXResponse response ) {
        // Returns null when not OK, and an empty update when "objs" is absent. A JSON error
        // partway through the array is logged, and the objects parsed before it are still
        // returned.
        JSONObject obj = parseResponseJson(json, response);

        if (response.isOK()) {
            NXUpdate update = new NXUpdate();

            try {
                if (obj.has("objs")) {
                    JSONArray array = obj.getJSONArray("objs");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject objEntry = array.getJSONObject(i);
                        NXObject object = parseObject(objEntry);
                        if (null != object) {
                            update.add(object);
                        }
                    }
                    return update;
                }
            } catch (Exception ex) {
                XLog.error("x.touch", "Json parse error", ex);
            }
            return update;
        }

        return null;
    }

    public static NXType[] parseType(String xml, NXResponse response) {
       // Always returns an array, empty when the response is not OK or lists no types.
       Element root = parseResponse(xml, response);

       // return variable
       Collection<NXType> types = new LinkedList<NXType>(); 

       if (response.isOK()) {
          // root
          NodeList items = root.getElementsByTagName("type");
          for (int i = 0; i < items.getLength(); i++) {
             
             Element element = (Element) items.item(i);
             NXType type = new NXType(element.getAttribute("ident"));
             
             // Only the first eventlist and statuslist found below each type are read.
             NodeList eventlist = element.getElementsByTagName("eventlist");
             parseEventOrStatusList( type, eventlist, false );
             
             NodeList statuslist = element.getElementsByTagName("statuslist");
             parseEventOrStatusList( type, statuslist, true );
             
             types.add( type );
          }
       }       
       
       return types.toArray(new NXType[0]);
    }

   /**
    * Each element child of the first list element becomes an NXEvtDef keyed by tag name with a
    * name attribute. Its element children become NXParameters keyed by tag, with the data type
    * from the "data" attribute; range bounds are not set here, so they keep their open defaults.
    */
   private static void parseEventOrStatusList(NXType type, NodeList listParent, boolean isStatus) {
      
      if( listParent.getLength()>0 ) {
         Element listParentEl = (Element) listParent.item(0); 
         NodeList list = listParentEl.getChildNodes();
         for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i) instanceof Element) {
               Element eventOrStatusEl = (Element) list.item(i);
               
               NXEvtDef eventOrStatus = new NXEvtDef();
               eventOrStatus.setKey( eventOrStatusEl.getTagName());
               eventOrStatus.setName( eventOrStatusEl.getAttribute( "name"));
               
               NodeList params = eventOrStatusEl.getChildNodes();
               for (int j = 0; j < params.getLength(); j++) {
                  if (params.item(j) instanceof Element) {
                     Element paramEl = (Element) params.item(j);
                     NXParameter param = new NXParameter();
                     param.setKey(paramEl.getTagName());
                     param.setDataType( paramEl.getAttribute("data"));
                     param.setName( paramEl.getAttribute( "name"));
                     eventOrStatus.getParameters().add(param);
                  }
               }

               // The same parsing serves both lists, and only the target collection differs:
               // statuses go to addStatus, events to addEvent.
               if( isStatus ) {
                  type.addStatus(eventOrStatus);
               }
               else {
                  type.addEvent(eventOrStatus);
               }
            }
         }          
      }
   }
}
