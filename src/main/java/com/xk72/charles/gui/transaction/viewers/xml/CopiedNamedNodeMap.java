/*
 * Holds the nodes of a NamedNodeMap in a list so that callers can drop entries by position without
 * changing the source map. The copy constructor takes the nodes in item order. Only length,
 * positional lookup and removeNode work; every name-based or namespace-based method throws
 * UnsupportedOperationException.
 */
package com.xk72.charles.gui.transaction.viewers.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A list-backed copy of the nodes of an existing NamedNodeMap, so that entries can be removed by index without
 * touching the original map. Lookups and changes by name are not supported.
 */
public final class CopiedNamedNodeMap implements NamedNodeMap {
    /**
     * Keeps the same order as the source map's item indexes at copy time.
     */
    private final List<Node> nodes = new ArrayList<>();

    public CopiedNamedNodeMap() {
    }

    /**
     * Stores the node references returned by item, so removing from this list leaves the source
     * map's length unchanged.
     */
    public CopiedNamedNodeMap(NamedNodeMap map) {
        final int length = map.getLength();
        for (int i = 0; i < length; i ++) {
            addNode(map.item(i));
        }
    }

    @Override
    public final int getLength() {
        return nodes.size();
    }

    @Override
    public final Node getNamedItem(String name) {
        // Name lookup is not backed by an index here, so it is rejected.
        throw new UnsupportedOperationException();
    }

    @Override
    public final Node getNamedItemNS(String namespaceURI, String localName) {
        throw new UnsupportedOperationException();
    }

    private void addNode(Node node) {
        nodes.add(node);
    }

    @Override
    public final Node item(int index) {
        return nodes.get(index);
    }

    /**
     * Later entries shift down by one, so a caller looping by index must step back after a
     * removal. An out-of-range index throws IndexOutOfBoundsException.
     */
    public final Node removeNode(int index) {
        return nodes.remove(index);
    }

    @Override
    public final Node removeNamedItem(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Node removeNamedItemNS(String namespaceURI, String localName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Node setNamedItem(Node arg) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Node setNamedItemNS(Node arg) {
        throw new UnsupportedOperationException();
    }
}
