/*
 * A WebView that turns a pull down past the top of the page into a request for the previous page.
 * overScrollBy records the current vertical scroll and caps vertical overscroll at
 * mOverscrollDistance, onOverScrolled sets a flag when that cap is reached, and on finger lift
 * onTouchEvent checks the flag or the recorded position and runs page script after a short delay.
 */
package info.lantador.ebpocketfree;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class CustomWebView extends WebView {

	/**
	 * Maximum vertical overscroll in pixels, and also the pull depth that counts as a page-back
	 * gesture.
	 */
	private int mOverscrollDistance = 50;
	private boolean mOverScrolled = false;
	private int nowScrollY = 0;

	public CustomWebView(Context context) {
		super(context);
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public CustomWebView(final Context context, final AttributeSet attrs,
			final int defStyle, final boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void setOverScroll(int overMode) {
		this.setOverScrollMode(overMode);
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	@SuppressLint("NewApi")
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		nowScrollY = scrollY;
		// Horizontal overscroll is forced to 0 and vertical to mOverscrollDistance, whatever the
		// caller passed.
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, 0, mOverscrollDistance, isTouchEvent);
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		if (mOverScrolled == false && scrollY <= -mOverscrollDistance) {
			mOverScrolled = true;
		}
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		super.onTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			// With a distance of 50 the threshold is -35, so lifting after pulling at least 35
			// pixels above the top, or after reaching -50, triggers; clearing the flag makes one
			// pull fire once.
			if (mOverScrolled || nowScrollY <= -(mOverscrollDistance * 0.7)) {
				mOverScrolled = false;
				Handler mHandler = new Handler();
				mHandler.postDelayed(delayedFunc, 100);
			}
		}
		// Every touch event is reported as consumed, whatever WebView returned.
		return true;
	}

	private final Runnable delayedFunc = new Runnable() {
		public void run() {
			// Calls prevPage on the object the page sees as window.android, 100 ms after the lift.
			loadUrl("javascript:window.android.prevPage()");
		}
	};
}
