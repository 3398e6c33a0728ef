/*
 * Checks TimeUtil.businessDaysBetween, which counts Monday-to-Friday days between two dates with
 * both ends included, and businessDaysFrom, which gives the date on which a count of business days
 * is reached with the start counting as the first; both have forms that take a set of holidays.
 */
package de.melletor.common.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;

import org.junit.Test;

public class TimeUtilTest {

    /** A day of December 2026; the 14th and the 21st are Mondays. */
    private static Date december(int day) {
        // GregorianCalendar months start at 0, so 11 is December; the time is midnight in the
        // default time zone.
        return new GregorianCalendar(2026, 11, day).getTime();
    }

    /**
     * december(25) falls on a Friday, four days after Monday the 21st.
     */
    private static final Set<Date> CHRISTMAS = Collections.singleton(december(25));

    @Test
    public void businessDaysBetween() {
        // Monday the 14th to Friday the 18th, both ends counted: 5.
        assertEquals(5, TimeUtil.businessDaysBetween(december(14), december(18)));
        assertEquals(1, TimeUtil.businessDaysBetween(december(14), december(14)));
        // Friday to Tuesday, over a weekend
        assertEquals(3, TimeUtil.businessDaysBetween(december(18), december(22)));
        // Sunday to Saturday
        assertEquals(5, TimeUtil.businessDaysBetween(december(13), december(19)));
        // Saturday to Sunday holds no business day.
        assertEquals(0, TimeUtil.businessDaysBetween(december(19), december(20)));
        // two weeks and a day
        assertEquals(11, TimeUtil.businessDaysBetween(december(14), december(28)));
        // The holiday on Friday the 25th drops one of the 11 days.
        assertEquals(10, TimeUtil.businessDaysBetween(december(14), december(28), CHRISTMAS));
        // An end before the start throws instead of giving a negative count.
        assertThrows(IllegalArgumentException.class, () -> TimeUtil.businessDaysBetween(december(15), december(14)));
    }

    @Test
    public void businessDaysFrom() {
        Date monday = december(14);
        assertEquals(monday, TimeUtil.businessDaysFrom(monday, 0));
        // The start day counts as the first business day, so counts 0 and 1 both give Monday.
        assertEquals(monday, TimeUtil.businessDaysFrom(monday, 1));
        assertEquals(december(15), TimeUtil.businessDaysFrom(monday, 2));
        // Friday and the following Monday
        assertEquals(december(21), TimeUtil.businessDaysFrom(december(18), 2));
        // from Saturday the first business day is Monday
        assertEquals(december(21), TimeUtil.businessDaysFrom(december(19), 1));
        // Thursday the 24th is day 1; the 25th is skipped as a holiday, then the weekend, so day 2
        // is Monday the 28th.
        assertEquals(december(28), TimeUtil.businessDaysFrom(december(24), 2, CHRISTMAS));
        // A negative count throws.
        assertThrows(IllegalArgumentException.class, () -> TimeUtil.businessDaysFrom(monday, -1));
    }
}
