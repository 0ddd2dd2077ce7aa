// Stand-in for Minecraft's NonNullList (the real game is not available here): a list that refuses nulls.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class NonNullList<E> extends AbstractList<E> {
    private final List<E> list;

    private NonNullList(List<E> list) {
        this.list = list;
    }

    /** A growable empty list. */
    public static <E> NonNullList<E> create() {
        return new NonNullList<>(new ArrayList<>());
    }

    /** A list of {@code size} elements, each {@code defaultValue}. */
    public static <E> NonNullList<E> withSize(int size, E defaultValue) {
        Objects.requireNonNull(defaultValue);
        return new NonNullList<>(new ArrayList<>(Collections.nCopies(size, defaultValue)));
    }

    @Override
    public E get(int index) {
        return list.get(index);
    }

    @Override
    public E set(int index, E element) {
        return list.set(index, Objects.requireNonNull(element));
    }

    @Override
    public void add(int index, E element) {
        list.add(index, Objects.requireNonNull(element));
    }

    @Override
    public E remove(int index) {
        return list.remove(index);
    }

    @Override
    public int size() {
        return list.size();
    }
}
