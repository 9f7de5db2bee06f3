/*
 * Merges two raw lists without repeats, keeping first-seen order through a LinkedHashSet.
 */
package util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class ListUtils {
    /** Both lists in one, in order, each item once; a null or empty side gives the other. */
    public static List merge(List first, List second) {
        // These shortcuts return the other list itself, not a copy, and keep its duplicates; both
        // null gives null. Example: [a, b, a] with [] gives [a, b, a], but [a, b, a] with [b, c]
        // gives [a, b, c].
        if (first == null || first.isEmpty()) return second;
        if (second == null || second.isEmpty()) return first;
        LinkedHashSet merged = new LinkedHashSet(first);
        merged.addAll(second);
        return new ArrayList(merged);
    }
}
