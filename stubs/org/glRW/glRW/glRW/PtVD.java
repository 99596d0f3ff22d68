// Stand-in for org.glRW.glRW.glRW.PtVD, the list diff of an outside library that no registry
// serves under this name; it hands the work on to java-diff-utils.
package org.glRW.glRW.glRW;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.Chunk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.BiPredicate;

/**
 * Diff of two lists; xUFT() returns the differences in ascending order.
 */
public class PtVD<T> {

	private final List<T> a;
	private final List<T> b;
	private final BiPredicate<T, T> equalizer;

	/** Elements are equal when equals says so. */
	public PtVD(T[] a, T[] b) {
		this.a = Arrays.asList(a);
		this.b = Arrays.asList(b);
		this.equalizer = Objects::equals;
	}

	/** Elements are equal when the comparator returns 0. */
	public PtVD(List<T> a, List<T> b, Comparator<T> comparator) {
		this.a = a;
		this.b = b;
		this.equalizer = (x, y) -> comparator.compare(x, y) == 0;
	}

	public List<vIQL> xUFT() {
		List<vIQL> diffs = new ArrayList<vIQL>();
		for (AbstractDelta<T> delta : DiffUtils.diff(a, b, equalizer).getDeltas()) {
			Chunk<T> source = delta.getSource();
			Chunk<T> target = delta.getTarget();
			diffs.add(new vIQL(source.getPosition(), source.size() == 0 ? -1 : source.last(),
					target.getPosition(), target.size() == 0 ? -1 : target.last()));
		}
		return diffs;
	}
}
