/*
 * Wraps a call to Main.runOpenFiles with the context and list captured at construction, so it can
 * be handed to anything that runs a Runnable.
 */
package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;

import java.util.List;

final class MainRunnable implements Runnable {
    private CharlesContext context;
    private List items;
    private Main main;

    MainRunnable(Main main, CharlesContext charlesContext, List list) {
        this.main = main;
        this.context = charlesContext;
        this.items = list;
    }

    @Override
    public final void run() {
        this.main.runOpenFiles(this.context, this.items);
    }
}
