/*
 * Builds and shows a new centered toast with a white 16sp text view on each call, and returns it
 * so the caller can cancel it. Nothing is reused or tied to a lifecycle.
 */
package com.qualeto.android.util;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeto.android.commons.R;

@Deprecated
public class ToastUtil {

    public static Toast show(Context context, int msgRes,int duration) {
        return show(context, context.getString(msgRes),duration);
    }
    
    /**
     * makeText supplies a toast with the duration already set, and setView then replaces its
     * default view.
     */
    public static Toast show(Context context, String msg,int duration) {
        Toast toast = Toast.makeText(context, "",duration);
        TextView tv = new TextView(context);
        tv.setBackgroundResource(R.drawable.common_dialog_bg);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setText(msg);
        toast.setView(tv);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        return toast;
    }
}
