/*
 * Text view that briefly brightens its text when the text changes and fades it back to the set
 * colour over period milliseconds. setText records the change time and posts a delayed message;
 * the handler invalidates the view, and onDraw recomputes the colour at most every 250 ms and
 * reposts until the fade is over. setTextColor overrides keep originalColor as the colour to fade
 * towards.
 */
package se.talromex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class FadingTextView extends TextView {
	private static final int TIMER_INTERVAL = 250;
	/**
	 * Fade length in milliseconds; a period of 0 would divide by zero in onDraw.
	 */
	long period = 1500;
	long stamp;
	int originalColor;
	long lastTime = 0;
	/**
	 * True while a faded colour is applied, so onDraw restores originalColor exactly once after
	 * the fade ends.
	 */
	boolean fading;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			invalidate();
		};
	};

	public FadingTextView(Context context) {
		super(context);
	}
	public FadingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public FadingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// lastTime throttles colour updates; setText resets it to 0 so the first draw after a
		// change always updates.
		if (System.currentTimeMillis() - lastTime >= TIMER_INTERVAL){ 
			// Slow down updates to once every 0.25 seconds
			float fade = 1.0f - (System.currentTimeMillis() - stamp) / (float) period;
			if (fade >= 0) {
				float[] hsv = new float[3];
				Color.colorToHSV(originalColor, hsv);
				hsv[2] = hsv[2] + (1.0f - hsv[2]) * fade;
				// Calls super directly so originalColor is not overwritten by the temporary
				// colour.
				super.setTextColor(Color.HSVToColor(hsv));

				// Update again later
				handler.sendEmptyMessageDelayed(0, TIMER_INTERVAL);
				fading = true;
			} else if (fading) {
				super.setTextColor(originalColor);
				fading = false;
			}
			lastTime = System.currentTimeMillis();
		}
		super.onDraw(canvas);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (!getText().equals(text)) {
			stamp = System.currentTimeMillis();
			lastTime = 0;
			// The handler field is still null while the TextView constructor runs, since field
			// initializers run after super(), and setText may be called then.
			if (handler != null) {
				handler.sendEmptyMessageDelayed(0, TIMER_INTERVAL);
			}
		}
		super.setText(text, type);
	}

	@Override
	public void setTextColor(int color) {
		super.setTextColor(color);
		originalColor = color;
	}

	@Override
	public void setTextColor(ColorStateList scl) {
		super.setTextColor(scl);
		// Takes the enabled-state colour, using 0xff888888 when the list has no entry for that
		// state.
		originalColor = getTextColors().getColorForState(View.ENABLED_STATE_SET, 0xff888888);
	}

	public long getPeriod() {
		return period;
	}
	public void setPeriod(long period) {
		this.period = period;
	}
	public void stamp() {
		// Restarts the fade from full brightness without posting a message, so it shows on the
		// next draw.
		stamp = System.currentTimeMillis();
	}
	public void stamp(long deltaTime) {
		// Starts the fade partway through; deltaTime 750 with period 1500 gives an initial fade of
		// 0.5.
		stamp = System.currentTimeMillis() - deltaTime;
	}
}
