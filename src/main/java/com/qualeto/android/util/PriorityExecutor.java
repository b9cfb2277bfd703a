/*
 * Executor contract that accepts only tasks able to be ordered against each other.
 */
package com.qualeto.android.util;

import java.util.concurrent.Future;

public interface PriorityExecutor<E extends RunnableWithPriority<E>> {

    void execute(E command);
    Future<?> submit(E task);
}
