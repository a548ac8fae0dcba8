/*
 * Shows a single-width toggle button whose image follows the OUT_INDICATION status and whose click
 * writes TOGGLE to the object. setupUI must run first: it loads the built-in off and on icons,
 * then replaces them with images from url1 (off) and url2 (on) whenever those load asynchronously.
 * updateUI picks between the two icon fields at the time it runs.
 */
package at.anext.xtouch.handlers;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;

import at.anext.nxi.NXI;
import at.anext.nxi.NXObjDef;
import at.anext.nxi.NXObject;
import at.anext.nxi.NXStatus;
import at.anext.xtouch.ID;
import at.anext.xtouch.R;
import at.anext.xtouch.XLog;
import at.anext.xtouch.utils.ImageCache;

public class VirtualSwitchHandler extends AbstractHandler {
    /**
     * Null until setupUI runs; both icons may later be replaced by the async image callbacks.
     */
    private Drawable onIcon = null;
    private Drawable offIcon = null;

    public VirtualSwitchHandler() {
        width = WIDTH_SINGLE;
    }

    @Override
    public void updateUI(NXObject obj, View view) {
        final NXStatus powerStatus = obj.getStatus("OUT_INDICATION");
        if (powerStatus != null) {
            final ImageButton toggle = (ImageButton) view.findViewById(R.id.imageButton);
            if (toggle != null) {
                post(new Runnable() {
                    public void run() {
                        toggle.setImageDrawable(powerStatus.booleanValue() ? onIcon : offIcon);
                    }
                });
            } else XLog.warn("image button was null");

        }
    }

    @Override
    public ID getTypeID() {
        return ID.VirtualSwitch;
    }

    @Override
    public int getLayoutID() {
        return R.layout.virtualswitch;
    }

    @Override
    public void setupUI(final NXObjDef def, View view) {
        try {
            offIcon = activity.getResources().getDrawable(R.drawable.io_off);
            onIcon = activity.getResources().getDrawable(R.drawable.io_on);

            // An image loaded from url1 only replaces the field; the button shows it at the next
            // updateUI that reports the switch off.
            if (def.url1 != null && def.url1.length() > 0) {
                ImageCache.getInstance().loadAsync(def.url1, new ImageCache.ImageCallback() {
                    public void onImageLoaded(Drawable image, String url) {
                        offIcon = image;
                    }
                }, view.getContext(), false);
            }

            if (def.url2 != null && def.url2.length() > 0) {
                ImageCache.getInstance().loadAsync(def.url2, new ImageCache.ImageCallback() {
                    public void onImageLoaded(Drawable image, String url) {
                        onIcon = image;
                    }
                }, view.getContext(), false);
            }
        } catch (Exception e) {

        }
        ImageButton toggle = (ImageButton) view.findViewById(R.id.imageButton);
        toggle.setImageDrawable(offIcon);
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                NXI.get().doWriteObject(def.getUid(), "TOGGLE", null);
            }
        });
    }
}
