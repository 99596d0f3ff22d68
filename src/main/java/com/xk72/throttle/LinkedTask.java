package com.xk72.throttle;

// the linked list task pattern
public abstract class LinkedTask<T extends LinkedTask<T>>
{
  // package private
  long lastTime = -1;
  /**
   * Next task in the linked list; package private so the executor can link tasks directly.
   */
  T next = null;
  int count = 0;
  
  public abstract void execute() throws com.xk72.throttle.LatentExecutor.FatalException;
}
