/*
 * Scrolls a single line of text that is too wide to fit. Above GINGERBREAD_MR1 it uses the
 * platform marquee, set up on attach. On older levels the first draw starts a Ticker thread, which
 * compares the text's pixel width with the width given by setWidthHint. If the text is wider, the
 * ticker keeps posting it with the first character dropped and shows the full text for 1200 ms
 * each time one character is left. setText stores fullText and stops the ticker, as does
 * detaching; the ticker writes through internalSetText so fullText is not overwritten.
 */
package at.anext.xtouch.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A view with a scrolling text - works on devices with API level 10 and lower.
 * 
 */
public class ScrollTextView extends TextView 
{
	private CharSequence fullText;
	private Ticker tickerThread;
	/**
	 * Stays 0 until setWidthHint is called, and then any text with a measured width above 0 counts
	 * as too wide.
	 */
	private int wlen;
	
	public ScrollTextView(Context context) 
	{
		this(context, null);
	}
	
	public ScrollTextView(Context context, AttributeSet attrs) 
	{
		this(context, attrs, android.R.attr.textViewStyle);
	}
		
	public ScrollTextView(Context context, AttributeSet attrs, int defStyle) 
	{
        super(context, attrs, defStyle);
        setSingleLine();
        // With no ellipsis, the ticker's shortened text is clipped rather than cut with dots.
        setEllipsize(null);
    }
	
	public void stopScroll()
	{
		if(tickerThread!=null) 
		{
			tickerThread.shutdown();
			tickerThread = null;
		}
	}
    
    @Override
    public void setText(CharSequence text, BufferType type) 
    {
        // a new text is measured by a new ticker on the next draw
        stopScroll();
        internalSetText(text, type);
        fullText = text;
    }

    /**
     * Bypasses the override so fullText and the ticker are left alone; the ticker uses it for the
     * shortened copies.
     */
    public void internalSetText(CharSequence text, BufferType type)
    {
      super.setText(text, type);	
    }
    
    /**
     * Measures the view's current text with its paint and returns the tight bounding width in
     * pixels.
     */
    private int calculateScrollingLen() 
    {
	    TextPaint tp = getPaint();
	    Rect rect = new Rect();
	    String strTxt = getText().toString();
	    tp.getTextBounds(strTxt, 0, strTxt.length(), rect);
	    return rect.width();
    }
    
    @Override
    protected void onAttachedToWindow() 
    {
    	super.onAttachedToWindow();
	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) 
	    {
            setGravity(Gravity.CENTER_HORIZONTAL); 
            // -1 repeats the marquee without end.
            setMarqueeRepeatLimit(-1); 
            setEllipsize(TextUtils.TruncateAt.MARQUEE); 
	    }
    }
    
    @Override
    protected void onDetachedFromWindow() 
    {
    	stopScroll();
    	super.onDetachedFromWindow();
    }
    
    @Override
    protected void onDraw(Canvas canvas) 
    {
	    // Started on the first draw; tickerThread stays set until stopScroll (detach or a new
	    // text), so at most one ticker runs per view.
	    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 && tickerThread == null) 
	    {
	    	tickerThread = new Ticker();
	    	tickerThread.start();		
	    }
    	super.onDraw(canvas);
    }
    
    class Ticker extends Thread 
    {
    	private volatile boolean running = true;
    	
    	public void run() 
    	{
    		int textLen = calculateScrollingLen();
    		
    		
    		// Text that fits is centered and the loop never runs, so the thread ends at once.
    		if(textLen <= wlen) 
    		{
    			applyGravity(Gravity.CENTER_HORIZONTAL);
    			
    			// no scrolling, no text change required
    			running = false;
    		} 
    		else 
    		{
    		  applyGravity(Gravity.LEFT);
    		}
    		
    		final int showFullTextDuration = 1200;
    		
    		CharSequence currentText = fullText;
    		long showFullTextStart = System.currentTimeMillis();
    		
    		while(running) 
    		{
    			// Example, "abcd": after 1200 ms it shows "bcd", "cd", "d" about 333 ms apart,
    			// then returns to "abcd" for another 1200 ms.
    			if(currentText.length()==1) 
    			{
    				currentText = fullText;
    				showFullTextStart = System.currentTimeMillis();
    			}
    			
    			// show the full text for showFullTextDuration ms before scrolling
    			if (showFullTextStart + showFullTextDuration < System.currentTimeMillis())
    			{
    				currentText = currentText.subSequence(1, currentText.length());
    				updateText(currentText);
    			}
    			else if (!fullText.equals(getText()))
    			{
    				updateText(fullText);    				
    			}

   				// The wait sets the scroll speed at about three characters a second.
   				try
   				{ Thread.sleep(333); }
   				catch (Exception e)
   				{}
    		}
    	}
    	
    	/**
    	 * The ticker runs off the UI thread, so text changes are posted to the view.
    	 */
    	private void updateText(final CharSequence newTxt) 
    	{
    		post(new Runnable() 
    		{
    			public void run() 
    			{
    				internalSetText(newTxt, BufferType.NORMAL);
    			}
    		});
    	}
    	
    	/**
    	 * Only clears the flag; the loop ends at its next check, after at most one 333 ms sleep.
    	 */
    	public void shutdown() 
    	{
    		running = false;
    	}
    }    
    
    public void setWidthHint(int width)
    {
    	wlen = width;
    }
    
    /**
     * Posted so the ticker thread can call it; the gravity changes on the UI thread.
     */
    public void applyGravity(final int gravity)
    {
    	post(new Runnable() {
			
			@Override
			public void run() 
			{
	    		setGravity(gravity);
			}
		});
    		
    }
}
