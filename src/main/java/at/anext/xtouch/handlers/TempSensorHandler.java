/*
 * Shows a temperature sensor's TEMPERATURE_OUT status as its number followed by its unit in the
 * analogue sensor layout, on a double-width tile; no setup is needed.
 */
package at.anext.xtouch.handlers;

import android.view.View;
import android.widget.TextView;

import at.anext.nxi.NXObjDef;
import at.anext.nxi.NXObject;
import at.anext.nxi.NXStatus;
import at.anext.xtouch.ID;
import at.anext.xtouch.R;

public class TempSensorHandler extends AbstractHandler {

    public TempSensorHandler() {
        width = WIDTH_DOUBLE;
    }

    @Override
    public void setupUI(NXObjDef def, View view) {
        // nothing to do
    }

    @Override
    public void updateUI(NXObject obj, View view) {
        final NXStatus out = obj.getStatus("TEMPERATURE_OUT");
        if (out != null) {
            final TextView text = (TextView) view.findViewById(R.id.text);
            // The text is changed through post, and with no TEMPERATURE_OUT status the last shown
            // value stays as it is.
            post(new Runnable() {
                public void run() {
                    text.setText(out.doubleValue() + " " + out.getUnit());
                }
            });
        }
    }

    @Override
    public ID getTypeID() {
        return ID.TempSensor;
    }

    @Override
    public int getLayoutID() {
        return R.layout.analoguesensor;
    }

}
