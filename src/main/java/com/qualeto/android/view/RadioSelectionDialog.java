/*
 * An abstract dialog listing options as radio buttons; picking one reports the value converted
 * from its position and then closes the dialog. The subclass supplies the adapter through
 * getAdapter, called in onCreate. show(int) records the initial position, which is passed to the
 * adapter now if it exists or in onCreate otherwise. The constructor registers with the
 * EventManager so that an OnDestroyEvent dismisses a dialog that is still showing.
 */
package com.qualeto.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.RadioSelectionDialogAdapter;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.util.Constants;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.EventListener;
import roboguice.event.EventManager;

/**
 * 用于显示radio selection对话框的父类
 */
public abstract class RadioSelectionDialog<T> extends Dialog implements AdapterView.OnItemClickListener, EventListener<OnDestroyEvent> {

    /**
     * Maps a list position to the enum constant with that ordinal, so the list order must match
     * the declaration order. A position outside the constants throws
     * ArrayIndexOutOfBoundsException.
     */
    public static class EnumConverter<E extends Enum<E>> implements ValueConverter<E> {
        private Class<E> clazz;

        public EnumConverter(Class<E> clazz) {
            this.clazz = clazz;
        }

        @Override
        public E fromPosition(int position) {
            return clazz.getEnumConstants()[position];
        }
    }

    public static interface ValueConverter<E> {
        public E fromPosition(int position);
    }

    private RadioSelectionDialogAdapter<T> adapter;
    private CharSequence title;
    private ValueConverter<T> converter;
    private SkinMode skinMode;
    private TextView titleView;
    private int initPosition;

    public RadioSelectionDialog(Context context, CharSequence title, ValueConverter<T> converter, EventManager eventManager) {
        this(context, title, converter, SkinMode.DAY, eventManager);
    }

    public RadioSelectionDialog(Context context, CharSequence title, ValueConverter<T> converter, SkinMode skinMode, EventManager eventManager) {
        // Any mode other than DAY, including null, gets the night style.
        super(context, skinMode == SkinMode.DAY ? R.style.CustomDialog : R.style.CustomDialogNightMode);
        this.title = title;
        this.converter = converter;
        this.skinMode = skinMode;
        eventManager.registerObserver(OnDestroyEvent.class, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radio_selection_dialog);
        setCanceledOnTouchOutside(true);
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(title);
        ListView selectionList = (ListView) findViewById(R.id.selection_list);
        adapter = getAdapter();
        selectionList.setAdapter(adapter);
        adapter.setSkinMode(skinMode);
        adapter.setInitPosition(initPosition);
        selectionList.setOnItemClickListener(this);

        WindowManager.LayoutParams layoutparams = getWindow().getAttributes();
        layoutparams.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * Constants.DIALOG_WIDTH_RATIO);
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        // titleView is null until onCreate, which applies the stored title.
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    protected abstract RadioSelectionDialogAdapter<T> getAdapter();

    public SkinMode getSkinMode() {
        return skinMode;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Checks the clicked row and unchecks the other current child views. Every child must be a
        // RadioButton, or the cast throws.
        int size = parent.getChildCount();
        for (int i = 0; i < size; ++i) {
            ((RadioButton) parent.getChildAt(i)).setChecked(i == position);
        }

        // The selected value is delivered before the dialog is dismissed.
        onSelected(converter.fromPosition(position));
        dismiss();
    }

    protected abstract void onSelected(T selected);

    /**
     * Before the first show the adapter is null, so only the field is set and onCreate passes it
     * on.
     */
    public void show(int initPosition) {
        this.initPosition = initPosition;
        if (adapter != null) {
            adapter.setInitPosition(initPosition);
        }
        show();
    }

    @Override
    public void onEvent(OnDestroyEvent event) {
        // On the OnDestroyEvent this dialog was registered for, it is dismissed only if still
        // showing.
        if (isShowing()) {
            dismiss();
        }
    }
}
