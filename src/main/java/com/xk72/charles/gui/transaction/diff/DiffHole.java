/*
 * Placeholder tree node for a diff. It holds the index it takes among its parent's children and a
 * state code. Its nested placeholders are kept in the order they were added.
 */
package com.xk72.charles.gui.transaction.diff;

import java.util.ArrayList;
import java.util.List;

public final class DiffHole {
  private final List<DiffHole> children = new ArrayList<DiffHole>();
  int position;
  private int type;

  public DiffHole(int position, int type) {
	this.position = position;
	this.type = type;
  }

  public DiffHole() {
  }

  public final void addChild(DiffHole child) {
	children.add(child);
  }

  public final List<DiffHole> getChildren() {
	return children;
  }

  public final int getType() {
	return type;
  }

  public final int getPosition() {
	return position;
  }
  
  @Override
  public final String toString() {
    return null;
  }
}
