/*
 * Filters model nodes with a case-insensitive regular expression: a Transaction, or the source of
 * an EditableTransaction, is accepted when the pattern is found in its string form or its summary,
 * or matches its whole response status code. Every other node is rejected.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.ModelNodeFilter;
import com.xk72.charles.model.Transaction;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.regex.Pattern;

public class RegexFilter implements ModelNodeFilter {
   public String expression;
   public Pattern pattern;

   public RegexFilter() {
   }

   public static Window getFocusedWindow() {
      return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
   }

   public RegexFilter(String expression) {
      super();
      this.expression = expression;
      // Compiling here means an invalid expression throws PatternSyntaxException at construction
      // rather than while filtering.
      this.pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
   }

   public String getExpression() {
      return this.expression;
   }

   @Override
   public boolean accept(ModelNode node) {
      if (node instanceof Transaction) {
         Transaction transaction = (Transaction) node;
         return this.matchesTransaction(transaction);
      }
      if (node instanceof EditableTransaction) {
         EditableTransaction transaction = (EditableTransaction) node;
         return this.matchesTransaction(transaction.getSource());
      }
      return false;
   }

   public boolean matchesTransaction(Transaction transaction) {
      if (this.pattern.matcher(transaction.toString()).find()) {
         return true;
      }
      // The status must match in full: the expression 40. matches 404, but 4 alone does not;
      // statuses of 0 or less are skipped.
      if (transaction.getResponseStatus() > 0 && this.pattern.matcher(transaction.getResponseStatus() + "").matches()) {
         return true;
      }
      final Object summary = com.xk72.charles.gui.session.TransactionSummary.getSummary(transaction);
      if (summary != null && this.pattern.matcher(summary.toString()).find()) {
         return true;
      }
      return false;
   }
}
