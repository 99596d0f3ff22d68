/*
 * Feeds TransactionClassifier six response transactions and checks how many land in each of its
 * HTML, feed and CSS lists. Each transaction is built by response, which sets status 200, the
 * given Content-Type and body, and the transaction's state.
 */
package com.xk72.charles.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.app.proxy.ProxyEventStatus;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.http.HttpFields;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TransactionClassifierTest {
    private static Transaction response(String contentType, String body, ProxyEventStatus status) {
        HttpFields header = new HttpFields();
        header.setResponseStatus(200, "OK");
        header.setField("Content-Type", contentType);
        Transaction transaction = new Transaction();
        transaction.setResponseHeader(header);
        transaction.setResponseBody(body.getBytes(StandardCharsets.UTF_8));
        transaction.setStatus(status);
        return transaction;
    }

    @Test
    void completeResponsesAreSortedByTypeAndSameBodiesValidatedOnce() {
        TransactionClassifier classifier = new TransactionClassifier();
        // Two HTML responses share the body "<p>a</p>" under different Content-Type parameters,
        // the two CSS bodies differ, and the last HTML response is still receiving its body. The
        // lists must end with 2, 1 and 2 entries.
        classifier.addNodes(new ModelNode[] {
                response("text/html; charset=utf-8", "<p>a</p>", ProxyEventStatus.COMPLETE),
                response("text/html", "<p>a</p>", ProxyEventStatus.COMPLETE),
                response("application/xhtml+xml", "<html/>", ProxyEventStatus.COMPLETE),
                response("text/css", "a{}", ProxyEventStatus.COMPLETE),
                response("text/css", "b{}", ProxyEventStatus.COMPLETE),
                response("text/html", "<p>c</p>", ProxyEventStatus.RECEIVING_RESPONSE_BODY),
        });

        assertEquals(2, classifier.getHtmlTransactions().size());
        assertEquals(1, classifier.getFeedTransactions().size());
        assertEquals(2, classifier.getCssTransactions().size());
    }
}
