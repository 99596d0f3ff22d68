package com.xk72.charles.gui.navigator;

import com.xk72.charles.gui.lib.tree.HighlightTree;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;

/**
 * Tree that installs its own model handler so that selection-preserving removals are not applied.
 */
class NavigatorJTreeClosure extends HighlightTree {

	private final GitHubSettingsPanel navigator;

	NavigatorJTreeClosure(final GitHubSettingsPanel gitHubSettingsPanel, final TreeModel model, final boolean b) {
		super(model, b);
		this.navigator = gitHubSettingsPanel;
	}

	@Override
	protected TreeModelListener createTreeModelListener() {
		return new SelectionAwareTreeHandler(this);
	}
}
