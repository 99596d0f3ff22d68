/*
 * Builds the right-click menu for one or more selected session nodes. show clears the items left
 * from the previous display, has the subclass's prepare add fresh ones, then opens the menu at the
 * mouse point. The protected add helpers each append one group: host focus, sort order and expand
 * or collapse for the structure tree, ignore, clear, navigator-specific clear-others, SSL
 * proxying, and one item per location tool. Each group's checked state comes from locations that
 * subclasses supply through toLocation or toLocations.
 */
package com.xk72.charles.gui.session.popups;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.gui.lib.actions.CollapsePathAction;
import com.xk72.charles.gui.lib.actions.ExpandPathAction;
import com.xk72.charles.gui.navigator.NavigatorView;
import com.xk72.charles.gui.session.LocationFilterRegistry;
import com.xk72.charles.gui.session.actions.ClearAction;
import com.xk72.charles.gui.session.actions.ClearOthersAction;
import com.xk72.charles.gui.session.actions.ClearOthersSequenceAction;
import com.xk72.charles.gui.session.tables.ModelNodeNavigator;
import com.xk72.charles.gui.session.trees.SequenceTreeNavigator;
import com.xk72.charles.gui.session.trees.SessionStructureTreeBuilder;
import com.xk72.charles.gui.session.trees.StructureTreeNavigator;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.ModelNodeComparator;
import com.xk72.charles.ssl.SslProxyingTool;
import com.xk72.charles.tools.LocationSelectingTool;
import com.xk72.charles.tools.LocationUsingTool;
import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

public abstract class AbstractModelNodePopupMenu extends JPopupMenu {

    /**
     * The selection the menu acts on. The single-node constructor wraps its node in a one-element
     * array.
     */
    protected ModelNode nodes[];
    protected NavigatorView<?> navigator;
    /**
     * May be null, in which case addFocus adds nothing.
     */
    final LocationFilterRegistry focusManager;

    protected final AdvancedFindDialog findDialog;

    public AbstractModelNodePopupMenu(ModelNode node, NavigatorView<?> navigator, LocationFilterRegistry focusManager, AdvancedFindDialog findDialog) {
        this(new ModelNode[] { node }, navigator, focusManager, findDialog);
    }

    public AbstractModelNodePopupMenu(ModelNode nodes[], NavigatorView<?> navigator, LocationFilterRegistry focusManager, AdvancedFindDialog findDialog) {
        this.nodes = nodes;
        this.navigator = navigator;
        this.focusManager = focusManager;
        this.findDialog = findDialog;
    }

    public void show(MouseEvent e) {
        // The same menu instance is rebuilt on each show, so without this the items would pile up.
        if (getComponentCount() != 0)
            removeAll();

        prepare(e);

        show((Component) e.getSource(), e.getX(), e.getY());
    }

    protected abstract void prepare(MouseEvent e);

    /**
     * Collects the distinct Host above or at each selected node. For example, two requests to one
     * host give one Host. The Focus box is checked only when every host already matches the
     * registry, so with host A focused and host B not, it shows unchecked. Returns true only when
     * the item was added, which lets callers decide on separators. It adds nothing when there is
     * no registry or no node has a host.
     */
    protected boolean addFocus() {
        if (focusManager != null) {
            AbstractModelNodePopupMenu menu = this;

            Set<Host> hostSet = new HashSet<Host>();
            for (ModelNode node : this.nodes) {
                Host host = menu.findHost(node);
                if (host != null)
                    hostSet.add(host);
            }

            Host[] hosts = hostSet.isEmpty() ? null : (Host[]) hostSet.toArray(new Host[hostSet.size()]);
            if (hosts != null) {
                boolean allFocus = true;
                for (Host host : hosts) {
                    allFocus = allFocus && focusManager.matches(host);
                }
                final JCheckBoxMenuItem focusCheckBox = new JCheckBoxMenuItem("Focus");
                focusCheckBox.setSelected(allFocus);
                focusCheckBox.addItemListener(new FocusHostsToggleListener(menu, hosts));
                add(focusCheckBox);
                return true;
            }
        }
        return false;
    }

