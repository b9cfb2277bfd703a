/*
 * Replays item views recorded while offline. It reads a stored list of item ids, posts each one to
 * the record endpoint with action VIEWED, then deletes the file. It runs as background work.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class FlushViewRecordsTask extends QualetoAsyncTask<Void> {
	@Inject
	private FileHelper fileHelper;
	@Inject
	private HttpHelper httpHelper;

	public FlushViewRecordsTask(Context context) {
		super(context);
		setBackgroudWork(true);
	}

	@Override
	public Void call() throws Exception {
		String missedRecordItemsFilename = context
				.getString(R.string.path_missed_record_items_filename);
		List<String> itemIds = fileHelper.read(missedRecordItemsFilename,
				new TypeReference<ArrayList<String>>() {
		});
		if (!itemIds.isEmpty()) {
			Map<String, Object> httpParams = null;
			for (String itemId : itemIds) {
				httpParams = new HashMap<String, Object>();
				httpParams.put("id", itemId);
				httpParams.put("action", "VIEWED");
				httpHelper.postNoResponse("record", httpParams);
			}
			// Reached only after every post has returned. If one post throws, the file is kept, so
			// the next run sends the whole list again, including ids already sent.
			fileHelper.delete(missedRecordItemsFilename, true);
		}
		return null;
	}
}
