/*
 * Uploads one image's bytes as a multipart post and hands the returned image id, or a failure, to
 * an optional callback. Each execute(data, name, type) cancels any upload still running before it
 * starts a new one. The constructor registers the task for the activity's destroy event, and that
 * event cancels it too.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.EventListener;
import roboguice.event.EventManager;

public class DiscussUploadImageTask extends QualetoAsyncTask<String> implements EventListener<OnDestroyEvent>{

	@Inject
	private HttpHelper httpHelper;
	
	@Inject
	private EventManager eventManager;

	private UploadImageCallback callback;

	public void setCallback(UploadImageCallback callback) {
		this.callback = callback;
	}
	
	public DiscussUploadImageTask(Context context) {
		super(context);
		// eventManager is used right after super(context), so it must already be injected at this
		// point.
		eventManager.registerObserver(OnDestroyEvent.class, this);
	}

	private String imageId;
	private byte[] data;
	private String imageName;
	private String mimeType;

	@Override
	public String call() throws Exception {	
		return httpHelper.multipartPost("discuss/pic/upload", data, imageName, mimeType,
				String.class, "imageId");
	}

	@Override
	protected void onSuccess(String imageId) throws Exception {
		this.imageId = imageId;
		if (callback != null) {
			// A call that succeeds but yields no id is still reported to the callback as a
			// failure.
			if (imageId == null) {
				callback.onFailed();
			} else {
				callback.onComplete(imageId);
			}
		}
	}

	@Override
	protected void processOwnException(Exception e) throws RuntimeException {
			if(callback != null){
				callback.onFailed();
			}
	}

	public void execute(byte[] data, String imageName, String mimeType) {
		try {
			this.cancel(true);
		} catch (UnsupportedOperationException e) {
		}
		this.data = data;
		this.imageName = imageName;
		this.mimeType = mimeType;
		execute();
	}

	public boolean isCompleted() {
		// True when no run has started yet, or when the last run was cancelled or has finished.
		return future == null || future.isCancelled() || future.isDone();
	}

	public String getImageId() {
		return imageId;
	}

	@Override
	public void onEvent(OnDestroyEvent event) {
		logger.d("Killing background thread " + this);
		try {
			this.cancel(true);
		} catch (UnsupportedOperationException e) {
		}
	}

	public interface UploadImageCallback {
		void onComplete(String imageId);

		void onFailed();
	}
}
