/*
 * Wraps a JTable over an EditableTableModel in a panel with an optional title above it and
 * Add/Remove buttons below it, and adds static helpers for modal dialogs. The panel is built once,
 * by the first addTo or addToWithConstraints call, and the title, row height, button style and row
 * handler are read only then, so their setters must come first. Every dialog helper goes through
 * createDialog, which picks a Frame owner, packs the content, positions it relative to a parent
 * and locks its minimum size. Window positions are saved and restored in the user interface
 * configuration under a key built from the window's class name.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.CharlesFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

public class DialogPlacement<T> {    
    /**
     * Default layout height of the table row, in MigLayout logical pixels (lp), used until
     * setRowHeight changes it.
     */
    private static final int DEFAULT_ROW_HEIGHT = 150;
    protected JTable table;
    protected EditableTableModel<T> model;
    private String title;
    /**
     * A height in logical pixels, not a row count; buildUI puts it into the row constraint, giving
     * "[150lp,fill]" for the default.
     */
    private int rowHeight;
    /**
     * Handed unchanged to the Add button's listener when the buttons are built.
     */
    protected int buttonStyle;
    private JPanel panel;
    private JPanel buttonPanel;    
    private JTextArea titleArea;    
    /**
     * When set before the panel is built, double-clicking a row is wired to it and it is also
     * handed to the Add button.
     */
    protected HelpSource<T> rowHandler;
    
    public DialogPlacement(EditableTableModel<T> theModel) {
        this(theModel, null);
    }
    
    public DialogPlacement(EditableTableModel<T> theModel, TableInitializer initializer) {
        this(theModel, initializer, null);
    }

    /**
     * The table is created here, so getTable and setTableEnabled work before the panel is built;
     * the sorter and the header click handler are optional.
     */
    public DialogPlacement(EditableTableModel<T> theModel, TableInitializer initializer, TableRowSorter<? extends EditableTableModel<T>> tableSorter) {
        rowHeight = DEFAULT_ROW_HEIGHT;
        model = theModel;
        table = new FittingTable(this, theModel, theModel, initializer);
        UIUtils.setFillsViewport(table);

        if (tableSorter != null)
            table.setRowSorter(tableSorter);

        // Header clicks get a handler only for check-column models.
        if (theModel instanceof CheckColumnTableModel)
            table.getTableHeader().addMouseListener(new HeaderClickAdapter(this, theModel));
    }
    
    public final void requestTableFocus() {
        table.requestFocusInWindow();
    }
    
    public final void setTableEnabled(boolean enable) {
        table.setEnabled(enable);
        // The selection is cleared whether the table is being enabled or disabled.
        table.getSelectionModel().clearSelection();

        // The title area exists only after the panel is built; before that, buildUI copies the
        // table's enabled state into it.
        if (titleArea != null)
            titleArea.setEnabled(enable);
    }    

    /**
     * Runs once, from getPanel, and lays out an optional title row, the table row and the button
     * row in a single MigLayout column.
     */
    private void buildUI() {
        ContainerUtils.enableTerminateEditOnFocusLost(table);
        
        ContainerUtils.applyTableStyle(table);
        
        RendererWrapper.installRenderer(table, String.class);
        RendererWrapper.installRenderer(table, Boolean.class);
        RendererWrapper.installRenderer(table, Integer.class);

        RendererWrapper.installHeaderRenderer(table);

        // Double-click editing is installed only if a row handler was set before building; a later
        // setRowHandler does not add it.
        if (rowHandler != null)
            table.addMouseListener(new DoubleClickEditListener(this));
        
        model.addTableModelListener(new InsertSelectionListener(this));

        // With a title and the default height the row spec becomes "[][150lp,fill][]"; without a
        // title it is "[150lp,fill][]".
        String layoutSpec;
        if (title != null && title.length() > 0)
            layoutSpec = "[]";
        else
            layoutSpec = "";

        layoutSpec += "[" + rowHeight + "lp,fill][]";

        panel = new JPanel(new MigLayout("wrap,fill,ins 0", "[fill,grow]", layoutSpec));

        if (title != null && title.length() > 0) {
            titleArea = LayoutFactory.wrappedTextArea(title, 500);
            titleArea.setEnabled(table.isEnabled());
            panel.add(titleArea);
        }

        JScrollPane sp = new JScrollPane(table);
        // The scroll pane's width is fixed to the table's preferred width as measured at build
        // time.
        panel.add(sp, "push,width " + table.getPreferredSize().width + "px");

        buttonPanel = createButtonPanel();
        panel.add(buttonPanel);
    }

    /**
     * Overridable hook so a subclass can replace the default Add/Remove pair.
     */
    protected JPanel createButtonPanel() {
        return createButtons(table, rowHandler, buttonStyle);
    }

    /**
     * Static so any table can get the same Add/Remove pair. The Remove action is shared by the
     * button and by the Delete and Backspace keys.
     */
    static <T> JPanel createButtons(JTable table, HelpSource<T> rowHandler, int buttonStyle) {
        JButton addButton = new JButton("Add");
        JButton removeButton;

        addButton.addActionListener(new AddRowActionListener(table, rowHandler, buttonStyle));

        RemoveSelectedRowsAction removeAction = new RemoveSelectedRowsAction("Remove", table);

        removeButton = new JButton(removeAction);

        // Add starts disabled when the table is disabled; Remove always starts disabled and is
        // left to the listeners below to enable.
        if (!table.isEnabled())
            addButton.setEnabled(false);

        removeButton.setEnabled(false);

        // Both keys map to one action name while focus is anywhere inside the table.
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("DELETE"), "delete");
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("BACK_SPACE"), "delete");
        table.getActionMap().put("delete", removeAction);

        // These listeners keep the buttons in step with the selection, the table's enabled
        // property, cell editing and model changes.
        table.getSelectionModel().addListSelectionListener(new SelectionEnableListener(removeButton, table));

        table.addPropertyChangeListener("enabled", new ButtonEnablingListener(addButton, removeButton, table));
        table.addPropertyChangeListener("tableCellEditor", new CellEditorButtonBinder(removeButton, table));
        table.getModel().addTableModelListener(new TableChangeButtonUpdater(removeButton, table));
        
        JPanel buttonPanel = new JPanel(new MigLayout("fill,ins 0", "[center]"));

        // "split" puts both buttons in one centred cell, and "wmin button" gives each one
        // MigLayout's minimum button width.
        buttonPanel.add(addButton, "split,wmin button");
        buttonPanel.add(removeButton, "wmin button");
        
        return buttonPanel;
    }

    /**
     * Requires the table's model to be a EditableTableModel, or the cast fails. Returns true if
     * at least one selected row is removable, and false when nothing is selected.
     */
    public static <T> boolean hasSelection(JTable table) {
        EditableTableModel<T> model = (EditableTableModel<T>)table.getModel();
        // A row the view does not hold yet (selected while its insertion is still being told) is
        // skipped; the view's own update then asks again.
        for (int viewRow : table.getSelectedRows())
            if (viewRow < table.getRowCount() && model.isRemovable(table.convertRowIndexToModel(viewRow)))
                return true;
        return false;
    }

    public final JTable getTable() {
        return table;
    }

    private String getTitle() {
        return title;
    }

    public final void setTitle(String aTitle) {
        title = aTitle;
    }

    private int getRowHeight() {
        return rowHeight;
    }

    public final void setRowHeight(int rowCount) {
        rowHeight = rowCount;
    }

    private int getButtonStyle() {
        return buttonStyle;
    }

    public final void setButtonStyle(int buttonStyle) {
        this.buttonStyle = buttonStyle;
    }

    public final EditableTableModel<T> getModel() {
        return model;
    }

    /**
     * Builds on the first call only; later changes to title, row height, button style or row
     * handler do not affect the built panel.
     */
    private JPanel getPanel() {
        if (panel == null) {
            buildUI();
        }
        return panel;
    }

    public final void addTo(Container container) {
        addToWithConstraints(container, null);
    }
    
    public final void addToWithConstraints(Container container, String constraints) {
        // Caller constraints are appended, so "wrap" gives "grow,push,wrap"; null adds nothing.
        container.add(getPanel(), "grow,push" + (constraints != null ? "," + constraints : ""));
    }

    private HelpSource<T> getRowHandler() {
        return rowHandler;
    }

    public final void setRowHandler(HelpSource<T> rowHandler) {
        this.rowHandler = rowHandler;
    }

    /**
     * Leaves every field at its default, table and model included.
     */
    public DialogPlacement() {
    }

    public static JDialog showOkCancelDialog(
            String title,
            Component content,
            ActionListener listener,
            Component defaultFocusComponent) {

        // Same as showDialogWithButtons with no initial focus component and no extra buttons.
        return showDialogWithButtons(title, content, null, listener, null, defaultFocusComponent);
    }

    public static JDialog showDialog(
            String title,
            Component content,
            Component initialFocusComponent,
            ActionListener listener,
            Component defaultFocusComponent) {
        return showDialogWithButtons(title, content, null, listener, null, defaultFocusComponent);
    }

    /**
     * 
     * @param title - dialog's title
     * @param content - The dialog content.  This will be added to a panel together with the buttons.
     * @param initialFocusComponent - The component to request focus on first.
     * @param okListener - Run by the OK button. The Cancel button always just closes the dialog.
     * @param otherButtons - Null for no other buttons
     * @param defaultFocusComponent - The component the dialog is placed over; null for the main window
     */
    public static JDialog showDialogWithButtons(
            String title,
            Component content,
            Component initialFocusComponent,
            ActionListener okListener,
            JButton[] otherButtons,
            Component defaultFocusComponent) {

        JPanel contentPanel = new JPanel();

        contentPanel.setLayout(LayoutFactory.dialogLayout());
        
        JPanel panel2 = new JPanel(LayoutFactory.layoutNoInset(null, false, false));
        panel2.add(content, "push");

        contentPanel.add(panel2, "push, grow");

        // MigLayout's "tag" values let it order the left, cancel and ok buttons by the platform's
        // button order.
        final JPanel buttonsPanel = new JPanel(new MigLayout("fillx,ins 0", "[]", "[]"));

        if (otherButtons != null)
            for (JButton button : otherButtons)
                buttonsPanel.add(button, "tag left");

        JButton cancel = new JButton("Cancel");
        cancel.setRequestFocusEnabled(true);
        buttonsPanel.add(cancel, "tag cancel,split");

        JButton ok = new JButton("OK");
        ok.setRequestFocusEnabled(true);
        buttonsPanel.add(ok, "tag ok");

        contentPanel.add(buttonsPanel);

        // No location is passed, so createDialog centres the dialog over defaultFocusComponent, or
        // keeps the default position when that is null.
        final JDialog dialog = createDialog(title, contentPanel, defaultFocusComponent, null);
        // Enter triggers OK, since it is the root pane's default button.
        dialog.getRootPane().setDefaultButton(ok);
        
        cancel.addActionListener(new DialogDisposeListener(dialog));        
        
        ok.addActionListener(new ActionThenCloseListener(okListener, dialog));
        
        // Escape disposes the dialog without calling okListener.
        bindEscapeKey(dialog);
        
        if (initialFocusComponent != null)
            initialFocusComponent.requestFocusInWindow();
        
        // The dialog is modal, so this call blocks until it is closed, and the dialog returned is
        // already hidden.
        dialog.setVisible(true);
        
        return dialog;
    }

    public static JDialog showPopupDialog(Component content, Component parentComponent, Point location) {
        // No title; Escape or Enter closes it.
        return showPositionedDialog(null, content, parentComponent, location);        
    }
    
    public static JDialog showPositionedDialog(String title, Component content, Component parentComponent, Point location) {
        
        JDialog dialog = createDialog(title, content, parentComponent, location);
        
        bindDisposeKeys(new KeyStroke[] {
            KeyStroke.getKeyStroke("ESCAPE"), 
            KeyStroke.getKeyStroke("ENTER")
        }, dialog);
        
        dialog.setVisible(true);
        
        return dialog;
        
    }

    static JDialog createDialog(String title, Component content, Component parentComponent, Point location) {
        Frame owner = null;
        
        // The owner is the parent's window, or the main window when there is no parent; only a
        // Frame can be the owner, so any other window leaves the dialog ownerless.
        Window window = (parentComponent != null ? SwingUtilities.getWindowAncestor(parentComponent) : CharlesFrame.getMainWindow());
        if (window != null && (window instanceof Frame))
            owner = (Frame)window;
        
        // Every dialog made here is modal.
        JDialog dialog = new JDialog(owner, title, true);

        dialog.getContentPane().setLayout(new BorderLayout());

        dialog.getContentPane().add(content, BorderLayout.CENTER);
        // Packing first gives the real size that the centring and lockMinimumSize rely on.
        dialog.pack();

        // The default point is the parent's centre in its own coordinates, e.g. (200,150) for a
        // 400×300 parent.
        if (location == null && parentComponent != null)
            location = new Point(parentComponent.getWidth() / 2, parentComponent.getHeight() / 2);
        
        if (location != null) {
            // Copied so that conversion and translation do not change the caller's Point.
            location = new Point(location);

            // Without a parent, the point is taken as already being in screen coordinates.
            if (parentComponent != null)
                SwingUtilities.convertPointToScreen(location, parentComponent);

            // Shifts from the centre to the top-left corner: a 200×100 dialog moves by (-100,-50).
            location.translate(-(dialog.getWidth() / 2), -(dialog.getHeight() / 2));

            Rectangle screenBounds = CharlesFrame.getScreenBounds();
            Component compare = (parentComponent != null ? parentComponent.getParent() : null);

            // While the top-left corner lies outside the screen less a 50-pixel margin, retry
            // centred on each ancestor in turn, stopping when no ancestor is left. Only the
            // top-left corner is tested.
            while (!insetRectangle(screenBounds, 50, 50, 50, 50).contains(location) && compare != null) {
                location = new Point(compare.getWidth() / 2, compare.getHeight() / 2);
                SwingUtilities.convertPointToScreen(location, compare);
                location.translate(-(dialog.getWidth() / 2), -(dialog.getHeight() / 2));
                compare = compare.getParent();
            }

            // Only move the dialog if its position lies at least 50 pixels inside the screen bounds
            if (insetRectangle(screenBounds, 50, 50, 50, 50).contains(location))
                dialog.setLocation(location);
        }
        
        // Runs after pack and positioning, so the minimum size equals the packed size.
        configureDialog(dialog);
        
        return dialog;
    }
    
    /**
     * Shrinks the rectangle by 50 pixels on every side, e.g. (0,0,1920,1080) becomes
     * (50,50,1820,980).
     */
    private static Rectangle insetRectangle(Rectangle rectangle, int insetX, int insetY, int insetRight, int insetBottom) {
        return new Rectangle(rectangle.x + 50, rectangle.y + 50, rectangle.width - 50 - 50, rectangle.height - 50 - 50);
    }
    
    public static void configureDialog(JDialog dialog) {
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        lockMinimumSize(dialog);
    }
    
    public static void lockMinimumSize(JDialog dialog) {
        // The current size becomes the minimum, so the dialog must already be packed or sized.
        dialog.setMinimumSize(dialog.getSize());
    }
    
    public static void bindDisposeKeys(KeyStroke[] keyStrokes, JDialog dialog) {
        // All keys share one "dispose" action name on the root pane and are active while focus is
        // anywhere in the dialog.
        for (KeyStroke keyStroke : keyStrokes)
            dialog.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, "dispose");
        dialog.getRootPane().getActionMap().put("dispose", new DisposeAction(dialog));
    }

    public static void bindEscapeKey(JDialog dialog) {
        bindDisposeKeys(new KeyStroke[] {
            KeyStroke.getKeyStroke("ESCAPE")
        }, dialog);
    }

    public static void bindEscapeAndEnterKeys(JDialog dialog) {
        bindDisposeKeys(new KeyStroke[] {
            KeyStroke.getKeyStroke("ESCAPE"), 
            KeyStroke.getKeyStroke("ENTER")
        }, dialog);
    }

    /**
     * Moves the window to the location saved for its class by trackLocation, if there is one.
     */
    public static void restoreLocation(Window window) {
        UserInterfaceConfiguration config = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();
        String key = locationKey(window);
        // Integer.MIN_VALUE marks a missing value; both x and y must be stored before the window
        // is moved.
        int x = config.getIntProperty(key + ".x", Integer.MIN_VALUE);
        int y = config.getIntProperty(key + ".y", Integer.MIN_VALUE);
        if (x != Integer.MIN_VALUE && y != Integer.MIN_VALUE) {
            window.setLocation(x, y);
        }
    }

    /**
     * Saves the window's location for its class whenever it is moved.
     */
    public static void trackLocation(Window window) {
        // Every move writes both coordinates, so the stored value is the last position, shared by
        // all windows of that class.
        window.addComponentListener(new LocationTracker(window));
    }

    private static String locationKey(Window window) {
        // For a window of class com.example.FooDialog, the keys become
        // "windowLocation.com.example.FooDialog.x" and "windowLocation.com.example.FooDialog.y".
        return "windowLocation." + window.getClass().getName();
    }

    private static final class LocationTracker extends ComponentAdapter {
        private final Window window;

        LocationTracker(Window window) {
            this.window = window;
        }

        @Override
        public void componentMoved(ComponentEvent e) {
            // Uses the stored window, not the event source, to read the position.
            UserInterfaceConfiguration config = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();
            String key = locationKey(window);
            config.setIntProperty(key + ".x", window.getX());
            config.setIntProperty(key + ".y", window.getY());
        }
    }
}
