/*
 * Collects HTML, feed and CSS responses from the selected model nodes and, on a background thread,
 * posts each body to the matching W3C validator service, recording validity, counts and messages
 * on ValidatorTransaction objects. The constructor classifies the nodes and sorts the work list.
 * start() fills a new session, calls the beforeValidation hook and queues run(). For each item,
 * run() can first resend the original request to get a fresh body. It then builds a request for
 * that content type, sends it and parses the reply. Subclasses get shouldContinue before each
 * item, onTransactionDone after each processed item, and onFinished when the loop ends.
 */
package com.xk72.charles.validator;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.lib.RawBody;
import com.xk72.charles.lib.RequestBody;
import com.xk72.charles.lib.UrlEncodedBody;
import com.xk72.charles.lib.UrlUtil;
import com.xk72.charles.lib.multipart.MultipartBody;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.ModelNodeComparator;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionEventHelper;
import com.xk72.charles.repeat.RepeatBase;
import com.xk72.charles.repeat.RepeatContext;
import com.renleto.util.BackgroundTasks;
import com.app.proxy.ProxyAware;
import com.app.proxy.ProxyEvent;
import com.app.proxy.ProxyEventStatus;
import com.app.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractValidator extends RepeatBase implements Runnable {
    private final static String HTML_VALIDATOR_URL = "https://validator.w3.org/nu/";
    private final static String FEED_VALIDATOR_URL = "http://validator.w3.org/feed/check.cgi";
    private static final String CSS_VALIDATOR_URL = "http://jigsaw.w3.org/css-validator/validator";
    /**
     * Pause in milliseconds that run() inserts between consecutive processed items, so requests to
     * the remote services are spaced out.
     */
    private final static long REQUEST_DELAY_MILLIS = 1000;
    /**
     * Event attribute key that run() reads the buffered response bytes from, both for a resent
     * original and for the validator's reply.
     */
    static final String RESPONSE_BODY_KEY = AbstractValidator.class.getName() + ".RESPONSE_BODY";
    /**
     * Built once in the constructor and sorted by start time; run() walks it in that order.
     */
    private List<ValidatorTransaction> transactions;
    protected ValidatorSession session;
    /**
     * When true, run() refetches each original request and validates the new body instead of the
     * stored one.
     */
    private boolean resend;
    /**
     * Channel that last received a ResponseBodyCopier; a new copier is added only when the channel
     * differs from this one.
     */
    private ProxyAware copierChannel;

    /**
     * A transaction that the classifier puts in more than one list becomes more than one work
     * item, one for each type tag, and all items are merged into one list sorted by start time.
     */
    public AbstractValidator(ModelNode[] nodes) {
        TransactionClassifier classifier = new TransactionClassifier();
        classifier.addNodes(nodes);
        transactions = new ArrayList<ValidatorTransaction>();
        addTransactions(classifier.getHtmlTransactions(), "markup");
        addTransactions(classifier.getFeedTransactions(), "feed");
        addTransactions(classifier.getCssTransactions(), "css");
        Collections.sort(transactions, ModelNodeComparator.START_TIME.getComparator());
    }

    private void addTransactions(List<Transaction> list, String type) {
        for (Transaction transaction : list) {
            transactions.add(new ValidatorTransaction(transaction, type));
        }
    }

    /**
     * Reports an error and returns false when nothing can be validated. Otherwise the session
     * exists before both the subclass hook and the background run() see it, and beforeValidation
     * runs on the caller's thread.
     */
    public final boolean start() {
        if (transactions.isEmpty()) {
            CharlesContext.getInstance().error("The selection did not contain any responses that are able to be validated.");
            return false;
        }
        session = new ValidatorSession();
        for (ValidatorTransaction transaction : transactions) {
            session.addValidatorTransaction(transaction);
        }
        beforeValidation();
        BackgroundTasks.execute(this);
        return true;
    }

    protected abstract void beforeValidation();

    @Override
    protected final void prepareEvent(Transaction transaction, ProxyAware channel, ProxyEvent event) {
        super.prepareEvent(transaction, channel, event);
        event.setAttribute("com.xk72.charles.ProxyManager.DONT_RECORD", Boolean.TRUE);
        event.setBufferResponseBody();
        if (copierChannel != channel) {
            channel.addProxyListener(new ResponseBodyCopier(this));
            copierChannel = channel;
        }
    }

    /**
     * Default keeps going; an override returning false makes run() stop before the next item and
     * go straight to onFinished.
     */
    protected boolean shouldContinue() {
        return true;
    }

    protected abstract void onTransactionDone();

    protected abstract void onFinished();

    /**
     * Main processing method for the AbstractValidator object
     */
    @Override
    public void run() {
        // One context serves the whole run and is closed in the finally block even if a runtime
        // exception leaves the loop.
        RepeatContext context = new RepeatContext(false);
        try {
            int index = 0;
            int size = transactions.size();
            for (ValidatorTransaction transaction : transactions) {
                if (!shouldContinue()) {
                    break;
                }
                // Items with a null parent are skipped silently: they are not marked complete, do
                // not advance index and trigger no callback.
                if (transaction.getParent() == null) {
                    continue;
                }
                // Sleeps before every processed item except the first, so 5 processed items mean 4
                // pauses, about 4 seconds in all. An interrupt only cuts one wait short, and the
                // loop carries on.
                if (index > 0) {
                    try {
                        Thread.sleep(REQUEST_DELAY_MILLIS);
                    } catch (InterruptedException ignored) {
                    }
                }
                String markup;
                // In resend mode the original request is replayed, and a replacement Transaction
                // built from the reply becomes the item's new source, so later reads see the fresh
                // response.
                if (isResend()) {
                    Transaction source = transaction.getSource();
                    ProxyEvent event;
                    try {
                        event = sendTransaction(source, context);
                    } catch (IOException e) {
                        transaction.setFailed(true);
                        transaction.setException(e);
                        transaction.setComplete(true);
                        index++;
                        onTransactionDone();
                        continue;
                    } catch (ProxyException e) {
                        transaction.setFailed(true);
                        transaction.setException(e);
                        transaction.setComplete(true);
                        index++;
                        onTransactionDone();
                        continue;
                    }
                    Transaction replacement = new Transaction();
                    TransactionEventHelper.copyEventToTransaction(replacement, event);
                    // The body comes from the event attribute filled for buffered responses, not
                    // from the event itself.
                    replacement.setResponseBody((byte[]) event.getAttribute(RESPONSE_BODY_KEY));
                    markup = replacement.getDecodedResponseBodyAsString();
                    transaction.setSource(replacement);
                } else {
                    Transaction source = transaction.getSource();
                    markup = source.getDecodedResponseBodyAsString();
                }
                RequestBody body;
                URL url;
                try {
                    // Markup is posted raw with the original response's Content-Type. Feeds go as
                    // a UTF-8 URL-encoded form and CSS as a UTF-8 multipart form, both asking for
                    // soap12 output.
                    if (transaction.getType().equals("markup")) {
                        url = UrlUtil.parseUrl(HTML_VALIDATOR_URL + "?out=gnu");
                        body = new RawBody(transaction.getSource().getResponseHeader().get("Content-Type"), markup);
                    } else if (transaction.getType().equals("feed")) {
                        url = UrlUtil.parseUrl(FEED_VALIDATOR_URL);
                        UrlEncodedBody urlEncodedBody = new UrlEncodedBody();
                        urlEncodedBody.setCharset("UTF-8");
                        urlEncodedBody.addField("rawdata", markup);
                        urlEncodedBody.addField("manual", "1");
                        urlEncodedBody.addField("output", "soap12");
                        body = urlEncodedBody;
                    } else if (transaction.getType().equals("css")) {
                        url = UrlUtil.parseUrl(CSS_VALIDATOR_URL);
                        MultipartBody multipart = new MultipartBody();
                        multipart.setCharset("UTF-8");
                        multipart.addField("text", markup);
                        multipart.addField("output", "soap12");
                        multipart.addField("profile", "css3");
                        body = multipart;
                    } else {
                        // An unknown type throws out of run(): the loop ends, onFinished is not
                        // called, and the finally block still closes the context.
                        throw new IllegalArgumentException("Invalid ValidatorTransaction type: " + transaction.getType());
                    }
                } catch (MalformedURLException e) {
                    // The URLs are constants, so a parse failure here counts as a broken build,
                    // not a per-item failure.
                    throw new IllegalStateException("Invalid validator URL", e);
                }
                // Headers are set by hand. Content-Length is the byte count of the encoded body,
                // so 1234 bytes become "1234", and Host is taken from the validator URL.
                HttpFields fields = new HttpFields();
                fields.setField("Content-Type", body.getContentType());
                byte[] bytes;
                try {
                    bytes = body.getBytes();
                } catch (IOException e) {
                    transaction.setFailed(true);
                    transaction.setException(e);
                    transaction.setComplete(true);
                    index++;
                    onTransactionDone();
                    continue;
                }
                fields.setField("Content-Length", bytes.length + "");
                fields.setField("Host", url.getHost());
                fields.setField("User-Agent", "Charles/" + CharlesContext.getInstance().getVersionName());
                fields.setField("Connection", "Close");
                Transaction request = new Transaction();
                request.setProtocol("http");
                request.setURL(url);
                request.setMethod("POST");
                request.setProtocolVersion("HTTP/1.1");
                request.setRequestHeader(fields);
                request.setRequestBody(bytes);
                ProxyEvent response;
                try {
                    response = sendTransaction(request, context);
                } catch (ProxyException e) {
                    transaction.setFailed(true);
                    transaction.setException(e);
                    transaction.setComplete(true);
                    index++;
                    onTransactionDone();
                    continue;
                } catch (IOException e) {
                    transaction.setFailed(true);
                    transaction.setException(e);
                    transaction.setComplete(true);
                    index++;
                    onTransactionDone();
                    continue;
                }
                // Only a completed exchange with HTTP 200 is parsed; anything else is marked
                // failed with no exception but still marked complete below.
                if (response.getStatus() == ProxyEventStatus.COMPLETE && ((HttpFields) response.getResponseHeader()).getResponseStatus() == 200) {
                    // Validity and counts come first from the service's response headers; when a
                    // header is absent, its value is derived from the parsed messages further
                    // down.
                    String status = response.getResponseHeader().get("X-W3C-Validator-Status");
                    transaction.setValid(status != null && status.equalsIgnoreCase("valid"));
                    String errorCount = response.getResponseHeader().get("X-W3C-Validator-Errors");
                    String warningCount = response.getResponseHeader().get("X-W3C-Validator-Warnings");
                    try {
                        transaction.setErrorCount(Integer.parseInt(errorCount));
                        transaction.setWarningCount(Integer.parseInt(warningCount));
                    } catch (NumberFormatException ignored) {
                    }
                    byte[] responseBody = (byte[]) response.getAttribute(RESPONSE_BODY_KEY);
                    try {
                        ResultParser resultParser;
                        // A text/plain reply goes to the line-based parser; any other MIME type is
                        // parsed as XML.
                        if ("text/plain".equals(BodyDecoder.getMimeType(response.getResponseHeader()))) {
                            resultParser = new TextResultParser();
                        } else {
                            resultParser = new XmlResultParser();
                        }
                        String responseBodyAsString = BodyDecoder.decodeText(response.getResponseHeader(), responseBody);
                        resultParser.parse(response.toURL(), responseBodyAsString);
                        transaction.setWarnings(resultParser.getWarnings());
                        transaction.setErrors(resultParser.getErrors());
                        // Example: no count or status headers and a parse that finds 2 errors and
                        // 0 warnings give errorCount 2, warningCount 0 and valid false.
                        if (warningCount == null) {
                            transaction.setWarningCount(resultParser.getWarnings().size());
                        }
                        if (errorCount == null) {
                            transaction.setErrorCount(resultParser.getErrors().size());
                        }
                        if (status == null) {
                            transaction.setValid(resultParser.getWarnings().isEmpty() && resultParser.getErrors().isEmpty());
                        }
                    } catch (ValidatorException e) {
                        transaction.setFailed(true);
                        transaction.setException(e);
                    } catch (IOException e) {
                        transaction.setFailed(true);
                        transaction.setException(e);
                    }
                } else {
                    transaction.setFailed(true);
                }
                transaction.setComplete(true);
                index++;
                onTransactionDone();
            }
            // Reached when the loop ends normally, including when shouldContinue stops it early.
            onFinished();
        } finally {
            context.close();
        }
    }

    private boolean isResend() {
        return resend;
    }

    public final void setResend(boolean resend) {
        this.resend = resend;
    }

}
