/*
 * Draws a vertical track with a filled part from the top down to a round thumb, and turns touches
 * on it into a progress value from 0 to max. The track is inset by the thumb radius at both ends
 * so the thumb stays inside the padding. trackTop and trackLength are shared by drawing and touch
 * handling, so touching the thumb's centre gives back the progress it was drawn at. Every change
 * goes through the private setProgress, which clamps, redraws and calls the listener only when the
 * value actually changes.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical slider from 0 (top) to max (bottom); dragging the thumb sets the
 * progress from the touch's height.
 */
public class VerticalSeekBar extends View {

	public interface OnSeekBarChangeListener {
		void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);

		void onStartTrackingTouch(VerticalSeekBar seekBar);

		void onStopTrackingTouch(VerticalSeekBar seekBar);
	}

	private OnSeekBarChangeListener onSeekBarChangeListener;
	private int max = 100;
	private int progress;
	private final float thumbRadius;
	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = getResources().getDisplayMetrics().density;
		// The radius is 8 dp: at density 2 that is 16 px, and the track's ends sit that far inside
		// the vertical padding.
		thumbRadius = 8 * density;
		float trackWidth = 3 * density;
		trackPaint.setColor(Color.LTGRAY);
		trackPaint.setStrokeWidth(trackWidth);
		progressPaint.setColor(0xFFFF8800);
		progressPaint.setStrokeWidth(trackWidth);
		thumbPaint.setColor(Color.WHITE);
		thumbPaint.setShadowLayer(density, 0, 0, Color.GRAY);
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener onSeekBarChangeListener) {
		this.onSeekBarChangeListener = onSeekBarChangeListener;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		setProgress(progress, false);
	}

	public void setMax(int max) {
		// A negative max becomes 0, and progress above the new max is cut down to it, reported
		// with fromUser false.
		this.max = Math.max(max, 0);
		if (progress > this.max) {
			setProgress(this.max);
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is at least the thumb's diameter plus horizontal padding; height takes what the
		// parent offers.
		int minWidth = (int) (thumbRadius * 2) + getPaddingLeft() + getPaddingRight();
		setMeasuredDimension(resolveSize(minWidth, widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float top = trackTop();
		float bottom = top + trackLength();
		// Example: track length 200, progress 25 and max 100 put the thumb 200*25/100 = 50 px
		// below trackTop; with max 0 the thumb stays at the top instead of dividing by zero.
		float thumbY = top + (max == 0 ? 0 : trackLength() * progress / max);
		canvas.drawLine(x, top, x, bottom, trackPaint);
		canvas.drawLine(x, top, x, thumbY, progressPaint);
		canvas.drawCircle(x, thumbY, thumbRadius, thumbPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			if (getParent() != null) {
				// Keeps a scrolling parent from taking over the drag once the finger moves
				// vertically.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (onSeekBarChangeListener != null) {
				onSeekBarChangeListener.onStartTrackingTouch(this);
			}
			trackTouch(event);
			return true;
		case MotionEvent.ACTION_MOVE:
			trackTouch(event);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The release point is applied too, so the final value matches where the finger left
			// the view.
			trackTouch(event);
			setPressed(false);
			if (onSeekBarChangeListener != null) {
				onSeekBarChangeListener.onStopTrackingTouch(this);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void trackTouch(MotionEvent event) {
		float length = trackLength();
		// Example: trackTop 16, length 200 and a touch at y 116 give ratio 0.5 and progress
		// round(0.5*100) = 50; touches above or below the track clamp to 0 or max, and a
		// zero-length track yields 0.
		float ratio = length > 0 ? (event.getY() - trackTop()) / length : 0;
		ratio = Math.max(0, Math.min(1, ratio));
		setProgress(Math.round(ratio * max), true);
	}

	private void setProgress(int progress, boolean fromUser) {
		// Clamps to 0..max, then skips the redraw and the callback when the value did not change.
		progress = Math.max(0, Math.min(max, progress));
		if (progress != this.progress) {
			this.progress = progress;
			invalidate();
			if (onSeekBarChangeListener != null) {
				onSeekBarChangeListener.onProgressChanged(this, progress, fromUser);
			}
		}
	}

	private float trackTop() {
		return getPaddingTop() + thumbRadius;
	}

	private float trackLength() {
		// Never negative, so a view shorter than the thumb diameter plus padding gets length 0.
		return Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom() - 2 * thumbRadius);
	}
}
