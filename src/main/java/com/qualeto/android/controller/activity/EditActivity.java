/*
 * Base class for screens built around a text box and a delete button. It looks the two views up in
 * onCreate, wires the delete button in initEditLayout, inserts an @-mention when a user picker
 * returns, and recolors the views for the day or night skin.
 */
package com.qualeto.android.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.MessageDialog;

public abstract class EditActivity extends TrackedRoboActivity {
    protected EditText editBox;

    protected Button delete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looked up right after super.onCreate, so the layout holding edit_box and delete must
        // already be in place by then.
        editBox = (EditText) findViewById(R.id.edit_box);
        delete = (Button) findViewById(R.id.delete);
    }

    /**
     * Subclasses call this after onCreate, once delete has been found. An empty box is left alone;
     * otherwise the text is cleared only after the user confirms.
     */
    protected void initEditLayout() {
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Editable editable = editBox.getText();
                if (editable.length() == 0) {
                    return;
                }
                new MessageDialog.ConfirmDialogBuilder(EditActivity.this, R.string.confirm_to_clear_comment, imageLoader.skinMode()) {
                    @Override
                    protected void onConfirm() {
                        clearText();
                    }
                }.show();
            }
        });
    }

    public void clearText() {
        editBox.getText().clear();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On RESULT_OK from the user list, inserts "@name " at the start of the selection; the
        // trailing space separates the mention from the text that follows.
        if (requestCode == R.id.request_code_at_user_list_activity && resultCode == RESULT_OK) {
            Editable editable = editBox.getText();
            editable.insert(editBox.getSelectionStart(), "@" + data.getStringExtra("friendName") + " ");
            editBox.setSelection(editBox.getSelectionStart());
        }
    }

    @Override
    public void updateSkins(SkinMode skinMode) {
        Utils.updateViewBackgroundResource(findViewById(R.id.layout_edit_container), R.drawable.round_corner_item_single_bg,
                R.drawable.round_corner_item_single_bg_night, skinMode);

        Utils.updateTextColor(editBox, R.color.color_14, R.color.color_12, skinMode);
        Utils.updateHintTextColor(editBox, R.color.color_23, R.color.color_9, skinMode);

        Utils.updateTextColor(delete, R.color.color_14, R.color.color_12, skinMode);
        Utils.updateViewBackgroundResource(delete, R.drawable.delete_button_bg, R.drawable.delete_button_bg_night, skinMode);
    }
}
