/*
 * Checks the rules behind the jobs on a bare Robolectric application without the stub phone: that
 * generated R ids resolve to their compiled resources, that reconnecting advances a generation so
 * older transport snapshots are refused, how names rank against a query, and the repeat arithmetic
 * of nextTimer. nextTimer is reached by reflection with setAccessible, called statically on a row
 * built from the test's fields.
 */
package kr.cynetia.pet.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Method;
import java.time.Instant;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: resource ids, the connection generation, name ranks, repeats. */
@RunWith(RobolectricTestRunner.class)
public class JayRulesTest {
    private final Context c = RuntimeEnvironment.getApplication();

    @Test public void everyIdOfRJavaNamesItsCompiledResource() throws Exception {
        // For each nested R type and each field, resolves the int id back to type and entry names
        // and requires them to equal the type and field names.
        for (Class<?> type : R.class.getDeclaredClasses())
            for (java.lang.reflect.Field id : type.getFields())
                assertEquals(type.getSimpleName() + "/" + id.getName(),
                        c.getResources().getResourceTypeName(id.getInt(null)) + "/" + c.getResources().getResourceEntryName(id.getInt(null)));
        // The raw jay_ca resource must hold PEM certificate text.
        assertTrue(new String(c.getResources().openRawResource(R.raw.jay_ca).readAllBytes()).contains("BEGIN CERTIFICATE"));
    }

    @Test public void aReconnectMakesOlderSnapshotsStale() throws Exception {
        // The origin is given with an upper-case host and a trailing slash, and the snapshot's
        // base comes back lower-cased without the slash.
        JayBackground.connect(c, "https://JAY-NODE-1.tailnet.example:18488/", "first");
        JaySessionTransport.Snapshot old = JaySessionTransport.snapshot(c);
        assertEquals("https://jay-node-1.tailnet.example:18488", old.getBase());
        assertTrue(JaySessionTransport.current(c, old));
        // Connecting again to the same origin and credential still makes the first snapshot stale,
        // and the two connects leave the generation at 2.
        JayBackground.connect(c, "https://jay-node-1.tailnet.example:18488", "first");
        assertFalse(JaySessionTransport.current(c, old));
        try {
            // A stale snapshot is refused with IllegalStateException rather than sent.
            JaySessionTransport.api(c, old, "/v2/ops/account", null);
            throw new AssertionError("a stale snapshot reached the server");
        } catch (IllegalStateException stale) {
            assertEquals(2, JayBackground.generation(c));
        }
    }

    @Test public void namesRankBeforeAndAfterFieldMatches() {
        // An exact match after accent folding ranks 0; a prefix or Hangul initial-consonant match
        // ranks below 30, a typo above 30, and no match is negative.
        assertEquals(0, JayNameMatcher.rank("café lee", "Cafe Lee"));
        assertTrue(JayNameMatcher.rank("cafe", "Café Lee") < 30);
        // ㄱ and ㅁ are the initial consonants of 김 and 민, so they match, while ㅂㅁ does not.
        assertTrue(JayNameMatcher.rank("ㄱㅁ", "김민수") < 30);
        assertTrue(JayNameMatcher.rank("smiht", "Jon Smith") > 30);
        assertTrue(JayNameMatcher.rank("jn", "Jon Smith") < 0);
        assertTrue(JayNameMatcher.rank("ㅂㅁ", "김민수") < 0);
        // digits keeps only the digits of a phone number.
        assertEquals("01055550100", JayNameMatcher.digits("(010) 5555-0100"));
    }

    /** The next occurrence of a row triggered at trigger, searched after after, in UTC. */
    private static String next(String fields, String trigger, String after) throws Exception {
        Method m = JayNativeDeviceCommands.class.getDeclaredMethod("nextTimer", JSONObject.class, long.class);
        m.setAccessible(true);
        // The timezone is fixed to UTC so the Instant strings read as wall times; a negative
        // result means no further occurrence and prints as end.
        JSONObject row = new JSONObject("{" + fields + "}").put("timezone", "UTC")
                .put("trigger_time_ms", Instant.parse(trigger).toEpochMilli());
        long epoch = (long) m.invoke(null, row, Instant.parse(after).toEpochMilli());
        return epoch < 0 ? "end" : Instant.ofEpochMilli(epoch).toString();
    }

    @Test public void repeatsKeepTheirAnchorAndEnd() throws Exception {
        String jan31 = "2030-01-31T08:00:00Z";
        // DAILY every 2 days from 31 January gives 2 February.
        assertEquals("2030-02-02T08:00:00Z", next("'frequency': 'DAILY', 'interval': 2", jan31, jan31));
        // Day 31 gives February's last day, then day 31 again in March.
        assertEquals("2030-02-28T08:00:00Z", next("'frequency': 'MONTHLY'", jan31, jan31));
        // anchor_time_ms keeps day 31 as the anchor although the row now triggers on 28 February,
        // so March returns to the 31st.
        assertEquals("2030-03-31T08:00:00Z", next("'frequency': 'MONTHLY', 'anchor_time_ms': "
                + Instant.parse(jan31).toEpochMilli(), "2030-02-28T08:00:00Z", "2030-02-28T08:00:00Z"));
        // Anchored on 29 February 2028 and searched from 28 February 2031, the next occurrence is
        // the 29th in leap year 2032.
        assertEquals("2032-02-29T08:00:00Z", next("'frequency': 'YEARLY', 'anchor_time_ms': "
                + Instant.parse("2028-02-29T08:00:00Z").toEpochMilli(), "2031-02-28T08:00:00Z", "2031-02-28T08:00:00Z"));
        // Thursday 31 January: Mondays and Thursdays of every second week from the anchor's week.
        assertEquals("2030-02-11T08:00:00Z", next("'frequency': 'WEEKLY', 'interval': 2, 'days': [1, 4]", jan31, jan31));
        // A missed occurrence is skipped, not fired late.
        assertEquals("2030-02-03T08:00:00Z", next("'frequency': 'DAILY'", jan31, "2030-02-02T09:00:00Z"));
        // count 2 is the trigger itself plus one more, 1 February; count 1, an until on the
        // trigger day, or no frequency all end at once.
        assertEquals("2030-02-01T08:00:00Z", next("'frequency': 'DAILY', 'count': 2", jan31, jan31));
        assertEquals("end", next("'frequency': 'DAILY', 'count': 1", jan31, jan31));
        assertEquals("end", next("'frequency': 'DAILY', 'until': '2030-01-31'", jan31, jan31));
        assertEquals("end", next("", jan31, jan31));
    }
}
