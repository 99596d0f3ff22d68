// Stand-in for the macOS-only Apple extension API com.apple.eawt (no Maven artifact serves it).
// Behaves as on a machine without it: there is no Application instance.
package com.apple.eawt;

import java.io.File;
import java.util.EventObject;
import java.util.List;

public abstract class AppEvent extends EventObject {

	AppEvent() {
		super(Application.class);
	}

	public static class AppHiddenEvent extends AppEvent {
		AppHiddenEvent() {
		}
	}

	public static class AppForegroundEvent extends AppEvent {
		AppForegroundEvent() {
		}
	}

	public static class FullScreenEvent extends AppEvent {
		FullScreenEvent() {
		}
	}

	public static class AboutEvent extends AppEvent {
		AboutEvent() {
		}
	}

	public static class PreferencesEvent extends AppEvent {
		PreferencesEvent() {
		}
	}

	public static class QuitEvent extends AppEvent {
		QuitEvent() {
		}
	}

	public static class OpenFilesEvent extends AppEvent {
		private final List<File> files;

		OpenFilesEvent(List<File> files) {
			this.files = files;
		}

		public List<File> getFiles() {
			return files;
		}
	}
}
