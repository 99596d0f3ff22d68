/*
 * Anything that can report the model nodes it holds as a list.
 */
package com.xk72.charles.model;

import java.util.List;

public interface NodeContainer {

  public List<ModelNode> getContained();

}
