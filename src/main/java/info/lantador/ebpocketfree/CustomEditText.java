/*
 * Turns a finger lifted over the right compound drawable into a RIGHT click for the listener set
 * by setDrawableClickListener; every other touch, and any touch while no drawable or no listener
 * is set, goes to EditText.
 */
package info.lantador.ebpocketfree;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText that tells its DrawableClickListener when its right-hand drawable is touched.
 */
public class CustomEditText extends EditText {
	private DrawableClickListener mListener;

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDrawableClickListener(DrawableClickListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Drawable right = getCompoundDrawables()[2];
		// Example: width 400, right padding 10 and a drawable 40 wide give 400 - 10 - 40 = 350, so
		// a release at x 350 or beyond counts as the drawable.
		if (event.getAction() == MotionEvent.ACTION_UP && right != null && mListener != null
				&& event.getX() >= getWidth() - getPaddingRight() - right.getBounds().width()) {
			mListener.onClick(DrawableClickListener.DrawablePosition.RIGHT);
			return true;
		}
		return super.onTouchEvent(event);
	}
}
