/*
 * Edits three sequence-view preferences (auto scroll, regex filtering and a maximum row count).
 * The constructor loads them from the user interface configuration, and save writes them back. A
 * stored row count of 0 or less shows as an empty field, and an empty field saves 0. If
 * java.util.regex.Pattern cannot be loaded, the regex option is disabled and unticked.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.LayoutFactory;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SequenceSettingsPanel extends SettingsPanel
{

   private final JCheckBox autoScroll = new JCheckBox("Auto scroll");
   private final JCheckBox filterRegex = new JCheckBox("Filter uses regex");
   private final JTextField maxTransactions = new JTextField(5);

   public SequenceSettingsPanel()
   {
      super("Sequence");

      setLayout(LayoutFactory.columnLayout(300));
      final UserInterfaceConfiguration configuration = ctx.getConfiguration().getUserInterfaceConfiguration();

      autoScroll.setSelected(configuration.isAutoScroll());
      filterRegex.setSelected(configuration.getBooleanProperty("sequence.filterRegex", false));
      final int maxTrans = configuration.getIntProperty("sequence.maxTransactions", 0);
      // Only positive counts appear: a stored 500 shows as "500", while 0 or -3 shows as empty.
      maxTransactions.setText(maxTrans > 0 ? maxTrans + "" : "");

      try
      {
         // Loading the class is only a probe. When it fails, the checkbox is greyed and cleared,
         // so save stores false.
         Class.forName("java.util.regex.Pattern");
      }
      catch (ClassNotFoundException e)
      {
         filterRegex.setEnabled(false);
         filterRegex.setSelected(false);
      }

      final JPanel panel = new JPanel(LayoutFactory.labelLayout(null));
      // In MigLayout, "skip" leaves the first cell of the row empty and "span" takes the rest, so
      // the checkbox sits beside no label.
      panel.add(autoScroll, "span, skip");
      panel.add(filterRegex, "span, skip");
      panel.add(new JLabel("Max rows:"));
      panel.add(maxTransactions);
      add(panel);
   }

   @Override
   public boolean save()
   {
      final UserInterfaceConfiguration configuration = ctx.getConfiguration().getUserInterfaceConfiguration();
      configuration.setAutoScroll(autoScroll.isSelected());
      configuration.setBooleanProperty("sequence.filterRegex", filterRegex.isSelected());
      // Non-empty text is parsed as is. For example, "250" saves 250, while "abc" or " 250"
      // (Integer.parseInt does not trim) throws and keeps the old value.
      if (maxTransactions.getText().length() > 0)
      {
         try
         {
            configuration.setIntProperty("sequence.maxTransactions", Integer.parseInt(maxTransactions.getText()));
         }
         catch (NumberFormatException nfEx)
         {
            // an invalid number leaves the stored value unchanged
         }
      }
      else
      {
         // Storing 0 makes the constructor show an empty field next time.
         configuration.setIntProperty("sequence.maxTransactions", 0);
      }
      return true;
   }
}
