/*
 * Gives page and structure objects a single-width button: setupUI sets the icon from the cached
 * page's icon name and makes each click send a DISPLAY write for that object, while updateUI does
 * nothing. getPageIcon maps eleven known icon names to white tab drawables.
 */
package at.anext.xtouch.handlers;

import android.view.View;
import android.widget.ImageButton;

import at.anext.nxi.NXCache;
import at.anext.nxi.NXI;
import at.anext.nxi.NXObjDef;
import at.anext.nxi.NXObject;
import at.anext.nxi.NXPage;
import at.anext.xtouch.ID;
import at.anext.xtouch.R;

import java.util.HashMap;

public class PageHandler extends AbstractHandler {
	
	private HashMap<String, Long> pageDisplays = new HashMap<String, Long>();
	
	public PageHandler() {
		this.width = WIDTH_SINGLE;
	}
	
	@Override
	public ID getTypeID() {
		// Null because this handler serves two types, which getTypeIDs lists instead.
		return null;
	}
	
	@Override
	public ID[] getTypeIDs() {
		return new ID[] { ID.Page, ID.Structure };
	}
	
	@Override
	public int getLayoutID() {
		return R.layout.pagenode;
	}
	
	@Override
	public void setupUI(final NXObjDef objDef, View view) {
		ImageButton button = (ImageButton) view.findViewById(R.id.action);
		
		NXPage page = NXCache.get().getPage(objDef.getUid());
		// If the page is not in the cache, the button keeps its icon from the layout.
		if (page != null) {
			button.setImageResource(getPageIcon(page.getIcon()));
		}
		
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The click uses the final objDef captured at setup and sends DISPLAY with no
				// attributes.
				NXI.get().doWriteObject(objDef.getUid(), "DISPLAY", null);
				
			}
		});
		
	}
	
	@Override
	public void updateUI(NXObject obj, View view) {
		
	}
	
	public int getPageIcon(String icon) {
		
		if (icon != null) {
			
			if ("home".equals(icon)) {
				return R.drawable.tabicon_home_white;
				
			} else if ("eye".equals(icon)) {
				return R.drawable.tabicon_eye_white;
				
			} else if ("music".equals(icon)) {
				return R.drawable.tabicon_music_white;
				
			} else if ("padlock".equals(icon)) {
				return R.drawable.tabicon_padlock_white;
				
			} else if ("lightbulb".equals(icon)) {
				return R.drawable.tabicon_lightbulb_white;
				
			} else if ("clock".equals(icon)) {
				return R.drawable.tabicon_clock_white;
				
			} else if ("star".equals(icon)) {
				return R.drawable.tabicon_star_white;
				
			} else if ("globe".equals(icon)) {
				return R.drawable.tabicon_globe_white;
				
			} else if ("chart".equals(icon)) {
				return R.drawable.tabicon_chart_white;
				
			} else if ("grid".equals(icon)) {
				return R.drawable.tabicon_grid_white;
			
			} else if ("sun".equals(icon)) {
				return R.drawable.tabicon_sun_white;
			}
			
		}
			
		// A null name or an unknown one gives 0; for example "house" matches no branch and lands
		// here.
		return 0;
	
		
	}
	
}
