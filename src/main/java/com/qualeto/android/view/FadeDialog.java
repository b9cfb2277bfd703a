/*
 * An abstract popup dialog drawn with a triangle pointer that wraps a content view supplied by the
 * subclass. onCreate inflates the frame and adds getView() into the container. It then pins the
 * window to the bottom with a y offset and a width that is a fraction of the screen, and shifts
 * the triangle sideways. show(SkinMode) shows the dialog first and applies skins second, because
 * the container only exists after onCreate.
 */
package com.qualeto.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.ThemeChanger;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Utils;

/**
 * 带三角指示的弹出框
 * 
 * 
 */
public abstract class FadeDialog extends Dialog implements ThemeChanger {

    protected ImageView triangle;
    /**
     * Also stores the currently applied skin mode, as a tag under item_skin_tag.
     */
    protected LinearLayout container;

    private int positionOnScreenX;
    private int positionOnScreenY;

    public FadeDialog(Context context, int positionOnScreenX, int positionOnScreenY) {
        super(context, R.style.FadeDialog);
        setCanceledOnTouchOutside(true);
        this.positionOnScreenX = positionOnScreenX;
        this.positionOnScreenY = positionOnScreenY;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fade_dialog);

        triangle = (ImageView) findViewById(R.id.triangle);
        container = (LinearLayout) findViewById(R.id.container);
        container.addView(getView());

        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // With BOTTOM gravity, y counts upward from the screen's bottom edge, so positionOnScreenY
        // is a distance from the bottom.
        params.gravity = Gravity.BOTTOM;
        params.y = positionOnScreenY;
        params.width = (int) (screenWidth * Constants.DIALOG_WIDTH_RATIO);
        window.setAttributes(params);

        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) triangle.getLayoutParams();
        // positionOnScreenX becomes the triangle's left margin inside the dialog. The window's own
        // x is left unchanged.
        p.leftMargin = positionOnScreenX;
        triangle.setLayoutParams(p);
    }

    public void show(SkinMode skinMode) {
        // show() runs onCreate the first time, which creates container. Calling updateSkins before
        // it would hit a null container on the first showing.
        show();
        updateSkins(skinMode);
    }

    @Override
    public void updateSkins(SkinMode skinMode) {
        // The tag holds the last applied mode. It is compared with the new one by
        // Utils.shouldUpdateSkin, and it is rewritten only after the resources are swapped.
        SkinMode tag = (SkinMode) container.getTag(R.id.item_skin_tag);
        if (Utils.shouldUpdateSkin(tag, skinMode)) {
            updateResources(skinMode);
            container.setTag(R.id.item_skin_tag, skinMode);
        }
    }

    /**
     * Overrides that skip the super call leave the frame and triangle in their previous skin.
     */
    protected void updateResources(SkinMode skinMode) {
        Utils.updateViewBackgroundResource(container, R.drawable.dialog_background, R.drawable.dialog_background_night, skinMode);
        Utils.updateImageResource(triangle, R.drawable.ic_dialog_down, R.drawable.ic_dialog_down_night, skinMode);
    }

    /**
     * Called once from onCreate; the returned view is added to container.
     */
    protected abstract View getView();
}
