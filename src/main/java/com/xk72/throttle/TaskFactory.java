/*
 * Creates a new task when LatentExecutor's free list is empty.
 */
package com.xk72.throttle;

public interface TaskFactory<T extends LinkedTask<T>> {
  T createTask();
}
