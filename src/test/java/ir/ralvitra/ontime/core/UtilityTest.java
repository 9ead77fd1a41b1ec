/*
 * Tests Utility's phone-number normalization and per-country validity, the date format switched by
 * Cache's language, and the duration and relative-age strings. setUp runs Utility.fillCountries
 * after the reset, ahead of the per-country checks.
 */
package ir.ralvitra.ontime.core;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import ir.ralvitra.ontime.Host;
import ir.ralvitra.ontime.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules of phone numbers and of shown times. */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Utility.fillCountries();
    }

    @Test
    public void phoneNumbersAreNormalizedAndCheckedByCountry() {
        // Persian digits, the space and the dash are stripped, the leading zero dropped, and "+98"
        // becomes "98" followed by a space.
        assertEquals("98 9121234567", Utility.normalizePhoneNumber("+98", "۰۹۱۲ ۱۲۳-۴۵۶۷"));
        assertTrue(Utility.isPhoneNumberValid("98 9121234567"));
        // One digit short of the Iranian length is rejected.
        assertFalse(Utility.isPhoneNumberValid("98 912123456"));
        assertTrue(Utility.isPhoneNumberValid("44 7911123456"));
        // An empty national number yields an invalid result.
        assertFalse(Utility.isPhoneNumberValid(Utility.normalizePhoneNumber("+98", "")));
    }

    @Test
    public void datesAreJalaliInPersian() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.DECEMBER, 16, 10, 20, 30);
        long time = Utility.getTimeInSeconds(calendar);
        Cache.setLanguage("en");
        assertEquals("2026/12/16 10:20", Utility.formatDateTime(Utility.SHORT_DATETIME, time));
        Cache.setLanguage("fa");
        // The same instant, 16 Dec 2026, reads as Jalali 1405/09/25 once the language is Persian;
        // the clock part is unchanged.
        assertEquals("1405/09/25 10:20", Utility.formatDateTime(Utility.SHORT_DATETIME, time));
    }

    @Test
    public void durationsAndAgesRead() {
        // 3725 seconds = 1 h 2 min 5 s.
        assertEquals("1:02:05", Utility.formatDuration("3725.0"));
        assertEquals(Utility.getTrans(R.string.just_now), Utility.formatRelativeString(59));
        // Relative ages round down: 3599 s is 59 minutes, 5400 s is 1 hour, and 3 days plus 5 s is
        // 3 days.
        assertEquals(Utility.getTransWithParams(R.string.minutes_ago, 59L), Utility.formatRelativeString(3599));
        assertEquals(Utility.getTransWithParams(R.string.hours_ago, 1L), Utility.formatRelativeString(5400));
        assertEquals(Utility.getTransWithParams(R.string.days_ago, 3L), Utility.formatRelativeString(3 * 86400 + 5));
    }
}
