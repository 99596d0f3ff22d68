/*
 * Writes a transaction collection as CSV: the transactions are sorted with TransactionComparator,
 * a fixed header row of column titles is written, then writeRow emits one row per transaction
 * through the same CsvWriter. Columns are matched to titles only by position, so the header order
 * and the order of writeValue calls in writeRow must change together. Timestamps go through the
 * shared dateFormat and compression ratios through ratioCalculator; missing data becomes a null
 * cell via writeNullValue, except the two address columns, which get an empty string.
 */
package com.xk72.charles.export;

import com.xk72.charles.model.TransactionTimings;
import com.xk72.charles.lib.BaseFlag;
import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.lib.NumberFormatter;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollection;
import com.xk72.charles.model.TransactionComparator;
import com.xk72.io.CsvWriter;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CsvExporter extends ExporterBase
{
    private static String extension = "csv";
    private static String description = "Comma Separated File";

    /**
     * One formatter per exporter instance, used by toEpochMillis for every timestamp column; the
     * pattern has no milliseconds or zone, so sub-second gaps only show in the duration columns.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");

    /**
     * Supplies computeRatio for the two compression columns, fed the on-the-wire body size and the
     * decoded body size.
     */
    private final BaseFlag ratioCalculator = NumberFormatter.getInstance();


    @Override
    public final String getFormatName()
	{
		return "csv";
	}

	@Override
	public final String getDescription()
	{
		return "Comma Separated File";
	}

	@Override
	public final void writeToStream(TransactionCollection transactionCollection, OutputStream outputStream) {
        final List<Transaction> transactions = transactionCollection.getTransactions();
        // sort
        Collections.sort(transactions, new TransactionComparator());

        final CsvWriter csvWriter = new CsvWriter(new PrintWriter(outputStream));

        csvWriter.writeValue((Object) "URL");
        csvWriter.writeValue((Object) "Status");
        csvWriter.writeValue((Object) "Response Code");
        csvWriter.writeValue((Object) "Protocol");
        csvWriter.writeValue((Object) "Method");
        csvWriter.writeValue((Object) "Content-Type");
        csvWriter.writeValue((Object) "Client Address");
        csvWriter.writeValue((Object) "Remote Address");
        csvWriter.writeValue((Object) "Exception");
        csvWriter.writeValue((Object) "Request Start Time");
        csvWriter.writeValue((Object) "Request End Time");
        csvWriter.writeValue((Object) "Response Start Time");
        csvWriter.writeValue((Object) "Response End Time");
        csvWriter.writeValue((Object) "Duration (ms)");
        csvWriter.writeValue((Object) "DNS Duration (ms)");
        csvWriter.writeValue((Object) "Connect Duration (ms)");
        csvWriter.writeValue((Object) "SSL Duration (ms)");
        csvWriter.writeValue((Object) "Request Duration (ms)");
        csvWriter.writeValue((Object) "Response Duration (ms)");
        csvWriter.writeValue((Object) "Latency (ms)");
        csvWriter.writeValue((Object) "Speed (KB/s)");
        csvWriter.writeValue((Object) "Request Speed (KB/s)");
        csvWriter.writeValue((Object) "Response Speed (KB/s)");
        csvWriter.writeValue((Object) "Request Header Size (bytes)");
        csvWriter.writeValue((Object) "Request Body Size (bytes)");
        csvWriter.writeValue((Object) "Response Header Size (bytes)");
        csvWriter.writeValue((Object) "Response Body Size (bytes)");
        csvWriter.writeValue((Object) "Request Compression");
        csvWriter.writeValue((Object) "Response Compression");
        csvWriter.endRow();

        for (Transaction transaction : transactions) {
            writeRow(transaction, csvWriter);
        }

        csvWriter.close();
    }

    /**
     * Every branch below writes exactly one cell on each side, so a missing field never shifts
     * later values into the wrong column.
     */
    private void writeRow(Transaction transaction, CsvWriter csvWriter) {
        csvWriter.writeValue((Object) transaction.toString());
        csvWriter.writeValue(transaction.getStatus());
        csvWriter.writeValue(transaction.getResponseStatus());
        csvWriter.writeValue((Object) transaction.getProtocol());
        csvWriter.writeValue((Object) transaction.getMethod());
        // Content-Type needs a response header; with no header, or a header that yields no content
        // type, the cell is null.
        if (transaction.getResponseHeader() != null) {
            final String contentType = BodyDecoder.getContentType(transaction.getResponseHeader());
            if (contentType != null) {
                csvWriter.writeValue((Object) contentType);
            } else {
                csvWriter.writeNullValue();
            }
        } else {
            csvWriter.writeNullValue();
        }
        // Unlike the other optional fields, a missing address is written as an empty string rather
        // than a null cell.
        csvWriter.writeValue(transaction.getClientAddress() != null ? (Object) transaction.getClientAddress().toString() : "");
        csvWriter.writeValue(transaction.getRemoteAddress() != null ? (Object) transaction.getRemoteAddress().toString() : "");
        if (transaction.getException() != null) {
            csvWriter.writeValue((Object) transaction.getException().toString());
        } else {
            csvWriter.writeNullValue();
        }

        // TIMES AND DURATIONS ---------------------------
        csvWriter.writeValue(toEpochMillis(transaction.getStartTime()));
        // Like the start time above, each timestamp cell is a formatted string, or null when the
        // Date is missing.
        csvWriter.writeValue(toEpochMillis(transaction.getRequestCompleteTime()));
        csvWriter.writeValue(toEpochMillis(transaction.getResponseBeginTime()));
        csvWriter.writeValue(toEpochMillis(transaction.getEndTime()));
        // Total, request, download and response durations come from TransactionTimings with a null
        // second argument, while DNS, connect and SSL durations are read straight from the
        // transaction.
        csvWriter.writeValue(TransactionTimings.getTotalDuration(transaction,null));
        csvWriter.writeValue(transaction.getDnsDuration());
        csvWriter.writeValue(transaction.getConnectDuration());
        csvWriter.writeValue(transaction.getSslDuration());
        csvWriter.writeValue(TransactionTimings.getRequestDuration(transaction,null));
        csvWriter.writeValue(TransactionTimings.getDownloadDuration(transaction,null));
        csvWriter.writeValue(TransactionTimings.getResponseDuration(transaction, null));

        // BANDWIDTH ------------------------------
        final Long totalBytesPerSecond = TransactionTimings.getTotalBytesPerSecond(transaction, null);
        // Rates arrive as bytes per second in a Long; dividing by 1024f gives KB/s as a float, so
        // 3072 B/s is written as 3.0, and a null rate becomes a null cell.
        if (totalBytesPerSecond != null) {
            csvWriter.writeValue(totalBytesPerSecond / 1024f);
        } else {
            csvWriter.writeNullValue();
        }
        final Long requestBytesPerSecond = TransactionTimings.getRequestBytesPerSecond(transaction, null);
        if (requestBytesPerSecond != null) {
            csvWriter.writeValue(requestBytesPerSecond / 1024f);
        } else {
            csvWriter.writeNullValue();
        }
        final Long responseBytesPerSecond = TransactionTimings.getResponseBytesPerSecond(transaction, null);
        if (responseBytesPerSecond != null) {
            csvWriter.writeValue(responseBytesPerSecond / 1024f);
        } else {
            csvWriter.writeNullValue();
        }

        // SIZE ------------------------------
        if (transaction.getRequestHeader() != null) {
            csvWriter.writeValue(transaction.getRequestHeaderSize());
        } else {
            csvWriter.writeNullValue();
        }
        // Header sizes are written only when the header object exists and body sizes only when a
        // body is present; otherwise the cell is null rather than zero.
        if (transaction.hasRequestBody()) {
            csvWriter.writeValue(transaction.getRequestSize());
        } else {
            csvWriter.writeNullValue();
        }
        if (transaction.getResponseHeader() != null) {
            csvWriter.writeValue(transaction.getResponseHeaderSize());
        } else {
            csvWriter.writeNullValue();
        }
        if (transaction.hasResponseBody()) {
            csvWriter.writeValue(transaction.getResponseSize());
        } else {
            csvWriter.writeNullValue();
        }

        // COMPRESSION -----------------------------
        if (transaction.getRequestContentEncoding() != null) {
            // A ratio is written only when the body has a content encoding; an unencoded body gets
            // a null cell even though both sizes exist.
            csvWriter.writeValue((Object) ratioCalculator.computeRatio(transaction.getRequestSize(), transaction.getDecodedRequestSize()));
        } else {
            csvWriter.writeNullValue();
        }
        if (transaction.getResponseContentEncoding() != null) {
            csvWriter.writeValue((Object) ratioCalculator.computeRatio(transaction.getResponseSize(), transaction.getDecodedResponseSize()));
        } else {
            csvWriter.writeNullValue();
        }

        csvWriter.endRow();
    }

    /**
     * Returns the date rendered by dateFormat as a String, or null for a missing date, which
     * writeValue then receives unchanged.
     */
    private Object toEpochMillis(Date date) {
        if (date != null) {
            return dateFormat.format(date);
        }
        return null;
    }

}
