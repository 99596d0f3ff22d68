/*
 * Reacts to the selection of a rule type by enabling or disabling the name, match and value groups
 * and some header controls on the rule editor. It then titles the value group New for Add Header
 * and Replace for every other type. Only selection events act on the editor.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.UIUtils;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

final class RuleTypeItemListener implements ItemListener {
  private JPanel namePanel;
  private JPanel matchPanel;
  private JPanel valuePanel;
  private JLabel headerLabel;
  private JLabel optionLabel;
  private RewriteRulePanel rulePanel;

  RuleTypeItemListener(RewriteRulePanel panel, JPanel panel1, JPanel panel2, JPanel panel3, JLabel label, JLabel label1) {
    this.rulePanel = panel;
    this.namePanel = panel1;
    this.matchPanel = panel2;
    this.valuePanel = panel3;
    this.headerLabel = label;
    this.optionLabel = label1;
  }

  @Override
  final public void itemStateChanged(ItemEvent event) {
    // 1 is ItemEvent.SELECTED, so the deselect event for the previous type changes nothing.
    if (event.getStateChange() == 1) {
      String title = "Replace";
      // Types are compared by reference with ==, so the item must be the same String instance as
      // these literals.
      if (event.getItem() == "Add Header") {
        rulePanel.setPanelEnabled(namePanel, true);
        rulePanel.setPanelEnabled(matchPanel, true);
        rulePanel.setPanelEnabled(valuePanel, true);
        title = "New";
      }
      else if (event.getItem() == "Remove Header") {
        rulePanel.setPanelEnabled(namePanel, true);
        rulePanel.setPanelEnabled(matchPanel, true);
        // Remove Header keeps the name and match groups on and turns the value group off.
        rulePanel.setPanelEnabled(valuePanel, false);
      }
      else if (event.getItem() != "Host" && event.getItem() != "Path" && event.getItem() != "URL" && event.getItem() != "Response Status") {
        if (event.getItem() == "Body") {
          rulePanel.setPanelEnabled(namePanel, true);
          rulePanel.setPanelEnabled(matchPanel, true);
          rulePanel.setPanelEnabled(valuePanel, true);
          // Body keeps all three groups on but turns off the header label, the header fields and
          // the option label inside them.
          headerLabel.setEnabled(false);
          rulePanel.matchHeader.setEnabled(false);
          rulePanel.regexHeader.setEnabled(false);
          optionLabel.setEnabled(false);
          rulePanel.newHeader.setEnabled(false);
        }
        else if (event.getItem() == "Add Query Param" || event.getItem() == "Modify Query Param") {
          // The query parameter types turn off the name group and leave the header controls as
          // setPanelEnabled set them.
          rulePanel.setPanelEnabled(namePanel, false);
          rulePanel.setPanelEnabled(matchPanel, true);
          rulePanel.setPanelEnabled(valuePanel, true);
        }
        else if (event.getItem() == "Remove Query Param") {
          rulePanel.setPanelEnabled(namePanel, false);
          rulePanel.setPanelEnabled(matchPanel, true);
          rulePanel.setPanelEnabled(valuePanel, false);
        }
        else {
          // Any type not named above turns on all three groups and keeps the title Replace.
          rulePanel.setPanelEnabled(namePanel, true);
          rulePanel.setPanelEnabled(matchPanel, true);
          rulePanel.setPanelEnabled(valuePanel, true);
        }
      }
      else {
        // Host, Path, URL and Response Status turn off the name group and the header controls
        // inside the match and value groups.
        rulePanel.setPanelEnabled(namePanel, false);
        rulePanel.setPanelEnabled(matchPanel, true);
        rulePanel.setPanelEnabled(valuePanel, true);
        headerLabel.setEnabled(false);
        rulePanel.matchHeader.setEnabled(false);
        rulePanel.regexHeader.setEnabled(false);
        optionLabel.setEnabled(false);
        rulePanel.newHeader.setEnabled(false);
      }
      // The title is reset on every selection, so switching away from Add Header brings back
      // Replace.
      UIUtils.setGroupBoxTitle(valuePanel, title);
    }
  }
}
