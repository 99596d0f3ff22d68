/*
 * Swing form that edits a single RewriteRule in place. setRule copies the rule's values into the
 * widgets and must come first, because save writes the widget state back into that same object.
 * preSave checks that a known type is chosen and that every regex-marked field compiles, throwing
 * a SettingsException that names the field otherwise. Listeners on the match fields and their
 * Regex boxes recheck the patterns as the user types and show the compiler's message in a red text
 * area. A listener on the type box is given the group boxes and name labels.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.gui.settings.SettingsPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

class RewriteRulePanel extends SettingsPanel {

	final private JCheckBox whereRequest;
	final private JCheckBox whereResponse;
	final private JRadioButton replaceFirst;
	final private JRadioButton replaceAll;
	final JCheckBox regexHeader;
	final JCheckBox regexValue;
	final private JCheckBox matchWholeValue;
	final private JCheckBox caseSensitive;

	final JTextField matchHeader;
	final JTextField matchValue;
	final JTextField newHeader;
	final private JTextField newValue;
	final private JComboBox<String> ruleType;
	/**
	 * Set by setRule and written to by save; null until setRule runs.
	 */
	private RewriteRule rule;
	/**
	 * A single error area is shared by the header and value checks, so whichever check ran last
	 * decides what it shows.
	 */
	final JTextArea matchHelp;

	public RewriteRulePanel() {
		super("Rewrite Rule");

		setHelp(ctx.getBundle().getString("tools.Rewrite.editor.help"));

		ruleType = new JComboBox<>();
		for (String name : RewriteRule.getRuleTypeNames()) ruleType.addItem(name);

		whereRequest = new JCheckBox("Request");
		whereResponse = new JCheckBox("Response");

		JLabel matchHeaderLabel = new JLabel("Name:");
		matchHeader = new JTextField();
		matchValue = new JTextField();
		regexHeader = new JCheckBox("Regex");
		regexValue = new JCheckBox("Regex");
		matchWholeValue = new JCheckBox("Match whole value");
		caseSensitive = new JCheckBox("Case sensitive");

		matchHelp = LayoutFactory.wrappedText("");
		matchHelp.setForeground(Color.red);
		matchHelp.setVisible(false);

		JLabel newHeaderLabel = new JLabel("Name:");
		newHeader = new JTextField();
		newValue = new JTextField();

		ButtonGroup replaceRadioGroup = new ButtonGroup();
		replaceFirst = new JRadioButton("Replace first");
		replaceAll = new JRadioButton("Replace all");
		replaceRadioGroup.add(replaceFirst);
		replaceRadioGroup.add(replaceAll);
		// Replace all is the default until setRule applies the rule's own mode.
		replaceAll.setSelected(true);

		matchHeader.getDocument().addDocumentListener(new RulePanelTextListener(this));
		matchValue.getDocument().addDocumentListener(new RulePanelDocumentListener(this));
		regexHeader.addItemListener(new RulePanelToggleListener(this));
		regexValue.addItemListener(new RulePanelItemListener(this));

		final JPanel rulePanel = new JPanel(LayoutFactory.labelLayout(null));

		rulePanel.add(new JLabel("Type:"), "label");
		rulePanel.add(ruleType);

		final JPanel whereBox = new JPanel(new MigLayout("fill, ins " + UIUtils.getDefaultLayoutConstraints()));
		UIUtils.setGroupBoxTitle(whereBox, "Where");
		whereBox.add(whereRequest);
		whereBox.add(whereResponse);
		rulePanel.add(whereBox, "span,grow");

		// hidemode 3 lets the hidden matchHelp take up no space, so the box shrinks when the error
		// is cleared.
		final JPanel matchBox = new JPanel(new MigLayout("wrap," +
				"fill,ins " + UIUtils.getDefaultLayoutConstraints() + ", " +
				"hidemode 3", "[label][fill,grow][]"));
		UIUtils.setGroupBoxTitle(matchBox, "Match");
		matchBox.add(LayoutFactory.wrappedText("Enter text to match or leave blank to match all."), "left,span,grow");
		matchBox.add(matchHeaderLabel);
		matchBox.add(matchHeader);
		matchBox.add(regexHeader);
		matchBox.add(new JLabel("Value:"));
		matchBox.add(matchValue);
		matchBox.add(regexValue);
		// Skips the label column and puts both checkboxes in one cell spanning the rest of the
		// row.
		matchBox.add(matchWholeValue, "skip 1,split 2,span");
		matchBox.add(caseSensitive);
		matchBox.add(matchHelp, "left,span,grow");
		rulePanel.add(matchBox, "span,grow");

		final JPanel replaceBox = new JPanel(LayoutFactory.labelLayout("ins " + UIUtils.getDefaultLayoutConstraints()));
		UIUtils.setGroupBoxTitle(replaceBox, "Replace");
		replaceBox.add(newHeaderLabel);
		replaceBox.add(newHeader);
		replaceBox.add(new JLabel("Value:"));
		replaceBox.add(newValue);
		replaceBox.add(replaceFirst, "skip 1,split 2,span");
		replaceBox.add(replaceAll);
		replaceBox.add(LayoutFactory.wrappedText("Enter new values or leave blank for no change. If using regex matches you may enter references to groups, eg. $1"), "left,span,grow");
		rulePanel.add(replaceBox, "span,grow");
		add(rulePanel);

		// Added after the three group boxes and both name labels exist, because the listener is
		// handed them.
		ruleType.addItemListener(new RuleTypeItemListener(this, whereBox, matchBox, replaceBox, matchHeaderLabel, newHeaderLabel));
	}

	/**
	 * Compiles the match name when its Regex box is ticked and shows the exception text on
	 * failure; with the box clear, any message is hidden.
	 */
	private void updateHeaderRegexHelp() {
		if (regexHeader.isSelected()) {
			try {
				Pattern.compile(matchHeader.getText());
				matchHelp.setText(null);
				matchHelp.setVisible(false);
			} catch (PatternSyntaxException e) {
				matchHelp.setText(e.getMessage());
				matchHelp.setVisible(true);
			}
		} else {
			matchHelp.setText(null);
			matchHelp.setVisible(false);
		}
		Dialog dialog;
		// Repacks the enclosing dialog, if there is one, so it resizes as the error text appears
		// or vanishes.
		if ((dialog = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, matchHelp)) != null) dialog.pack();
	}

	/**
	 * Static entry points that let the listener classes run the private update methods.
	 */
	static void checkHeaderRegex(RewriteRulePanel panel) {
		panel.updateHeaderRegexHelp();
	}

	static void checkValueRegex(RewriteRulePanel panel) {
		panel.updateValueRegexHelp();
	}

	private void updateValueRegexHelp() {
		if (regexValue.isSelected()) {
			try {
				Pattern.compile(matchValue.getText());
				matchHelp.setText(null);
				matchHelp.setVisible(false);
			} catch (PatternSyntaxException e) {
				matchHelp.setText(e.getMessage());
				matchHelp.setVisible(true);
			}
		} else {
			matchHelp.setText(null);
			matchHelp.setVisible(false);
		}
		Dialog dialog;
		if ((dialog = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, matchHelp)) != null) dialog.pack();
	}

	/**
	 * Blocks saving: the live checks only display errors, while these throw and name the offending
	 * field.
	 */
	public boolean preSave() throws SettingsException {
		if (RewriteRule.ruleNameToType((String) ruleType.getSelectedItem()) == -1)
			throw new SettingsException("Type", "Please choose the rule type");
		if (regexHeader.isSelected()) {
			try {
				Pattern.compile(matchHeader.getText());
			} catch (PatternSyntaxException e) {
				throw new SettingsException("Match Header", "Invalid regular expression");
			}
		}
		if (regexValue.isSelected()) {
			try {
				Pattern.compile(matchValue.getText());
			} catch (PatternSyntaxException e) {
				throw new SettingsException("Match Value", "Invalid regular expression");
			}
		}
		return super.preSave();
	}

	/**
	 * Disabled controls count as unset: their text fields store null and their flags store false,
	 * so settings that do not apply to the chosen type are not kept.
	 */
	public boolean save() {
		rule.setRuleType(RewriteRule.ruleNameToType((String) ruleType.getSelectedItem()));
		rule.setMatchRequest(whereRequest.isEnabled() && whereRequest.isSelected());
		rule.setMatchResponse(whereResponse.isEnabled() && whereResponse.isSelected());
		rule.setMatchHeader(matchHeader.isEnabled() ? matchHeader.getText() : null);
		rule.setMatchValue(matchValue.isEnabled() ? matchValue.getText() : null);
		rule.setNewHeader(newHeader.isEnabled() ? newHeader.getText() : null);
		rule.setNewValue(newValue.isEnabled() ? newValue.getText() : null);
		rule.setMatchHeaderRegex(regexHeader.isEnabled() && regexHeader.isSelected());
		rule.setMatchValueRegex(regexValue.isEnabled() && regexValue.isSelected());
		rule.setMatchWholeValue(matchWholeValue.isEnabled() && matchWholeValue.isSelected());
		// Stores an explicit Boolean, so the rule's lazy case-sensitivity default no longer
		// applies afterwards.
		rule.setCaseSensitive(caseSensitive.isEnabled() && caseSensitive.isSelected());
		// REPLACE_FIRST is saved only when that button is enabled and selected; any other state,
		// including disabled buttons, saves REPLACE_ALL.
		int replaceType = replaceFirst.isEnabled() && replaceFirst.isSelected() ? RewriteRule.REPLACE_FIRST : RewriteRule.REPLACE_ALL;
		rule.setReplaceType(replaceType);
		return true;
	}

	public void setRule(RewriteRule rule) {
		this.rule = rule;
		ruleType.setSelectedItem(RewriteRule.ruleTypeToName(rule.getRuleType()));
		// Uses the derived getters, so URL and status rules show their fixed direction rather than
		// the stored flags.
		whereRequest.setSelected(rule.isMatchRequest());
		whereResponse.setSelected(rule.isMatchResponse());
		matchHeader.setText(rule.getMatchHeader());
		matchValue.setText(rule.getMatchValue());
		newHeader.setText(rule.getNewHeader());
		newValue.setText(rule.getNewValue());
		regexHeader.setSelected(rule.isMatchHeaderRegex());
		regexValue.setSelected(rule.isMatchValueRegex());
		matchWholeValue.setSelected(rule.isMatchWholeValue());
		// Reading this may store a default into the rule's caseSensitive field.
		caseSensitive.setSelected(rule.isCaseSensitive());
		replaceAll.setSelected(rule.getReplaceType() == RewriteRule.REPLACE_ALL);
		replaceFirst.setSelected(rule.getReplaceType() == RewriteRule.REPLACE_FIRST);
	}

	public RewriteRule getRule() {
		return rule;
	}

	/**
	 * Recurses into nested JPanels; children of other container types only get their own enabled
	 * flag set, not their contents.
	 */
	final void setPanelEnabled(JPanel panel, boolean enable) {
		panel.setEnabled(enable);
		for (Component c : panel.getComponents()) {
			c.setEnabled(enable);
			if (c instanceof JPanel) {
				setPanelEnabled((JPanel) c, enable);
			}
		}
	}

}
