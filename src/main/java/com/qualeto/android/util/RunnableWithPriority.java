/*
 * Base for tasks that run as a Runnable and compare with tasks of the same subtype.
 */
package com.qualeto.android.util;

public abstract class RunnableWithPriority<E extends RunnableWithPriority<E>> implements Runnable, Comparable<E> {
}
