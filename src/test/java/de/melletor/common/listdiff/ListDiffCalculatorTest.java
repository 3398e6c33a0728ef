/*
 * Checks ListDiffCalculator.calcDiff in three forms: one key builder for both lists, one key
 * builder per list for lists of different element types, and a raw form that uses the elements as
 * keys. Results are compared as sets, so their order is not checked.
 */
package de.melletor.common.listdiff;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;

import org.junit.Test;

public class ListDiffCalculatorTest {

    private final ListDiffCalculator calculator = new ListDiffCalculator();

    /** A null key sorts after every real key, as the calculator's merge walk needs. */
    private static final Comparator<Integer> KEYS = Comparator.nullsLast(Comparator.<Integer>naturalOrder());

    private static Collection<String> set(String... diffs) {
        return new HashSet<>(Arrays.asList(diffs));
    }

    @Test
    public void pairsEqualKeysAndReportsOneSidedElements() {
        // the key is the number before the colon
        KeyBuilder<String, Integer> key = value -> value == null ? null : Integer.valueOf(value.split(":")[0]);
        Collection<String> diffs = calculator.calcDiff(Arrays.asList("3:c", "1:a", "4:d"), Arrays.asList("3:C", "2:B", "4:d"),
                key, KEYS, (String lhs, String rhs) -> lhs != null && lhs.equals(rhs) ? null : lhs + "|" + rhs);
        // Trace: key 1 only on the left, key 2 only on the right, key 3 on both with different
        // text, key 4 equal and dropped; neither input list is sorted by key.
        assertEquals(set("1:a|null", "null|2:B", "3:c|3:C"), diffs);
    }

    @Test
    public void twoKeyBuilders() {
        KeyBuilder<Integer, Integer> number = value -> value;
        KeyBuilder<String, Integer> length = value -> value == null ? null : value.length();
        // Left keys are the numbers 1 and 3, right keys the lengths 2 and 3, so 1 and xx stand
        // alone and 3 pairs with xxx.
        Collection<String> diffs = calculator.calcDiff(Arrays.asList(1, 3), Arrays.asList("xx", "xxx"), number, length,
                KEYS, (Integer lhs, String rhs) -> lhs + "|" + rhs);
        assertEquals(set("1|null", "null|xx", "3|xxx"), diffs);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void rawFormUsesElementsAsKeys() {
        // The cast selects the overload without key builders; left keys 1, 2 and right keys 2, 3
        // give one pair and one lone element per side, and since this diff never returns null the
        // equal pair 2|2 is reported.
        Collection<String> diffs = calculator.calcDiff(Arrays.asList(2, 1), Arrays.asList(3, 2), KEYS,
                (ObjectDiffCalculator<Integer, Integer, String>) (lhs, rhs) -> lhs + "|" + rhs);
        assertEquals(set("1|null", "2|2", "null|3"), diffs);
    }
}
