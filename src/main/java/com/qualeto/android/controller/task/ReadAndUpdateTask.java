/*
 * Runs off the UI thread: reads the cached value from a file, hands one value to onData on the
 * handler's thread, fetches a fresh value with getNew and stores the returned value back to the
 * file. Whether the cache is empty decides which value onData receives. The default emptiness test
 * handles only collections and maps.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.os.Handler;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.codehaus.jackson.type.TypeReference;

/**
 * Shows the data cached in a file first, then fetches fresh data with {@link #getNew()}
 * and writes it back to the file.
 * 
 * @param <T>
 */

public abstract class ReadAndUpdateTask<T> extends QualetoAsyncTask<T> {

    /**
     * Tells Jackson how to read the cached file back into T, including generic element types that
     * a plain Class cannot carry.
     */
    private TypeReference<T> typeRef;

    private String filename;

    private boolean privateData;

    @Inject
    private FileHelper fileHelper;

    @Inject
    protected HttpHelper httpHelper;

    protected ReadAndUpdateTask(Context context, TypeReference<T> typeRef, Handler handler, String filename,
            boolean privateData) {
        super(context, handler);
        this.typeRef = typeRef;
        this.filename = filename;
        this.privateData = privateData;
    }

    @Override
    public T call() throws Exception {
        T data = fileHelper.read(filename, typeRef);
        T ret;
        // With no usable cache, the fresh value is both shown and returned, so onData sees it
        // once. With a cache, onData gets the cached value, and the fresh one is only returned
        // from call.
        if (isEmpty(data)) {
            data = getNew();
            updateUI(data);
            ret = data;
        } else {
            updateUI(data);
            ret = getNew();
        }
        // Saves the returned value rather than the cached one, so the file is refreshed; save
        // skips empty results, so an empty fetch keeps the previous cache.
        save(ret);
        return ret;
    }

    private void updateUI(final T data) throws Exception {
        // Blocks this background thread until onData has run on the handler's thread, so getNew
        // starts only after the UI update. The one-element array carries an exception out of the
        // Runnable, and rethrowing it here makes call fail.
        final CountDownLatch latch = new CountDownLatch(1);
        final Exception[] exceptions = new Exception[1];
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ReadAndUpdateTask.this.onData(data);
                } catch (Exception e) {
                    exceptions[0] = e;
                } finally {
                    latch.countDown();
                }
            }

        });
        latch.await();
        if (exceptions[0] != null) {
            throw exceptions[0];
        }
    }

    private void save(T data) throws IOException {
        if (!isEmpty(data)) {
            fileHelper.write(data, filename, privateData);
        }
    }

    /**
     * Default implementation only support type inherit from {@link Collection}
     * or {@link Map}
     */
    protected boolean isEmpty(T data) {
        if (data == null) {
            return true;
        }
        if (data instanceof Collection) {
            return ((Collection<?>) data).isEmpty();
        } else if (data instanceof Map) {
            return ((Map<?, ?>) data).isEmpty();
        }
        // Any other type must override isEmpty, or the first non-null value read or fetched ends
        // the task with this exception.
        throw new IllegalArgumentException(
                "Default implementation only support type inherit from Collection or Map. While current type is: "
                        + data.getClass());
    }

    protected abstract T getNew() throws IOException;

    protected abstract void onData(T data);
}
