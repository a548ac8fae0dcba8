/*
 * A SeekBar used as a slide-to-unlock control. When the finger is lifted past 98 percent of the
 * maximum, it calls the registered OnUnlockListener; otherwise it plays the shake animation. In
 * both cases the thumb snaps back to zero. Each constructor runs init, which loads the animation
 * and installs the seek bar listener that does all of this, so a later setOnSeekBarChangeListener
 * call would replace it.
 */
package at.anext.xtouch.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;

import at.anext.xtouch.R;

/**
 * 
 * Fling to unlock view that is implemented as a seekbar and fires an "unlocked" event after you have pushed it to the end 
 *
 */
public class FlingToUnlockView extends SeekBar
{
	private OnUnlockListener onUnlockListener = null;

	private Animation anim, shake;

	public FlingToUnlockView(Context context)
	{
		super(context);
		init(context);
	}
	
	public FlingToUnlockView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	public FlingToUnlockView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}
	
	
	public interface OnUnlockListener
	{
		public void unlocked();
	}
	
	public void setOnUnlockListener(OnUnlockListener onUnlockListener)
	{
		this.onUnlockListener = onUnlockListener;
	}
	
	private void init(Context context)
	{		
	      shake = AnimationUtils.loadAnimation(context, R.anim.shake);
	      
		setOnSeekBarChangeListener(new OnSeekBarChangeListener() 
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				int progress = getProgress();
				
				// Integer math: with max 100, progress 99 unlocks and 98 does not; with max 1000,
				// 990 gives 99 and unlocks, while 985 gives 98 and does not.
				if (progress * 100 / getMax() > 98)
				{
					// The listener is optional; without one the bar still resets.
					if (onUnlockListener != null)
						onUnlockListener.unlocked();
					
					setProgress(0);
				}
				else
				{
					startAnimation(shake);	
					setProgress(0);
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{}
		});
	}
}
