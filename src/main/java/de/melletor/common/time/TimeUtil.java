package de.melletor.common.time;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Collection of time utility methods, wards off the horrors that are {@link java.util.Date} and 
 * {@link java.util.Calendar}.
 */
public class TimeUtil {
	/**
	 * Monday-first numbering puts the weekend on the two highest values, so "< SATURDAY" means a
	 * weekday. Calendar itself starts with SUNDAY = 1.
	 */
	private static final int MONDAY = 1;
	private static final int TUESDAY = 2;
	private static final int WEDNESDAY = 3;
	private static final int THURSDAY = 4;
	private static final int FRIDAY = 5;
	private static final int SATURDAY = 6;
	private static final int SUNDAY = 7;
	
	/**
	 * @param start date-time from
	 * @param end date-time to
	 * @return business days between start and end (both days included); if start and end are 
	 * the same day, this may be 0 or 1, depending on the time of day and week day
	 */
	public static int businessDaysBetween(Date start, Date end) {
		return businessDaysBetween(start, end, Collections.<Date>emptySet());
	}
	
	/**
	 * @param start date from
	 * @param end date to
	 * @param holidays dates that are to be considered holidays and excluded from the result
	 * @return business days between start and end (both days included); if start and end are 
	 * the same day, this may be 0 or 1, depending on the time of day and week day
	 */
	public static int businessDaysBetween(Date start, Date end, Set<Date> holidays) {
		Calendar cStart = normalizedCalendar(start);
		Calendar cEnd = normalizedCalendar(end);
		// The end is pushed past its midnight so a day shortened by a daylight-saving change still
		// counts as a whole day in the division below. A start and end on the same day then also
		// pass the check below.
		cEnd.set(Calendar.HOUR, 1);

		if (cStart.after(cEnd)) {
			throw new IllegalArgumentException(start + " is after " + end);
		}
		
		int startDayOfWeek = normalizedDayOfWeek(cStart);
		int endDayOfWeek = normalizedDayOfWeek(cEnd);
		long duration = cEnd.getTimeInMillis() - cStart.getTimeInMillis();
		// Days are 86400000 ms. The +1 includes both ends, e.g. Monday to Friday is 4 days and 1
		// hour, giving 5.
		int days = (int) (duration / 86400000) + 1;
		
		// E.g. 10 days gives 1 full week and 3 remaining days.
		int fullWeeks = days / 7;
		int remainingDays = days % 7;
		
		if (startDayOfWeek <= endDayOfWeek) { // e.g. Monday to Saturday
			if (startDayOfWeek <= SATURDAY && endDayOfWeek >= SATURDAY) {
        remainingDays--;
      }
			if (startDayOfWeek <= SUNDAY && endDayOfWeek >= SUNDAY) {
        remainingDays--;
      }
		} else { // e.g. Friday to Tuesday
			if (startDayOfWeek <= SATURDAY) {
        remainingDays--;
      }
			if (startDayOfWeek <= SUNDAY) {
        remainingDays--;
      }
		}
		
		int businessDays = fullWeeks * 5;
		// The remainder can reach -1, e.g. Sunday to Saturday: 7 days gives 1 week and 0
		// remaining, minus 1 for Sunday, so only positive remainders are added; the result is 5.
		if (remainingDays > 0) {
			businessDays += remainingDays;
		}
	
		for (Date holiday : holidays) {
			Calendar cHoliday = normalizedCalendar(holiday);
			int holidayDayOfWeek = normalizedDayOfWeek(cHoliday);
			// Only weekday holidays from start up to and including the end day count. The end sits
			// after its midnight, so a holiday on the end day is still before it.
			if (holidayDayOfWeek < SATURDAY
						&& (cHoliday.equals(cStart) || cHoliday.after(cStart))
						&& cHoliday.before(cEnd)) {
				businessDays--;
			}
		}
		
		return businessDays;
	}
	
	/**
	 * @param day the date from which to scan the following week
	 * @param businessDays number of business days to account for (must not be negative)
	 * @return the date that is businessDays working days from day (day, if businessDays == 0;
	 * day, if businessDays == 1 && businesDay(day); if businessDays = 2, 
	 * returns day + 1, if day is a business day)
	 */
	public static Date businessDaysFrom(Date day, int businessDays) {
		return businessDaysFrom(day, businessDays, Collections.<Date>emptySet());
	}

	/**
	 * @param day the date from which to scan the following week
	 * @param businessDays number of business days to account for (must not be negative)
	 * @param holidays dates on which no work is done
	 * @return the date that is businessDays working days from day (day, if businessDays == 0;
	 * day, if businessDays == 1 && businesDay(day); if businessDays = 2, 
	 * returns day + 1, if day is a business day)
	 */
	public static Date businessDaysFrom(Date day, int businessDays, Set<Date> holidays) {
		if (businessDays < 0) {
			throw new IllegalArgumentException("businessDays must not be < 0 (was: " + businessDays + ")");
		}
		
		Calendar cDay = normalizedCalendar(day);
		int dayOfWeek = normalizedDayOfWeek(cDay);
		// Holidays are normalised to midnight like cDay so contains can match them.
		Set<Calendar> cHolidays = normalizedHolidays(holidays);
		
		// These shortcuts return the given Date itself, time of day included. All other results
		// are normalised to midnight.
		if (businessDays == 0 || (businessDays == 1 && dayOfWeek < SATURDAY && !cHolidays.contains(cDay))) {
			return day;
		}
				
		int i = 0;
		// Each business day is counted and then the day is advanced, so after the loop cDay is one
		// day past the last counted day.
		while (i < businessDays) {
			dayOfWeek = normalizedDayOfWeek(cDay);
			if (dayOfWeek < SATURDAY && !cHolidays.contains(cDay)) {
        i++;
      }
			cDay.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		// day has been advanced one day too far
		return normalizedCalendar(new Date(cDay.getTimeInMillis() - 1)).getTime();
	}

	// --- private helpers below ---
	
	private static Calendar normalizedCalendar(Date date) {
		// Uses the default time zone and locale, so day boundaries follow the JVM's zone.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	private static int normalizedDayOfWeek(Calendar date) {
		int dayOfWeek = date.get(Calendar.DAY_OF_WEEK);
		switch(dayOfWeek) {
			case Calendar.MONDAY: dayOfWeek = MONDAY; break;
			case Calendar.TUESDAY: dayOfWeek = TUESDAY; break;
			case Calendar.WEDNESDAY: dayOfWeek = WEDNESDAY; break;
			case Calendar.THURSDAY: dayOfWeek = THURSDAY; break;
			case Calendar.FRIDAY: dayOfWeek = FRIDAY; break;
			case Calendar.SATURDAY: dayOfWeek = SATURDAY; break;
			case Calendar.SUNDAY: dayOfWeek = SUNDAY; break;
			default: throw new IllegalArgumentException("Calendar with illegal day of week (" + dayOfWeek + "): " + date);
		}
		return dayOfWeek;
	}

	private static Set<Calendar> normalizedHolidays(Set<Date> holidays) {
		Set<Calendar> cHolidays = new HashSet<Calendar>();
		for (Date holiday : holidays) {
			cHolidays.add(normalizedCalendar(holiday));
		}
		return cHolidays;
	}
}
