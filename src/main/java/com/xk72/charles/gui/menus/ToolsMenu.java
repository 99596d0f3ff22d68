/*
 * Builds the Tools menu from the context's user tools, giving each GUI tool a check box item and
 * turning each null entry into a separator. After one more separator, it appends items for the
 * import/export, profiles and gist publishing settings. Each helper builds its item around a
 * settings action that gets this menu and the frame.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.tools.gui.CharlesGUITool;
import com.xk72.charles.tools.gui.ToolCheckBoxMenuItem;
import com.xk72.charles.tools.lib.CharlesTool;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class ToolsMenu extends JMenu {

    public ToolsMenu(String s, CharlesFrame f) {
        super(s);

        CharlesContext ctx = CharlesContext.getInstance();
        // The order of getUserTools decides the order of the items, including where separators
        // fall.
        for (CharlesTool tool : ctx.getUserTools()) {
            // a null entry marks a separator
            if (tool == null) {
                addSeparator();
                continue;
            }
            // User tools that are not GUI tools get no item.
            if (tool instanceof CharlesGUITool) {
                final ToolCheckBoxMenuItem checkBoxMenuItem = new ToolCheckBoxMenuItem((CharlesGUITool) tool, true);
                add(checkBoxMenuItem);
            }
        }

        // This separator is always added, even when the tool list is empty or already ends with a
        // separator.
        addSeparator();

        JMenuItem importexportItem = createImportExportItem(f);
        add(importexportItem);

        JMenuItem profilesItem = createProfilesItem(f);
        add(profilesItem);

        JMenuItem publishItem = createPublishGistItem(f);
        add(publishItem);
    }

    private JMenuItem createPublishGistItem(CharlesFrame f) {
        JMenuItem publishItem = new JMenuItem(new PublishGistSettingsAction(this, "Publish Gist Settings…", f));
        publishItem.setMnemonic('g');
        return publishItem;
    }

    private JMenuItem createImportExportItem(CharlesFrame f) {
        JMenuItem importexportItem = new JMenuItem(new ImportExportSettingsAction(this, "Import/Export Settings…", f));
        importexportItem.setMnemonic('x');
        return importexportItem;
    }

    private JMenuItem createProfilesItem(CharlesFrame f) {
        JMenuItem profilesItem = new JMenuItem(new ProfilesAction(this, "Profiles...", f));
        profilesItem.setMnemonic('n');
        return profilesItem;
    }
}
