/*
 * Plain holder that pairs an icon id with a text value, both public and mutable.
 */
package at.anext.xtouch.utils;

public class Weather
{
	public int icon;
	public String value;
	
	public Weather()
	{}
	
	public Weather(int icon, String value)
	{
		this.icon = icon;
		this.value = value;
	}
}
