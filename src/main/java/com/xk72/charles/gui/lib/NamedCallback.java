package com.xk72.charles.gui.lib;

/**
 * Delivers the debounced text of an ActionTarget, on the event dispatch thread.
 */
final class NamedCallback implements Runnable {
	private final ActionTarget target;
	private final String text;

	NamedCallback(ActionTarget target, String text) {
		this.target = target;
		this.text = text;
	}

	@Override
	public void run() {
		target.onDebouncedText(text);
	}
}
