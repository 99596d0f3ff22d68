/*
 * Merges two object arrays and a list of change entries into side-by-side rows. Each entry gives a
 * left range delStart..delEnd and a right range insStart..insEnd, and an end of -1 marks that side
 * as empty. diff reads the entries in list order. For each one it emits unchanged rows for the gap
 * before it, then delete, insert or change rows for its ranges, and finally unchanged rows for the
 * remainder. Each row keeps both values with their zero-based indices, using null and -1 for a
 * missing side.
 */
package com.xk72.charles.gui.transaction.diff;

import org.glRW.glRW.glRW.vIQL;

import java.util.ArrayList;
import java.util.List;

public final class DiffLine {
	/**
	 * Type codes stored in each row. toString and the renderers switch on the same literal numbers
	 * 0 to 3, so these values must not change.
	 */
	static private int TYPE_SAME = 0;
	static private int TYPE_INSERT = 1;
	static private int TYPE_DELETE = 2;
	static private int TYPE_CHANGE = 3;

	private final Object leftValue;
	private final Object rightValue;
	private final int leftIndex;
	private final int rightIndex;
	private final int type;

	public static List<DiffLine> diff(Object[] leftObjects, Object[] rightObjects, List<vIQL> list) {
		// This is only an initial capacity; insertions and deletions can produce more rows than
		// the longer array's length.
		List<DiffLine> diffLines = new ArrayList<DiffLine>(Math.max(leftObjects.length, rightObjects.length));

		int leftPos = 0;
		int rightPos = 0;
		for (final vIQL elem : list) {
			vIQL item = elem;
			int delStart = item.xUFT();
			int delEnd = item.QNfW();
			int insStart = item.PcqR();
			int insEnd = item.GyLP();

			boolean inserted = (delEnd == -1) && (insEnd != -1);
			boolean deleted = (insEnd == -1) && (delEnd != -1);
			boolean changed = (delEnd != -1) && (insEnd != -1);

			// Pairs off the unchanged items before this entry, one pair per row; when one side's
			// gap is longer, the other side is padded with null and -1.
			while (leftPos < delStart || rightPos < insStart) {
				boolean insert = leftPos < delStart;
				Object v1;
				if (insert) {
					v1 = leftObjects[leftPos++];
				} else {
					v1 = null;
				}

				boolean del = rightPos < insStart;
				Object v2;
				if (del) {
					v2 = rightObjects[rightPos++];
				} else {
					v2 = null;
				}
				diffLines.add(new DiffLine(v1, insert ? leftPos - 1 : -1, v2, del ? rightPos - 1 : -1, DiffLine.TYPE_SAME));
			}

			// A pure deletion advances only leftPos, and a pure insertion advances only rightPos;
			// the loop above has already brought the other side up to the entry's start.
			if (deleted) {
				for (int i = delStart; i <= delEnd; i++) {
					diffLines.add(new DiffLine(leftObjects[i], i, null, -1, DiffLine.TYPE_DELETE));
				}
				leftPos = delEnd + 1;
			} else if (inserted) {
				for (int i = insStart; i <= insEnd; i++) {
					diffLines.add(new DiffLine(null, -1, rightObjects[i], i, DiffLine.TYPE_INSERT));
				}
				rightPos = insEnd + 1;
			} else if (changed) {
				// Example: left [a,b,c], right [a,x,c] and one entry with both ranges 1..1 give
				// the rows (a,0,a,0,same) and (b,1,x,1,change), and then the tail loop adds
				// (c,2,c,2,same). Uneven ranges are padded as in the gap loop.
				while (leftPos <= delEnd || rightPos <= insEnd) {
					boolean insert = leftPos <= delEnd;
					Object v1;
					if (insert) {
						v1 = leftObjects[leftPos++];
					} else {
						v1 = null;
					}
					boolean del = rightPos <= insEnd;
					Object v2;
					if (del) {
						v2 = rightObjects[rightPos++];
					} else {
						v2 = null;
					}
					diffLines.add(new DiffLine(v1, insert ? leftPos - 1 : -1, v2, del ? rightPos - 1 : -1, DiffLine.TYPE_CHANGE));
				}
			}
		}
		// Items left after the last entry are paired as unchanged rows, padded on the shorter
		// side.
		while (leftPos < leftObjects.length || rightPos < rightObjects.length) {
			boolean insert = leftPos < leftObjects.length;
			Object v1;
			if (insert) {
				v1 = leftObjects[leftPos++];
			} else {
				v1 = null;
			}

			boolean del = rightPos < rightObjects.length;
			Object v2;
			if (del) {
				v2 = rightObjects[rightPos++];
			} else {
				v2 = null;
			}
			diffLines.add(new DiffLine(v1, insert ? leftPos - 1 : -1, v2, del ? rightPos - 1 : -1, DiffLine.TYPE_SAME));
		}

		return diffLines;
	}

	public DiffLine(Object l, int leftIndex, Object r, int rightIndex, int type) {
		this.leftValue = l;
		this.rightValue = r;
		this.type = type;
		this.leftIndex = leftIndex;
		this.rightIndex = rightIndex;
	}

	public final Object getLeftValue() {
		return this.leftValue;
	}

	public final Object getRightValue() {
		return this.rightValue;
	}

	public final int getType() {
		return this.type;
	}

	public final int getLeftIndex() {
		return this.leftIndex;
	}

	public final int getRightIndex() {
		return this.rightIndex;
	}

	@Override
	public final String toString() {
		StringBuffer buffer = new StringBuffer();
		// Indices print one-based and a missing side prints nothing, so the change row (1,b)/(1,x)
		// prints "2 b | 2 x".
		if (this.leftIndex != -1) {
			buffer.append(this.leftIndex + 1);
			buffer.append(' ');
			buffer.append(this.leftValue);
		}
		int type = this.type;
		switch (type) {
			case 0 /* DiffLine.TYPE_SAME */:
				buffer.append("   ");
				break;
			case 1 /* DiffLine.TYPE_INSERT */:
				buffer.append(" > ");
				break;
			case 2 /* DiffLine.TYPE_DELETE */:
				buffer.append(" < ");
				break;
			case 3 /* DiffLine.TYPE_CHANGE */:
				buffer.append(" | ");
				break;
		}
		if (this.rightIndex != -1) {
			buffer.append(this.rightIndex + 1);
			buffer.append(' ');
			buffer.append(this.rightValue);
		}
		return buffer.toString();
	}
}
