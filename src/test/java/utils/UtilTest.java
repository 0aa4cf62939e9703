/*
 * Robolectric tests of Util's static helpers. They cover typed SharedPreferences reads and writes,
 * hex conversion of byte arrays, the day count to a saved update day, and the daily-offer window
 * in epoch seconds. Saves persist within a test, so later reads see earlier writes.
 */
package utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void preferencesComeBackInTheTypesTheyAreReadIn() {
        // Each save uses the overload for its value's type. Each read passes a default of that
        // same type, which selects the matching getter.
        Util.savePreferences(context, "serial_number_sb", "SB123456");
        Util.savePreferences(context, "register_first_time", false);
        Util.savePreferences(context, "postpone_count", 2);
        Util.savePreferences(context, "postpone_expiration_time", 1700000000000L);
        assertEquals("SB123456", Util.getPreferences(context, "serial_number_sb", ""));
        assertFalse(Util.getPreferences(context, "register_first_time", true));
        assertEquals(2, Util.getPreferences(context, "postpone_count", 0));
        assertEquals(1700000000000L, Util.getPreferences(context, "postpone_expiration_time", 0L));

        // Defaults: a missing key (null included), the two-argument form, a late callback's null context.
        assertNull(Util.getPreferences(context, "country", null));
        // The two-argument form is expected to default to false for a key that was never saved.
        assertFalse(Util.getPreferences(context, "has_pass_code"));
        // With a null context, the given default comes back.
        assertEquals("noSNonFile", Util.getPreferences(null, "serial_number_sb", "noSNonFile"));
        Util.savePreferences(context, "coverage", "");
        // removePreference deletes the key itself, so the read falls back to its null default.
        Util.removePreference(context, "coverage");
        assertNull(Util.getPreferences(context, "coverage", null));
    }

    @Test
    public void hexOfTheTokenAndUnlockExchanges() {
        // The bytes include 0x00, the 0x7F/0x80 sign boundary and 0xFF, which is -1 as a Java
        // byte. byteToHex must treat them as unsigned to produce 80 and FF.
        byte[] request = {0x00, 0x7F, (byte) 0x80, (byte) 0xF1, 0x0A, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, (byte) 0xFF};
        StringBuilder hex = new StringBuilder();
        for (byte b : request) {
            hex.append(Util.byteToHex(b));
        }
        assertEquals("007F80F10A0102030405060708090AFF", hex.toString());
        assertEquals(hex.toString(), Util.byteArrayToString(request));
        assertArrayEquals(request, Util.hexStringToByteArray(hex.toString()));
        // Parsing accepts hex digits in either case.
        assertArrayEquals(request, Util.hexStringToByteArray(hex.toString().toLowerCase()));
        // Sixteen bytes give 32 hex digits, which pass; dropping the first leaves 31, which fail.
        assertTrue(Util.checkNumberOfCharacters(hex.toString()));
        assertFalse(Util.checkNumberOfCharacters(hex.substring(1)));
    }

    @Test
    public void updateDayCountsDownToDue() {
        Date now = new Date();
        Date updateDay = new Date(now.getTime() + TimeUnit.DAYS.toMillis(30));
        Util.saveUpdateDayPreference(context, updateDay.getTime());
        // Login asks a moment after it has set the day: still 30 days.
        long daysLeft = Util.daysBetween(new Date(now.getTime() + 50), new Date(Util.getUpdateDayPreferences(context)));
        assertEquals(30, daysLeft);
        // One day before gives 1, the same instant 0, and one day after a negative count, so
        // overdue days come out below zero.
        assertEquals(1, Util.daysBetween(new Date(updateDay.getTime() - TimeUnit.DAYS.toMillis(1)), updateDay));
        assertEquals(0, Util.daysBetween(updateDay, updateDay));
        assertTrue(Util.daysBetween(new Date(updateDay.getTime() + TimeUnit.DAYS.toMillis(1)), updateDay) < 0);
        // The day count is stored separately and read back unchanged.
        Util.saveUpdateDayLeftPreferences(context, daysLeft);
        assertEquals(30, Util.getUpdateDayLeft(context));
    }

    @Test
    public void dailyOfferLastsADayFromNow() {
        // now is in seconds, matching the helpers. start may be one second later if the clock
        // ticks between the two reads.
        long now = System.currentTimeMillis() / 1000;
        long start = Util.getStartTimeStampForDailyOffer();
        long end = Util.getEndTimeStampForDailyOffer();
        assertTrue(start >= now && start <= now + 1);
        // end - start is 86400 seconds, which is 1440 minutes.
        assertEquals(1440, TimeUnit.SECONDS.toMinutes(end - start));
        // LoginFragment ends the offer outside [start, end).
        long later = Util.getTimeStamp();
        assertTrue(start <= later && later < end);
    }
}
