/*
 * Runs a repeater's transactions in list order for a set number of iterations on the calling
 * thread. Between consecutive transactions it pauses within the request-delay range, and between
 * iterations within the repeat-delay range. There is no pause before the first request or after
 * the last. An interrupt during a pause ends the loop.
 */
package com.xk72.charles.repeat;

import com.xk72.charles.model.Transaction;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Sends all transactions of a repeater the given number of times, pausing between requests and
 * between iterations for a delay between the minimum and maximum.
 */
final class RepeatLoop implements Runnable {
    private final TransactionRepeater repeater;
    private final int iterations;
    private final int minRequestDelay;
    private final int maxRequestDelay;
    private final int minRepeatDelay;
    private final int maxRepeatDelay;

    RepeatLoop(TransactionRepeater repeater, int iterations) {
        this(repeater, iterations, 0, 0, 0, 0);
    }

    RepeatLoop(RepeatTask task, int iterations) {
        // The task's rampUp, timeout, delayMillis and loopLimit fields become the minimum and
        // maximum request delay and the minimum and maximum repeat delay, in that order.
        this(task, iterations, task.rampUp, task.timeout, task.delayMillis, task.loopLimit);
    }

    private RepeatLoop(TransactionRepeater repeater, int iterations, int minRequestDelay, int maxRequestDelay, int minRepeatDelay, int maxRepeatDelay) {
        this.repeater = repeater;
        this.iterations = iterations;
        this.minRequestDelay = minRequestDelay;
        this.maxRequestDelay = maxRequestDelay;
        this.minRepeatDelay = minRepeatDelay;
        this.maxRepeatDelay = maxRepeatDelay;
    }

    @Override
    public void run() {
        try {
            for (int i = 0; i < iterations; i++) {
                if (i > 0) pause(minRepeatDelay, maxRepeatDelay);
                boolean first = true;
                for (Transaction transaction : repeater.transactions) {
                    if (!first) pause(minRequestDelay, maxRequestDelay);
                    first = false;
                    repeater.repeat(transaction);
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which Thread.sleep cleared, so the running thread still
            // reports the interrupt after the loop stops early.
            Thread.currentThread().interrupt();
        }
    }

    private static void pause(int min, int max) throws InterruptedException {
        // nextInt's upper bound is exclusive, hence max + 1: for min 100 and max 300 the pause is
        // 100 to 300 ms inclusive. When max is not above min, min is used.
        long delay = max > min ? ThreadLocalRandom.current().nextInt(min, max + 1) : min;
        // A zero or negative delay skips sleeping.
        if (delay > 0) Thread.sleep(delay);
    }
}
