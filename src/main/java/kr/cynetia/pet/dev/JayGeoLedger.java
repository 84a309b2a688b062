package kr.cynetia.pet.dev;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import static kr.cynetia.pet.dev.JayNativeDeviceCommands.require;
import static kr.cynetia.pet.dev.JayNativeDeviceCommands.result;
import static kr.cynetia.pet.dev.JayNativeDeviceCommands.text;

/**
 * Geofences go through the platform's proximity alerts, which broadcast GEO_EVENT_V2 to
 * EventReceiver on each crossing. The ledger keeps every geofence with its transitions, so
 * geofence.list reads it and a reboot can register the geofences again.
 */
public final class JayGeoLedger {
    private static final String PREF = "jay_geofences_v2";
    private static final String ACTION = "kr.jay.assistant.GEO_EVENT_V2";

    private JayGeoLedger() {
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private static PendingIntent alert(Context c, String id) {
        Intent intent = new Intent(c, JayNativeDeviceCommands.EventReceiver.class).setAction(ACTION)
                .setData(Uri.parse("jay-geo://" + id)).putExtra("geofence_id", id);
        // Mutable, so that the location service can fill in whether the phone entered or left.
        return PendingIntent.getBroadcast(c, id.hashCode(), intent,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void register(Context c, JSONObject row) throws Exception {
        c.getSystemService(LocationManager.class).addProximityAlert(row.getDouble("latitude"),
                row.getDouble("longitude"), (float) row.getDouble("radius_meters"), -1,
                alert(c, row.getString("geofence_id")));
    }

    private static void save(Context c, JSONObject row) throws Exception {
        require(prefs(c).edit().putString(row.getString("geofence_id"), row.toString()).commit(),
                "local_receipt_not_persisted");
    }

    public static JSONObject execute(Activity a, String op, JSONObject args) throws Exception {
        if (op.equals("geofence.list")) {
            JSONArray items = new JSONArray();
            for (Object row : prefs(a).getAll().values()) items.put(new JSONObject(row.toString()));
            return result("completed", new JSONObject().put("items", items).put("scope", "app_managed_only"));
        }
        if (op.equals("geofence.remove")) {
            String id = text(args, "geofence_id", 80);
            require(prefs(a).contains(id), "geofence_not_found");
            PendingIntent pi = alert(a, id);
            a.getSystemService(LocationManager.class).removeProximityAlert(pi);
            pi.cancel();
            require(prefs(a).edit().remove(id).commit(), "local_receipt_not_persisted");
            return result("completed", new JSONObject().put("geofence_id", id).put("removed", true));
        }
        require(op.equals("geofence.create"), "unsupported_geofence_operation");
        require(args.has("latitude") && args.has("longitude"), "latitude_longitude_required");
        double latitude = args.getDouble("latitude"), longitude = args.getDouble("longitude");
        require(Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180, "invalid_coordinates");
        double radius = args.optDouble("radius_meters", 200);
        require(radius >= 50 && radius <= 50_000, "invalid_geofence_radius");
        String label = args.optString("label", "");
        require(label.length() <= 200, "geofence_label_limit");
        JSONObject row = new JSONObject().put("geofence_id", UUID.randomUUID().toString())
                .put("label", label).put("latitude", latitude).put("longitude", longitude)
                .put("radius_meters", radius).put("created_at_ms", System.currentTimeMillis())
                .put("transitions", new JSONArray());
        register(a, row);
        save(a, row);
        return result("completed", new JSONObject().put("geofence", row)
                .put("effect", "OS_proximity_alert_registered").put("platform_event_verified", false));
    }

    /** Registers every geofence of the ledger again, as the platform forgets them on reboot. */
    public static JSONObject restore(Context c) throws Exception {
        int restored = 0, failed = 0;
        for (Object row : prefs(c).getAll().values())
            try { register(c, new JSONObject(row.toString())); restored++; }
            catch (Exception e) { failed++; }
        return new JSONObject().put("restored", restored).put("failed", failed);
    }

    public static void onTransition(Context c, Intent intent) {
        try {
            String id = intent.getStringExtra("geofence_id");
            String stored = id == null ? null : prefs(c).getString(id, null);
            if (stored == null) return;
            JSONObject row = new JSONObject(stored);
            boolean entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
            JSONArray transitions = row.getJSONArray("transitions");
            transitions.put(new JSONObject().put("entering", entering).put("at_ms", System.currentTimeMillis()));
            // Only the latest 20 transitions are kept.
            while (transitions.length() > 20) transitions.remove(0);
            save(c, row.put("last_event_inside", entering));
        } catch (Exception ignored) {}
    }
}
