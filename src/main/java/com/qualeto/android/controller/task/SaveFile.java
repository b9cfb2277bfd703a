/*
 * Writes one value to a named cache file on a newly started thread, logging an IOException instead
 * of throwing it. save first stores the value in a field, and run writes it from there.
 */
package com.qualeto.android.controller.task;

import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.Logger;

import java.io.IOException;

public class SaveFile<T> extends Thread {

    private FileHelper fileHelper;

    private String cahceFileName;
    private T data;

    private static final Logger logger = new Logger(SaveFile.class);

    public SaveFile(FileHelper fileHelper, String cacheFileName) {
        this.fileHelper = fileHelper;
        this.cahceFileName = cacheFileName;
    }

    @Override
    public void run() {
        try {
            fileHelper.write(data, cahceFileName);
        } catch (IOException e) {
            logger.e(e);
        }
    }

    public void save(T data) {
        this.data = data;
        new Thread(this).start();
    }
}
