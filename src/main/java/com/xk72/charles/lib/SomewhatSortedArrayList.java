package com.xk72.charles.lib;

import java.util.Collection;
import java.util.Comparator;

/**
 * A list that places each added element in comparator order. Elements whose sort keys change stay
 * where they are until the owner notices with checkSorted and re-inserts them.
 */
public class SomewhatSortedArrayList<E> extends SortedArrayList<E> {

    public SomewhatSortedArrayList(Comparator<? super E> comparator) {
        super(comparator);
    }

    @Override
    public boolean add(E element) {
        addSorted(element);
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends E> elements) {
        for (E element : elements) {
            addSorted(element);
        }
        // True only when at least one element was given, since each one is inserted.
        return !elements.isEmpty();
    }

    /**
     * Whether the element at the index is still in order with its neighbours; true for an index
     * below 0, as indexOf gives for an element not in the list.
     */
    public boolean checkSorted(int index) {
        if (index < 0) {
            return true;
        }
        E element = get(index);
        if (index > 0 && getComparator().compare(get(index - 1), element) > 0) {
            return false;
        }
        // Equal neighbours count as in order. An index at or past size throws from get.
        return index + 1 >= size() || getComparator().compare(element, get(index + 1)) <= 0;
    }
}
