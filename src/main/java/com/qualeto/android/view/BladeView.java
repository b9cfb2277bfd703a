package com.qualeto.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.qualeto.android.commons.R;

/**
 * Vertical A–Z (+ '#') index bar: touching a letter reports it and shows it
 * large in an overlay in the middle of the screen.
 */
public class BladeView extends View {
	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F",
			"G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
			"T", "U", "V", "W", "X", "Y", "Z", "#" };

	public interface OnItemClickListener {
		void onItemClick(String s);
	}

	private OnItemClickListener onItemClickListener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int overlaySize;
	private final int overlayTextColor;
	private final float overlayTextSize;
	private final Drawable overlayBackground;
	private PopupWindow overlay;
	private TextView overlayText;
	private int choose = -1;

	public BladeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BladeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BladeView,
				defStyle, 0);
		paint.setColor(a.getColor(R.styleable.BladeView_bladeTextColor, Color.GRAY));
		paint.setTextSize(a.getDimension(R.styleable.BladeView_bladeTextSize,
				getResources().getDimension(R.dimen.blade_view_font_size)));
		paint.setTextAlign(Paint.Align.CENTER);
		overlaySize = a.getDimensionPixelSize(R.styleable.BladeView_overlaySize,
				getResources().getDimensionPixelSize(R.dimen.blade_overlay_size));
		overlayTextColor = a.getColor(R.styleable.BladeView_overlayTextColor, Color.WHITE);
		overlayTextSize = a.getDimension(R.styleable.BladeView_overlayTextSize,
				overlaySize / 2f);
		overlayBackground = a.getDrawable(R.styleable.BladeView_overlayBackground);
		a.recycle();
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		float itemHeight = height / (float) LETTERS.length;
		float x = getWidth() / 2f;
		Paint.FontMetrics fm = paint.getFontMetrics();
		float baseline = (itemHeight - fm.ascent - fm.descent) / 2;
		for (int i = 0; i < LETTERS.length; i++) {
			canvas.drawText(LETTERS[i], x, getPaddingTop() + itemHeight * i
					+ baseline, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			int height = getHeight() - getPaddingTop() - getPaddingBottom();
			if (height > 0) {
				int index = (int) ((event.getY() - getPaddingTop()) / height * LETTERS.length);
				index = Math.max(0, Math.min(LETTERS.length - 1, index));
				if (index != choose) {
					choose = index;
					showOverlay(LETTERS[index]);
					if (onItemClickListener != null) {
						onItemClickListener.onItemClick(LETTERS[index]);
					}
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			choose = -1;
			dismissOverlay();
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDetachedFromWindow() {
		dismissOverlay();
		super.onDetachedFromWindow();
	}

	private void showOverlay(String letter) {
		if (getWindowToken() == null) {
			return;
		}
		if (overlay == null) {
			overlayText = new TextView(getContext());
			overlayText.setGravity(Gravity.CENTER);
			overlayText.setTextColor(overlayTextColor);
			overlayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, overlayTextSize);
			if (overlayBackground != null) {
				overlayText.setBackgroundDrawable(overlayBackground);
			} else {
				overlayText.setBackgroundColor(0x99000000);
			}
			overlay = new PopupWindow(overlayText, overlaySize, overlaySize);
		}
		overlayText.setText(letter);
		if (!overlay.isShowing()) {
			overlay.showAtLocation(this, Gravity.CENTER, 0, 0);
		}
	}

	private void dismissOverlay() {
		if (overlay != null && overlay.isShowing()) {
			overlay.dismiss();
		}
	}
}
