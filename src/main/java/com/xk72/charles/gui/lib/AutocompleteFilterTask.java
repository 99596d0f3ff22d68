/*
 * Runs the autocomplete filter on debounced text, lowercasing the text and raising the field's
 * filtering flag for the length of the call.
 */
package com.xk72.charles.gui.lib;

final class AutocompleteFilterTask extends ActionTarget {
  private JAutocompleteTextField textField;

  AutocompleteFilterTask(JAutocompleteTextField textField) {
    this.textField = textField;      
  }
  
  @Override
  public final void onDebouncedText(String text) {
    textField.filtering = true;
    // The finally block clears the flag even if filterOptions throws.
    try {
      textField.filterOptions(text.toLowerCase());
    } finally {
      textField.filtering = false;
    }
  }
}
