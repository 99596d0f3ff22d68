package com.xk72.charles.lib;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * A list kept in comparator order by inserting through addSorted. An element equal to others in
 * order goes after them.
 */
public class SortedArrayList<E> extends ArrayList<E> {
    /**
     * Only addSorted keeps the order. Inherited add and set place elements where they are told.
     */
    private final Comparator<? super E> comparator;

    public SortedArrayList(Comparator<? super E> comparator) {
        this.comparator = comparator;
    }

    public Comparator<? super E> getComparator() {
        return comparator;
    }

    /**
     * Inserts the element at its place in order and returns its index.
     */
    public int addSorted(E element) {
        int low = 0;
        int high = size();
        while (low < high) {
            // The unsigned shift keeps the midpoint right even if low + high overflows int.
            int mid = (low + high) >>> 1;
            // Stepping past equal elements puts the new one after them: adding 3 to [1, 3, 3, 5]
            // gives index 3.
            if (comparator.compare(get(mid), element) <= 0) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        super.add(low, element);
        return low;
    }

    /**
     * Removes the element and returns the index it had, or -1 when it is not in the list.
     */
    public int removeSorted(E element) {
        // indexOf compares with equals and scans linearly; the comparator is not used.
        int index = indexOf(element);
        if (index != -1) {
            remove(index);
        }
        return index;
    }
}
