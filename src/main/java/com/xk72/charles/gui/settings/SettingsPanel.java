/*
 * Base panel for one page of the settings dialog. Subclasses fill their components from
 * configuration, can reject a save by throwing from preSave, and write their values back in save.
 * The shared helpers turn text-field strings into numbers and report bad input as a
 * SettingsException tagged with the field name.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.LayoutFactory;

import java.awt.Frame;

import javax.swing.JPanel;

/**
 * The base class for all preference panels.  A settings panel is responsible for
 * the loading, display, editing and saving of preference data for one category
 * for the settings dialog.
 */
public abstract class SettingsPanel extends JPanel {
    /**
     * Taken from the CharlesContext singleton when the panel is built, before subclass
     * constructors run.
     */
    protected CharlesContext ctx;

	private final String title;
    private String help;

    public SettingsPanel(final String title) {
        this.title = title;
        this.ctx = CharlesContext.getInstance();

        setLayout(LayoutFactory.columnLayout(500));
    }

    protected void init() {
    }

    /**
     * Shows this panel alone in a settings dialog with no owner frame; the subclasses' main
     * methods call it.
     */
    protected final void test() {
        final SettingsDialog dialog = new SettingsDialog((Frame)null, "", this);
        dialog.setVisible(true);
        dialog.addWindowListener(new SettingsDialogCloseListener(this));
    }

    /**
     * Default accepts the save; subclasses override it to validate input and throw
     * SettingsException.
     */
    public boolean preSave() throws SettingsException {
        return true;
    }

	public abstract boolean save();
	
	protected int prefToInt(final String name, final String value) throws SettingsException {
        return prefToInt(name, value, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * An empty string comes back from prefToIntSafe as -1 and gives "Please enter a number."; a
     * typed -1 gives the same message. With min 0 and max 100, "150" fails the max check, and
     * "abc" or an out-of-range "3000000000" fails in parseInt and gives the whole-number message.
     */
    protected int prefToInt(final String name, final String value, final int min, final int max) throws SettingsException {
	    try {
			final int i = prefToIntSafe(value);
	        if (i == -1)
                throw new SettingsException(name, "Please enter a number.");
            else if (i < min)
                throw new SettingsException(name, "Please enter a number larger than or equal to " + min);
            else if (i > max)
                throw new SettingsException(name, "Please enter a number smaller than or equal to " + max);
            else
                return i;
	    }
	    catch (NumberFormatException ex) {
			throw new SettingsException(name, "Please enter a valid whole number.");
	    }
	}

	protected double prefToDouble(final String name, final String value) throws SettingsException {
		return prefToDouble(name, value, false);
	}

	/**
	 * As with ints, empty input or a value equal to -1.0 gives "Please enter a number.", and text
	 * that Double.parseDouble rejects gives "Please enter a valid number."
	 */
	protected double prefToDouble(final String name, final String value, final boolean positive) throws SettingsException {
	    try {
	        final double d = prefToDoubleSafe(value);
	        if (d == -1)
	            throw new SettingsException(name, "Please enter a number.");
	        else
	            return d;
	    }
	    catch (NumberFormatException ex) {
	        throw new SettingsException(name, "Please enter a valid number.");
	    }
	}

	/**
	 * value must be non-null. Empty returns the -1 sentinel; other text goes to Integer.parseInt,
	 * which throws NumberFormatException on bad digits or overflow.
	 */
	protected int prefToIntSafe(final String value) {
        if (value.length() > 0)
            return Integer.parseInt(value);
        else
            return -1;
	}

	protected double prefToDoubleSafe(final String value) {
		if (value.length() > 0)
			return Double.parseDouble(value);
		else
			return -1;
	}

	public String getTitle() {
		return title;
	}
	
    public String getHelp() {
        return help;
    }

    public void setHelp(final String help) {
        this.help = help;
    }
}
