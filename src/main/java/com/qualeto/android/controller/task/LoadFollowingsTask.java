/*
 * Reads and refreshes the current user's followings list through ReadAndUpdateTask, under the key
 * all_followings_info, with a new Handler. getNew fetches the followings field from at/prompt with
 * no parameters. A failure shows the load-error toast. The class is abstract, so subclasses decide
 * what happens with the list.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.qualeto.android.commons.R;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.model.domain.mobile.MobileUser;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

public abstract class LoadFollowingsTask extends com.qualeto.android.util.ReadAndUpdateTask<List<MobileUser>> {
	protected LoadFollowingsTask(Context context) {
		super(
			context,
			new TypeReference<List<MobileUser>>() { },
			new Handler(),
			"all_followings_info",
			true
		);
	}

    @Override
	protected List<MobileUser> getNew() throws IOException {
        return httpHelper.get(
			"at/prompt",
			Collections.<String, Object>emptyMap(),
			typeRef,
			"followings");
	}

    @Override
	protected void processOwnException(Exception e) throws RuntimeException {
		ToastUtil.show(context, R.string.toast_load_error, Toast.LENGTH_SHORT);
	}
}
