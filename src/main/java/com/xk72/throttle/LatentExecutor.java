/*
 * Runs linked tasks either inline on the caller's thread or, when the throttle reports a delay or
 * a worker is already running, on a background worker that sleeps until each task's due time.
 * Queued tasks form a FIFO singly linked list. Executed tasks are recycled through a free list
 * that is capped by count and by bytes, and maxBytes is shared between queued and pooled bytes.
 * Callers acquire a task, fill it and submit it. A FatalException from any task cancels the
 * executor, and every later submit throws.
 */
package com.xk72.throttle;

import com.renleto.util.BackgroundTasks;

public final class LatentExecutor<T extends LinkedTask<T>> implements Runnable {
  /**
   * At most 256 idle tasks are kept for reuse.
   */
  private static final int MAX_FREE_COUNT = 256;

  private final Throttle throttle;
  private final TaskFactory<T> factory;

  private T freeHead;
  private int freeCount = 0;
  private int freeBytes = 0;

  /**
   * Queue of delayed tasks. queuedBytes is the sum of their count values and shrinks as tasks are
   * dequeued.
   */
  private T queueHead;
  private T queueTail;
  private int queuedBytes = 0;

  /**
   * True from the moment a worker is scheduled until it exits with the queue empty. Guarded by
   * this.
   */
  private boolean running = false;
  private volatile boolean cancelled = false;
  private volatile Throwable fatalCause;

  private final int maxBytes;

  private LatentExecutor(Throttle throttle, TaskFactory<T> factory) {
    this(throttle, factory, Integer.MAX_VALUE);
  }

  public LatentExecutor(Throttle throttle, TaskFactory<T> factory, int maxBytes) {
    this.throttle = throttle;
    this.factory = factory;
    this.maxBytes = maxBytes;
  }

  public final void cancel() {
    cancelled = true;
  }

  private boolean isCancelled() {
    return cancelled;
  }

  private Throwable getFatalCause() {
    return fatalCause;
  }

  private synchronized boolean isRunning() {
    return running;
  }

  public final synchronized void awaitIdle() throws InterruptedException {
    while (running) {
      wait();
    }
  }

  public final synchronized T tryAcquire() {
    // Hands out a task only when the caller must queue. While a worker runs, direct work would
    // overtake the tasks still in the queue.
    if (isRunning() || (throttle != null && throttle.peekDelay() > 0)) {
      return acquire();
    } else {
      return null;
    }
  }

  public final synchronized T acquire() {
    if (freeHead == null) {
      return factory.createTask();
    } else {
      T task = freeHead;
      freeHead = task.next;
      task.next = null;

      freeCount--;
      freeBytes -= task.count;

      return task;
    }
  }

  @SuppressWarnings("unchecked")
  private synchronized void release(T task) {
    // When the pool is full, the task is dropped and left to garbage collection.
    if (freeCount >= MAX_FREE_COUNT) {
      return;
    }

    int count = task.count;
    // If the pooled plus queued bytes would pass maxBytes, a resizable task sheds its payload and
    // is checked again at its reduced size, and any other task is dropped. For example, with
    // maxBytes 100, queued 60 and free 30, a task of 20 shrunk to size 1 fits at 91.
    if (freeBytes + count + queuedBytes > maxBytes) {
      if (!(task instanceof ResizableTask)) return;

      ((ResizableTask)task).resetPayload();
      count = ((ResizableTask)task).size();
      if (freeBytes + count + queuedBytes > maxBytes) {
        return;
      }
    }

    freeCount++;
    freeBytes += count;

    // lastTime -1 marks an idle pooled task. count records the bytes charged to freeBytes, which
    // acquire subtracts again.
    task.lastTime = -1;
    task.count = count;
    task.next = freeHead;
    freeHead = task;
  }

  public final void submit(T task) throws ExecutorCancelledException {
    if (cancelled) {
      throw new ExecutorCancelledException(fatalCause);
    }

    // A null throttle means no delay. A running worker forces queueing even at zero delay, so
    // tasks keep their order.
    long delay = throttle == null ? 0 : throttle.peekDelay();
    if (isRunning() || delay > 0) {
      enqueueDelayed(task, delay);
    } else {
      execute(task);
    }
  }

  private void execute(T task) {
    try {
      task.execute();
    } catch (FatalException e) {
      // The worker loop stops, and later submits throw ExecutorCancelledException carrying this
      // cause.
      cancelled = true;
      fatalCause = e.getCause();
    } finally {
      release(task);
    }
  }

  private synchronized void enqueueDelayed(T task, long lastTime) {
    // The due time is now plus the delay at submission. For example, a delay of 200 at time T
    // makes the worker sleep until T+200.
    task.lastTime = System.currentTimeMillis() + lastTime;
    task.next = null;
    // A task that is not resizable is charged one byte.
    task.count = task instanceof ResizableTask ? ((ResizableTask)task).size() : 1;

    try {
      // Waits until the queue has room, woken by the notifyAll in run's finally block.
      while (queuedBytes + task.count > maxBytes) {
        wait();
      }
    } catch (InterruptedException e) {
      /* nothing */
    }
    queuedBytes += task.count;

    if (queueTail == null) {
      queueHead = task;
    } else {
      queueTail.next = task;
    }
    queueTail = task;

    // At most one worker is started. A cancelled executor still queues tasks but never starts a
    // worker.
    if (!cancelled && !running) {
      running = true;
      BackgroundTasks.execute(this);
    }
  }

  private synchronized T dequeue() {
    T task;
    if ((task = queueHead) != null) {
      queueHead = task.next;
      task.next = null;
      queuedBytes -= task.count;
    }

    // Clears the tail when the queue is empty, so the next enqueue sets the head.
    if (queueHead == null) {
      queueTail = null;
    }

    return task;
  }

  @Override
  public final void run() {
    try {
      T task;
      while (!cancelled && (task = dequeue()) != null) {
        long delay;
        // Sleeps until the task is due. An interrupt just moves on early.
        if ((delay = task.lastTime - System.currentTimeMillis()) > 0) {
          try {
            Thread.sleep(delay);
          } catch (InterruptedException e) {
            /* keep going */
          }
        }

        // Checked again after sleeping, because cancel may have happened meanwhile.
        if (!cancelled) {
          execute(task);
        }
      }
    } finally {
      // After cancellation, the remaining queued tasks are discarded without being executed or
      // pooled.
      if (cancelled) {
        queueHead = null;
        queueTail = null;
        queuedBytes = 0;
      }
      synchronized (this) {
        // A task queued after the last dequeue found the worker still running, so hand it on.
        if (!cancelled && queueHead != null) {
          BackgroundTasks.execute(this);
        } else {
          running = false;
        }
        // Wakes awaitIdle and any enqueue that is blocked on the byte limit.
        notifyAll();
      }
    }
  }

  /** Thrown when a task is submitted after the executor has been cancelled. */
  public static class ExecutorCancelledException extends Exception {
    public ExecutorCancelledException(Throwable cause) {
      super(cause);
    }
  }

  /** Thrown by a task to cancel the executor. */
  public static class FatalException extends Exception {
    public FatalException(Throwable cause) {
      super(cause);
    }
  }
}
