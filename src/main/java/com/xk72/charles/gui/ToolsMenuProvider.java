/*
 * Builds a new popup of checkbox items for tools that support activation, with proxy tools before
 * user tools. Activatable tools show their active state and get a ToolItemListener; the rest
 * appear disabled.
 */
package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.tools.lib.CharlesTool;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;

final class ToolsMenuProvider implements PopupMenuProvider {
   private SessionPane owner;
   private CharlesContext context;

   ToolsMenuProvider(SessionPane owner, CharlesContext context) {
      this.context = context;
   }

   @Override
   public final JPopupMenu buildPopupMenu() {
      JPopupMenu popup = new JPopupMenu();
      List<CharlesTool> allTools = new ArrayList<CharlesTool>();
      allTools.addAll(context.getProxyTools());
      // null marks a separator between proxy tools and user tools
      allTools.add(null);
      allTools.addAll(context.getUserTools());

      // The flag is set at the null marker and cleared by the first user tool added after it. The
      // separator therefore appears only when at least one user tool is listed, and never before
      // proxy tools.
      boolean first = false;
      for (CharlesTool tool : allTools) {
         CharlesTool t;
         if ((t = tool) == null) {
            first = true;
         } else {
            if (t.isSupportsActivate()) {
               JCheckBoxMenuItem mi = new JCheckBoxMenuItem(t.getName());
               if (t.isActivatable()) {
                  mi.setSelected(t.isActive());
                  mi.addItemListener(new ToolItemListener(this, t));
               } else mi.setEnabled(false);

               if (first) {
                  first = false;
                  popup.addSeparator();
               }

               popup.add(mi);
            }
         }
      }

      return popup;
   }
}