    private Host[] getHosts() {
        Set<Host> hostSet = new HashSet<Host>();
        for (ModelNode node : this.nodes) {
            Host host = findHost(node);
            if (host != null)
                hostSet.add(host);
        }

        Host[] hosts = hostSet.isEmpty() ? null : (Host[]) hostSet.toArray(new Host[hostSet.size()]);
        return hosts;
    }

    /**
     * Walks up through parents and returns the nearest Host, which may be the node itself. Returns
     * null when no node on the path is a Host.
     */
    private Host findHost(ModelNode node) {
        while (node != null) {
            if (node instanceof Host)
                return (Host) node;
            else
                node = (ModelNode) node.getParent();
        }
        return null;
    }

    protected boolean addReorder() {
        // Applies only when the navigator shows the session structure tree, whose component is
        // then cast to JTree.
        if (navigator != null && navigator.getDataSource() instanceof SessionStructureTreeBuilder) {

            JTree tree = (JTree) navigator.getComponent();
            boolean added = false;

            // The Sort By menu is offered only when every selected node has the identical parent.
            // Nodes under hosts A and B reset parent to null, and so does an empty selection.
            ModelNode parent = nodes.length != 0 ? nodes[0].getParent() : null;
            for (int i = 1; i < nodes.length; i++) {
                if (nodes[i].getParent() != parent) {
                    parent = null;
                    break;
                }
            }

            if (parent != null) {
                SessionStructureTreeBuilder treeModel = (SessionStructureTreeBuilder) navigator.getDataSource();
                Comparator comparator = treeModel.getComparator(parent);
                JMenu sortBy = new JMenu("Sort By");
                for (ModelNodeComparator sortComparator : ModelNodeComparator.values()) {
                    JCheckBoxMenuItem sortMenuItem = new JCheckBoxMenuItem(sortComparator.getName());
                    // Checked when the parent's current comparator is this exact comparator
                    // instance.
                    sortMenuItem.setSelected(comparator == sortComparator.getComparator());
                    sortMenuItem.addItemListener(new SortOrderListener(this, treeModel, parent, sortComparator));
                    sortBy.add(sortMenuItem);
                }
                add(sortBy);
                added = true;
            }

            TreePath[] treePaths = tree.getSelectionPaths();
            // Expand and collapse are added together, and only when the tree has a selection that
            // canExpand accepts.
            if (treePaths != null) {
                if (ExpandPathAction.canExpand(tree, treePaths)) {
                    add(new ExpandPathAction(tree, treePaths));
                    add(new CollapsePathAction(tree, treePaths));
                    added = true;
                }
            }

            // True if either the sort menu or the expand and collapse items were added.
            return added;
        } else {
            return false;
        }
    }

    protected void addIgnore() {
        JCheckBoxMenuItem ignoreCheckBoxMenuItem = new JCheckBoxMenuItem("Ignore");
        ignoreCheckBoxMenuItem.setSelected(isIgnored());
        ignoreCheckBoxMenuItem.addItemListener(new IgnoreHostsToggleListener(this));
        add(ignoreCheckBoxMenuItem);
    }

    protected void addClear() {
        add(new ClearAction(nodes));
    }

    protected void addClearOthers() {
        // Table and sequence-tree navigators get the sequence variant, and the structure tree gets
        // the plain one. Any other navigator gets no item.
        if ((navigator instanceof ModelNodeNavigator) || (navigator instanceof SequenceTreeNavigator)) {
            add(new ClearOthersSequenceAction(nodes));
        } else if (navigator instanceof StructureTreeNavigator) {
            add(new ClearOthersAction(nodes));
        }
    }

    protected abstract Location toLocation();

    /**
     * Default used by ignore checks: one location, or an empty list when toLocation gives null.
     */
    protected Collection<Location> toLocations() {
        Location location = toLocation();
        if (location != null)
            return Collections.singleton(location);
        else
            return Collections.emptyList();
    }

