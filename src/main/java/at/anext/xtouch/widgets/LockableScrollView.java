package at.anext.xtouch.widgets;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class LockableScrollView extends ScrollView
{
	private boolean mScrollable = true;

	public LockableScrollView(Context context)
	{
		super(context);		
	}

	public void setIsScrollable(boolean isScrollable)
	{
		mScrollable = isScrollable;
	}

	public boolean isScrollable()
	{
		return mScrollable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// while locked a drag that starts on a child stays with the child
		return mScrollable && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		switch (ev.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			// if we can scroll pass the event to the superclass
			return mScrollable ? super.onTouchEvent(ev) : true;
		default:
			return super.onTouchEvent(ev);
		}
	}
}
