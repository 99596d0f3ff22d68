/*
 * Builds two protobuf settings panels. The first lists the descriptor files held by a descriptor
 * registry, and the user can add `.desc` files from a file chooser or remove them. The second
 * edits descriptor caching options and shows statistics and cached locations from a resource
 * cache. The registry table model takes its registry from
 * `AbstractProtocolBuffersViewer.getDescriptorLoader()` and re-reads the file list after every add
 * or remove, so changes reach the registry at once rather than on save. The caching panel loads
 * its values from the protobuf configuration when it is built, rejects a negative TTL in
 * `preSave`, and writes values back in `save`, showing the TTL in seconds while the configuration
 * stores milliseconds.
 */
package com.xk72.charles.gui.settings;

import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.DescriptorValidationException;
import com.xk72.charles.config.ProtobufConfiguration;
import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.DialogPlacement;
import com.xk72.charles.gui.lib.EditableTableModel;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.FileChooserUtil;
import com.xk72.charles.gui.lib.HelpSource;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.transaction.viewers.protobuf.AbstractProtocolBuffersViewer;
import com.xk72.charles.lib.ExtensionFileFilter;
import com.app.protobuf.DescriptorFile;
import com.app.protobuf.DescriptorRegistry;
import com.xk72.util.ResourceCache;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

public final class ProtobufSettingsPanel {
    /**
     * Each panel is created once per instance, so both getters hand out the same panel objects.
     */
    private final RegistryPanel registryPanel = new RegistryPanel();
    private final CachingPanel cachingPanel = new CachingPanel();

    /**
     * Returns a fresh array on each call, registry panel first, then the caching panel.
     */
    public SettingsPanel[] getPanels() {
        return new SettingsPanel[]{registryPanel, cachingPanel};
    }

    /**
     * Gives callers the descriptor registry panel without the caching options.
     */
    public SettingsPanel[] getRegistryPanels() {
        return new SettingsPanel[]{registryPanel};
    }

    public static class RegistryPanel extends SettingsPanel {
        public RegistryPanel() {
            super("Registry");

            setHelp(ctx.getBundle().getString("settings.protobuf.help"));

            final RegistryTableModel tableModel = new RegistryTableModel();
            final TableRowSorter<RegistryTableModel> sorter = new TableRowSorter<RegistryTableModel>(tableModel);

            DialogPlacement<File> p;
            // The table model supplies rows, the callback is given this panel, and the sorter
            // orders the table that `addTo` places into this panel.
            p = new DialogPlacement<File>(tableModel, new RegistryTableCallback(this), sorter);
            p.setTitle(ctx.getBundle().getString("settings.protobuf.blurb"));
            p.setRowHandler((HelpSource)null);
            p.addTo(this);
        }

        @Override
        public boolean save() {
            // There is nothing to write here, because `addRow` and `removeRows` already apply
            // every change to the registry as it happens.
            return true;
        }

        class RegistryTableModel extends AbstractTableModel implements EditableTableModel<File> {
            /**
             * The registry reference is fetched once, when the model is built, and is used for
             * every later add, remove and refresh.
             */
            private DescriptorRegistry registry = AbstractProtocolBuffersViewer.getDescriptorLoader();
            /**
             * Holds a snapshot of the registry's files; row indexes refer to this array and are
             * valid only until the next refresh.
             */
            private DescriptorFile[] descriptors;

            public RegistryTableModel() {
                refreshDescriptors();
            }

            /**
             * Picks table events by comparing the old and new counts. For example, going from 5
             * rows to 3 marks rows 0–2 as updated and rows 3–4 as deleted, while going from 3 to 5
             * updates 0–2 and inserts 3–4.
             */
            private void refreshDescriptors() {
                int prevCount = descriptors == null ? 0 : descriptors.length;
                descriptors = registry.getDescriptorFiles();
                int curCount = descriptors.length;
                if (curCount < prevCount) {
                    fireTableRowsUpdated(0, curCount - 1);
                    fireTableRowsDeleted(curCount, prevCount - 1);
                } else if (curCount > prevCount) {
                    fireTableRowsUpdated(0, prevCount - 1);
                    fireTableRowsInserted(prevCount, curCount - 1);
                } else {
                    fireTableRowsUpdated(0, prevCount - 1);
                }
            }

