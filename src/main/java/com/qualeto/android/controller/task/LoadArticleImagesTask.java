/*
 * Reads the cached list of large image ids for an article in the background, then opens the image
 * gallery at the requested image. execute(articleInfo, imageId) stores both values before
 * starting. onSuccess finds the image's index and builds gallery URLs sized to the screen width. A
 * read failure and an id missing from the list both show the same load-error toast.
 */
package com.qualeto.android.controller.task;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.ImageGalleryActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;

import java.util.List;

import roboguice.util.RoboAsyncTask;

public class LoadArticleImagesTask extends RoboAsyncTask<List<String>> {
	private static final Logger logger = new Logger(
			LoadArticleImagesTask.class);
	private ArticleInfo articleInfo;
	private String imageId;

	@Inject
	private FileHelper fileHelper;
	@Inject
	private ContextToast contextToast;
	@Inject
	private DisplayMetrics displayMetrics;

	public LoadArticleImagesTask(Context context) {
		super(context);
	}

	@Override
	public List<String> call() throws Exception {
		// Same per-item path that LoadArticleContentTask writes the ids to.
		return fileHelper.read(FileHelper.filePath(context
				.getString(R.string.path_article_image_ids_filename),
				articleInfo.getItemId()), Constants.TYPE_REF_LIST_STRING);
	}

	public void execute(ArticleInfo articleInfo, String imageId) {
		this.articleInfo = articleInfo;
		this.imageId = imageId;
		super.execute();
	}

	@Override
	protected void onException(Exception e) throws RuntimeException {
		logger.e(e);
		contextToast.show(R.string.toast_load_error, Toast.LENGTH_SHORT);
	}

	@Override
	protected void onSuccess(List<String> imageIds) throws Exception {
		// For example, with ids [a, b, c] and imageId b, the gallery opens at position 1. An
		// unknown id yields -1 and stops here.
		int position = imageIds.indexOf(imageId);
		if (position == -1) {
			contextToast.show(R.string.toast_load_error, Toast.LENGTH_SHORT);
			return;
		}
		// Casts the context, so the task must be created with an Activity.
		ImageGalleryActivity.startFrom((Activity) context, articleInfo,
				Utils.createGalleryImageUrls(imageIds,
						articleInfo.getItemId(), displayMetrics.widthPixels),
				position);
	}

}
