/*
 * Bundles a tray icon with the window, component and macOS app-event listeners that go with it.
 * All four are public final fields, set once in the constructor and never changed.
 */
package com.xk72.charles.gui;

import com.xk72.charles.macos.AppEventListenerHandle;

import java.awt.TrayIcon;
import java.awt.event.ComponentAdapter;
import java.awt.event.WindowAdapter;

final class TrayIconListeners {
    public final ComponentAdapter componentAdapter;
    public final AppEventListenerHandle macosHandler;
    public final TrayIcon trayIcon;
    public final WindowAdapter windowAdapter;

    public TrayIconListeners(TrayIcon trayIcon, WindowAdapter windowAdapter, ComponentAdapter componentAdapter, AppEventListenerHandle appEventListenerHandle) {
        this.trayIcon = trayIcon;
        this.windowAdapter = windowAdapter;
        this.componentAdapter = componentAdapter;
        this.macosHandler = appEventListenerHandle;
    }
}
