/*
 * Shows a triple-width weather tile with a list of temperature, wind speed and humidity rows and a
 * rain image driven by PRECIPITATION. Each updateUI rebuilds the rows and a new adapter, and also
 * refills luminanceList with dawn and east, north-south and west luminance values. Tapping any row
 * opens a dialog whose list is built by setupPopup from that same luminanceList. View changes run
 * on the UI thread through runOnUiThread.
 */
package at.anext.xtouch.handlers;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import at.anext.nxi.NXObjDef;
import at.anext.nxi.NXObject;
import at.anext.nxi.NXStatus;
import at.anext.xtouch.ID;
import at.anext.xtouch.R;
import at.anext.xtouch.utils.Weather;
import at.anext.xtouch.utils.WeatherAdapter;

import java.util.ArrayList;

public class WeatherstationHandler extends AbstractHandler {
    /**
     * Shared with the popup adapter; updateUI clears and refills it in place rather than replacing
     * it.
     */
    private ArrayList<LuminanceData> luminanceList = new ArrayList<LuminanceData>();

    public WeatherstationHandler() {
        width = WIDTH_TRIPLE;
        height = 230;
    }

    @Override
    public ID getTypeID() {
        return ID.WeatherstationHandler;
    }

    @Override
    public int getLayoutID() {
        return R.layout.weatherstation;
    }

    @Override
    public int getPopupId() {
        return R.layout.weatherstation_popup;
    }

    @Override
    protected boolean popupOnLongPressed() {
        return false;
    }

    @Override
    public void setupUI(NXObjDef def, View view) {
        // nothing to do
    }

    @Override
    public void updateUI(final NXObject obj, final View view) {
        // A status adds a row only when it exists and its string is non-empty, in fixed order;
        // with only TEMPERATURE and HUMIDITY set, the list gets two rows, temperature first.
        final ListView lv = (ListView) view.findViewById(R.id.listView);
        final ArrayList<Weather> list = new ArrayList<Weather>();
        // Cleared on every update, so the popup shows only the luminance values from the latest
        // update.
        luminanceList.clear();

        final NXStatus temperature = obj.getStatus("TEMPERATURE");
        if (temperature != null && temperature.stringValue().length() != 0) {
            list.add(new Weather(R.drawable.temp, temperature.stringValue() + " " + temperature.getUnit()));
        }

        final NXStatus windspeed = obj.getStatus("WINDSPEED");
        if (windspeed != null && windspeed.stringValue().length() != 0) {
            list.add(new Weather(R.drawable.wind, windspeed.stringValue() + " " + windspeed.getUnit()));
        }
        final NXStatus humidity = obj.getStatus("HUMIDITY");
        if (humidity != null && humidity.stringValue().length() != 0) {
            list.add(new Weather(R.drawable.pressure, humidity.stringValue() + " " + humidity.getUnit()));
        }

        final NXStatus dawn = obj.getStatus("DAWN");
        if (dawn != null && dawn.stringValue().length() != 0) {
            luminanceList.add(new LuminanceData(activity.getResources().getString(R.string.Dawn), dawn.stringValue() + " " + dawn.getUnit()));
        }

        final NXStatus luminance_east = obj.getStatus("LUMINANCE_EAST");
        if (luminance_east != null && luminance_east.stringValue().length() != 0) {
            luminanceList.add(new LuminanceData(activity.getResources().getString(R.string.LuminanceEast), luminance_east.stringValue() + " " + luminance_east.getUnit()));
        }

        final NXStatus luminance_ns = obj.getStatus("LUMINANCE_NORTHSOUTH");
        if (luminance_ns != null && luminance_ns.stringValue().length() != 0) {
            luminanceList.add(new LuminanceData(activity.getResources().getString(R.string.LuminanceNorthSouth), luminance_ns.stringValue() + " " + luminance_ns.getUnit()));
        }

        final NXStatus luminance_west = obj.getStatus("LUMINANCE_WEST");
        if (luminance_west != null && luminance_west.stringValue().length() != 0) {
            luminanceList.add(new LuminanceData(activity.getResources().getString(R.string.LuminanceWest), luminance_west.stringValue() + " " + luminance_west.getUnit()));
        }
        // Copies the rows into an array in the same order for WeatherAdapter.
        Weather[] data = new Weather[list.size()];
        for (int i = 0; i < list.size(); i++) {
            data[i] = list.get(i);
        }

        // Every row opens the same luminance dialog, whichever position was tapped.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openDialog(activity.getResources().getString(R.string.LuminaceValues));
            }
        });

        final WeatherAdapter adapter = new WeatherAdapter(view.getContext(), R.layout.list_row, data);

        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The rain image is visible when the status is true and invisible otherwise; with
                // no or an empty PRECIPITATION status it keeps its last state.
                final NXStatus precipitation = obj.getStatus("PRECIPITATION");
                if (precipitation != null && precipitation.stringValue().length() != 0) {
                    final ImageView iv = (ImageView) view.findViewById(R.id.rainImg);

                    iv.setVisibility(precipitation.booleanValue() ? View.VISIBLE : View.INVISIBLE);
                }

                lv.setAdapter(adapter);
            }
        });
    }

    @Override
    public void setupPopup(Dialog dialog, NXObjDef def, Bundle bundle) {
        ListView list = (ListView) dialog.findViewById(R.id.listView);
        // Uses luminanceList itself, so the dialog lists whatever the latest updateUI collected.
        LuminanceDataAdapter adapter = new LuminanceDataAdapter(dialog.getContext(), R.layout.weatherstation_popup_item, luminanceList);
        list.setAdapter(adapter);
    }

    private class LuminanceData {
        String label;
        String value;

        public LuminanceData(String label, String value) {
            super();
            this.label = label;
            this.value = value;
        }
    }

    private class LuminanceDataAdapter extends ArrayAdapter<LuminanceData> {

        private ArrayList<LuminanceData> objects;

        public LuminanceDataAdapter(Context context, int textViewResourceId, ArrayList<LuminanceData> objects) {
            super(context, textViewResourceId, objects);
            this.objects = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses a recycled row when given one and inflates the item layout only otherwise.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.weatherstation_popup_item, null);
            }
            LuminanceData o = objects.get(position);
            if (o != null) {
                TextView label = (TextView) v.findViewById(R.id.lum_label);
                TextView value = (TextView) v.findViewById(R.id.lum_value);

                // Each field is filled only if the layout has it, each value with a leading space.
                if (label != null) {
                    label.setText(" " + o.label);
                }
                if (value != null) {
                    value.setText(" " + o.value);
                }
            }
            return v;
        }
    }

}
