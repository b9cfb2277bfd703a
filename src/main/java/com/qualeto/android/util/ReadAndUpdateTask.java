/*
 * Background task that shows cached data first and then fetches fresh data. call reads the cache
 * file, hands the data to the UI, fetches new data through getNew and saves it. Each hand-off runs
 * preprocess on the calling thread, then onData on the handler's thread while the caller waits.
 * Subclasses must override isEmpty if T is neither a Collection nor a Map.
 */
package com.qualeto.android.util;

import android.content.Context;
import android.os.Handler;

import com.google.inject.Inject;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.codehaus.jackson.type.TypeReference;

/**
 * 1、读缓存 <br>
 * 2、更新 UI <br>
 * 3、下载新的数据 <br> 
 * 4、更新 UI <br>
 */
public abstract class ReadAndUpdateTask<T> extends QualetoAsyncTask<T> {
    
    @Inject
    private FileHelper fileHelper;
    @Inject
    protected HttpHelper httpHelper;
    
    protected TypeReference<T> typeRef;
    private String filename;
    private boolean privateData;
    
    
    protected ReadAndUpdateTask(Context context, TypeReference<T> typeRef, Handler handler, String filename, boolean privateData) {
        super(context, handler);
        this.typeRef = typeRef;
        this.filename = filename;
        this.privateData = privateData;
    }       


    
    @Override
    public T call() throws Exception {
        T result = fileHelper.read(filename, typeRef);
        // With an empty cache the fresh data is shown. Otherwise only the cached data is shown
        // here, and the fresh data is just saved and returned.
        if(isEmpty(result)) {
            result = getNew();
            updateUI(result);
        } else {
            updateUI(result);
            result = getNew();
        }
        
        save(result);
        
        return result;
        
    }
    
    /**
     * Must not run on the handler's own thread, because await would block that thread and the
     * posted Runnable could never count the latch down. An exception from onData is carried back
     * through the array and rethrown to the caller.
     */
    private void updateUI(T data) throws Exception{
        final T processedData = preprocess(data);
        final CountDownLatch latch = new CountDownLatch(1);
        final Exception[] exceptions = new Exception[1];
        
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    onData(processedData);
                } catch (Exception e) {
                    exceptions[0] = e;
                } finally {
                    latch.countDown();
                }
            }
        });
        latch.await();
        
        if(exceptions[0] != null) {
            throw exceptions[0];
        }
    }
    
    protected T preprocess(T data) {
        return data;
    }
    
    /**
     * Skips empty results, so an empty download leaves the previous cache file in place.
     */
    private void save(T result) throws IOException {
        if(!isEmpty(result)) {
            fileHelper.write(result, filename, privateData);
        }
    }
    
    protected boolean isEmpty(T result) {
        if(result == null) {
            return true;
        } else if(result instanceof Collection<?>) {
            return ((Collection<?>)result).isEmpty();
        } else if(result instanceof Map<?, ?>) {
            return ((Map<?, ?>)result).isEmpty();
        } else {
            throw new IllegalArgumentException("Default implementation only support type inherit from " +
                    "Collection or Map. While current type is: " + result.getClass());
        }
    }

    protected abstract void onData(T data);
    protected abstract T getNew() throws IOException;
    
    
}
