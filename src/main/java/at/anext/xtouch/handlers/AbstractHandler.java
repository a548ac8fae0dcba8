package at.anext.xtouch.handlers;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import at.anext.nxi.NXCache;
import at.anext.nxi.NXObjDef;
import at.anext.nxi.NXObject;
import at.anext.nxi.NXValue;
import at.anext.xtouch.ID;
import at.anext.xtouch.R;
import at.anext.xtouch.XLog;
import at.anext.xtouch.activities.SimpleTabPageActivity;
import at.anext.xtouch.widgets.ScrollTextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>
 * Abstract class to handle specific nxobjdef types displayed on tab pages.
 * </p>
 */
public abstract class AbstractHandler implements Cloneable {

	protected String uid;

	/**
	 * {@link SimpleTabPageActivity} to which this handler belongs.
	 */
	protected SimpleTabPageActivity activity;

	protected NXObjDef definition;
	
	/**
	 * setActive(false) removes every runnable in this list from the host's queue, then empties the
	 * list.
	 */
	protected List<Runnable> queuedRunnables = Collections.synchronizedList(new LinkedList<Runnable>());
	
	private AtomicBoolean active = new AtomicBoolean(false);
	
	private View host;

	/**
	 * Sizes are in dip and become pixels in getAbsoluteWidth/Height. For example, WIDTH_DOUBLE is
	 * 180 dip, or 360 px at density 2.0.
	 */
	protected static final int WIDTH_SINGLE = 90;
	protected static final int WIDTH_DOUBLE = WIDTH_SINGLE*2;
	protected static final int WIDTH_TRIPLE = WIDTH_SINGLE*3;
	protected static final int WIDTH_QUAD = WIDTH_SINGLE*4;
	protected static final int HEIGHT = 115;
	
	protected int width  = WIDTH_TRIPLE;
	protected int height = HEIGHT;
	
	/**
	 * Nothing to do. NXObjDef for the handler is unknown at this time.
	 */
	public AbstractHandler(){}
	
	/**
	 * Prepare the handler. Prepare sets the {@link SimpleTabPageActivity} and sets the uid.
	 * @param activity TabPage to which the handler belongs.
	 * @param uid Unique ID of the NXObjDef.
	 */
	public void prepare(SimpleTabPageActivity activity, String uid) {
		this.activity = activity;
		this.uid = uid;
	}
	
	public void setHost(View host) {
		this.host = host;
	}

	/**
	 * setHost must be called first; with no host this throws NullPointerException.
	 */
	protected void post(Runnable r) {
		host.post(r);
	}
	
	/**
	 * Dialog ids come from the uid hash, so two uids with equal hashes share one id.
	 */
	public int getDialogId() {
		return uid.hashCode();
	}
	
	/**
	 * updateUI runs later on the host's queue. Its exceptions are logged under the type id and do
	 * not leave the runnable.
	 */
	public void update(final NXObject obj, final View view) {

		Runnable r = new Runnable() {
			public void run() {

				try {
					updateUI(obj, view);
				} catch (Exception exc) {
					XLog.error(getTypeID().id,exc);
				}
			}
		};

		post(r);
	}
	
	/**
	 * Handlers are cloned from the prototypes of SimpleTabPageActivity's handler list, which are
	 * only ever constructed. A clone is a new instance, so it shares no state (active flag, queued
	 * runnables, a subclass's lists and flags) with the prototype or with other clones.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {	
		try {
			return getClass().newInstance();
		} catch (Exception exc) {
			throw new CloneNotSupportedException(exc.toString());
		}
	}
	
	public int getPopupId() {
		return 0;
	}
	
	/**
	 * A handler has a popup only when a subclass returns a non-zero layout from getPopupId.
	 */
	public boolean hasPopup() {
		return getPopupId()!=0;
	}
	
	public boolean hasView() {
		return getLayoutID()!=0;
	}

	public abstract int getLayoutID();
	
	/**
	 * Setup the tab buttons (view of the nxobjdef) according to its type. The setup
	 * of the button populates its values according the {@link NXObjDef}.
	 * 
	 * @param view view of the nxobjdef.
	 */
	public abstract void setupUI(NXObjDef def, View view);
	
	/**
	 * Updates the UI according the NXObject.
	 *
	 * @param obj the object whose status is shown
	 */
	public abstract void updateUI(NXObject obj, View view);
	
