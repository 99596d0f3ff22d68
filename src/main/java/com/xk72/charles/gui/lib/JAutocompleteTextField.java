package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/*
 * Auto-complete combo box: the editable field filters the list of options as the user types.
 */
public class JAutocompleteTextField extends JPanel {
   private DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>();
   private JComboBox<String> field = new JComboBox<String>(model) {
      @Override
      protected void fireActionEvent() {
         // Only pass action events on when the field is not filtering i.e. is not in typing mode.
         if (!filtering) {
            super.fireActionEvent();
         }
      }
   };
   private String[] options;

   volatile boolean filtering = false;

   public JAutocompleteTextField() {
      this(new String[] {});
   }

   public JAutocompleteTextField(String[] options) {
      this.options = options;

      field.setEditable(true);

      JTextField textField = ((JTextField) field.getEditor().getEditorComponent());
      textField.getDocument().addDocumentListener(new AutocompleteFilterTask(this));

      setLayout(new GridLayout(1, 1, 0, 0));
      add(field);

      /* Pre-fill the combobox */
      filterOptions(null);
   }

   public Component getEditorComponent() {
      return field.getEditor().getEditorComponent();
   }

   /**
    * Typed text that is not yet committed is pushed through actionPerformed, so the selected item
    * matches the editor before it is read.
    */
   public String getSelectedOption() {
      if (hasUncommittedText()) {
         field.actionPerformed(new ActionEvent(field.getEditor(), 0, ""));
      }
      return (String) field.getSelectedItem();
   }

   private boolean hasUncommittedText() {
      return !com.renleto.util.ObjectUtils.equalsSafe(field.getEditor().getItem(), field.getSelectedItem());
   }

   public void setSelectedOption(String option) {
      field.setSelectedItem(option);
   }

   public String[] getOptions() {
      return options;
   }

   public void setOptions(String[] options) {
      model.removeAllElements();
      // null becomes an empty array.
      this.options = options == null ? new String[] { } : options;
      filterOptions(null);
   }

   /**
    * A null or empty pattern, or one equal to an option ignoring case, lists every option.
    * Otherwise options are lowercased before the contains test, and the pattern is used as given.
    */
   final void filterOptions(String pattern) {
      boolean useAll = pattern == null || pattern.isEmpty();
      if (!useAll) {
         for (String option : options) {
            if (pattern.equalsIgnoreCase(option)) {
               useAll = true;
               break;
            }
         }
      }

      /* Make a copy of the filtered options */
      List<String> filteredOptions = new ArrayList<String>(options.length);

      for (String option : options) {
         if (useAll || option.toLowerCase().contains(pattern)) {
            filteredOptions.add(option);
         }
      }

      int prevSize = model.getSize();
      int index = 0;

      // No matches: clear the list.
      if (filteredOptions.isEmpty()) {
         model.removeAllElements();
         return;
      }

      // Update the model in place, keeping options that are already listed.
      for (String option : filteredOptions) {
         boolean found = false;

         for (int j = index; !found && j < model.getSize(); j++) {
            if (model.getElementAt(j).equals(option)) {
               found = true;

               // Remove all the element before the found index.
               for (int k = j - 1; k >= index; k--) {
                  model.removeElementAt(k);
               }
            }
         }

         if (found) {
            // After the removals the match must sit at index.
            if (!model.getElementAt(index).equals(option)) {
               throw new IllegalStateException();
            }
         } else {
            model.insertElementAt(option, index);
         }

         index++;
      }

      // Delete the rest of elements.
      while (index < model.getSize()) {
         model.removeElementAt(index);
      }

      if (model.getSize() != filteredOptions.size()) {
         throw new IllegalStateException();
      }

      // Blank rows keep the popup at this height. E.g. 8 visible rows, 20 options and 3 matches
      // add 5 "" rows.
      int maxLines = Math.min(field.getMaximumRowCount(), options.length);

      // Pad with empty rows up to the visible row count.
      if (index < maxLines) {
         for (int i = index; i < maxLines; i++) {
            model.addElement("");
         }
      } else if (UIUtils.isVioletAqua() && prevSize <= field.getMaximumRowCount() && field.isPopupVisible()) {
         // Re-show the popup so that it resizes to the new items.
         field.setPopupVisible(false);
         field.setPopupVisible(true);
      }

      // The popup opens only for 1 to maxLines matches while this panel is on screen. No matches
      // already returned above.
      if (index > 0 && index <= maxLines) {
         // Show the popup list with the filtered options
         if (isShowing()) {
            field.setPopupVisible(true);
         }
      }
   }
}
