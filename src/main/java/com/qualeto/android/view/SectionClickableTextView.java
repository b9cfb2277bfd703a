/*
 * A TextView whose text is built from appended segments, each wrapped in one span covering the
 * whole segment: SectionClickableSpan segments start their Intent when tapped, and ColorSpan
 * segments only recolour text. LinkMovementMethod sends taps to the clickable spans from inside
 * super.onTouchEvent. A clicked span sets its handled flag there. On every later touch event the
 * view checks the flags first, clears the first one set, and consumes that event instead of
 * passing it on to TextView.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SectionClickableTextView extends TextView {
    /**
     * Holds only the spans added through append(text, SectionClickableSpan), not ColorSpans; it
     * grows with each such append and is never cleared.
     */
    private List<SectionClickableSpan> spans;

    public SectionClickableTextView(Context context) {
        this(context, null);
    }

    public SectionClickableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public SectionClickableTextView(Context context, AttributeSet attrs,
                                    int defStyle) {
        super(context, attrs, defStyle);
        setFocusable(true);
        // Without this movement method, taps would not reach ClickableSpan.onClick.
        setMovementMethod(LinkMovementMethod.getInstance());
        spans = new ArrayList<SectionClickableSpan>();
    }


    public void append(CharSequence text, SectionClickableTextView.SectionClickableSpan span) {
        spans.add(span);
        SpannableString string = new SpannableString(text);
        // EXCLUSIVE_EXCLUSIVE keeps text appended later at either edge from taking on this span.
        string.setSpan(span, 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        append(string);
    }

    public void append(CharSequence text, SectionClickableTextView.ColorSpan span) {
        SpannableString string = new SpannableString(text);
        string.setSpan(span, 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        append(string);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns at the first flagged span, so only one flag is cleared per event.
        for (SectionClickableSpan span : spans) {
            if (span.isHandled()) {
                span.setHandled(false);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    public static class SectionClickableSpan extends ClickableSpan {
        private Context context;
        private Intent intent;
        private int colorResId;
        private boolean handled;

        public SectionClickableSpan(Context context, int colorResId, Intent intent) {
            this.context = context;
            this.colorResId = colorResId;
            this.intent = intent;
        }

        @Override
        public void onClick(View widget) {
            // Set before starting the activity so the view's next touch event finds it and
            // consumes that event.
            setHandled(true);
            if (intent != null) {
                context.startActivity(intent);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The colour resource is resolved on every draw, and turning the underline off
            // replaces ClickableSpan's default underlined link look.
            ds.setColor(context.getResources().getColor(colorResId));
            ds.setUnderlineText(false);
        }

        public boolean isHandled() {
            return handled;
        }

        public void setHandled(boolean handled) {
            this.handled = handled;
        }
    }

    public static class ColorSpan extends CharacterStyle {
        private Context context;
        private int colorResId;

        public ColorSpan(Context context, int colorResId) {
            this.context = context;
            this.colorResId = colorResId;
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setColor(context.getResources().getColor(colorResId));
        }
    }
}
