/*
 * Holds the tab title and the optional header component shared by the split and combined panels;
 * subclasses assign both fields directly, and getTitle is the public way to read the title.
 */
package com.xk72.charles.gui.transaction;

import javax.swing.JComponent;

public abstract class TitledViewPanel implements ModelNodeHitListener {

   protected String title;
   protected JComponent header;

   @Override
   public final String getTitle() {
      return title;
   }

   private void setTitle(String title) {
      this.title = title;
   }

   private JComponent getHeader() {
      return header;
   }

   private void setHeader(JComponent header) {
      this.header = header;
   }

}
