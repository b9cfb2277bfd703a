/*
 * A settings row that inflates a title and a checkbox into this LinearLayout and forwards checked
 * state, listener and tag to the inner checkbox. The title can come from the XML title attribute
 * or from setTitle. updateSkins swaps the checkbox drawable and title colour between the day and
 * night looks.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.ThemeChanger;
import com.qualeto.android.model.domain.SkinMode;

public class SettingCheckBox extends LinearLayout implements ThemeChanger {

    private TextView settingTitle;
    private CheckBox checkBox;

    public SettingCheckBox(Context context) {
        super(context);
        initViews(context);
    }

    public SettingCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
        // The title is applied only when the attribute is present, and the TypedArray is recycled
        // after reading.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SettingCheckBox);
        String title = ta.getString(R.styleable.SettingCheckBox_title);
        if (title != null) {
            setTitle(title);
        }
        ta.recycle();
    }

    private void initViews(Context context) {
        // Full width, with the row height taken from a dimension resource.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelSize(R.dimen.round_corner_item_height));
        // Inflated without a parent, so the row's layout params come only from params above.
        View view = LayoutInflater.from(context).inflate(R.layout.setting_check_box, null);
        addView(view, params);
        // These lookups search this layout's children, so they must follow addView.
        settingTitle = (TextView) findViewById(R.id.setting_title);
        checkBox = (CheckBox) findViewById(R.id.setting_check_box);
    }

    @Override
    public void updateSkins(final SkinMode skinMode) {
        // Any mode other than DAY, null included, gets the night drawable and colour.
        if(skinMode == SkinMode.DAY){
            checkBox.setButtonDrawable(R.drawable.setting_checkbox);
            settingTitle.setTextColor(getResources().getColor(R.color.color_14));
        }else{
            checkBox.setButtonDrawable(R.drawable.setting_checkbox_night);
            settingTitle.setTextColor(getResources().getColor(R.color.color_4));

        }
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setChecked(boolean isChecked) {
        checkBox.setChecked(isChecked);
    }

    public void setTitle(String title) {
        settingTitle.setText(title);
    }

    @Override
    public void setTag(Object o) {
        // The tag lives on the inner checkbox, so getTag on this row and on the CompoundButton
        // given to the listener return the same object.
        checkBox.setTag(o);
    }

    @Override
    public Object getTag() {
        return checkBox.getTag();
    }
}
