/*
 * Shows a line diff between the formatted XML of a transaction and of the transaction stored under
 * its "Transaction.Diff" property. Both are pretty printed with formatXml and split into lines.
 * The list from PtVD's xUFT over the two arrays is handed to a DiffPanel together with the arrays.
 * buildView returns the diff component, showResult puts it into the panel that getComponent
 * returns, and reset clears both.
 */
package com.xk72.charles.gui.transaction.viewers.xml;

import com.xk72.charles.gui.transaction.diff.DiffPanel;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.model.Transaction;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public final class XmlDiffViewer extends XMLTextViewer {
  private final JPanel contentPanel;
  private final DiffPanel differ = new DiffPanel();

  public XmlDiffViewer() {
    this.contentPanel = new JPanel(new BorderLayout());
  }

  public final boolean acceptsTransaction(Transaction transaction, int type) {
    Transaction transaction2;
    // A transaction with no paired transaction is rejected at once; otherwise both the paired
    // transaction and this one must pass the XML check.
    if ((transaction2 = (Transaction)transaction.getProperty("Transaction.Diff")) != null
      && super.acceptsTransaction(transaction2, type)
      && super.acceptsTransaction(transaction, type)) return true;
    else return false;
  }

  public final ViewResult buildView(Transaction transaction, int type) {
    // Relies on acceptsTransaction having passed, so the paired transaction is present.
    Transaction transaction2 = (Transaction)transaction.getProperty("Transaction.Diff");

    try {
      String s1;
      // If either side formats to null, no view is built.
      if ((s1 = formatXml(transaction, type)) == null) return null;

      String s2;
      if ((s2 = formatXml(transaction2, type)) == null) return null;

      // String.split drops trailing empty strings, so a final newline does not add an empty line
      // to the diff.
      String[] as1 = s1.split("\n");
      String[] as2 = s2.split("\n");

      List glrw = new org.glRW.glRW.glRW.PtVD<>(as1, as2).xUFT();
      this.differ.setDiff(as1, as2, glrw);
      return new ViewResult(this.differ.getComponent());
    } catch (SAXParseException _ex) {
      // Every parse, configuration or read failure becomes an error view for this transaction,
      // even when the failure came from the paired transaction.
      return this.createErrorView(transaction, type, _ex);
    } catch (ParserConfigurationException _ex) {
      return this.createErrorView(transaction, type, _ex);
    } catch (SAXException _ex) {
      return this.createErrorView(transaction, type, _ex);
    } catch (IOException _ex) {
      return this.createErrorView(transaction, type, _ex);
    }
  }

  public final JComponent getComponent() {
    return this.contentPanel;
  }

  protected final void showResult(Transaction transaction, ViewResult result) {
    this.contentPanel.removeAll();
    // A null result leaves the panel empty.
    if (result != null) this.contentPanel.add(result.getMainView(), BorderLayout.CENTER);
  }

  public final void reset() {
    super.reset();
    this.differ.clear();
    this.contentPanel.removeAll();
  }
}