            @Override public int getColumnCount() { return 1; }

            @Override
            public Class<?> getColumnClass(final int columnIndex) {
                return String.class;
            }

            @Override public String getColumnName(final int columnIndex) {
                switch (columnIndex) {
                    case 0: return "Descriptor";
                    default: return null;
                }
            }

            @Override public int getRowCount() {
                return descriptors.length;
            }

            @Override public Object getValueAt(final int rowIndex, final int columnIndex) {
                final DescriptorFile descriptorFile = descriptors[rowIndex];
                switch (columnIndex) {
                    // The name shown is the one `addRow` registered, which is the chosen file's
                    // base name without its directory.
                    case 0: return descriptorFile.name;
                }
                return null;
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                // No cell is editable; rows change only through adding or removing whole
                // descriptor files.
                return false;
            }

            @Override
            public File newRow() {
                final JFileChooser fileChooser = FileChooserUtil.configuredFileChooser();
                // The `.desc` filter is preselected, but the all-files filter stays available, so
                // any file can still be picked.
                fileChooser.setAcceptAllFileFilterUsed(true);
                final ExtensionFileFilter filter = new ExtensionFileFilter("desc");
                fileChooser.addChoosableFileFilter(filter);
                fileChooser.setFileFilter(filter);
                // Returns null when the dialog is cancelled; `addRow` treats null as nothing to
                // add.
                if ( fileChooser.showOpenDialog(RegistryPanel.this) == JFileChooser.APPROVE_OPTION ) return fileChooser.getSelectedFile();
                return null;
            }

            @Override
            public int addRow(final File addedComponent) {
                // Returning -1 tells the caller that no row was added.
                if (addedComponent == null) return -1;

                // Try-with-resources closes the stream even when the registry rejects the file.
                try ( final InputStream inStream = new FileInputStream(addedComponent) ) {
                    registry.addDescriptorFile(addedComponent.getName(), inStream);
                    refreshDescriptors();
                    // The row is searched for by name after the refresh instead of assuming it was
                    // appended; the first match wins, and if none matches the method falls through
                    // to -1.
                    for (int i = 0; i < descriptors.length; i++)
                        if (addedComponent.getName().equals(descriptors[i].name)) return i;
                } catch (final Exception e ) {
                    // Any failure, including a file that cannot be opened, is reported to the
                    // user, and -1 is returned.
                    ctx.error("Error", "Error adding descriptor " + addedComponent.getName() +
                        ".  The most likely reason for this error is that the uploaded file is not a valid descriptor or is missing required dependencies.  You can upload any required descriptors first and then retry.", e);
                }
                return -1;
            }

            @Override public boolean isRemovable(final int row) {
                // Rows 0 and 1 can never be removed; with 4 rows, only rows 2 and 3 can be.
                return row > 1;
            }

            @Override public void removeRows(final int[] rows, final int[] removedRows) {
                // Indexes in `removedRows` stay valid because `descriptors` is re-read only once,
                // after the loop. If one removal fails, the error is shown and the remaining rows
                // are still tried.
                for (final int row : removedRows) {
                    final DescriptorFile descriptorFile = descriptors[row];
                    try {
                        registry.removeDescriptorFile(descriptorFile);
                    } catch (final Exception e) {
                        ctx.error("Error", "Error deleting descriptor " + descriptorFile.name +
                            ".  The most likely reason for this error is that the descriptor you attempted to delete contains definitions required by one of the remaining descriptors.", e);
                    }
                }
                refreshDescriptors();
            }

            /**
             * The model stores `DescriptorFile` entries, not `File` objects, so these row
             * accessors throw rather than convert.
             */
            @Override public File getRowAt(final int modelIndex) { throw new UnsupportedOperationException(); }
            @Override public void setRowAt(final int modelIndex, final File component) { throw new UnsupportedOperationException(); }
            @Override public int[] moveRows(final int[] rows, final int offset) { throw new UnsupportedOperationException(); }
            @Override public List<File> getRows() { throw new UnsupportedOperationException(); }
            @Override public void setRows(final List<File> rows) { throw new UnsupportedOperationException(); }

        }

