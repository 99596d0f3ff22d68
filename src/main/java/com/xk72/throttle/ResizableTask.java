/*
 * A task whose byte size LatentExecutor charges and whose payload it can drop.
 */
package com.xk72.throttle;

public interface ResizableTask {
  int size();
  void resetPayload();
}
