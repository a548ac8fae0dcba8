/*
 * Draws a hosted drawable from the view's top-left corner, scaled from the view's width instead of
 * stretched to this drawable's bounds. With fit set, the scale makes the drawn width equal the
 * view width. Otherwise the scale compares the view width in dp with the hosted width converted by
 * DragLayer.convertPixToDip. Height always uses the same factor, so the aspect ratio is kept.
 * Opacity, alpha and color filter are passed straight to the hosted drawable.
 */
package at.anext.xtouch.utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;

import at.anext.xtouch.drag.DragLayer;

/**
 * A drawable with a background that does only sampling and no scaling
 */
public class NonScalingBackgroundDrawable extends Drawable
{
	private View view;
	private Drawable hosted_drawable;
	private boolean fit;
	
	public NonScalingBackgroundDrawable(View v, Drawable d, boolean fit)
	{
		this.view = v;
		this.hosted_drawable = d;
		this.fit = fit;
	}
	
	@Override
	public void draw(Canvas canvas) 
	{
		final int w = hosted_drawable.getIntrinsicWidth();
		final int h = hosted_drawable.getIntrinsicHeight();
		
		final int viewWidthPx = view.getWidth();
		float scale;
		
		if (fit)
		{
			// Example: a 480 px view and a 240 px wide drawable give scale 2, so a 240x100 image
			// is drawn at 480x200.
			scale = (float)viewWidthPx / (float)w;	
		}
		else
		{
			// draw drawable in the same size as it would be if it would
			// not scale (only draw once drawable)
			float density = view.getResources().getDisplayMetrics().density;
			float drawWidthDp = DragLayer.convertPixToDip(w, density);
			scale = (view.getWidth() / view.getResources().getDisplayMetrics().density) / drawWidthDp;
		}
		
		// The int casts truncate, so a product of 479.9 gives 479 px.
		final int scaled_width = (int) (w * scale);
		final int scaled_height = (int) (h * scale);
		
		int left = 0;
		int top = 0;
		int right = scaled_width;
		int bottom = scaled_height;
				
		// Bounds always start at 0,0, and the scaled height may be larger or smaller than the
		// view.
		hosted_drawable.setBounds(left, top, right, bottom);
		hosted_drawable.draw(canvas);
	}

	@Override
	public int getOpacity() 
	{
		return hosted_drawable.getOpacity();
	}

	@Override
	public void setAlpha(int alpha) 
	{
		hosted_drawable.setAlpha(alpha);		
	}

	@Override
	public void setColorFilter(ColorFilter cf) 
	{
		hosted_drawable.setColorFilter(cf);	
	}
}
