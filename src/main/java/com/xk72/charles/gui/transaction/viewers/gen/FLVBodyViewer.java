/*
 * Summarises an FLV body as a Name/Value table: header version, audio/video presence, declared and
 * recorded sizes, video codec, metadata, and tag count and duration. acceptsTransaction offers the
 * viewer on a matching content type, or otherwise when the first three body bytes pass
 * FlvHeader.isFlv. buildView parses the body with FlvFile and walks its tags once to find the
 * codec and metadata. When fewer bytes were recorded than Content-Length declares, it scales the
 * tag count and duration by full length over recorded length to give estimates.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.amf.io.AmfReader;
import com.xk72.amf.io.AmfValue;
import com.xk72.charles.gui.lib.TableClickListener;
import com.xk72.charles.gui.transaction.viewers.lib.FieldsProvider;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.lib.BaseFlag;
import com.xk72.charles.lib.NumberFormatter;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.repeat.FileCopier;
import com.app.proxy.Fields;
import org.lanreren.flv.FlvFile;
import org.lanreren.flv.FlvHeader;
import org.lanreren.flv.FlvTag;
import org.lanreren.reader.SwfStreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public final class FLVBodyViewer extends AbstractScrollPaneTransactionViewer {
    private static final Logger log = Logger.getLogger("com.xk72.charles.gui.transaction.viewers.gen.FLVBodyViewer");

    /**
     * Formats byte sizes and percentages for the Length, Recorded Length and warning rows.
     */
    private final BaseFlag sizeFormatter3 = new NumberFormatter();

    private JTable table;

    @Override
    public final String getTitle() {
        return "FLV";
    }

    @Override
    public final boolean acceptsTransaction(Transaction transaction, int index) {
        String headerText = FieldsProvider.getHeaderText(transaction, index);
        InputStream iStream = getBodyStream(transaction, index);

        // A null content type or an absent body stream rules the viewer out before any bytes are
        // read.
        if (headerText == null || iStream == null)
            return false;
        if (headerText.equals("video/x-flv") || headerText.equals("video/flv") || headerText.equals("flv-application/octet-stream"))
            return true;
        try {
            InputStream is = iStream;
            // Only three bytes are read for the FlvHeader.isFlv signature check. An IOException
            // while reading counts as not FLV.
            byte[] headerBytes = new byte[3];
            FileCopier.readFully(is, headerBytes);
            return FlvHeader.isFlv(headerBytes);
        } catch (IOException ioe) {
            return false;
        }
    }

    @Override
    public final ViewResult buildView(Transaction transaction, int index) {
        Fields headers = FieldsProvider.getHeaders(transaction, index);
        InputStream iStream = getBodyStream(transaction, index);
        // With no body stream, the method returns null and no view is built.
        if (iStream != null) {
            // The recorded length is always taken from the response body, and is 0 when nothing
            // was captured.
            byte[] responseBody = transaction.getResponseBody();
            int recordedLength = responseBody == null ? 0 : responseBody.length;
            // Declared length from Content-Length. A value of -1 is treated below as unknown.
            long fullLength = headers.getLongField("Content-Length");

            FlvFile flvFile = new FlvFile();
            try {
                flvFile.read(new SwfStreamReader(iStream));
                FlvHeader flvHeader = flvFile.getHeader();
                List<FlvTag> tags = flvFile.getTags();
                // The last tag's timestamp serves as the duration. A file with no tags gives null
                // here, which skips the duration rows.
                FlvTag lastTag = tags.isEmpty() ? null : tags.get(tags.size() - 1);

                // Only Value-column cells holding strings longer than 50 characters are editable,
                // such as a long metadata dump. Name cells and short values are read-only.
                DefaultTableModel dtm = new DefaultTableModel() {
                    @Override
                    public boolean isCellEditable(int row, int column) {
                        if (column != 1)
                            return false;
                        Object valueAt = this.getValueAt(row, column);
                        return valueAt instanceof String && ((String)valueAt).length() > 50;
                    }
                };
                dtm.addColumn("Name");
                dtm.addColumn("Value");
                dtm.addRow(new String[] { "Version:", "" + flvHeader.getVersion() });
                // Derived from the header's two flags: both set gives "Audio/Video", one gives
                // "Audio" or "Video", and neither gives "None".
                String contentType = "None";
                if (flvHeader.getHasAudio()) {
                    if (flvHeader.getHasVideo())
                        contentType = "Audio/Video";
                    else
                        contentType = "Audio";
                } else if (flvHeader.getHasVideo())
                    contentType = "Video";
                dtm.addRow(new String[] { "Content Type:", contentType });
                if (fullLength != -1)
                    dtm.addRow(new String[] { "Length:", sizeFormatter3.formatSize(fullLength) });
                else
                    dtm.addRow(new String[] { "Length:", "Unknown" });
                dtm.addRow(new String[] { "Recorded Length:", sizeFormatter3.formatSize(recordedLength) });

                // Type 9 tags supply the codec ID, taken from the first such tag only. A value of
                // -1 means none was seen, and then no Video Codec row is added. Type 18 tags have
                // their payload decoded as AMF, and each gives its own Metadata row.
                int videoCodecId = -1;
                for (FlvTag tag : tags) {
                    if (tag.getTagType() == 9 && videoCodecId == -1)
                        videoCodecId = tag.getCodecId();
                    else if (tag.getTagType() == 18) {
                        AmfReader amfReader = new AmfReader();
                        String dataText;
                        try {
                            AmfValue data = amfReader.read(tag.getPayload());
                            dataText = data.toString();
                        } catch (IOException ex) {
                            // A payload that fails to decode shows the exception text in place of
                            // the data, so one bad tag does not stop the table.
                            dataText = ex.toString();
                        }
                        // Metadata at timestamp 0 gets a plain label. Later metadata is labelled
                        // with its timestamp, e.g. "Metadata @ 5000:".
                        if (tag.getTimestamp() == 0)
                            dtm.addRow(new String[] { "Metadata:", dataText });
                        else
                            dtm.addRow(new String[] { "Metadata @ " + tag.getTimestamp() + ":", dataText });
                    }
                }
                if (videoCodecId != -1) {
                    String videoCodec;
                    // IDs 4 and 5 both map to ON2 VP6. Any ID not listed is shown with its number,
                    // e.g. "Unknown (7)".
                    switch (videoCodecId) {
                        case 2:
                            videoCodec = "Sorenson H263";
                            break;
                        case 3:
                            videoCodec = "ScreenVideo";
                            break;
                        case 4:
                        case 5:
                            videoCodec = "ON2 VP6";
                            break;
                        case 6:
                            videoCodec = "ScreenVideo V2";
                            break;
                        default:
                            videoCodec = "Unknown (" + videoCodecId + ")";
                    }
                    dtm.addRow(new String[] { "Video Codec:", videoCodec });
                }

                // showedWarring relabels the count and duration rows as Recorded values when the
                // length is unknown or only partly captured. recorded additionally enables the
                // Estimated rows, and is set only when the full length is known and larger than
                // what was captured.
                boolean showedWarring = false;
                boolean recorded = false;
                if (fullLength == -1) {
                    dtm.addRow(new String[] { "Estimates Warning:", "Cannot make estimates. Actual length unknown." });
                    showedWarring = true;
                } else if (recordedLength < fullLength) {
                    // The percentage is the captured share, e.g. 400000 of 1000000 bytes gives
                    // 0.4.
                    dtm.addRow(new String[] { "Estimates Warning:", "Estimates below are based on " + sizeFormatter3.formatPercent(recordedLength / (double)fullLength) + " of data" });
                    showedWarring = true;
                    recorded = true;
                }
                dtm.addRow(new String[] { showedWarring ? "Recorded Tags:" : "Tags:", "" + tags.size() });
                if (recorded) {
                    // The int tag count times the long full length is computed in long arithmetic
                    // before dividing. For example, 120 tags from 400000 of 1000000 bytes gives
                    // 120 * 1000000 / 400000 = 300.
                    long tagCount = tags.size() * fullLength / recordedLength;
                    dtm.addRow(new String[] { "Estimated Tags:", "" + tagCount });
                }
                if (lastTag != null) {
                    dtm.addRow(new String[] { showedWarring ? "Recorded Duration:" : "Duration:", lastTag.getTimestamp() + " ms" });
                    if (recorded) {
                        // Duration scales the same way, e.g. a last timestamp of 20000 ms with 40%
                        // captured gives 50000 ms.
                        long duration = lastTag.getTimestamp() * fullLength / recordedLength;
                        dtm.addRow(new String[] { "Estimated Duration:", duration + " ms" });
                    }
                }
                table = new FLVSummaryJTable(this, dtm, "FLVBodyViewer.TABLE_COLUMN_STATES");
                table.addMouseListener(new TableClickListener(1, 0));
                configureTable(table);
                return new ViewResult(table);

            } catch (IOException ex) {
                // A body that cannot be parsed as FLV is logged and shown as a text label instead
                // of a table.
                log.log(Level.WARNING, ex.toString(), ex);
                return createLabelResult(ex.toString());
            }
        } else
            return null;
    }
}
