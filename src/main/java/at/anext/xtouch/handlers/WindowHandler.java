/*
 * Drives a window tile: a progress bar follows the POS status and two toggle buttons follow
 * STATUS_UP and STATUS_DOWN. Clicking a toggle sends its direction command when the click leaves
 * it checked and STOP when it leaves it unchecked. setupUI and updateUI look the views up the same
 * way, so the button that sends UP is the one updateUI checks from STATUS_UP.
 */
package at.anext.xtouch.handlers;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import at.anext.nxi.NXI;
import at.anext.nxi.NXObjDef;
import at.anext.nxi.NXObject;
import at.anext.nxi.NXStatus;
import at.anext.xtouch.ID;
import at.anext.xtouch.R;

public class WindowHandler extends AbstractMotorizedHandler {

    @Override
    public ID getTypeID() {
        return null;
    }

    @Override
    public ID[] getTypeIDs() {
        return new ID[] { ID.Window, ID.WindowGroup };
    }

    @Override
    public int getLayoutID() {
        return R.layout.window;
    }

    @Override
    public void updateUI(NXObject obj, View view) {
        // POS is truncated to an int before clamping, so 42.9 becomes 42 and shows 58.
        NXStatus progress = obj.getStatus("POS");
        if (progress != null) {
            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress);
            int p = (int) progress.doubleValue();
            // Positions below 7 are raised to 7, and the bar shows the inverse, which is what the
            // shown value is compared with. For example, POS 0 shows 93 and POS 40 shows 60.
            p = p < 7 ? 7 : p;
            // A post is made only when the shown value would change, so repeated identical updates
            // cost nothing.
            if (progressBar.getProgress() != 100 - p) {
                final int val = p;
                post(new Runnable() {
                    public void run() {
                            progressBar.setProgress(100 - val);
                    }
                });
            }
        }

        final NXStatus downStatus = obj.getStatus("STATUS_DOWN");
        final NXStatus upStatus = obj.getStatus("STATUS_UP");
        // Both statuses must be present; if either is missing, neither toggle is updated.
        if (downStatus != null && upStatus != null) {
            final ToggleButton up = (ToggleButton) view.findViewById(R.id.down);
            final ToggleButton down = (ToggleButton) view.findViewById(R.id.up);
            post(new Runnable() {
                public void run() {
                    if (down != null)
                        down.setChecked(downStatus.booleanValue());
                    if (up != null)
                        up.setChecked(upStatus.booleanValue());
                }
            });
        }

    }

    @Override
    public void setupUI(final NXObjDef def, View view) {

        final ToggleButton up = (ToggleButton) view.findViewById(R.id.down);
        final ToggleButton down = (ToggleButton) view.findViewById(R.id.up);

        // The command depends on the checked state after the click: checked sends UP, unchecked
        // sends STOP.
        up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!up.isChecked()) {
                    NXI.get().doWriteObject(def.getUid(), "STOP", null);
                } else {
                    NXI.get().doWriteObject(def.getUid(), "UP", null);
                }
            }
        });
        // Likewise, checked sends DOWN and unchecked sends STOP.
        down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!down.isChecked()) {
                    NXI.get().doWriteObject(def.getUid(), "STOP", null);
                } else {
                    NXI.get().doWriteObject(def.getUid(), "DOWN", null);
                }
            }
        });

    }

}