    /**
     * True when any location from getIgnoreKey matches any ignore-host pattern in the recording
     * configuration. An empty key collection gives false.
     */
    protected boolean isIgnored() {
        LocationPatternConfiguration ignoreConfig = CharlesContext.getInstance().getConfiguration().getRecordingConfiguration().getIgnoreHosts();
        for (Location location : getIgnoreKey()) {
            if (LocationMatcher.matches(location, ignoreConfig.getLocationPatterns())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hook for the locations the Ignore box tests. By default these are the same as toLocations.
     */
    protected Collection<Location> getIgnoreKey() {
        return toLocations();
    }

    /**
     * This and the four helpers below all pass toLocation, so a subclass whose toLocation throws
     * must not reach them.
     */
    protected boolean isSelectedLocation(LocationSelectingTool tool) {
        return tool.isSelectedLocation(toLocation());
    }

    protected void selectLocation(LocationSelectingTool tool) {
        tool.selectLocation(toLocation());
    }

    protected void deselectLocation(LocationSelectingTool tool) {
        tool.deselectLocation(toLocation());
    }

    protected void useLocation(LocationUsingTool tool) {
        tool.useLocation(toLocation());
    }

    protected boolean isUsingLocation(LocationUsingTool tool) {
        return tool.isUsingLocation(toLocation());
    }

    protected void addSelectingTools() {
        // Adds one checkbox per registered tool that can select locations, in the order
        // getAllTools lists them. Each box is checked when that tool already selects this menu's
        // location.
        List tools = CharlesContext.getInstance().getAllTools();
        for (int i = 0; i < tools.size(); i++) {
            CharlesTool tool = (CharlesTool) tools.get(i);
            if (tool instanceof LocationSelectingTool) {
                LocationSelectingTool selectingTool = (LocationSelectingTool) tool;
                JCheckBoxMenuItem toolMenuItem = new JCheckBoxMenuItem(selectingTool.getName());
                toolMenuItem.setSelected(isSelectedLocation(selectingTool));
                toolMenuItem.addItemListener(new LocationSelectingToolListener(this, selectingTool));
                add(toolMenuItem);
            }
        }
    }

    protected void addSSLProxyingSelector() {
        // With no nodes nothing is added. Otherwise a disabled label shows the current SSL
        // proxying state, and the action item offers the opposite. The listener is given both
        // items along with the location and the tool.
        if (nodes.length > 0) {
            final Location location = toLocation();
            final SslProxyingTool sslProxyingTool = new SslProxyingTool();
            boolean enabled = sslProxyingTool.isSelectedLocation(location);
            JMenuItem statusItem = new JMenuItem(enabled ? "SSL Proxying: Enabled" : "SSL Proxying: Disabled");
            statusItem.setEnabled(false);
            add(statusItem);
            final JMenuItem menuItem = new JMenuItem(enabled ? "Disable SSL Proxying" : "Enable SSL Proxying");
            menuItem.addActionListener(new SslProxyingToggleListener(this, sslProxyingTool, location, menuItem, statusItem));
            add(menuItem);
            // The toggle can be used only while SSL decryption is turned on in the proxy
            // configuration.
            menuItem.setEnabled(CharlesContext.getInstance().getConfiguration().getProxyConfiguration().isDecryptSSL());
        }
    }

    protected void addUsingTools() {
        List tools = CharlesContext.getInstance().getAllTools();
        for (int i = 0; i < tools.size(); i++) {
            CharlesTool tool = (CharlesTool) tools.get(i);
            if (tool instanceof LocationUsingTool)
                addLocationUsingTool((LocationUsingTool) tool);
        }
    }

    protected void addLocationUsingTool(LocationUsingTool tool) {
        // The item is labelled with the tool name followed by an ellipsis and is checked when the
        // tool already uses this location.
        JCheckBoxMenuItem toolMenuItem = new JCheckBoxMenuItem(tool.getName() + "\u2026");
        toolMenuItem.setSelected(isUsingLocation(tool));
        toolMenuItem.addItemListener(new LocationUsingToolListener(this, tool));
        add(toolMenuItem);
    }
}
