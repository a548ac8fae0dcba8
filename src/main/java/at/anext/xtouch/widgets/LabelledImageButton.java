package at.anext.xtouch.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An ImageButton that writes its content description over its image, so that a button with
 * placeholder art shows a word. The word is white with a dark outline, to read on any colour, and
 * shrinks to the button's width. Being drawn by the button, it shows, hides and takes taps with it.
 */
public class LabelledImageButton extends ImageButton
{
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final float textSize;

	public LabelledImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		textSize = 16 * getResources().getDisplayMetrics().scaledDensity;
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setStrokeWidth(2);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		CharSequence word = getContentDescription();
		if (word == null) {
			return;
		}
		String text = word.toString();
		paint.setTextSize(textSize);
		float width = paint.measureText(text);
		if (width > getWidth() - 4) {
			paint.setTextSize(textSize * (getWidth() - 4) / width);
		}
		float x = getWidth() / 2f;
		float y = (getHeight() - paint.ascent() - paint.descent()) / 2f;
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		canvas.drawText(text, x, y, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		canvas.drawText(text, x, y, paint);
	}
}
