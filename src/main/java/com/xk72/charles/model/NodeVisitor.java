/*
 * Walks a node tree in pre-order, calling visitNode on each node before its children, which are
 * iterated under that node's monitor.
 */
package com.xk72.charles.model;

public abstract class NodeVisitor {
	protected final void visitAll(final ModelNode[] nodes) {
		for (final ModelNode node : nodes) {
			visit(node);
		}
	}

	protected final void visit(final ModelNode node) {
		visitNode(node);
		synchronized (node) {
			for (final ModelNode child : node.getChildren()) {
				visit(child);
			}
		}
	}

	protected abstract void visitNode(ModelNode node);
}
