/*
 * Plays a video stream in a fixed 570 by 460 widget. setupUI keeps the root view and updateUI
 * stores the latest url status. Playback starts only when setActive(true) finds both, and
 * setActive(false) stops the view found at the last start. A URL with user info is played with a
 * Basic Authorization header built from it, with the user info stripped from the URL.
 */
package at.anext.xtouch.handlers;

import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.VideoView;

import at.anext.nxi.NXObjDef;
import at.anext.nxi.NXObject;
import at.anext.nxi.NXStatus;
import at.anext.xtouch.ID;
import at.anext.xtouch.R;
import at.anext.xtouch.XLog;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MediaHandler extends AbstractHandler {

	private VideoView vv;

	private String url;

	private View parentView;
	
	public MediaHandler() {
		this.width=570;
		this.height = 460;
	}	
	
	@Override
	public ID getTypeID() {
		return ID.Media;
	}	
	
	@Override
	public int getLayoutID() {
		return R.layout.media;
	}

	@Override
	public void setupUI(final NXObjDef def, final View root) {
		this.parentView = root;
	}
	
	@Override
	public void updateUI(NXObject obj, final View root) {
		NXStatus status = obj.getStatus("url");
		if(status != null){
			// Only the stored URL changes; a running video keeps playing until the next setActive
			// call.
			this.url = status.stringValue();			
		}
	}
	
	
	@Override
	public synchronized void setActive(boolean active) {
		super.setActive(active);
		
		if(active){
			if(parentView != null && url != null && url.trim().length() > 0){
				vv = (VideoView)parentView.findViewById(R.id.videoView1);
				Uri uri = Uri.parse(url);
				// credentials in the user info are not written to the log
				XLog.info("Opening Media URL " + uri.getScheme() + "://" + uri.getHost() + uri.getPath() + " - userinfo=" + (uri.getUserInfo() != null ? "***" : null));
				if(uri.getUserInfo() != null){
					// pass the user info as a basic auth header via the hidden setVideoURI(Uri, Map)
					try{
						Method setVideoURIMethod = vv.getClass().getMethod("setVideoURI", Uri.class, Map.class);
						Map<String, String> params = new HashMap<String, String>(1);
						
						String cred = uri.getUserInfo();
						String auth = "Basic "
								+ Base64.encodeToString(cred.getBytes("UTF-8"), Base64.NO_WRAP);
						XLog.info("Using basic auth for media URL");
						params.put("Authorization", auth);
						uri = Uri.parse(url.replace(uri.getUserInfo()+"@", ""));
						setVideoURIMethod.invoke(vv, uri, params);
					}catch (Exception e) {
						XLog.error("Ex. occured in videoview", e);
						// If the reflective call fails, the original URL, including its user info,
						// is played directly.
						vv.setVideoPath(url);
					}				
				} else {
					vv.setVideoPath(url);
				}
				vv.start();
			}
		} else {
			if(vv != null){
				vv.stopPlayback();
			}
		}
		
		
	}	
	
}
