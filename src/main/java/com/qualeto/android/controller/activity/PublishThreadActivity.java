/*
 * Screen for posting a new discussion thread in a group, built on BaseDiscussPublishActivity. The
 * group id comes from the starting intent or from saved state. The publish button is enabled only
 * while the title is non-blank. publish hands the title, content and image id to an inner task
 * that posts them and finishes with RESULT_OK when the server reports no error.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_publish_thread)
public class PublishThreadActivity extends BaseDiscussPublishActivity {

    @InjectView(R.id.title)
    private EditText titleView;

    private String groupId;
    private PublishThreadTask publishThreadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // groupId is read from whichever bundle Utils.getExtras picks; onSaveInstanceState writes
        // the same key.
        final Bundle extras = Utils.getExtras(savedInstanceState, this);
        groupId = extras.getString("groupId");
        this.titleView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Re-evaluates the button after every title edit.
                updatePublishBtnState();
            }
        });
        this.contentView.setMinLines(2);
    }

    @Override
    protected void initTopBar() {
        // The title is set before the superclass setup runs.
        this.topBar.setTitle(getString(R.string.publish_thread));
        super.initTopBar();
    }

    @Override
    protected boolean hasPublishContent() {
        // True when only the title has text, even if the body is empty.
        return StringUtils.isNotBlank(this.titleView.getText().toString()) || super.hasPublishContent();
    }

    @Override
    protected void publish(final String imageId) {
        // Created lazily on the first publish and reused for later ones.
        if (publishThreadTask == null) {
            publishThreadTask = new PublishThreadTask(this);
        }
        publishThreadTask.execute(titleView.getText().toString(), contentView.getText().toString(), imageId);
    }

    @Override
    protected void updatePublishBtnState() {
        // Only the title decides the button state; the body and image are ignored.
        topBar.getRightTextButton().setEnabled(StringUtils.isNotBlank(this.titleView.getText().toString()));
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("groupId", groupId);
    }

    private class PublishThreadTask extends QualetoAsyncTask<JsonNode> {
        @Inject
        private HttpHelper httpHelper;
        private String title;
        private String content;
        private String imageId;

        protected PublishThreadTask(final Context context) {
            super(context);
        }

        @Override
        public JsonNode call() throws Exception {
            // Builds the form parameters; imageId is left out when null, so a text-only post sends
            // just groupId, title and content.
            final Map<String, Object> params = new HashMap<String, Object>();
            params.put("groupId", groupId);
            params.put("title", title);
            params.put("content", content);
            if (imageId != null) {
                params.put("imageId", imageId);
            }
            return httpHelper.post("discuss/thread/add", params);
        }

        @Override
        protected void onSuccess(final JsonNode node) throws Exception {
            // A response with an error field shows the server's message and keeps the screen open.
            if (node.has("error")) {
                contextToast.show(node.get("error").asText(), Toast.LENGTH_SHORT);
            } else {
                // Otherwise RESULT_OK tells the caller, which startFrom launched with request code
                // 0, that the thread was added.
                PublishThreadActivity.this.setResult(Activity.RESULT_OK);
                PublishThreadActivity.this.finish();
            }
        }

        @Override
        protected void processOwnException(final Exception e) throws RuntimeException {
            contextToast.show(R.string.toast_publish_thread_failed, Toast.LENGTH_SHORT);
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // The progress dialog belongs to the base activity; it is dismissed after success, a
            // server error or an exception alike.
            if (PublishThreadActivity.this.progressDialog.isShowing()) {
                PublishThreadActivity.this.progressDialog.dismiss();
            }
        }

        /**
         * Stores the arguments in the fields that call reads later, then starts the task.
         */
        public void execute(final String title, final String content, final String imageId) {
            this.title = title;
            this.content = content;
            this.imageId = imageId;
            super.execute();
        }
    }

    public static void startFrom(final Activity activity, final String groupId) {
        final Intent intent = new Intent(activity, PublishThreadActivity.class);
        intent.putExtra("groupId", groupId);
        activity.startActivityForResult(intent, 0);
    }
}
