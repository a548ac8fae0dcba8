package at.anext.xtouch.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import at.anext.xtouch.R;

/**
 * Shows each weather value with its icon in a row of the given layout. The rows set no listeners,
 * so a tap goes to the list's item click listener.
 */
public class WeatherAdapter extends ArrayAdapter<Weather>
{
	private int layoutResourceId;
	private Weather[] data;

	public WeatherAdapter(Context context, int layoutResourceId, Weather[] data)
	{
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			row = inflater.inflate(layoutResourceId, parent, false);
		}
		Weather weather = data[position];
		ImageView icon = (ImageView) row.findViewById(R.id.icon);
		TextView text = (TextView) row.findViewById(R.id.text);
		icon.setImageResource(weather.icon);
		text.setText(weather.value);
		return row;
	}
}
