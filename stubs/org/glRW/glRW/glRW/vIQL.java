// Stand-in for org.glRW.glRW.glRW.vIQL, one difference of an outside list-diff library that no
// registry serves under this name; PtVD computes it with java-diff-utils.
package org.glRW.glRW.glRW;

/**
 * One difference between two lists: the deleted range in the first list and the added range in the
 * second. Ends are inclusive; an end of -1 means that side has no lines, and its start is then the
 * position in that list where the other side's lines belong.
 */
public class vIQL {

	private final int deletedStart;
	private final int deletedEnd;
	private final int addedStart;
	private final int addedEnd;

	vIQL(int deletedStart, int deletedEnd, int addedStart, int addedEnd) {
		this.deletedStart = deletedStart;
		this.deletedEnd = deletedEnd;
		this.addedStart = addedStart;
		this.addedEnd = addedEnd;
	}

	/** Deleted start (index in the first list). */
	public int xUFT() {
		return deletedStart;
	}

	/** Deleted end, inclusive, or -1 when nothing is deleted. */
	public int QNfW() {
		return deletedEnd;
	}

	/** Added start (index in the second list). */
	public int PcqR() {
		return addedStart;
	}

	/** Added end, inclusive, or -1 when nothing is added. */
	public int GyLP() {
		return addedEnd;
	}
}
