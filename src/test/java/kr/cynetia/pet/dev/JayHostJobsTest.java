/*
 * Drives geofences, notification actions, alarms, reminders and boot through
 * JayNativeDeviceCommands, using the activity and the run/error helpers that JayPhoneTest prepares
 * before each test. Phone events come from StubPhone (moves and reboots) and from Robolectric
 * shadows (the notification listener and the alarm service). Each helper idles the main looper
 * after its event, so work posted to the main thread has run before the next command or assertion.
 * fireDue plays the alarm service: it cancels each scheduled alarm and sends its PendingIntent.
 * Arguments are written as JSON with single quotes, which the org.json parser accepts.
 */
package kr.cynetia.pet.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import kr.cynetia.pet.dev.stubs.StubPhone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** The jobs the phone drives: geofence crossings, notifications, timers coming due, and boot. */
public class JayHostJobsTest extends JayPhoneTest {

    /**
     * Moves the stub phone's location, then runs the main looper so anything the move posted has
     * finished before crossings are read.
     */
    private void move(double latitude, double longitude) {
        StubPhone.moveTo(a, latitude, longitude);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reboots the stub phone and lets the main looper run whatever the boot posted, so restored
     * state is in place before the next command.
     */
    private void reboot() {
        StubPhone.reboot(a);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads the crossing log of the first listed geofence; each test that uses it has created only
     * one geofence, so index 0 is that one.
     */
    private JSONArray transitions() throws Exception {
        return run("geofence.list", "{}").getJSONArray("items").getJSONObject(0).getJSONArray("transitions");
    }

    @Test public void geofenceRecordsCrossingsAndIsRestoredAfterBoot() throws Exception {
        // A create without latitude is refused, and the error code travels as the exception
        // message that error() returns.
        assertEquals("latitude_longitude_required", error("geofence.create", "{'longitude': 127}"));
        // A 5 m radius is refused, while the 200 m radius below is accepted.
        assertEquals("invalid_geofence_radius", error("geofence.create", "{'latitude': 37.5, 'longitude': 127, 'radius_meters': 5}"));
        String id = run("geofence.create", "{'latitude': 37.5665, 'longitude': 126.978, 'radius_meters': 200}")
                .getJSONObject("geofence").getString("geofence_id");
        // Standing on the centre records an entering crossing; 37.6, 127.1 is roughly 11 km away,
        // far outside 200 m, so the next move records an exit.
        move(37.5665, 126.978);
        move(37.6, 127.1);
        JSONArray seen = transitions();
        assertEquals(2, seen.length());
        assertTrue(seen.getJSONObject(0).getBoolean("entering"));
        assertFalse(seen.getJSONObject(1).getBoolean("entering"));
        // The fence must survive the reboot: 37.5666 is about 11 m north of the centre, so moving
        // back inside adds a third crossing only if the fence was restored.
        reboot();
        move(37.5666, 126.978);
        assertEquals(3, transitions().length());
        run("geofence.remove", "{'geofence_id': '" + id + "'}");
        assertEquals(0, run("geofence.list", "{}").getJSONArray("items").length());
        // Removing the same id a second time finds nothing and reports geofence_not_found.
        assertEquals("geofence_not_found", error("geofence.remove", "{'geofence_id': '" + id + "'}"));
    }

    @Test public void notificationOpsRunThroughTheConnectedListener() throws Exception {
        // With no listener connected yet, notification commands fail with this code.
        assertEquals("permission_or_capability_unavailable", error("notification.dismiss_all", "{}"));
        JayNotificationListener listener = Robolectric.setupService(JayNotificationListener.class);
        // onListenerConnected is called by hand, as the system would on binding, so the commands
        // have a connected listener to work through.
        listener.onListenerConnected();
        PendingIntent reply = PendingIntent.getActivity(a, 0, new Intent("com.example.chat.REPLY"), PendingIntent.FLAG_IMMUTABLE);
        Notification chat = new Notification.Builder(a, "c").setSmallIcon(android.R.drawable.ic_dialog_info)
                .addAction(new Notification.Action.Builder(null, "답장", reply).build()).build();
        // Two notifications from different packages share one Notification object; only the chat
        // one's key is kept, so the news one should outlive the single dismiss.
        String key = shadowOf(listener).addActiveNotification("com.example.chat", 7, chat);
        shadowOf(listener).addActiveNotification("com.example.news", 8, chat);
        run("notification.tap", "{'key': '" + key + "', 'action_index': 0}");
        // Tapping action 0 sends its PendingIntent, which shows up as the next activity started on
        // the application shadow.
        assertEquals("com.example.chat.REPLY", shadowOf(a.getApplication()).getNextStartedActivity().getAction());
        // The notification carries a single action, so index 1 is out of range.
        assertEquals("notification_action_not_found", error("notification.tap", "{'key': '" + key + "', 'action_index': 1}"));
        run("notification.dismiss", "{'key': '" + key + "'}");
        // Dismiss removes only the keyed notification, leaving the news one.
        assertEquals(1, listener.getActiveNotifications().length);
        assertEquals("notification_not_found", error("notification.dismiss", "{'key': '" + key + "'}"));
        run("notification.dismiss_all", "{}");
        assertEquals(0, listener.getActiveNotifications().length);
        listener.onListenerDisconnected();
        // Once disconnected, notification.tap drops out of the commands reported as available.
        assertFalse(JayNativeDeviceCommands.available(a).contains("notification.tap"));
    }

    /**
     * The alarm service's shadow, whose list holds the OS alarms the commands have scheduled.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf(a.getSystemService(AlarmManager.class));
    }

    @Test public void alarmsAndRemindersSetListUpdateSnoozeDismiss() throws Exception {
        // A weekday 07:30 alarm and a reminder one hour ahead each schedule one OS alarm, hence
        // the two scheduled alarms checked below.
        run("alarm.set", "{'hour': 7, 'minute': 30, 'message': '기상', 'days': [1, 2, 3, 4, 5]}");
        run("reminder.set", "{'trigger_time_ms': " + (System.currentTimeMillis() + 3_600_000) + ", 'message': '약'}");
        JSONObject alarm = run("alarm.list", "{}").getJSONArray("items").getJSONObject(0);
        assertEquals(2, alarms().getScheduledAlarms().size());
        // An update names its alarm by id; moving it to 09:00 must change the stored trigger time,
        // checked as the hour in the system zone.
        run("alarm.update", "{'updates': [{'alarm_id': '" + alarm.getString("alarm_id") + "', 'hour': 9, 'minute': 0}]}");
        JSONObject moved = run("alarm.list", "{}").getJSONArray("items").getJSONObject(0);
        assertEquals(9, java.time.Instant.ofEpochMilli(moved.getLong("trigger_time_ms")).atZone(java.time.ZoneId.systemDefault()).getHour());
        // An update to a past time is refused before the old timer is cancelled.
        assertEquals("timer_must_be_future", error("alarm.update", "{'updates': [{'message': '기상', 'trigger_time_ms': 1}]}"));
        // The refused update targets by message with a trigger of 1 ms after the epoch; the listed
        // trigger time must still be the 09:00 one.
        assertEquals(moved.getLong("trigger_time_ms"), run("alarm.list", "{}").getJSONArray("items").getJSONObject(0).getLong("trigger_time_ms"));
        // Snooze picks the reminder by message; 5 minutes gives now plus 300 000 ms, checked
        // within 5 s to allow for the test's own running time.
        run("reminder.snooze", "{'targets': [{'message': '약', 'snooze_minutes': 5}]}");
        long snoozed = run("reminder.list", "{}").getJSONArray("items").getJSONObject(0).getLong("trigger_time_ms");
        assertTrue(Math.abs(snoozed - System.currentTimeMillis() - 300_000) < 5_000);
        run("reminder.dismiss", "{'targets': [{'message': '약'}]}");
        assertEquals(0, run("reminder.list", "{}").getJSONArray("items").length());
        // After the reminder's dismiss only the alarm is left, so dismiss_all removes exactly one
        // and leaves no OS alarm scheduled.
        assertEquals(1, run("alarm.dismiss_all", "{}").getInt("removed_count"));
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    /**
     * Fires every scheduled alarm whatever its trigger time; each is cancelled before its
     * PendingIntent is sent, so what remains scheduled afterwards is only what the receivers arm
     * again.
     */
    private void fireDue() throws Exception {
        for (ShadowAlarmManager.ScheduledAlarm due : alarms().getScheduledAlarms()) {
            a.getSystemService(AlarmManager.class).cancel(due.operation);
            due.operation.send();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test public void aTimerComingDuePostsItsNotificationAndArmsItsRepeat() throws Exception {
        long soon = System.currentTimeMillis() + 2000;
        run("alarm.set", "{'trigger_time_ms': " + soon + ", 'message': '물 마시기', 'frequency': 'DAILY'}");
        run("reminder.set", "{'trigger_time_ms': " + soon + ", 'message': '약', 'count': 1}");
        // The receiver takes an alarm up to a second early, as the platform may deliver it.
        Thread.sleep(Math.max(0, soon - 900 - System.currentTimeMillis()));
        fireDue();
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        // Both timers fire, each posting one notification.
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        assertEquals(1, alarms().getScheduledAlarms().size());
        // Only the DAILY alarm is armed again, exactly one day (86 400 000 ms) after its trigger;
        // the reminder with count 1 is not.
        assertEquals(soon + 86_400_000L, alarms().getScheduledAlarms().get(0).triggerAtTime);
        // The one-shot reminder is spent; a snooze re-arms one more occurrence.
        JSONObject spent = run("reminder.list", "{}").getJSONArray("items").getJSONObject(0);
        assertFalse(spent.getBoolean("enabled"));
        run("reminder.snooze", "{'targets': [{'alarm_id': '" + spent.getString("alarm_id") + "'}]}");
        JSONObject again = run("reminder.list", "{}").getJSONArray("items").getJSONObject(0);
        assertTrue(again.getBoolean("enabled"));
        // The snooze re-enables the reminder and leaves its count at 1, and the snoozed occurrence
        // joins the daily alarm, giving two OS alarms.
        assertEquals(1, again.getInt("count"));
        assertEquals(2, alarms().getScheduledAlarms().size());
    }

    @Test public void bootRestoresTimersAndFinishesMissedOneShots() throws Exception {
        long soon = System.currentTimeMillis() + 2000;
        run("alarm.set", "{'trigger_time_ms': " + soon + ", 'message': '매일', 'frequency': 'DAILY'}");
        run("alarm.set", "{'trigger_time_ms': " + soon + ", 'message': '한 번'}");
        run("alarm.set", "{'trigger_time_ms': " + (soon + 3_600_000) + ", 'message': '나중'}");
        // Sleeping until 100 ms past the trigger leaves both 2-second timers missed, since nothing
        // fires them before the reboot.
        Thread.sleep(Math.max(0, soon + 100 - System.currentTimeMillis()));
        reboot();
        // After boot the missed one-shot must be gone, while the daily alarm and the later
        // one-shot are both listed as restored and both scheduled with the OS.
        JSONArray items = run("alarm.list", "{}").getJSONArray("items");
        int restored = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject row = items.getJSONObject(i);
            if (row.getString("message").equals("한 번")) fail(row.toString());
            if (row.getString("restore_state").equals("os_schedule_restored")) restored++;
        }
        assertEquals(2, restored);
        assertEquals(2, alarms().getScheduledAlarms().size());
    }

    /**
     * Failure helper that names the row of the missed one-shot still being listed.
     */
    private static void fail(String row) {
        throw new AssertionError("a missed one-shot is still listed: " + row);
    }
}
