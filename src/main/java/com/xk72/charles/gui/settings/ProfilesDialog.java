/*
 * Shows a resizable dialog that lists the configuration profiles held by the shared context and
 * lets the user switch, rename, create and delete them. The constructor builds a table over the
 * inner model, sorts it, binds Escape, then packs, centres and shows the dialog itself. The caller
 * does not need to call setVisible. Every edit in the model goes to the context first and then to
 * refreshProfiles, which reloads the list and current name from the context and fires row events.
 * The table therefore always mirrors the context's state, not the model's local changes.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.DialogPlacement;
import com.xk72.charles.gui.lib.EditableTableModel;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.lib.PackAwareJDialog;

import java.awt.Container;
import java.awt.Frame;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

public class ProfilesDialog extends PackAwareJDialog
{
    final CharlesContext ctx = CharlesContext.getInstance();
    
    @SuppressWarnings("unchecked")
    public ProfilesDialog(final Frame owner, String title)
    {
        super(owner, title);
        
        final Container pane = getContentPane();
        pane.setLayout(LayoutFactory.defaultLayout());
        
        final JPanel panel = new JPanel(LayoutFactory.columnLayout(500));
        pane.add(panel, "push, grow");
        
        final ProfilesTableModel model = new ProfilesTableModel();
        final DialogPlacement placement = new DialogPlacement<>(model, new ProfilesTableInitializer(this), new TableRowSorter(model));
        // Toggling column 1 from unsorted sorts the table by profile name in ascending order when
        // it first appears.
        placement.getTable().getRowSorter().toggleSortOrder(1);
        placement.setTitle("Profiles contain a complete copy of all your configuration settings.\n\n"
                                    + "The currently active profile is updated each time you change your current settings, when you change your active profile all your settings are reverted to the state they were in when you last used that profile.\n\n"
                                    + "Be aware that if you import a saved configuration it will overwrite the settings for your current profile.  We recommend using import/export to backup or create a snapshot of your current configuration and profiles to maintain multiple parallel workspaces.\n");
        placement.addTo(panel);
        
        // Escape is caught while any component inside the dialog has focus, not only the root
        // pane. It is routed to the "escape" entry in the action map below.
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ESCAPE"), "escape");
        getRootPane().getActionMap().put("escape", new CloseProfilesDialogAction(this));
        
        setResizable(true);
        
        pack();
        
        setLocationRelativeTo(getOwner());
        
        setVisible(true);
    }
    
    private void closeDialog() { dispose(); }

    // Closes the dialog on behalf of the escape key action.
    static void disposeDialog(ProfilesDialog dialog)
    {
        dialog.dispose();
    }
   
    /**
     * Table model with two columns: an Active checkbox and an editable Name. It caches the profile
     * list and current profile name, and changes them only through the context.
     */
    class ProfilesTableModel extends AbstractTableModel implements EditableTableModel<String>
    {
        private List<String> profiles = null;
        private String current = null;
        
        public ProfilesTableModel()
        {
            super();
            refreshProfiles();
        }
        
        /**
         * The old size is read before the list is replaced, so the right row events can be fired.
         * For example, going from 5 to 3 profiles fires an update for rows 0–2 and a delete for
         * rows 3–4. In the constructor the old size is 0, so only an insert event is fired, apart
         * from an empty update range.
         */
        private void refreshProfiles()
        {
            final int size = profiles == null ? 0 : profiles.size();
            
            profiles = ctx.getProfiles();
            current = ctx.getCurrentProfile();

            final int newSize = profiles.size();
            
            if (newSize < size)
            {
                this.fireTableRowsUpdated(0, newSize - 1);
                this.fireTableRowsDeleted(newSize, size - 1);
            }
            else if (newSize > size)
            {
                this.fireTableRowsUpdated(0, size - 1);
                this.fireTableRowsInserted(size, newSize - 1);
            }
            else // same size
                this.fireTableRowsUpdated(0, size - 1);
        }

        public int getColumnCount() { return 2; }
        public Class<?> getColumnClass(final int columnIndex) { return columnIndex == 0 ? Boolean.class : String.class; }
        public String getColumnName(final int column)
        {
            switch (column)
            {
                case 0: return "Active";
                case 1: return "Name";
            }
            return null;
        }
        
        public int getRowCount() { return profiles.size(); }
        public Object getValueAt(final int rowIndex, final int columnIndex)
        {
            final String profile = profiles.get(rowIndex);
            switch (columnIndex)
            {
                case 0: return profile.equals(current);
                case 1: return profile;
            }
            return null;
        }
        
        /**
         * The Active column is always editable. A name can be edited unless it is null or the
         * reserved "default" profile.
         */
        public boolean isCellEditable(final int rowIndex, final int columnIndex)
        {
            if (columnIndex == 1)
            {
                final String profile = profiles.get(rowIndex);
                return profile == null || "default".equals(profile) ? false : true;
            }
            
            return true;
        }
        
        public void setValueAt(final Object value, final int rowIndex, final int columnIndex)
        {
            final String profile = profiles.get(rowIndex);
            
            // Only ticking a box activates a profile. Unticking changes nothing, and the refresh
            // at the end puts the tick back.
            if (columnIndex == 0)
            {
                if (Boolean.TRUE.equals(value))
                    try { ctx.restoreProfile(profile); current = profile; }
                    catch (final Exception e) { ctx.error("Error", "Error restoring profile " + profile, e); }
            }
            else if (columnIndex == 1)
            {
                final String name = String.valueOf(value);
                // A rename to the same text is skipped. If the rename fails, the error is reported
                // and the refresh below shows the stored name again.
                if (!name.equals(profile))
                    try
                    {
                        ctx.renameProfile(profile, name);
                        profiles.set(rowIndex, name);
                        current = ctx.getCurrentProfile();
                    }
                    catch (final Exception e) { ctx.error("Error", "Error renaming profile.", e); }
            }
            
            // Reloading after every edit keeps the list order and current name in step with the
            // context, including after a failed call.
            refreshProfiles();
        }

        /**
         * Picks the first unused name. It tries "Untitled" first, then "Untitled 0", "Untitled 1"
         * and so on, because the counter is post-incremented. If "Untitled" and "Untitled 0" both
         * exist, it returns "Untitled 1".
         */
        public String newRow()
        {
            String profile = "Untitled";
            int n = 0;
            while (ctx.getProfiles().contains(profile))
                profile = "Untitled " + n++;
            return profile;
        }
        
        public int addRow(final String name)
        {
            try
            {
                ctx.createProfile(name);
            }
            catch (final Exception e) { ctx.error("Error", "Error creating profile " + name, e); }
            
            refreshProfiles();
            
            // This is the new profile's row after the reload. It is -1 if creation failed and no
            // profile has that name.
            return profiles.indexOf(name);
        }

        public boolean isRemovable(final int rowIndex)
        {
            final String profile = profiles.get(rowIndex);
            // The default profile and the currently active profile can never be deleted.
            return profile != null && !profile.equals("default") && !profile.equals(current);
        }

        public void removeRows(final int[] selected, final int[] removable)
        {
            String message = "Are you sure you want to delete all selected profiles? This action cannot be undone.";
            
            // Fewer removable than selected rows means some selected rows were default or active.
            // The message tells the user why those will stay.
            if (selected.length != removable.length)
                message += " Note that the default profile and the currently active profile cannot be deleted.";
            
            if (JOptionPane.OK_OPTION == ExtendedJOptionPane.showConfirmDialog(ProfilesDialog.this, message, "Delete Profiles", JOptionPane.OK_CANCEL_OPTION))
            {
                // The cached list is not reloaded inside the loop, so each row index still points
                // at the name it had when the user confirmed.
                for (final int row : removable)
                {
                    final String profile = profiles.get(row);
                    try
                    {
                        ctx.deleteProfile(profile);
                    }
                    catch (final Exception e) { ctx.error("Error", "Error deleting profile " + profile, e); }
                }

                refreshProfiles();
            }
        }

        public int[] moveRows(final int[] selected, final int position)
        {
            throw new UnsupportedOperationException();
        }

        public String getRowAt(final int row)
        {
            throw new UnsupportedOperationException();
        }

        public void setRowAt(final int row, final String t)
        {
            throw new UnsupportedOperationException();            
        }
        
        public List<String> getRows()
        {
            throw new UnsupportedOperationException();            
        }

        public void setRows(final List<String> rows)
        {
            throw new UnsupportedOperationException();            
        }        
    }    
}
