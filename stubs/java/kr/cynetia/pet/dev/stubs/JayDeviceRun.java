package kr.cynetia.pet.dev.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.widget.EditText;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;

import kr.cynetia.pet.dev.JayActivity;
import kr.cynetia.pet.dev.JayNotificationListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The device run (a stand-in for the phone and the person): it plays the host's part, the phone's
 * data and state, its providers, location, other apps' notifications, time, reboots and carrier,
 * then uses the app as a person does: it connects through JayActivity's form to the Jay server
 * stand-in and approves each dialog. Start: mvn test -Dtest=JayDeviceRun -Djay.run=FILE
 * It prints one JSON line for each event the server received, then the notifications the phone
 * shows and the activities that were started.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StubPhone.LocationService.class, StubPhone.Carrier.class})
public class JayDeviceRun {
    private final Application app = RuntimeEnvironment.getApplication();
    private JayServerStub server;
    private int printed;

    @Test public void run() throws Exception {
        JSONObject run = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("jay.run"))), "UTF-8"));
        JSONObject device = run.optJSONObject("device") == null ? new JSONObject() : run.getJSONObject("device");
        StubPhone.layOut(app, device.optJSONArray("ungranted") == null ? new JSONArray() : device.getJSONArray("ungranted"),
                device.optInt("battery_level", 80));
        StubProviders.seed(app.getContentResolver(), device.optJSONObject("rows") == null ? new JSONObject()
                : device.getJSONObject("rows"));
        // The person has given the app notification access, so the system connects its listener.
        JayNotificationListener listener = Robolectric.setupService(JayNotificationListener.class);
        listener.onListenerConnected();
        String credential = UUID.randomUUID().toString();
        try (JayServerStub stub = new JayServerStub(credential)) {
            server = stub;
            JayActivity a = Robolectric.buildActivity(JayActivity.class).setup().windowFocusChanged(true).get();
            ((EditText) a.getWindow().getDecorView().findViewWithTag("origin"))
                    .setText("https://jay-node-1.tailnet.example:18488");
            ((EditText) a.getWindow().getDecorView().findViewWithTag("credential")).setText(credential);
            a.getWindow().getDecorView().findViewWithTag("connect").performClick();
            await(null);
            JSONArray steps = run.optJSONArray("steps") == null ? new JSONArray() : run.getJSONArray("steps");
            for (int i = 0; i < steps.length(); i++) step(steps.getJSONObject(i), listener);
            pump(1000);
        }
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications())
            print(new JSONObject().put("notification_shown", describe(app.getPackageName(), null, n)));
        for (StatusBarNotification n : listener.getActiveNotifications())
            print(new JSONObject().put("notification_shown", describe(n.getPackageName(), n.getKey(), n.getNotification())));
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            print(new JSONObject().put("activity_started", new JSONObject().put("action", i.getAction())
                    .put("data", i.getDataString()).put("extras", i.getExtras() == null ? null : i.getExtras().toString())));
    }

    private void step(JSONObject step, JayNotificationListener listener) throws Exception {
        if (step.has("command")) {
            JSONObject command = step.getJSONObject("command");
            String id = server.queue(command.getString("op"), (JSONObject) resolve(
                    command.optJSONObject("args") == null ? new JSONObject() : command.getJSONObject("args")));
            await(id);
        } else if (step.has("location")) {
            StubPhone.moveTo(app, step.getJSONObject("location").getDouble("latitude"),
                    step.getJSONObject("location").getDouble("longitude"));
        } else if (step.has("notification")) {
            JSONObject n = step.getJSONObject("notification");
            Notification.Builder b = new Notification.Builder(app, "other").setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(n.optString("title")).setContentText(n.optString("text"));
            JSONArray actions = n.optJSONArray("actions") == null ? new JSONArray() : n.getJSONArray("actions");
            for (int i = 0; i < actions.length(); i++)
                b.addAction(new Notification.Action.Builder(null, actions.getString(i), PendingIntent.getActivity(app, i,
                        new Intent(n.optString("package", "com.example.other") + ".ACTION_" + i),
                        PendingIntent.FLAG_IMMUTABLE)).build());
            String key = shadowOf(listener).addActiveNotification(n.optString("package", "com.example.other"),
                    n.optInt("id", 1), b.build());
            print(new JSONObject().put("notification_posted", key));
        } else if (step.has("wait_seconds")) {
            pump(step.getLong("wait_seconds") * 1000);
        } else if (step.optBoolean("reboot")) {
            StubPhone.reboot(app);
            print(new JSONObject().put("rebooted", true));
        }
        pump(200);
    }

    /**
     * What the person reads off the screen and types in: "${cmd-N.path}" is that field of the Nth
     * command's receipt (e.g. "${cmd-2.details.attempt_id}"), "${now+S}" the epoch ms S seconds from now.
     */
    private Object resolve(Object v) throws Exception {
        if (v instanceof JSONObject) {
            List<String> keys = new java.util.ArrayList<>();
            ((JSONObject) v).keys().forEachRemaining(keys::add);
            for (String k : keys) ((JSONObject) v).put(k, resolve(((JSONObject) v).get(k)));
        } else if (v instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) v).length(); i++) ((JSONArray) v).put(i, resolve(((JSONArray) v).get(i)));
        } else if (v instanceof String && ((String) v).matches("\\$\\{now\\+[0-9]+}")) {
            String s = (String) v;
            return System.currentTimeMillis() + 1000L * Long.parseLong(s.substring(6, s.length() - 1));
        } else if (v instanceof String && ((String) v).matches("\\$\\{cmd-[0-9]+(\\.[^.}]+)+}")) {
            String[] path = ((String) v).substring(2, ((String) v).length() - 1).split("\\.");
            Object at = null;
            for (JSONObject e : server.events) if (path[0].equals(e.optString("command_id")) && e.has("receipt")) at = e.get("receipt");
            for (int i = 1; i < path.length && at != null; i++)
                at = at instanceof JSONArray ? ((JSONArray) at).opt(Integer.parseInt(path[i])) : ((JSONObject) at).opt(path[i]);
            return at == null ? "" : at;
        }
        return v;
    }

    /** Waits for the receipt or error of a command, or for the capabilities with a null id. */
    private void await(String id) throws Exception {
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
            tick();
            for (JSONObject e : server.events)
                if (id == null ? e.has("capabilities") : id.equals(e.optString("command_id"))
                        && (e.has("receipt") || e.has("error"))) return;
            Thread.sleep(20);
        }
        print(new JSONObject().put("timed_out", id == null ? "connect" : id));
    }

    private void pump(long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) tick();
        tick();
    }

    /** One turn of the phone: the main thread, due alarms, the carrier's reports, the person at a dialog. */
    private void tick() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        AlarmManager am = app.getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms())
            if (alarm.triggerAtTime <= System.currentTimeMillis() && alarm.operation != null) {
                am.cancel(alarm.operation);
                alarm.operation.send();
            }
        StubPhone.Carrier.reportAll(app, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            print(new JSONObject().put("dialog", new JSONObject().put("title", shadowOf(dialog).getTitle())
                    .put("message", shadowOf(dialog).getMessage())));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> events = server == null ? List.of() : server.events;
        while (printed < events.size()) print(new JSONObject().put("event", events.get(printed++)));
    }

    private static JSONObject describe(String pkg, String key, Notification n) throws Exception {
        return new JSONObject().put("package", pkg).put("key", key)
                .put("title", n.extras.getCharSequence(Notification.EXTRA_TITLE))
                .put("text", n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static void print(JSONObject line) {
        System.out.println(line);
    }
}
