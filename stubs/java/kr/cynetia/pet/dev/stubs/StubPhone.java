package kr.cynetia.pet.dev.stubs;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.telephony.SmsManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.Shadows;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Stand-ins for the phone's location service and its carrier, which Robolectric does not play:
 * proximity alerts that fire on each crossing of a simulated location, and an SMS network that
 * keeps every send so the run can report it sent and delivered.
 */
public final class StubPhone {
    private StubPhone() {
    }

    /** Lays out the phone: the provider stand-ins, each requested permission but the ungranted, telephony, a battery. */
    public static void layOut(Application app, JSONArray ungranted, int batteryLevel) throws Exception {
        StubProviders.registerAll();
        for (String p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS)
                .requestedPermissions)
            if (!ungranted.toString().contains("\"" + p + "\"")) Shadows.shadowOf(app).grantPermissions(p);
        for (String feature : new String[] {PackageManager.FEATURE_TELEPHONY, PackageManager.FEATURE_TELEPHONY_CALLING,
                PackageManager.FEATURE_TELEPHONY_MESSAGING})
            Shadows.shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        ShadowAlarmManager.setCanScheduleExactAlarms(!ungranted.toString().contains("SCHEDULE_EXACT_ALARM"));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, batteryLevel).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** The phone moves: each proximity alert it crosses fires. */
    public static void moveTo(Context c, double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        ((LocationService) Shadow.extract(c.getSystemService(LocationManager.class))).simulateLocation(here);
    }

    /** A reboot forgets every alarm and proximity alert, then tells the apps it booted. */
    public static void reboot(Context c) {
        ((LocationService) Shadow.extract(c.getSystemService(LocationManager.class))).alerts.clear();
        AlarmManager am = c.getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf(am).getScheduledAlarms()) am.cancel(alarm.operation);
        c.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(c.getPackageName()));
    }

    @Implements(LocationManager.class)
    public static class LocationService extends ShadowLocationManager {
        private final List<Object[]> alerts = new ArrayList<>();

        /**
         * The expiration argument is ignored here, so an alert lasts until it is removed, unlike
         * Android, which drops it once expiration milliseconds have passed unless expiration is
         * -1; no location permission is checked either, where Android throws a SecurityException
         * without one.
         */
        @Implementation
        protected void addProximityAlert(double latitude, double longitude, float radius, long expiration,
                                         PendingIntent intent) {
            removeProximityAlert(intent);
            alerts.add(new Object[] {latitude, longitude, radius, intent, null});
        }

        @Implementation
        protected void removeProximityAlert(PendingIntent intent) {
            alerts.removeIf(alert -> alert[3].equals(intent));
        }

        @Override public void simulateLocation(Location location) {
            super.simulateLocation(location);
            for (Object[] alert : new ArrayList<>(alerts)) {
                float[] meters = new float[1];
                Location.distanceBetween((double) alert[0], (double) alert[1], location.getLatitude(),
                        location.getLongitude(), meters);
                Boolean inside = meters[0] <= (float) alert[2];
                // The first fix reports only an entry; later fixes report each change.
                if (alert[4] == null ? inside : !inside.equals(alert[4])) try {
                    ((PendingIntent) alert[3]).send(org.robolectric.RuntimeEnvironment.getApplication(), 0,
                            new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, inside));
                } catch (PendingIntent.CanceledException gone) {
                    alerts.remove(alert);
                }
                alert[4] = inside;
            }
        }
    }

    @Implements(SmsManager.class)
    public static class Carrier extends ShadowSmsManager {
        private static final List<Object[]> SENT = new ArrayList<>();

        @Implementation
        @Override
        protected void sendMultipartTextMessage(String to, String from, ArrayList<String> parts,
                                                ArrayList<PendingIntent> sent, ArrayList<PendingIntent> delivered) {
            super.sendMultipartTextMessage(to, from, parts, sent, delivered);
            SENT.add(new Object[] {to, sent, delivered});
        }

        /** Splits as 3GPP SMS does: 160 characters (153 a part) in 7-bit text, 70 (67) in UCS-2. */
        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            // Any character below 128 counts here as one 7-bit character and any other forces
            // UCS-2, unlike Android, which counts by the GSM 7-bit alphabet: a character such as é
            // still fits 7-bit there, and characters such as [ or { take two septets through its
            // escape table.
            boolean sevenBit = text.chars().allMatch(ch -> ch < 128);
            int single = sevenBit ? 160 : 70, step = text.length() <= single ? single : sevenBit ? 153 : 67;
            ArrayList<String> parts = new ArrayList<>();
            for (int i = 0; i < text.length() || parts.isEmpty(); i += step)
                parts.add(text.substring(i, Math.min(text.length(), i + step)));
            return parts;
        }

        @Resetter
        public static void reset() {
            SENT.clear();
        }

        /** Reports every part sent so far as accepted, then delivered with the given TP-Status. */
        @SuppressWarnings("unchecked")
        public static int reportAll(Context c, int status) throws Exception {
            int reports = 0;
            for (Object[] send : new ArrayList<>(SENT)) {
                for (PendingIntent pi : (List<PendingIntent>) send[1]) pi.send(c, Activity.RESULT_OK, null);
                for (PendingIntent pi : (List<PendingIntent>) send[2]) {
                    pi.send(c, Activity.RESULT_OK, new Intent().putExtra("pdu", statusReport((String) send[0], status))
                            .putExtra("format", "3gpp"));
                    reports++;
                }
            }
            SENT.clear();
            return reports;
        }

        /** A 3GPP SMS-STATUS-REPORT PDU for the recipient, with the given TP-Status (0 is delivered). */
        static byte[] statusReport(String to, int status) {
            ByteArrayOutputStream pdu = new ByteArrayOutputStream();
            String digits = to.replace("+", "");
            pdu.write(0x00);
            pdu.write(0x06);
            pdu.write(0x01);
            pdu.write(digits.length());
            pdu.write(to.startsWith("+") ? 0x91 : 0x81);
            for (int i = 0; i < digits.length(); i += 2)
                pdu.write((i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF) << 4 | digits.charAt(i) - '0');
            byte[] time = {0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x00};
            pdu.write(time, 0, 7);
            pdu.write(time, 0, 7);
            pdu.write(status);
            return pdu.toByteArray();
        }
    }
}
