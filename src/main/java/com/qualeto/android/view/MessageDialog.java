/*
 * A modal dialog with one message and either a horizontal OK/cancel pair or vertically stacked
 * buttons inflated from stubs, plus builders that configure and show it. Builder.show() calls
 * build() and shows the result. ConfirmDialogBuilder builds an OK/cancel dialog that calls
 * onConfirm on OK. VerticalButtonLayoutDialog builds a non-cancelable dialog with up to three
 * stacked buttons. Every button click goes through onClick(View), which passes the view id to the
 * abstract onClick(int) and then dismisses.
 */
package com.qualeto.android.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.util.Constants;

/**
 * 具有一条简单消息和按钮的modal对话框
 */
public abstract class MessageDialog extends Dialog implements View.OnClickListener {
    /**
     * With the constructors that take no SkinMode, skinMode stays null, and MessageDialog then
     * uses the day style because it only checks for NIGHT.
     */
    public static abstract class ConfirmDialogBuilder extends Builder {
        private String message;
        private SkinMode skinMode;

        public ConfirmDialogBuilder(Context context, int messageResId) {
            super(context);
            // The message text is read from the resource once, at construction.
            this.message = context.getString(messageResId);
        }
        
        public ConfirmDialogBuilder(Context context, String message) {
            super(context);
            this.message = message;
        }

        public ConfirmDialogBuilder(Context context, int messageResId, SkinMode skinMode) {
            this(context, messageResId);
            this.skinMode = skinMode;
        }
        
        public ConfirmDialogBuilder(Context context, String message, SkinMode skinMode) {
            this(context, message);
            this.skinMode = skinMode;
        }

        @Override
        protected MessageDialog build() {
            // Both buttons are shown and a tap outside cancels. A cancel click reaches onClick
            // with CANCEL_BUTTON_ID, which does nothing here, so the base class just dismisses.
            return new MessageDialog(context, message, R.string.confirm, R.string.cancel, true, skinMode) {
                @Override
                protected void onClick(int id) {
                    if (id == OK_BUTTON_ID) {
                        onConfirm();
                    }
                }
            };
        }

        protected abstract void onConfirm();
    }

    /**
     * Any of the three text resource ids may be null to leave that stacked button out.
     */
    public static abstract class VerticalButtonLayoutDialog extends Builder {
        private String message;
        private Integer button1TextResId;
        private Integer button2TextResId;
        private Integer cancelBtnTextResId;
        /**
         * These are ViewStub ids. onClick compares the clicked view's id with them, so a callback
         * fires only if the inflated button carries the same id.
         */
        protected static final int BUTTON_1_ID = R.id.button_stub_1;
        protected static final int BUTTON_2_ID = R.id.button_stub_2;
        protected static final int BUTTON_3_ID = R.id.button_stub_3;
        private SkinMode skinMode;

        public VerticalButtonLayoutDialog(Context context, int messageResId, Integer button1TextResId, Integer button2TextResId,
                Integer cancelBtnTextResId) {
            super(context);
            this.message = context.getString(messageResId);
            this.button1TextResId = button1TextResId;
            this.button2TextResId = button2TextResId;
            this.cancelBtnTextResId = cancelBtnTextResId;
        }

        public VerticalButtonLayoutDialog(Context context, int messageResId, Integer button1TextResId, Integer button2TextResId,
                Integer cancelBtnTextResId, SkinMode skinMode) {
            this(context, messageResId, button1TextResId, button2TextResId, cancelBtnTextResId);
            this.skinMode = skinMode;
        }

        @Override
        protected MessageDialog build() {

            // Passing null for both OK and cancel text makes the base onCreate hide the
            // ok_or_cancel row and keep vertical_buttons_layout visible.
            MessageDialog dialog = new MessageDialog(context, message, null, null, false, skinMode) {
                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);
                    // The stubs are inflated after super.onCreate because findViewById needs the
                    // content view set there.
                    if (button1TextResId != null) {
                        initStubButton(BUTTON_1_ID, button1TextResId, R.drawable.ok_vertical_btn);
                    }
                    if (button2TextResId != null) {
                        initStubButton(BUTTON_2_ID, button2TextResId, R.drawable.ok_vertical_btn);
                    }
                    // The qualifier makes it explicit that the builder's value is read, not the
                    // dialog's own field of the same name, which is null here.
                    if (VerticalButtonLayoutDialog.this.cancelBtnTextResId != null) {
                        initStubButton(BUTTON_3_ID, VerticalButtonLayoutDialog.this.cancelBtnTextResId, R.drawable.cancel_vertical_btn);
                    }
                }

                // The click listener is the dialog itself, so stacked buttons also go through
                // onClick(View) and then dismiss. A ViewStub can only be inflated once.
                private void initStubButton(int btnResId, int textResId, int backgroundResId) {
                    View btn = ((ViewStub) findViewById(btnResId)).inflate();
                    ((Button) btn).setText(textResId);
                    btn.setBackgroundResource(backgroundResId);
                    btn.setOnClickListener(this);
                }

