/*
 * Draws a normal ProgressBar turned 180 degrees, so progress fills from right to left and the bar
 * is also flipped vertically. onDraw rotates the canvas about its origin, which moves the content
 * to negative coordinates, then translates by minus the width and height to bring it back into the
 * view.
 */
package at.anext.xtouch.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A progress bar which shows progress from right to left
 *
 */
public class RightLeftProgressBar extends ProgressBar 
{
    public RightLeftProgressBar(Context context) 
    {
        super(context);
    }
           
    public RightLeftProgressBar(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
    }
   
    public RightLeftProgressBar(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }
    
    protected void onDraw(Canvas c) 
    {
        c.rotate(180);
        c.translate(-this.getWidth(), -this.getHeight());
        super.onDraw(c);
    }
}
