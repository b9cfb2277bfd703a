/*
 * Deletes every file under the app's storage directory and its subdirectories, except files whose
 * name is on a keep list. The keep list holds two fixed names plus a string-array resource. It
 * runs as a SafeAsyncTask and leaves the callbacks to subclasses.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;

import roboguice.util.SafeAsyncTask;

public abstract class ClearCacheTask extends SafeAsyncTask<Void> {

	private Context context;

	public ClearCacheTask(Context context) {
		this.context = context;
	}

	@Override
	public Void call() throws Exception {
		// Files that must survive a cache clear
		final List<String> undeletableFileNames = new ArrayList<String>();
		undeletableFileNames.add("app_user_info");
		undeletableFileNames.add("mqtt");
		undeletableFileNames.addAll(Arrays.asList(context.getResources()
				.getStringArray(R.array.extra_undeletable_filenames)));

		Collection<File> cacheFiles = FileUtils.listFiles(
				FileHelper.getStorageDirectory(context), new IOFileFilter() {

					@Override
					public boolean accept(File file) {
						return !undeletableFileNames.contains(file.getName());
					}

					@Override
					public boolean accept(File dir, String name) {
						return !undeletableFileNames.contains(name);
					}
				}, DirectoryFileFilter.DIRECTORY);

		for (File file : cacheFiles) {
			FileUtils.deleteQuietly(file);
		}
		return null;
	}

}