	public final void setup(final NXObjDef def, View view, View root, LayoutInflater inflater) {

		try {
			// Stored first, because prepareDialog later passes this definition to setupPopup.
			definition = def;
			
			TextView text_title = (TextView) view.findViewById(R.id.title);
			// A view without a title shows "255" in its brightness field, and the cached object's
			// brightness status is set to match. If that field is missing too, the exception is
			// logged below.
			if (text_title==null) {
				
				text_title = (TextView) view.findViewById(R.id.brightness);
				text_title.setText("255");				
				
				// update the cached object's brightness status directly
				
				HashMap<String, NXValue> attributes = new HashMap<String, NXValue>();
				
				NXValue value = new NXValue();
				value.value = "255";
				attributes.put("value", value);
				
				NXObject object = NXCache.get().getObject(def.getUid());
				if (object!=null)
					object.updateStatus("brightness", System.currentTimeMillis(), attributes);
				
			}
			else
				text_title.setText(def.getName());
			
			// Fixed 17 dip. Single line plus selection lets the title marquee, and a
			// ScrollTextView also gets the tile width.
			text_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);

			text_title.setSingleLine();	// SCROLLING TEXT
			text_title.setSelected(true);
			
			if (text_title instanceof ScrollTextView) {
				ScrollTextView scrollTextView = (ScrollTextView)text_title;
				scrollTextView.setWidthHint(width);
			}
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());
			boolean bEditMode = prefs.getBoolean("editmode", false);
			// In edit mode no popup or listeners are installed; only the title and the current
			// status are shown.
			if (!bEditMode) {
				if (hasPopup())
					setupPopup(def, view, root, inflater);

				setupUI(def, view);
			}	
			
			// The first status comes from the cache. Without a cached object the view keeps its
			// layout defaults until update is called.
			NXObject obj = NXCache.get().getObject(def.getUid());
			if (obj!=null)
				updateUI(obj, view); 
			else
				Log.i("x.touch", "Object for uid " + def.getUid() + " not available.");
				
		} catch(Exception exc) {
			// setup never throws; every failure is only logged.
			XLog.error(getTypeID().id,exc);
		}
		
	}

	public void prepareDialog(Dialog dialog, Bundle extras) {
		setupPopup( dialog, definition, extras);
	}

	public void setupPopup(Dialog dialog, NXObjDef def, Bundle bundle) {
		
	}

	public Dialog createDialog(Context context, Bundle args) {

		Dialog dialog = new Dialog(context, R.style.xDialogTheme);

		dialog.setCanceledOnTouchOutside(true);

		dialog.setContentView(getPopupId());

		dialog.setTitle(args.getString("title"));

		return dialog;
	}

	protected boolean popupOnLongPressed() {
		return true;		
	}

	protected void setupPopup( final NXObjDef def, View view, View root, LayoutInflater inflater) {
		
		
		// Opens on long press by default; returning false from popupOnLongPressed opens on a plain
		// click. Because the long-click listener returns false, the long press is not consumed.
		if (popupOnLongPressed()) {
		
			view.setOnLongClickListener(new View.OnLongClickListener() {
				
				public boolean onLongClick(View arg0) {
					
					openDialog(def.getName());
					
					return false;
				}
			});
			
		}
		else {
			view.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View arg0) {
					
					openDialog(def.getName());
					
				}
			});
		}
	}

	public int getAbsoluteWidth() {		
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, activity.getResources().getDisplayMetrics());
	}
	
	public int getAbsoluteHeight() {		
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, activity.getResources().getDisplayMetrics());
	}
	
	public abstract ID getTypeID();
	
	public ID[] getTypeIDs() {
		return new ID[]{getTypeID()};
	}
	
	public void postRegister() {
		
	}

	public boolean isActive() {
		return active.get();
	}
	
	/**
	 * Deactivating unposts and drops queued runnables. Activating leaves the queue untouched.
	 */
	public synchronized void setActive(boolean bActive) {
		active.set(bActive);
		
		if (!bActive) { //clear queue when deactivated
			Iterator<Runnable> it = queuedRunnables.iterator();
			while (it.hasNext()) {
				host.removeCallbacks(it.next());
			}
			queuedRunnables.clear();
		}
	}

	/**
	 * createDialog reads "title" from these args.
	 */
	protected void openDialog(String title) {
		Bundle bundle = new Bundle();
		bundle.putString("uid", uid);
		bundle.putString("title", title);

		activity.showDialog(getDialogId(), bundle);
	}

}
