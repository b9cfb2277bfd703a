/*
 * Fixed-size thread pool whose waiting tasks sit in a PriorityBlockingQueue, so queued work is
 * taken in ascending compareTo order. submit wraps a task in a FutureTask that compares by the
 * wrapped task, which lets the queue order it.
 */
package com.qualeto.android.util;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PriorityThreadPoolExecutor<E extends RunnableWithPriority<E>> extends ThreadPoolExecutor implements PriorityExecutor<E>{

    private AtomicInteger index = new AtomicInteger();
    

    public PriorityThreadPoolExecutor(int nThreads) {
        // Only tasks that arrive while all nThreads threads are busy are queued and ordered;
        // earlier ones start at once.
        super(nThreads, nThreads, 0L, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>());
    }
    
    public AtomicInteger getIndex(){
        return index;
    }

    @Override
    public void execute(E command) {
        super.execute(command);
    }
    
    @Override
    public Future<?> submit(E task){
        if (task == null) throw new NullPointerException();

        FutureTask<Object> ftask = new ComparableFutureTask(task, null);
        // ftask is not of type E, so this call resolves to ThreadPoolExecutor.execute(Runnable).
        execute(ftask);
        return ftask;
    }
    
    private static class ComparableFutureTask<E extends RunnableWithPriority<E>,T> 
            extends FutureTask<T> implements Comparable<ComparableFutureTask<E,T>> {
        
        private E comparable;

        public ComparableFutureTask(Runnable runnable, T result) {
            super(runnable, result);
            this.comparable = (E) runnable;
        }

        @Override
        public int compareTo(ComparableFutureTask<E, T> ftask) {
            return comparable.compareTo(ftask.comparable);
        }
    }
    

}