        /**
         * Lists the message descriptors from the registry's file set, optionally narrowed to names
         * containing a filter string.
         */
        class MessagesTableModel extends AbstractTableModel {
            private DescriptorRegistry registry;
            private final List<Descriptor> messages;
            private String filter;

            public MessagesTableModel() {
                this.registry = AbstractProtocolBuffersViewer.getDescriptorLoader();
                messages = new ArrayList<Descriptor>();
                filter = null;
                refresh();
            }

            /**
             * Setting the filter does not rebuild the list; call `refresh` afterwards for it to
             * take effect.
             */
            public void setFilter(final String filter) {
                this.filter = filter;
            }

            public void refresh() {
                messages.clear();
                // A null or empty filter shows every message. Otherwise the match is a
                // case-sensitive substring test on the full name, so "Req" matches
                // "pkg.LoginRequest" but "req" does not.
                if ( filter == null || filter.isEmpty() )
                    messages.addAll(registry.getFileSet().getDescriptors());
                else
                    for (final Descriptor descriptor : registry.getFileSet().getDescriptors())
                        if ( descriptor.getFullName().contains(filter) )
                            messages.add(descriptor);
                // Signals a full data change, because the list can shrink, grow or be reordered in
                // one step.
                fireTableDataChanged();
            }

            @Override
            public int getRowCount() {
                return messages.size();
            }

            @Override
            public int getColumnCount() {
                return 1;
            }

            @Override
            public Class<?> getColumnClass(final int columnIndex) {
                return String.class;
            }

            @Override
            public String getColumnName(final int columnIndex) {
                return "Messages";
            }

            @Override
            public Object getValueAt(final int rowIndex, final int columnIndex) {
                // Any runtime exception, such as an index past the end of the list, yields an
                // empty cell instead of propagating to the table.
                try {
                    final Descriptor descriptor = messages.get(rowIndex);
                    switch (columnIndex) {
                        case 0:
                            return descriptor.getFullName();

                        default:
                            return null;
                    }
                } catch (final RuntimeException e) {
                    return null;
                }
            }

        }
    }

    public static class CachingPanel extends SettingsPanel {
        private final JCheckBox bCacheProtobufDescriptors;
        private final JTextField fCacheTTL;

        public CachingPanel() {
            super("Cache");

            bCacheProtobufDescriptors = new JCheckBox("Cache resolved protobuf descriptors");
            fCacheTTL = new JTextField(7);

            final ProtobufConfiguration protobufConfiguration = ctx.getConfiguration().getProtobufConfiguration();
            bCacheProtobufDescriptors.setSelected(protobufConfiguration.isCacheDescriptors());
            // The configured TTL is in milliseconds and is shown in whole seconds; integer
            // division truncates, so 90500 displays as "90".
            fCacheTTL.setText(String.valueOf(protobufConfiguration.getHeuristicTTL() / 1000L));

            final JPanel panel = new JPanel(LayoutFactory.labelLayout(null));

            panel.add(bCacheProtobufDescriptors, "span, left, gaptop u");
            panel.add(new EnableAwareJLabel("Cache TTL (seconds):", fCacheTTL));
            panel.add(fCacheTTL);
            // The TTL field is enabled only while the caching checkbox is ticked.
            bindEnabled(bCacheProtobufDescriptors, fCacheTTL);

            final ResourceCache<FileDescriptorSet, DescriptorValidationException> cache =
                AbstractProtocolBuffersViewer.getDescriptorRegistry().getCache();
            // These statistic labels are filled once, here; only the Clear Cache action updates
            // them later.
            final EnableAwareJLabel cacheSize = new EnableAwareJLabel("" + cache.getSize(), fCacheTTL);
            final EnableAwareJLabel hits = new EnableAwareJLabel("" + cache.getHits(), fCacheTTL);
            final EnableAwareJLabel misses = new EnableAwareJLabel("" + cache.getMisses(), fCacheTTL);
            final EnableAwareJLabel notModifieds = new EnableAwareJLabel("" + cache.getNotModifieds(), fCacheTTL);

            panel.add(new EnableAwareJLabel("Cache size:", fCacheTTL));
            panel.add(cacheSize);

            panel.add(new EnableAwareJLabel("Hits:", fCacheTTL));
            panel.add(hits);

            panel.add(new EnableAwareJLabel("Misses:", fCacheTTL));
            panel.add(misses);

            panel.add(new EnableAwareJLabel("304s:", fCacheTTL));
            panel.add(notModifieds);

            final CacheLocationsTableModel tableModel = new CacheLocationsTableModel(cache);
            final JTable locationsTable = new JTable(tableModel);
            locationsTable.setRowSorter(new TableRowSorter<CacheLocationsTableModel>(tableModel));
            // Toggling column 0 once starts the locations table in ascending order.
            locationsTable.getRowSorter().toggleSortOrder(0);
            ContainerUtils.applyTableStyle(locationsTable);

            panel.add(new JScrollPane(locationsTable), "span, grow, pushx, height 200px");

            final JButton clearCache = new JButton("Clear Cache");
            clearCache.addActionListener(new AbstractAction() {
                @Override public void actionPerformed(final ActionEvent e) {
                    // The cache is cleared first, so the counts read just after reflect the
                    // emptied cache.
                    cache.clear();
                    cacheSize.setText("" + cache.getSize());
                    hits.setText("" + cache.getHits());
                    misses.setText("" + cache.getMisses());
                    notModifieds.setText("" + cache.getNotModifieds());
                    // Re-reads the cached locations so the table empties along with the cache.
                    tableModel.refresh();
                }
            });
            panel.add(clearCache, "span, left, wmin button, gaptop r");

            add(panel);
        }

