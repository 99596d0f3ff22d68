/*
 * Shows charts for the selected model nodes in a tabbed pane with its tabs along the bottom:
 * Timeline, Sizes and Duration tables, a Types table and a Flow panel. setNodes passes the same
 * node array to each tab's model and to the flow panel, so each field must refer to the model
 * behind the table on screen. The rebuild methods recreate one tab and repoint its field. The
 * static helpers decode a content-encoded body: normalizeEncoding maps header values to lowercase
 * tokens, wrapDecodingStream layers the matching decoder over a stream, and decodeBytes runs that
 * decoder into a byte array and falls back to the input bytes.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.session.cache.NodeSelectionListener;
import com.xk72.charles.gui.transaction.ModelNodeView;
import com.xk72.charles.gui.transaction.lib.TransactionDoubleClickListener;
import com.xk72.charles.gui.transaction.lib.TransactionFileNameTableCellRenderer;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.repeat.FileCopier;
import com.xk72.proxy.io.LzwInputStream;
import com.renleto.util.SafeInflater;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.InflaterInputStream;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;

import org.brotli.dec.BrotliInputStream;

public class TransactionChartPanel implements ModelNodeView {
    ChartTimelineTableModel  timelineModel;
    ChartSizeTableModel      sizeModel;
    ChartDurationTableModel  durationModel;
    ChartTypeTableModel      typeModel;
    FlowChartPanel           flowPanel;
    JTabbedPane              tabs;
    NodeSelectionListener session;

    public TransactionChartPanel(final NodeSelectionListener session) {
        this.session = session;
        tabs = new JTabbedPane(SwingConstants.BOTTOM);
        UIUtils.setAttachedTabStyle(tabs);
        tabs.putClientProperty("myClientProperty", this);     // tag the JTabbedPane with this panel

        // timeline tab
        timelineModel = new ChartTimelineTableModel();
        // The three-column tables share a layout: column 1 shows the transaction file name, column
        // 2 the chart bar, and column 0 keeps the table's default renderer.
        JTable timelineTable = new ChartJTable.ThreeCol(timelineModel, "ChartPanel.TIMELINE_TABLE_COLUMN_STATES");
        UIUtils.setFillsViewport(timelineTable);
        timelineTable.getColumnModel().getColumn(1).setCellRenderer(new TransactionFileNameTableCellRenderer());
        timelineTable.getColumnModel().getColumn(2).setCellRenderer(new DefaultChartTableCellRenderer());
        timelineTable.setShowVerticalLines(false);
        ContainerUtils.applyTableStyle(timelineTable);
        // The double-click listener is given the session, so that rows in this table act on the
        // shared node selection.
        timelineTable.addMouseListener(new TransactionDoubleClickListener(timelineTable, session));
        final JScrollPane timelinePane = new JScrollPane(timelineTable);
        UIUtils.removeBorder(timelinePane);
        tabs.add(timelinePane, "Timeline");

        // size tab
        sizeModel = new ChartSizeTableModel();
        JTable sizeTable = new ChartJTable.ThreeCol(sizeModel, "ChartPanel.SIZE_TABLE_COLUMN_STATES");
        UIUtils.setFillsViewport(sizeTable);
        sizeTable.getColumnModel().getColumn(1).setCellRenderer(new TransactionFileNameTableCellRenderer());
        // 50 widens the bar renderer so there is room for the size label.
        sizeTable.getColumnModel().getColumn(2).setCellRenderer(new DefaultChartTableCellRenderer(50));  // size label is longer
        sizeTable.setShowVerticalLines(false);
        ContainerUtils.applyTableStyle(sizeTable);
        sizeTable.addMouseListener(new TransactionDoubleClickListener(sizeTable, session));
        final JScrollPane sizePane = new JScrollPane(sizeTable);
        UIUtils.removeBorder(sizePane);
        tabs.add(sizePane, "Sizes");

        // duration tab
        durationModel = new ChartDurationTableModel();
        JTable durationTable = new ChartJTable.ThreeCol(durationModel, "ChartPanel.DURATION_TABLE_COLUMN_STATES");
        UIUtils.setFillsViewport(durationTable);
        durationTable.getColumnModel().getColumn(1).setCellRenderer(new TransactionFileNameTableCellRenderer());
        durationTable.getColumnModel().getColumn(2).setCellRenderer(new DefaultChartTableCellRenderer());
        durationTable.setShowVerticalLines(false);
        ContainerUtils.applyTableStyle(durationTable);
        durationTable.addMouseListener(new TransactionDoubleClickListener(durationTable, session));
        final JScrollPane durationPane = new JScrollPane(durationTable);
        UIUtils.removeBorder(durationPane);
        tabs.add(durationPane, "Duration");

        // type tab
        typeModel = new ChartTypeTableModel();
        // The type table has only two columns, MIME type and chart, and unlike the three
        // transaction tables it gets no double-click listener.
        JTable typeTable = new ChartJTable.TwoCol(typeModel, "ChartPanel.TYPE_TABLE_COLUMN_STATES");
        UIUtils.setFillsViewport(typeTable);
        typeTable.getColumnModel().getColumn(0).setCellRenderer(new MimeTypeTableCellRenderer());
        typeTable.getColumnModel().getColumn(1).setCellRenderer(new DefaultChartTableCellRenderer(70));
        typeTable.setShowVerticalLines(false);
        ContainerUtils.applyTableStyle(typeTable);
        final JScrollPane typePane = new JScrollPane(typeTable);
        UIUtils.removeBorder(typePane);
        tabs.add(typePane, "Types");

        // flow tab
        flowPanel = new FlowChartPanel();
        // The flow chart is a plain panel in a scroll pane, with no table or table model.
        final JScrollPane flowChartScrollPane = new JScrollPane(flowPanel);
        UIUtils.removeBorder(flowChartScrollPane);
        tabs.add(flowChartScrollPane, "Flow");
    }

    /**
     * Builds a fresh FlowChartPanel and appends it as a new "Flow" tab at the end of tabs.
     * flowPanel then refers to the new panel, so later setNodes calls fill it and no longer the
     * earlier one.
     */
    final void rebuildFlowTab() {
        flowPanel = new FlowChartPanel();
        final JScrollPane flowChartScrollPane = new JScrollPane(flowPanel);
        UIUtils.removeBorder(flowChartScrollPane);
        tabs.add(flowChartScrollPane, "Flow");
    }

    /**
     * Replaces typeModel with a new model and appends a matching "Types" tab at the end of tabs,
     * set up exactly as in the constructor. Only the new table receives nodes from later setNodes
     * calls.
     */
    final void rebuildTypeTab() {
        // type tab
        typeModel = new ChartTypeTableModel();
        JTable typeTable = new ChartJTable.TwoCol(typeModel, "ChartPanel.TYPE_TABLE_COLUMN_STATES");
        UIUtils.setFillsViewport(typeTable);
        typeTable.getColumnModel().getColumn(0).setCellRenderer(new MimeTypeTableCellRenderer());
        typeTable.getColumnModel().getColumn(1).setCellRenderer(new DefaultChartTableCellRenderer(70));
        typeTable.setShowVerticalLines(false);
        ContainerUtils.applyTableStyle(typeTable);
        final JScrollPane typePane = new JScrollPane(typeTable);
        UIUtils.removeBorder(typePane);
        tabs.add(typePane, "Types");
    }

    /**
     * Replaces durationModel and appends a new "Duration" tab at the end of tabs, with the same
     * renderers and double-click listener as the constructor uses.
     */
    final void rebuildDurationTab() {
        // duration tab
        durationModel = new ChartDurationTableModel();
        JTable durationTable = new ChartJTable.ThreeCol(durationModel, "ChartPanel.DURATION_TABLE_COLUMN_STATES");
        UIUtils.setFillsViewport(durationTable);
        durationTable.getColumnModel().getColumn(1).setCellRenderer(new TransactionFileNameTableCellRenderer());
        durationTable.getColumnModel().getColumn(2).setCellRenderer(new DefaultChartTableCellRenderer());
        durationTable.setShowVerticalLines(false);
        ContainerUtils.applyTableStyle(durationTable);
        durationTable.addMouseListener(new TransactionDoubleClickListener(durationTable, session));
        final JScrollPane durationPane = new JScrollPane(durationTable);
        UIUtils.removeBorder(durationPane);
        tabs.add(durationPane, "Duration");
    }

    /**
     * Replaces sizeModel and appends a new "Sizes" tab at the end of tabs. The wider chart
     * renderer is kept, so the size label still fits.
     */
    final void rebuildSizeTab() {
        // size tab
        sizeModel = new ChartSizeTableModel();
        JTable sizeTable = new ChartJTable.ThreeCol(sizeModel, "ChartPanel.SIZE_TABLE_COLUMN_STATES");
        UIUtils.setFillsViewport(sizeTable);
        sizeTable.getColumnModel().getColumn(1).setCellRenderer(new TransactionFileNameTableCellRenderer());
        sizeTable.getColumnModel().getColumn(2).setCellRenderer(new DefaultChartTableCellRenderer(50));  // size label is longer
        sizeTable.setShowVerticalLines(false);
        ContainerUtils.applyTableStyle(sizeTable);
        sizeTable.addMouseListener(new TransactionDoubleClickListener(sizeTable, session));
        final JScrollPane sizePane = new JScrollPane(sizeTable);
        UIUtils.removeBorder(sizePane);
        tabs.add(sizePane, "Sizes");
    }

    /**
     * Replaces timelineModel and appends a new "Timeline" tab at the end of tabs, so that the next
     * setNodes fills the new table.
     */
    final void rebuildTimelineTab() {
        // timeline tab
        timelineModel = new ChartTimelineTableModel();
        JTable timelineTable = new ChartJTable.ThreeCol(timelineModel, "ChartPanel.TIMELINE_TABLE_COLUMN_STATES");
        UIUtils.setFillsViewport(timelineTable);
        timelineTable.getColumnModel().getColumn(1).setCellRenderer(new TransactionFileNameTableCellRenderer());
        timelineTable.getColumnModel().getColumn(2).setCellRenderer(new DefaultChartTableCellRenderer());
        timelineTable.setShowVerticalLines(false);
        ContainerUtils.applyTableStyle(timelineTable);
        timelineTable.addMouseListener(new TransactionDoubleClickListener(timelineTable, session));
        final JScrollPane timelinePane = new JScrollPane(timelineTable);
        UIUtils.removeBorder(timelinePane);
        tabs.add(timelinePane, "Timeline");
    }

    @Override
    public String getTitle() {
        return "Chart";         // i18n
    }

    @Override
    public Component getComponent() {
        return tabs;
    }

    @Override
    public void setNodes(ModelNode[] modelNodes) {
        // populate all chart tabs
        timelineModel.view(modelNodes);
        sizeModel.view(modelNodes);
        durationModel.view(modelNodes);
        typeModel.view(modelNodes);
        flowPanel.view(modelNodes);
    }

    @Override
    public void clear() {
        // do nothing - clear has no effect on the charts display
    }

    @Override
    public boolean canShow() {
        // Any node selection can be charted, so the view never declines to show.
        return true;        // always valid
    }

    /**
     * Builds nothing: tabs and every model field stay null, so getComponent returns null on such
     * an instance.
     */
    public TransactionChartPanel() {
    }

    /**
     * These are the canonical names that normalizeEncoding returns and that wrapDecodingStream
     * matches exactly.
     */
    private static String GZIP_TOKEN = "gzip";
    private static String COMPRESS_TOKEN = "compress";
    private static String DEFLATE_TOKEN = "deflate";
    private static String BR_TOKEN = "br";

    /**
     * Maps a Content-Encoding value, ignoring case, to its lowercase token: "X-GZIP" becomes
     * "gzip" and "BR" becomes "br". Null and unrecognised values are returned unchanged.
     */
    public static String normalizeEncoding(String encoding) {
        if (encoding != null) {
            if (encoding.equalsIgnoreCase(GZIP_TOKEN) || encoding.equalsIgnoreCase("x-gzip")) {
                encoding = GZIP_TOKEN;
            } else if (encoding.equalsIgnoreCase(COMPRESS_TOKEN) || encoding.equalsIgnoreCase("x-compress")) {
                encoding = COMPRESS_TOKEN;
            } else if (encoding.equalsIgnoreCase(DEFLATE_TOKEN) || encoding.equalsIgnoreCase("x-deflate")) {
                encoding = DEFLATE_TOKEN;
            } else if (encoding.equalsIgnoreCase(BR_TOKEN)) {
                encoding = BR_TOKEN;
            }
        }
        return encoding;
    }

    /**
     * Decodes a whole body into a new array. If the decoder cannot be set up, the input array
     * itself is returned. An encoding that wrapDecodingStream does not recognise passes the stream
     * through, so the result is a copy of the input.
     */
    public static byte[] decodeBytes(final byte[] _bodyBytes, final String _encoding) {
        try {
            InputStream responseBodyInputStream;
            byte[] bodyBytes = _bodyBytes;
            try {
                // Setup failures, such as a deflate body shorter than two bytes raising
                // EOFException, return the input bytes undecoded.
                responseBodyInputStream = wrapDecodingStream(new ByteArrayInputStream(bodyBytes), _encoding);
            } catch (IOException e) {
                return _bodyBytes;
            }

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                // Copies in 8192-byte chunks until the decoder reports end of stream or throws.
                FileCopier.copyStreamOrThrow(responseBodyInputStream, byteArrayOutputStream, 8192);
            } catch (IOException e) {
                // If the decoder failed after producing some output, the code falls through and
                // returns those partly decoded bytes. For example, a truncated gzip body yields
                // whatever was inflated before the cut.
                if (byteArrayOutputStream.toByteArray().length == 0) {
                    // nothing decoded; return the original bytes
                    return bodyBytes;
                }
            }
            // OutputStream.flush is declared to throw IOException, so the outer catch exists only
            // to satisfy the compiler and returns the input bytes.
            byteArrayOutputStream.flush();
            bodyBytes = byteArrayOutputStream.toByteArray();
            return bodyBytes;
        } catch (IOException e) {
            return _bodyBytes;
        }
    }

    /**
     * Compares the encoding exactly and case-sensitively against lowercase tokens, so pass it
     * through normalizeEncoding first: "x-gzip" given here would be returned undecoded. encoding
     * must be non-null. Any value other than the four tokens returns the stream as it is.
     */
    public static InputStream wrapDecodingStream(InputStream pinputStream, String encoding) throws IOException {
        InputStream inputstream = pinputStream;
        if (encoding.equals("gzip")) {
            inputstream = new com.xk72.io.LenientGzipInputStream(inputstream);
        } else if (encoding.equals("compress")) {
            inputstream = new LzwInputStream(inputstream);
        } else if (encoding.equals("deflate")) {
            // A pushback capacity of 4 holds both two-byte pairs that the raw-deflate branch
            // unreads.
            PushbackInputStream wrap = new PushbackInputStream(inputstream, 4);
            byte[] h = new byte[2];

            // Both header bytes are needed to tell zlib-wrapped data from raw deflate. Fewer than
            // two means EOFException.
            if (FileCopier.readFully(wrap, h) == 2) {
                // The two bytes are read big-endian. Example: 0x78 0x9C gives 30876 = 31 × 996,
                // which passes the zlib header check below.
                int cmf_flg = ((h[0] & 255) << 8) + (h[1] & 255);

                if (cmf_flg % 31 == 0) {
                    wrap.unread(h);
                    // The header bytes are pushed back so that the inflater parses the zlib header
                    // itself.
                    inputstream = new InflaterInputStream(wrap, new SafeInflater());
                } else {
                    wrap.unread(h);                 // return bytes read
                    // is this a raw deflate stream?
                    h[0] = 120;            // fake "standard data; window 32K"
                    h[1] = 1;
                    // Unread after the original bytes, so it is read first. 120 × 256 + 1 = 30721
                    // = 31 × 991, a header that passes the same check, so the inflater treats the
                    // raw data as zlib-wrapped.
                    wrap.unread(h);
                    inputstream = new InflaterInputStream(wrap, new SafeInflater());
                }
            } else {
                throw new EOFException("No header bytes for DEFLATE stream");
            }
        } else if (encoding.equals("br")) {
            // Brotli bodies are decoded with the org.brotli decoder stream.
            inputstream = new BrotliInputStream(inputstream);
        }

        return inputstream;
    }
}
