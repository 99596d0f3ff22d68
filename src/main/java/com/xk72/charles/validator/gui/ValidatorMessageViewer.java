/*
 * Lists a transaction's validation messages in a tree table titled Validation, and expands it one
 * level each time nodes are set. It also maps a message's line and column to a character range in
 * the decoded response body. indexOfLineEnd finds the next break of any of the three kinds; it is
 * used both to walk to the message's line and to find that line's end.
 */
package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.DontShowAgainOption;
import com.xk72.charles.gui.lib.TableClickListener;
import com.xk72.charles.gui.session.cache.NodeSelectionListener;
import com.xk72.charles.gui.transaction.general.DetailViewModel;
import com.xk72.charles.gui.transaction.general.GeneralPanel;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.validator.ValidatorMessage;
import com.xk72.charles.validator.ValidatorTransaction;

/**
 * <p>Panel titled "Validation" that lists the validation messages of a
 * transaction.</p>
 */
public final class ValidatorMessageViewer extends GeneralPanel {
  /**
   * Order matters here. For "\r\n", both "\r\n" and "\r" match at the same index, and the strict
   * comparison keeps the earlier entry, so the pair counts as one two-character break.
   */
  static final String[] LINE_SEPARATORS = { "\n", "\r\n", "\r" };

  public ValidatorMessageViewer(DetailViewModel model, NodeSelectionListener navigator) {
    super(model);

    TableClickListener.reattachListeners(treeTable); // using custom mouse listener
    treeTable.addMouseListener(new ValidatorMessageClickListener(this, navigator));
  }

  /**
   * Expands the first level of the tree after the nodes are set.
   */

  @Override
  public final void setNodes(ModelNode[] nodes) {
    super.setNodes(nodes);
    DontShowAgainOption.setExpandedToDepth(treeTable.getTree(), true, 1);
  }

  @Override
  public final String getTitle() {
    return "Validation";
  }

  // Hits use location 8, with offsets into the decoded response body.
  static ModelNodeHit findMessageHit(ValidatorTransaction transaction, ValidatorMessage message) {
    Transaction source;
    source = transaction.getSource();
    String content = source.getDecodedResponseBodyAsString();
    int lineNumber = message.getLine() != null ? message.getLine().intValue() : 0;
    int charNumber = message.getCol() != null ? message.getCol().intValue() : -1;

    // find the character index of the beginning of the matching line
    int curLine    = 1;
    int lineOffset = 0;
    int nextEnd    = indexOfLineEnd(content, LINE_SEPARATORS, lineOffset);
    while(lineNumber > curLine && nextEnd != -1) {
      curLine++;
      lineOffset = nextEnd;
      nextEnd    = indexOfLineEnd(content, LINE_SEPARATORS, lineOffset);
    }
    if(lineNumber <= curLine) {
      if(charNumber != -1) {
        if((lineOffset + charNumber) < content.length()) {
          return new ModelNodeHit(transaction, 8, lineOffset + charNumber, lineOffset + charNumber + 1, content);
        } else {
          return new ModelNodeHit(transaction, 8, lineOffset, lineOffset + 1, content);
        }
      } else {
        // The range runs through the line break itself, because indexOfLineEnd returns the index
        // just past it.
        int end = indexOfLineEnd(content, LINE_SEPARATORS, lineOffset);
        if(end != -1) {
          return new ModelNodeHit(transaction, 8, lineOffset, end, content);
        } else {
          return new ModelNodeHit(transaction, 8, lineOffset, content.length(), content);
        }
      }
    }
    return new ModelNodeHit(transaction, 8, 0, 0, content);
  }

  static int indexOfLineEnd(String content, String[] separators, int fromIndex) {
    int minEnd = -1;
    String separator = null;
    for(String s : separators) {
      int end = content.indexOf(s, fromIndex);
      if(end != -1 && (minEnd == -1 || end < minEnd)) {
        minEnd    = end;
        separator = s;
      }
    }
    // Returns the index just past the earliest break at or after fromIndex, or -1 when there is
    // none.
    return minEnd + (separator != null ? separator.length() : 0);
  }
}
