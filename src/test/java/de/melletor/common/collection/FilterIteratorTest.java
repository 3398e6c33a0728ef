/*
 * Checks FilterIterator, whose subclasses decide in accept which elements of the wrapped iterator
 * are passed on. The optional second constructor argument is handed back by getUserObject for use
 * inside accept.
 */
package de.melletor.common.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class FilterIteratorTest {

    private static final List<Integer> NUMBERS = Arrays.asList(1, 2, 3, 4, 5, 6);

    /**
     * Drains the iterator through hasNext and next only, the way callers use it.
     */
    private static List<Object> all(Iterator<?> iterator) {
        List<Object> result = new ArrayList<>();
        while (iterator.hasNext()) {
            result.add(iterator.next());
        }
        return result;
    }

    @Test
    public void yieldsAcceptedElements() {
        FilterIterator even = new FilterIterator(NUMBERS.iterator()) {
            @Override
            public boolean accept(Object o) {
                return (Integer) o % 2 == 0;
            }
        };
        // Only 2, 4 and 6 pass. After the last accepted element hasNext stays false, and remove is
        // not supported.
        assertEquals(Arrays.asList(2, 4, 6), all(even));
        assertFalse(even.hasNext());
        assertThrows(UnsupportedOperationException.class, even::remove);
    }

    @Test
    public void acceptSeesTheUserObject() {
        // With 4 as the user object, only 5 and 6 are greater and pass.
        FilterIterator aboveLimit = new FilterIterator(NUMBERS.iterator(), 4) {
            @Override
            public boolean accept(Object o) {
                return (Integer) o > (Integer) getUserObject();
            }
        };
        assertEquals(Arrays.asList(5, 6), all(aboveLimit));
    }
}
