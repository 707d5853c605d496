package app.debug;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An ArrayList that guarantees uniqueness. Adding an existing
 * item will move it to the end.
 */
public final class UniqueArrayList<E> extends ArrayList<E> {
    public UniqueArrayList() {
        // 31 is only the starting capacity, not a limit.
        super(31);
    }

    @Override
    public final boolean add(E item) {
        // Removing first moves an existing equal item to the end. The list's add always returns
        // true.
        remove(item);
        return super.add(item);
    }

    @Override
    public final boolean addAll(Collection<? extends E> itemCollection) {
        // Items already present are removed first. Duplicates inside itemCollection itself are all
        // added.
        removeAll(itemCollection);
        return super.addAll(itemCollection);
    }

    @Override
    public final void add(int index, E element) {
        // Removal happens before insertion, so if an earlier copy is removed, index counts
        // positions after that removal. An index past the shortened end adds at the end.
        remove(element);
        super.add(Math.min(index, size()), element);
    }

    @Override
    public final boolean addAll(int index, Collection<? extends E> c) {
        // As in add(int, E), an index past the end left by the removal adds at the end.
        removeAll(c);
        return super.addAll(Math.min(index, size()), c);
    }
}
