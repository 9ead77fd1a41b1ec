// Stand-in for PersianMaterialDateTimePicker's PersianCalendar
// (com.mohamadamin.persianmaterialdatetimepicker.utils), which can't be had here: no registry
// serves that library. A GregorianCalendar that reads and sets its date in the Persian (Jalali)
// calendar, converted with the 33-year-cycle "breaks" arithmetic (Borkowski). Persian months are
// 0-based here, as in Calendar.MONTH (0 = Farvardin).
package com.mohamadamin.persianmaterialdatetimepicker.utils;

import java.time.LocalDate;
import java.util.GregorianCalendar;
import java.util.Locale;

public class PersianCalendar extends GregorianCalendar {
    public static final String[] MONTH_NAMES = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};

    /** First Persian years of the runs of the leap pattern. */
    private static final int[] BREAKS = {-61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210, 1635, 2060,
            2097, 2192, 2262, 2324, 2394, 2456, 3178};

    public PersianCalendar() {
        super();
    }

    public PersianCalendar(long millis) {
        super();
        setTimeInMillis(millis);
    }

    public int getPersianYear() {
        return toPersian()[0];
    }

    /** 0-based: 0 = Farvardin ... 11 = Esfand. */
    public int getPersianMonth() {
        return toPersian()[1];
    }

    public int getPersianDay() {
        return toPersian()[2];
    }

    public String getPersianMonthName() {
        return MONTH_NAMES[getPersianMonth()];
    }

    /** e.g. 1402/05/09 13:05 */
    public String getPersianShortDateTime() {
        int[] persian = toPersian();
        return String.format(Locale.US, "%04d/%02d/%02d %02d:%02d", persian[0], persian[1] + 1, persian[2],
                get(HOUR_OF_DAY), get(MINUTE));
    }

    /** Moves to the given Persian date (month 0-based), keeping the time of day. */
    public void setPersianDate(int year, int month, int day) {
        LocalDate date = LocalDate.ofEpochDay(toEpochDay(year, month + 1, day));
        set(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
    }

    /** Adds years or months in the Persian calendar (day kept within the month); any other field as Calendar.add. */
    public void addPersianDate(int field, int amount) {
        if (field != YEAR && field != MONTH) {
            add(field, amount);
            return;
        }
        int[] persian = toPersian();
        int months = persian[0] * 12 + persian[1] + (field == YEAR ? amount * 12 : amount);
        int year = Math.floorDiv(months, 12);
        int month = Math.floorMod(months, 12);
        setPersianDate(year, month, Math.min(persian[2], monthLength(year, month)));
    }

    /** Days in a Persian month (0-based). */
    public static int monthLength(int year, int month) {
        if (month < 6)
            return 31;
        if (month < 11)
            return 30;
        return isLeap(year) ? 30 : 29;
    }

    private static boolean isLeap(int year) {
        return calendar(year)[0] == 0;
    }

    /** {year, month (0-based), day} of this calendar's date. */
    private int[] toPersian() {
        int gregorianYear = get(YEAR);
        long epochDay = LocalDate.of(gregorianYear, get(MONTH) + 1, get(DAY_OF_MONTH)).toEpochDay();
        int year = gregorianYear - 621;
        int[] info = calendar(year);
        long days = epochDay - LocalDate.of(gregorianYear, 3, info[1]).toEpochDay();
        if (days >= 0) {
            if (days <= 185)
                return new int[]{year, (int) days / 31, (int) days % 31 + 1};
            days -= 186;
        } else {
            // before Nowruz: the last months of the year before
            year--;
            days += 179;
            if (info[0] == 1)
                days++;
        }
        return new int[]{year, 6 + (int) days / 30, (int) days % 30 + 1};
    }

    /** Epoch day of a Persian date (month 1-based). */
    private static long toEpochDay(int year, int month, int day) {
        int[] info = calendar(year);
        return LocalDate.of(year + 621, 3, info[1]).toEpochDay() + (month - 1) * 31 - (month / 7) * (month - 7) + day - 1;
    }

    /**
     * For a Persian year: {years since the last leap year (0 = this one is leap), day of March on
     * which it begins (Nowruz) in the Gregorian year + 621}.
     */
    private static int[] calendar(int year) {
        int gregorianYear = year + 621;
        int leapPersian = -14;
        int previousBreak = BREAKS[0];
        int jump = 0;
        for (int i = 1; i < BREAKS.length; i++) {
            int nextBreak = BREAKS[i];
            jump = nextBreak - previousBreak;
            if (year < nextBreak)
                break;
            leapPersian += jump / 33 * 8 + jump % 33 / 4;
            previousBreak = nextBreak;
        }
        int n = year - previousBreak;
        leapPersian += n / 33 * 8 + (n % 33 + 3) / 4;
        if (jump % 33 == 4 && jump - n == 4)
            leapPersian++;
        int leapGregorian = gregorianYear / 4 - (gregorianYear / 100 + 1) * 3 / 4 - 150;
        int march = 20 + leapPersian - leapGregorian;
        if (jump - n < 6)
            n = n - jump + (jump + 4) / 33 * 33;
        int leap = ((n + 1) % 33 - 1) % 4;
        if (leap == -1)
            leap = 4;
        return new int[]{leap, march};
    }
}
