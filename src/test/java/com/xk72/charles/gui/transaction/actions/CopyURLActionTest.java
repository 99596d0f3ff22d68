/*
 * Checks that CopyURLAction.appendURLs writes one URL per line for a mix of transactions and a
 * host node. It builds transactions in memory, adds them to a Session, and walks up from one of
 * them to reach its host node.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CopyURLActionTest {

    /**
     * Sets port and actual port to the same value, and the port then shows in the URL even when it
     * is 80.
     */
    private static Transaction transaction(String host, int port, String path) {
        Transaction tx = new Transaction();
        tx.setProtocol("http");
        tx.setHost(host);
        tx.setPort(port);
        tx.setActualPort(port);
        tx.setMethod("GET");
        tx.setPath(path);
        return tx;
    }

    @Test
    void copiesOneUrlPerLineForTransactionsAndHosts() throws Exception {
        Session session = new Session();
        Transaction first = transaction("a.example", 80, "/one?x=1");
        Transaction second = transaction("b.example", 8080, "/two");
        session.addTransaction(first);
        session.addTransaction(second);
        ModelNode host = first.getParent();
        // Climbs from the transaction until the node's parent is the session, which leaves host on
        // the node directly under the session.
        while (host.getParent() != session) {
            host = host.getParent();
        }

        StringBuffer buffer = new StringBuffer();
        CopyURLAction.appendURLs(new ModelNode[] { first, second, host }, buffer);

        String[] lines = buffer.toString().split("\n");
        assertEquals(3, lines.length);
        assertEquals("http://a.example:80/one?x=1", lines[0]);
        assertEquals("http://b.example:8080/two", lines[1]);
        // For the host node only the scheme, host and port are written, with no path.
        assertEquals("http://a.example:80", lines[2]);
    }
}