                @Override
                protected void onClick(int id) {
                    // The third, cancel-styled button has no callback and only dismisses.
                    if (id == BUTTON_1_ID) {
                        onClickButton1();
                    } else if (id == BUTTON_2_ID) {
                        onClickButton2();
                    }
                }

            };
            // The back key cannot close this dialog, and neither can a tap outside (false above);
            // only a button can.
            dialog.setCancelable(false);
            return dialog;
        }

        /**
         * Does nothing by default.
         */
        protected void onClickButton2() {
        }

        protected abstract void onClickButton1();
    }

    public static abstract class Builder {
        protected Context context;

        public Builder(Context context) {
            this.context = context;
        }

        protected abstract MessageDialog build();

        /**
         * Each call builds and shows a new dialog.
         */
        public void show() {
            build().show();
        }
    }

    /**
     * Ids of the horizontal buttons in message_dialog.
     */
    protected static final int OK_BUTTON_ID = R.id.ok;

    protected static final int CANCEL_BUTTON_ID = R.id.cancel;

    private String message;
    private Integer okBtnTextResId;
    private Integer cancelBtnTextResId;
    private SkinMode skinMode;
    private Button okBtn;
    private Button cancelBtn;

    /**
     * Without a SkinMode this always uses the day style and leaves skinMode null.
     */
    public MessageDialog(Context context, String message, Integer okBtnTextResId, Integer cancelBtnTextResId,
            boolean canceledOnTouchOutside) {
        super(context, R.style.CustomDialog);
        this.message = message;
        this.okBtnTextResId = okBtnTextResId;
        this.cancelBtnTextResId = cancelBtnTextResId;
        setCanceledOnTouchOutside(canceledOnTouchOutside);
    }

    public MessageDialog(Context context, String message, Integer okBtnTextResId, Integer cancelBtnTextResId,
            boolean canceledOnTouchOutside, SkinMode skinMode) {
        super(context, skinMode == SkinMode.NIGHT ? R.style.CustomDialogNightMode : R.style.CustomDialog);
        this.message = message;
        this.okBtnTextResId = okBtnTextResId;
        this.cancelBtnTextResId = cancelBtnTextResId;
        setCanceledOnTouchOutside(canceledOnTouchOutside);
        this.skinMode = skinMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.message_dialog);
        TextView messageView = (TextView) findViewById(R.id.message);
        messageView.setText(message);
        // A message without a newline is centered both ways. A multi-line message keeps the
        // layout's gravity. The message must be non-null here.
        if (!message.contains("\n")) {
            messageView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }

        View verticalLine = findViewById(R.id.vertical_line);
        View horizontalLine = findViewById(R.id.horizontal_line);
        // If both ids are null, the horizontal row is hidden and the vertical layout stays.
        // Otherwise the vertical layout is hidden, and when exactly one id is set, the divider
        // between the two buttons is also hidden.
        if (okBtnTextResId == null && cancelBtnTextResId == null) {
            findViewById(R.id.ok_or_cancel_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.vertical_buttons_layout).setVisibility(View.GONE);
            if (okBtnTextResId == null || cancelBtnTextResId == null) {
                verticalLine.setVisibility(View.GONE);
            }

            okBtn = (Button) findViewById(OK_BUTTON_ID);
            if (okBtnTextResId != null) {
                okBtn.setOnClickListener(this);
                okBtn.setText(okBtnTextResId);
            } else {
                okBtn.setVisibility(View.GONE);
            }

            cancelBtn = (Button) findViewById(CANCEL_BUTTON_ID);
            if (cancelBtnTextResId != null) {
                cancelBtn.setOnClickListener(this);
                cancelBtn.setText(cancelBtnTextResId);
            } else {
                cancelBtn.setVisibility(View.GONE);
            }
        }

        if (skinMode == SkinMode.NIGHT) {
            Resources res = getContext().getResources();
            messageView.setTextColor(res.getColor(R.color.color_12));
            // ok/cancel buttons are only looked up when at least one of them has text
            if (okBtn != null) {
                okBtn.setBackgroundResource(R.drawable.ok_btn_night);
            }
            if (cancelBtn != null) {
                cancelBtn.setBackgroundResource(R.drawable.cancel_btn_night);
            }
            if (okBtn != null) {
                okBtn.setTextColor(getContext().getResources().getColor(R.color.color_12));
            }
            if (cancelBtn != null) {
                cancelBtn.setTextColor(getContext().getResources().getColor(R.color.color_12));
            }
            horizontalLine.setBackgroundResource(R.color.dialog_line_night);
            verticalLine.setBackgroundResource(R.color.dialog_line_night);
        }

        WindowManager.LayoutParams layoutparams = getWindow().getAttributes();
        // The dialog width is the screen width times DIALOG_WIDTH_RATIO, truncated to an int.
        layoutparams.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * Constants.DIALOG_WIDTH_RATIO);
    }

    @Override
    public void onClick(View v) {
        // The subclass handler runs before dismiss, so it runs while the dialog is still showing.
        onClick(v.getId());
        dismiss();
    }

    protected abstract void onClick(int id);
}
