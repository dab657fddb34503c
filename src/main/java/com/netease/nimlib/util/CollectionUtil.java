/*
 * Null-tolerant collection helpers: every method treats a null collection as empty, and the ones
 * that build a list or map return a new, empty container rather than null. Predicates return
 * Boolean, and only Boolean.TRUE counts as a match, so a null answer means no. mergeSorted is the
 * one helper that combines two inputs; the others walk a single collection in its iteration order.
 */
package com.netease.nimlib.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Null-safe helpers over collections. Where a method takes a boolean, true leaves null results out.
 */
public class CollectionUtil {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    /**
     * 0 for null.
     */
    public static int size(Collection<?> collection) {
        return collection == null ? 0 : collection.size();
    }

    public static <T, R> ArrayList<R> transform(Collection<T> collection, boolean skipNull, Function<? super T, ? extends R> function) {
        // Capacity is sized to the input, so the list never has to grow, even when nulls are
        // skipped.
        ArrayList<R> result = new ArrayList<>(size(collection));
        if (collection == null) {
            return result;
        }
        for (T t : collection) {
            R r = function.apply(t);
            // With skipNull false every result is kept, nulls included, so the output has the same
            // size as the input.
            if (r != null || !skipNull) {
                result.add(r);
            }
        }
        return result;
    }

    public static <T, R> List<R> map(Collection<T> collection, Function<? super T, ? extends R> function) {
        return transform(collection, false, function);
    }

    public static <T> List<T> filter(Collection<T> collection, Function<? super T, Boolean> predicate) {
        ArrayList<T> result = new ArrayList<>();
        if (collection == null) {
            return result;
        }
        for (T t : collection) {
            // Boolean.TRUE.equals turns a null predicate result into no match instead of an
            // unboxing exception.
            if (Boolean.TRUE.equals(predicate.apply(t))) {
                result.add(t);
            }
        }
        return result;
    }

    /**
     * The first element the predicate accepts, or null.
     */
    public static <T> T find(Collection<T> collection, Function<? super T, Boolean> predicate) {
        if (collection == null) {
            return null;
        }
        for (T t : collection) {
            if (Boolean.TRUE.equals(predicate.apply(t))) {
                return t;
            }
        }
        return null;
    }

    /**
     * The index of the first element the predicate accepts, or -1.
     */
    public static <T> int indexOf(List<T> list, Function<? super T, Boolean> predicate) {
        if (list == null) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            // Elements are read by index, so each step costs more on a linked list.
            if (Boolean.TRUE.equals(predicate.apply(list.get(i)))) {
                return i;
            }
        }
        return -1;
    }

    public static <T> void sort(List<T> list, Comparator<? super T> comparator) {
        if (list != null) {
            // A null list is left alone; Collections.sort is stable, so equal elements keep their
            // order.
            Collections.sort(list, comparator);
        }
    }

    /**
     * A list the caller may change.
     */
    @SafeVarargs
    public static <T> List<T> listOf(T... elements) {
        // Copying into an ArrayList lets callers add and remove elements, which the fixed-size
        // Arrays.asList view would reject.
        return new ArrayList<>(Arrays.asList(elements));
    }

    public static <T> void removeIf(Collection<T> collection, Function<? super T, Boolean> predicate) {
        if (collection == null) {
            return;
        }
        Iterator<T> iterator = collection.iterator();
        while (iterator.hasNext()) {
            if (Boolean.TRUE.equals(predicate.apply(iterator.next()))) {
                // Removal goes through the iterator, so the collection must support
                // Iterator.remove; a fixed-size or unmodifiable one throws.
                iterator.remove();
            }
        }
    }

    /**
     * Groups in the order the keys first appear.
     */
    public static <T, K> Map<K, ArrayList<T>> groupBy(Collection<T> collection, boolean skipNull, Function<? super T, ? extends K> keyFunction) {
        Map<K, ArrayList<T>> result = new LinkedHashMap<>();
        if (collection == null) {
            return result;
        }
        for (T t : collection) {
            K key = keyFunction.apply(t);
            // With skipNull false a null key is kept as a group of its own, which LinkedHashMap
            // allows.
            if (key == null && skipNull) {
                continue;
            }
            result.computeIfAbsent(key, k -> new ArrayList<>()).add(t);
        }
        return result;
    }

    /**
     * Merges two lists that are each sorted by the comparator into one sorted list of at most limit
     * items; a limit of 0 or less gives an empty list.
     */
    public static <T> List<T> mergeSorted(List<? extends T> first, List<? extends T> second, int limit, Comparator<? super T> comparator) {
        ArrayList<T> result = new ArrayList<>();
        int i = 0;
        int j = 0;
        // A null list counts as size 0, so get is never called on it.
        int firstSize = size(first);
        int secondSize = size(second);
        while (result.size() < limit && (i < firstSize || j < secondSize)) {
            // The first list's element wins ties (<= 0), and once one list runs out the other is
            // drained. Example: first [1, 4], second [2, 3] and limit 3 give 1, 2, 3.
            if (j >= secondSize || (i < firstSize && comparator.compare(first.get(i), second.get(j)) <= 0)) {
                result.add(first.get(i++));
            } else {
                result.add(second.get(j++));
            }
        }
        return result;
    }
}
