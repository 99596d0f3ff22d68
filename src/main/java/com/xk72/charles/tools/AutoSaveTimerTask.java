/*
 * Each time the timer runs this task, it calls the tool's autoSave method, so the timer's schedule
 * sets how often saving happens.
 */
package com.xk72.charles.tools;

import java.util.TimerTask;

final class AutoSaveTimerTask extends TimerTask {
    private AutoSaveTool tool;

    AutoSaveTimerTask(final AutoSaveTool tool) {
        this.tool = tool;
    }

    @Override
    public void run() {
        tool.autoSave();
    }

}
