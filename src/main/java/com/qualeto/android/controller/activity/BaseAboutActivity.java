package com.qualeto.android.controller.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;

/**
 * Shows the about screen layout, with the top bar left to subclasses and night-skin colours
 * applied in updateSkins.
 */
public abstract class BaseAboutActivity extends TrackedRoboActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        initTopBar();
    }

	protected abstract void initTopBar();

    /**
     * Ignores skinMode and always sets the container background and the title and content text
     * colours.
     */
    @Override
    public void updateSkins(SkinMode skinMode) {
        Resources res = getResources();
        findViewById(R.id.container).setBackgroundResource(R.color.color_6);
        ((TextView)findViewById(R.id.title)).setTextColor(res.getColor(R.color.color_21));
        ((TextView) findViewById(R.id.content)).setTextColor(res.getColor(R.color.color_21));
    }
}
