/*
 * Unit tests for the location filter registry and the clear-others action, run against an
 * in-memory Session built from plain GET transactions with no proxy or window. The first test
 * attaches a change listener, installs a host pattern configuration, and checks which hosts and
 * transactions the registry matches and accepts. The second test runs the action on one selected
 * transaction and walks the session tree to see what remains.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.gui.session.actions.ClearOthersSequenceAction;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.net.Location;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class LocationFilterRegistryTest {

    /**
     * Builds a GET transaction on port 80, with both port and actual port set and protocol "http".
     * Its protocol and port then agree with the patterns the tests build, so the host is the only
     * thing that differs between transactions.
     */
    private static Transaction transaction(String host, String path) {
        Transaction tx = new Transaction();
        tx.setProtocol("http");
        tx.setHost(host);
        tx.setPort(80);
        tx.setActualPort(80);
        tx.setMethod("GET");
        tx.setPath(path);
        return tx;
    }

    /**
     * Looks only at the session's direct children, so it relies on addTransaction having placed
     * each Host node directly under the session. It throws AssertionError so that a missing host
     * fails the test instead of handing null to the next assertion.
     */
    private static Host host(Session session, String name) {
        for (ModelNode node : session.getChildren()) {
            if (node instanceof Host && name.equals(((Host) node).getHostName())) {
                return (Host) node;
            }
        }
        throw new AssertionError("no host " + name);
    }

    @Test
    void focusedHostsFilterTheSequenceAndNotifyListeners() {
        Session session = new Session();
        Transaction focused = transaction("focused.example", "/a");
        Transaction other = transaction("other.example", "/b");
        session.addTransaction(focused);
        session.addTransaction(other);

        LocationFilterRegistry registry = new LocationFilterRegistry();
        AtomicInteger changes = new AtomicInteger();
        // The listener counts change notifications, and exactly one is expected after a single
        // setConfiguration.
        registry.addFilterListener(changes::incrementAndGet);
        // Before any configuration is set, the registry accepts nothing.
        assertFalse(registry.accept(focused), "nothing is focused before hosts are set");

        LocationPatternConfiguration hosts = new LocationPatternConfiguration();
        hosts.addLocationPattern(new DefaultLocationMatch(new Location("http", "focused.example", 80, null, null)));
        registry.setConfiguration(hosts);

        assertEquals(1, changes.get());
        assertTrue(registry.matches(host(session, "focused.example")));
        assertFalse(registry.matches(host(session, "other.example")));
        assertTrue(registry.accept(focused));
        assertFalse(registry.accept(other));
        // matches accepts the Host node, but accept, which filters the sequence view, still
        // rejects it because it is not a transaction.
        assertFalse(registry.accept(host(session, "focused.example")), "only transactions pass the sequence filter");

        // the registry keeps a copy, so later edits of the configuration need another setConfiguration
        hosts.addLocationPattern(new DefaultLocationMatch(new Location("http", "other.example", 80, null, null)));
        assertFalse(registry.accept(other));
    }

    @Test
    void clearOthersInSequenceKeepsOnlyTheSelectedTransactions() {
        Session session = new Session();
        Transaction keep = transaction("a.example", "/keep");
        session.addTransaction(keep);
        session.addTransaction(transaction("a.example", "/drop"));
        session.addTransaction(transaction("b.example", "/drop"));

        // The action is given only the kept transaction and a null event. Every other transaction
        // must go, including /drop under the same host a.example, not only the one under
        // b.example.
        new ClearOthersSequenceAction(new ModelNode[] { keep }).actionPerformed(null);

        List<Transaction> left = new ArrayList<Transaction>();
        collect(session, left);
        assertEquals(List.of(keep), left);
    }

    /**
     * Depth-first walk that adds each Transaction child and descends into every other node,
     * without visiting a transaction's own children. Order follows getChildren at each level, so
     * comparing with List.of(keep) also proves that nothing else survived.
     */
    private static void collect(ModelNode node, List<Transaction> out) {
        for (ModelNode child : node.getChildren()) {
            if (child instanceof Transaction) {
                out.add((Transaction) child);
            } else {
                collect(child, out);
            }
        }
    }
}
