/*
 * Copies a cached image into the public media folder as a .jpg and registers it in the MediaStore,
 * showing toasts when saving starts and when it ends. Success needs both the copy and the insert.
 * Otherwise the copied file is removed and false is returned. A target file that already exists
 * counts as success.
 */
package com.qualeto.android.controller.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import roboguice.util.RoboAsyncTask;

public class SaveImageTask extends RoboAsyncTask<Boolean> {

    private static final Logger logger = new Logger(SaveImageTask.class);

    private File cacheImage;
    private String description;
    /**
     * Fixed when the task is built. It is used for the target file, the bucket columns and the
     * success message.
     */
    private File saveFolder = FileHelper.getOutputMediaDirectory();

    @Inject
    private ContextToast contextToast;

    public SaveImageTask(Context context) {
        super(context);
    }

    @Override
    protected void onPreExecute() throws Exception {
        contextToast.show(R.string.toast_img_saving, Toast.LENGTH_SHORT);
    }

    @Override
    public Boolean call() throws Exception {
        // The target name is the cached file's name plus ".jpg", so "photo" becomes "photo.jpg".
        // If that file already exists, it is treated as already saved and nothing is inserted.
        File saveImage = new File(saveFolder, cacheImage.getName() + ".jpg");
        if (saveImage.exists()) {
            return true;
        }
        ContentValues value = new ContentValues();
        value.put(Images.ImageColumns.TITLE, saveImage.getName());
        value.put(Images.ImageColumns.DISPLAY_NAME, saveImage.getName());
        value.put(Images.ImageColumns.DESCRIPTION, description);
        value.put(Images.ImageColumns.MIME_TYPE, "image/jpeg");
        // This column takes seconds, so milliseconds are divided by 1000; for example,
        // 1700000000123 ms becomes 1700000000.
        value.put(Images.ImageColumns.DATE_ADDED, Utils.now().getTime() / 1000);
        // The bucket id is the hash of the lowercased folder path, and the bucket name is the
        // lowercased folder name. Every image saved here therefore gets the same bucket values.
        value.put(Images.ImageColumns.BUCKET_ID, saveFolder.toString().toLowerCase().hashCode());
        value.put(Images.ImageColumns.BUCKET_DISPLAY_NAME, saveFolder.getName().toLowerCase());
        // Gives the provider the file's absolute path on disk.
        value.put("_data", saveImage.getAbsolutePath());
        Uri url = null;
        ContentResolver cr = context.getContentResolver();
        try {
            InputStream input = new FileInputStream(cacheImage);
            OutputStream output = FileUtils.openOutputStream(saveImage);
            try {
                IOUtils.copy(input, output);
            } finally {
                IOUtils.closeQuietly(output);
                IOUtils.closeQuietly(input);
            }
            // The insert is reached only after the copy has finished without throwing. A null Uri
            // means no row was created.
            url = cr.insert(Images.Media.EXTERNAL_CONTENT_URI, value);
        } catch (Exception e) {
            logger.e("Failed to insert image", e);
            if (url != null) {
                cr.delete(url, null, null);
                url = null;
            }
        }
        // Any failure leaves url null, so the partly or fully copied file is deleted and false is
        // reported.
        if (url == null) {
            FileUtils.deleteQuietly(saveImage);
        }
        return url != null;
    }

    @Override
    protected void onSuccess(Boolean success) throws Exception {
        String message;
        if (success) {
            message = context.getString(R.string.toast_img_save_success, saveFolder.getAbsolutePath());
        } else {
            message = context.getString(R.string.toast_img_save_fail);
        }
        contextToast.show(message, Toast.LENGTH_SHORT);
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        logger.e(e);
        contextToast.show(context.getString(R.string.toast_img_save_fail), Toast.LENGTH_SHORT);
    }

    /**
     * Sets the source file and description that call reads, then starts the task.
     */
    public void execute(File cacheImage, String description) {
        this.cacheImage = cacheImage;
        this.description = description;
        execute();
    }

}
