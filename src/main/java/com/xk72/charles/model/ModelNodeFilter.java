/*
 * Defines a single predicate that decides whether a given model node is accepted.
 */
package com.xk72.charles.model;

public interface ModelNodeFilter {
	boolean accept(ModelNode modelNode);
}