        private void bindEnabled(final JCheckBox checkBox, final Component component) {
            // The initial state has to be set here because the listener reacts only to later
            // checkbox changes.
            component.setEnabled(isEnabled() && checkBox.isSelected());
            checkBox.addChangeListener(new CachingEnablementListener(this, component, checkBox));
        }

        @Override
        public boolean preSave() throws SettingsException {
            // A negative number of seconds is rejected before `save` runs, so a negative TTL is
            // never stored.
            int heuristicTTLSeconds = prefToInt("Heuristic Cache TTL", fCacheTTL.getText());
            if (heuristicTTLSeconds < 0) throw new SettingsException("Heuristic Cache TTL", "Please enter a non-negative number.");
            return super.preSave();
        }

        @Override
        public boolean save() {
            final ProtobufConfiguration protobufConfiguration = ctx.getConfiguration().getProtobufConfiguration();
            // Seconds are multiplied by a long, so the conversion cannot overflow an int; for
            // example, 120 becomes 120000 milliseconds.
            protobufConfiguration.setHeuristicTTL(prefToIntSafe(fCacheTTL.getText()) * 1000L);
            protobufConfiguration.setCacheDescriptors(bCacheProtobufDescriptors.isSelected());
            return true;
        }
    }

    /**
     * Shows one column with the locations currently held by the resource cache.
     */
    static class CacheLocationsTableModel extends AbstractTableModel {
        private final ResourceCache<FileDescriptorSet, DescriptorValidationException> cache;
        private List<URI> cached;

        CacheLocationsTableModel(final ResourceCache<FileDescriptorSet, DescriptorValidationException> cache) {
            this.cache = cache;
            refresh();
        }

        public void refresh() {
            // The whole list is replaced, and `fireTableDataChanged` makes the table re-read every
            // row.
            cached = cache.getCachedLocations();
            fireTableDataChanged();
        }

        @Override
        public Object getValueAt(final int rowIndex, final int columnIndex) {
            // A runtime exception, for example a row index beyond the current list, gives an empty
            // cell instead of an error.
            try {
                final URI uri = cached.get(rowIndex);
                switch (columnIndex) {
                    case 0:
                        return uri.toString();
                    default:
                        return null;
                }
            } catch ( final RuntimeException re ) {
                return null;
            }
        }

        @Override
        public int getRowCount() {
            return cached.size();
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public Class<?> getColumnClass(final int columnIndex) {
            switch (columnIndex) {
                // The default label shares `case 0`, so every column index reports `String`.
                default:
                case 0: return String.class;
            }
        }

        @Override
        public String getColumnName(final int columnIndex) {
            switch (columnIndex) {
                // Every column index gets the same heading, because `default` falls through to
                // `case 0`.
                default:
                case 0: return "Currently Cached Resources";
            }
        }
    }
}
