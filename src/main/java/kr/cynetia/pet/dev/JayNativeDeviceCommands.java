package kr.cynetia.pet.dev;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.UserManager;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JayNativeDeviceCommands {
    private static final String PREF = "jay_native_effects_v1";
    private static final String ACTION = "kr.jay.assistant.NATIVE_EVENT";
    private static final int MAX_ROWS = 30;

    private static boolean has(Context c, String p) {
        return c.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean photos(Activity a) {
        if (Build.VERSION.SDK_INT >= 33) {
            return has(a, Manifest.permission.READ_MEDIA_IMAGES)
                    || Build.VERSION.SDK_INT >= 34 && has(a, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        }
        return has(a, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static boolean notifyAllowed(Context c) {
        return Build.VERSION.SDK_INT < 33 || has(c, Manifest.permission.POST_NOTIFICATIONS);
    }

    private static boolean foregroundLocation(Activity a) {
        return has(a, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static boolean geofenceAllowed(Activity a) {
        return foregroundLocation(a) && (Build.VERSION.SDK_INT < 29
                || has(a, Manifest.permission.ACCESS_BACKGROUND_LOCATION));
    }

    private static boolean messaging(Activity a) {
        return a.getPackageManager().hasSystemFeature(Build.VERSION.SDK_INT >= 33
                ? PackageManager.FEATURE_TELEPHONY_MESSAGING
                : PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * These are the ops the caller may run right now. execute rejects anything not in this set, so
     * the set is also the permission gate.
     */
    public static Set<String> available(Activity a) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        Collections.addAll(out, "network.state", "battery.state", "sms.draft",
                "sms.status", "photos.upload_status");
        if (has(a, Manifest.permission.READ_CONTACTS)) out.add("contacts.search");
        // Writes need read access too, because updates first look up existing rows.
        if (has(a, Manifest.permission.WRITE_CONTACTS) && has(a, Manifest.permission.READ_CONTACTS))
            Collections.addAll(out, "contacts.create", "contacts.update", "contacts.delete");
        if (has(a, Manifest.permission.READ_CALL_LOG)) out.add("calllog.search");
        if (has(a, Manifest.permission.CALL_PHONE) && a.getPackageManager().hasSystemFeature(
                Build.VERSION.SDK_INT >= 33 ? PackageManager.FEATURE_TELEPHONY_CALLING
                        : PackageManager.FEATURE_TELEPHONY)) out.add("phone.call");
        if (has(a, Manifest.permission.READ_CALENDAR)) Collections.addAll(out, "calendar.events.list", "calendar.reminders.list");
        if (has(a, Manifest.permission.WRITE_CALENDAR) && has(a, Manifest.permission.READ_CALENDAR))
            Collections.addAll(out, "calendar.event.insert", "calendar.events.update", "calendar.events.delete",
                    "calendar.reminders.set", "calendar.reminders.remove");
        if (has(a, Manifest.permission.READ_SMS) && messaging(a)) Collections.addAll(out, "sms.list", "sms.attachments.get");
        if (has(a, Manifest.permission.SEND_SMS) && messaging(a)) out.add("sms.send");
        if (photos(a)) Collections.addAll(out, "photos.search", "photos.upload");
        if (geofenceAllowed(a)) Collections.addAll(out, "geofence.create", "geofence.remove", "geofence.list");
        if (notifyAllowed(a)) Collections.addAll(out,
                "alarm.set", "alarm.list", "alarm.dismiss", "alarm.dismiss_all", "alarm.update",
                "reminder.set", "reminder.list", "reminder.dismiss", "reminder.dismiss_all", "reminder.update", "reminder.snooze");
        // Notification ops are offered only while the listener is connected.
        if (JayNotificationListener.Companion.getCurrent() != null)
            Collections.addAll(out, "notification.dismiss", "notification.dismiss_all", "notification.tap");
        return out;
    }

    public static JSONObject permissionState(Activity a) throws Exception {
        return new JSONObject()
                .put("read_sms", has(a, Manifest.permission.READ_SMS))
                .put("send_sms", has(a, Manifest.permission.SEND_SMS))
                .put("read_call_log", has(a, Manifest.permission.READ_CALL_LOG))
                .put("write_contacts", has(a, Manifest.permission.WRITE_CONTACTS))
                .put("photo_library", photos(a))
                .put("background_geofence", geofenceAllowed(a))
                .put("exact_alarm", Build.VERSION.SDK_INT < 31
                        || a.getSystemService(AlarmManager.class).canScheduleExactAlarms())
                .put("default_sms", a.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(a)))
                .put("device_hardware_verified", false);
    }

    /**
     * Anything not named here, including unknown ops, counts as mutating.
     */
    public static boolean mutates(String op) {
        return !op.equals("contacts.search") && !op.equals("calllog.search")
                && !op.equals("network.state") && !op.equals("battery.state")
                && !op.equals("calendar.events.list") && !op.equals("calendar.reminders.list")
                && !op.equals("sms.list") && !op.equals("sms.status")
                && !op.equals("photos.search") && !op.equals("photos.upload_status")
                && !op.equals("geofence.list") && !op.equals("alarm.list")
                && !op.equals("reminder.list");
    }

    public static String[] neededPermissions(String op) {
        if (op.equals("contacts.search")) return new String[] {Manifest.permission.READ_CONTACTS};
        if (op.startsWith("contacts.")) return new String[] {Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS};
        if (op.equals("calllog.search")) return new String[] {Manifest.permission.READ_CALL_LOG};
        if (op.equals("phone.call")) return new String[] {Manifest.permission.CALL_PHONE};
        if (op.equals("sms.list") || op.equals("sms.attachments.get")) return new String[] {Manifest.permission.READ_SMS};
        if (op.equals("sms.send")) return new String[] {Manifest.permission.SEND_SMS};
        // On API 34, partial photo access also satisfies photos(), although only READ_MEDIA_IMAGES
        // is requested here.
        if (op.startsWith("photos.")) return new String[] {Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE};
        // Calendar ops ask for both permissions, even when only listing.
        if (op.startsWith("calendar.")) return new String[] {Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR};
        if (op.startsWith("geofence.")) return new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
        if (op.startsWith("reminder.") || op.startsWith("alarm.")) return Build.VERSION.SDK_INT >= 33
                ? new String[] {Manifest.permission.POST_NOTIFICATIONS} : new String[0];
        // Notification listener access is granted in settings, not at runtime, so notification ops
        // fall through to an empty array.
        return new String[0];
    }

    static void require(boolean v, String code) {
        if (!v) throw new IllegalArgumentException(code);
    }

    static String text(JSONObject a, String k, int max) throws Exception {
        String v = a.getString(k);
        // Blank values and NUL characters are rejected. Length counts UTF-16 units, and a missing
        // key throws from getString.
        require(!v.trim().isEmpty() && v.length() <= max && v.indexOf(0) < 0, "invalid_" + k);
        return v;
    }

    /**
     * details is modified in place, and only its top-level arrays are trimmed. The budget counts
     * UTF-8 bytes, so each Hangul syllable uses three of the 28,000.
     */
    static JSONObject result(String state, JSONObject details) throws Exception {
        // Trims the largest array until the receipt fits the size budget.
        while (details.toString().getBytes(StandardCharsets.UTF_8).length > 28_000) {
            JSONArray target = null;
            for (Iterator<String> it = details.keys(); it.hasNext(); ) {
                Object v = details.opt(it.next());
                if (v instanceof JSONArray && ((JSONArray) v).length() > 0
                        && (target == null || ((JSONArray) v).length() > target.length())) target = (JSONArray) v;
            }
            require(target != null, "receipt_size_limit");
            // Dropping from the end keeps the earliest items, which come first in the provider's
            // sort order.
            target.remove(target.length() - 1);
            details.put("truncated", true);
        }
        return new JSONObject().put("state", state).put("details", details);
    }

    private static JSONArray array(JSONObject a, String k, String legacy) throws Exception {
        Object raw = a.opt(k);
        if (raw == null && legacy != null) raw = a.opt(legacy);
        // A JSON string holding an array is accepted too, under the main key or the legacy key.
        JSONArray out = raw instanceof JSONArray ? (JSONArray) raw
                : raw instanceof String ? new JSONArray((String) raw) : null;
        // The array must hold 1 to 20 items.
        require(out != null && out.length() > 0 && out.length() <= 20, "bounded_array_required");
        return out;
    }

    static String folded(String v) {
        // Both query and value pass through this fold, so accented and plain forms compare equal:
        // "Café" folds to "cafe".
        return Normalizer.normalize(v, Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT);
    }

    private static String column(JSONObject row, String k, String fallback) {
        // values() keeps a NULL column as JSONObject.NULL, which optString would turn into "null".
        return row.isNull(k) ? fallback : row.optString(k);
    }

    private static JSONObject values(Cursor c) throws Exception {
        JSONObject out = new JSONObject();
        for (int i = 0; i < c.getColumnCount(); i++)
            if (c.isNull(i)) out.put(c.getColumnName(i), JSONObject.NULL);
            else if (c.getType(i) == Cursor.FIELD_TYPE_INTEGER) out.put(c.getColumnName(i), c.getLong(i));
            else out.put(c.getColumnName(i), c.getString(i));
        return out;
    }

    private static JSONArray query(Activity a, Uri u, String[] p, String sel,
                                   String[] args, String sort, int limit) throws Exception {
        JSONArray out = new JSONArray();
        try (Cursor c = a.getContentResolver().query(u, p, sel, args, sort)) {
            while (c != null && c.moveToNext() && out.length() < limit) out.put(values(c));
        }
        return out;
    }

    public static JSONObject execute(Activity a, String op, JSONObject args) throws Exception {
        require(available(a).contains(op), "permission_or_capability_unavailable");
        if (op.equals("contacts.search")) return contactsSearch(a, args);
        if (op.startsWith("contacts.")) return contactsWrite(a, op, args);
        if (op.equals("calllog.search")) return callLog(a, args);
        if (op.equals("phone.call")) {
            if (a.checkSelfPermission(Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) throw new SecurityException("call_phone_permission_required");
            // A call starts only from a live activity that has window focus.
            require(!a.isFinishing() && !a.isDestroyed() && a.hasWindowFocus(), "foreground_activity_required");
            String number = text(args, args.has("number") ? "number" : "to", 40);
            require(number.matches("\\+?[0-9][0-9 -]{2,30}"), "literal_phone_number_required");
            String dial = number.replace(" ", "").replace("-", "");
            a.startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", dial, null)));
            return result("intent_launched", new JSONObject().put("call_intent_accepted", true)
                    .put("call_connected_verified", false).put("call_completed_verified", false));
        }
        if (op.equals("network.state")) return network(a);
        if (op.equals("battery.state")) return battery(a);
        if (op.startsWith("calendar.")) return calendar(a, op, args);
        if (op.startsWith("sms.")) return sms(a, op, args);
        if (op.startsWith("photos.")) return photos(a, op, args);
        if (op.startsWith("geofence.")) return geofence(a, op, args);
        if (op.startsWith("notification.")) return notification(a, op, args);
        if (op.startsWith("alarm.") || op.startsWith("reminder.")) return alarm(a, op, args);
        throw new IllegalArgumentException("unsupported_operation");
    }

    private static JSONObject contactsSearch(Activity a, JSONObject args) throws Exception {
        String query = args.optString("query", "").trim();
        require(query.length() <= 100, "invalid_query");
        String folded = folded(query);
        Map<String, JSONObject> contacts = new LinkedHashMap<>();
        int scanned = 0;
        String[] projection = {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME_PRIMARY,
                ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1};
        try (Cursor c = a.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                projection, null, null, null)) {
            // The cap counts Data rows, not contacts, and rows arrive in provider order, so
            // contacts beyond the first 2500 rows are never seen.
            while (c != null && c.moveToNext() && scanned++ < 2500) {
                String id = c.getString(0), name = c.getString(1) == null ? "" : c.getString(1);
                String mime = c.getString(2), value = c.getString(3) == null ? "" : c.getString(3);
                String bucket = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mime) ? "phones"
                        : ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mime) ? "emails"
                        : ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mime) ? "notes"
                        : ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mime) ? "organizations"
                        : ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mime) ? "addresses" : null;
                // The first row seen for a contact fixes its name and its name rank.
                if (!contacts.containsKey(id))
                    contacts.put(id, new JSONObject().put("contact_id", id).put("name", name)
                            .put("match_rank", JayNameMatcher.rank(query, name)));
                JSONObject row = contacts.get(id);
                if (bucket != null) {
                    // An empty query folds to an empty string, and every value contains it.
                    boolean matched = folded(value).contains(folded);
                    String digits = JayNameMatcher.digits(query);
                    // Matching on digits needs at least three digits in the query.
                    if (bucket.equals("phones") && digits.length() >= 3
                            && JayNameMatcher.digits(value).contains(digits)) matched = true;
                    // A field match gives rank 30 unless the name already ranked better. Lower
                    // ranks sort first, and rows left negative are dropped below.
                    if (matched && (row.getInt("match_rank") < 0 || row.getInt("match_rank") > 30))
                        row.put("match_rank", 30);
                    JSONArray vals = row.optJSONArray(bucket);
                    if (vals == null) { vals = new JSONArray(); row.put(bucket, vals); }
                    // At most three values per field kind are kept, each cut to 200 characters.
                    if (vals.length() < 3) vals.put(value.substring(0, Math.min(value.length(), 200)));
                }
            }
        }
        ArrayList<JSONObject> ranked = new ArrayList<>();
        for (JSONObject row : contacts.values())
            if (row.getInt("match_rank") >= 0) ranked.add(row);
        ranked.sort(Comparator.comparingInt(r -> r.optInt("match_rank", 100)));
        JSONArray out = new JSONArray();
        for (JSONObject row : ranked) {
            if (out.length() >= 15) break;
            out.put(row);
        }
        return result("completed", new JSONObject().put("items", out)
                .put("partial_scan", scanned >= 2500)
                .put("matching", "accent_insensitive_substring_korean_initials_bounded_edit_distance")
                .put("recipient_auto_selected", false));
    }

    private static List<Long> rawIds(Activity a, JSONObject item) throws Exception {
        ArrayList<Long> ids = new ArrayList<>();
        // An explicit raw_contact_id is used as given, without a lookup.
        if (item.has("raw_contact_id")) {
            ids.add(Long.parseLong(item.getString("raw_contact_id")));
            return ids;
        }
        String contact = item.getString(item.has("contact_id") ? "contact_id" : "platform_id");
        require(contact.matches("[0-9]{1,18}"), "invalid_contact_id");
        // Updates and deletes apply to every non-deleted raw contact of the contact, up to ten of
        // them.
        try (Cursor c = a.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID}, "contact_id=? AND deleted=0",
                new String[]{contact}, null)) {
            while (c != null && c.moveToNext() && ids.size() < 10) ids.add(c.getLong(0));
        }
        require(!ids.isEmpty(), "contact_not_found");
        return ids;
    }

    private static void contactFields(Activity a, List<ContentProviderOperation> ops,
                                      JSONObject item, Long raw, Integer backref) throws Exception {
        String[] fields = {"display_name", "phone_number", "email", "organization", "job_title", "note", "postal_address"};
        String[] mimes = {StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE,
                Organization.CONTENT_ITEM_TYPE, Organization.CONTENT_ITEM_TYPE,
                Note.CONTENT_ITEM_TYPE, StructuredPostal.CONTENT_ITEM_TYPE};
        Set<String> replaced = new HashSet<>();
        for (int i = 0; i < fields.length; i++) {
            // Organization and job title share one Organization row, so they are merged after this
            // loop instead of being written separately.
            if (!item.has(fields[i]) || fields[i].equals("organization") || fields[i].equals("job_title")) continue;
            String value = item.getString(fields[i]);
            require(value.length() <= 1000, "contact_field_too_long");
            // Existing rows of this type are replaced rather than added to.
            if (raw != null && replaced.add(mimes[i]))
                ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                        .withSelection("raw_contact_id=? AND mimetype=?",
                                new String[] {raw.toString(), mimes[i]}).build());
            ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.MIMETYPE, mimes[i]);
            // A new contact's rows point at the raw contact inserted earlier in the same batch,
            // through that insert's operation index.
            if (raw == null) b.withValueBackReference(StructuredName.RAW_CONTACT_ID, backref);
            else b.withValue(StructuredName.RAW_CONTACT_ID, raw);
            // DATA1 is the main value column for each of these kinds: display name, number, email
            // address, note text or formatted address.
            b.withValue(StructuredName.DATA1, value);
            if (fields[i].equals("organization")) b.withValue(Organization.TITLE, item.optString("job_title", ""));
            if (fields[i].equals("phone_number")) b.withValue(Phone.TYPE, Phone.TYPE_OTHER);
            if (fields[i].equals("email")) b.withValue(Email.TYPE, Email.TYPE_OTHER);
            ops.add(b.build());
        }
        if (item.has("organization") || item.has("job_title")) {
            String existingOrganization = "";
            String existingTitle = "";
            // The existing row is read now, outside the batch, so its values can fill whichever of
            // the two fields the item leaves out.
            if (raw != null) try (Cursor c = a.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{Organization.COMPANY, Organization.TITLE},
                    "raw_contact_id=? AND mimetype=?",
                    new String[]{raw.toString(), Organization.CONTENT_ITEM_TYPE}, null)) {
                if (c != null && c.moveToFirst()) {
                    existingOrganization = c.getString(0) == null ? "" : c.getString(0);
                    existingTitle = c.getString(1) == null ? "" : c.getString(1);
                }
                // All Organization rows of the raw contact are removed, although only the first
                // one's values were read.
                ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                        .withSelection("raw_contact_id=? AND mimetype=?",
                                new String[]{raw.toString(), Organization.CONTENT_ITEM_TYPE}).build());
            }
            // An omitted organization or title keeps the existing value,
            // while an empty string clears that field.
            ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                    .withValue(Organization.COMPANY, item.optString("organization", existingOrganization))
                    .withValue(Organization.TITLE, item.optString("job_title", existingTitle));
            if (raw == null) b.withValueBackReference(Organization.RAW_CONTACT_ID, backref);
            else b.withValue(Organization.RAW_CONTACT_ID, raw);
            ops.add(b.build());
        }
    }

    private static JSONObject contactsWrite(Activity a, String op, JSONObject args) throws Exception {
        JSONArray items = array(args, op.equals("contacts.create") ? "contacts"
                : op.equals("contacts.update") ? "updates" : "targets",
                op.equals("contacts.create") ? "contacts_json"
                : op.equals("contacts.update") ? "updates_json" : "targets_json");
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (op.equals("contacts.create")) {
                text(item, "display_name", 300);  // Reject invalid names before touching storage.
                // back is the index of this insert in ops, which the data inserts use as their
                // back-reference.
                int back = ops.size();
                // A null account name and type create a contact that is not tied to any account.
                ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null).build());
                contactFields(a, ops, item, null, back);
            } else for (Long raw : rawIds(a, item)) {
                if (op.equals("contacts.delete"))
                    ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                            .withSelection(ContactsContract.RawContacts._ID + "=?", new String[]{raw.toString()}).build());
                else contactFields(a, ops, item, raw, null);
            }
        }
        // The 200-operation cap is checked on the finished batch. Twenty items with many fields or
        // many raw contacts can exceed it, and then nothing is written.
        require(!ops.isEmpty() && ops.size() <= 200, "invalid_contact_batch");
        ContentProviderResult[] results = a.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        JSONArray receipts = new JSONArray();
        // Receipts follow the order of ops, with one receipt per operation.
        for (ContentProviderResult r : results) {
            JSONObject o = new JSONObject();
            if (r.uri != null) o.put("provider_uri", r.uri.toString());
            if (r.count != null) o.put("rows_affected", r.count);
            receipts.put(o);
        }
        return result("completed", new JSONObject().put("operation", op)
                .put("provider_results", receipts).put("cloud_sync_verified", false));
    }

    private static JSONObject callLog(Activity a, JSONObject args) throws Exception {
        String query = args.optString("query", "").substring(0, Math.min(args.optString("query", "").length(), 100));
        JSONArray rows = query(a, CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls._ID,
                        CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE,
                        CallLog.Calls.DURATION, CallLog.Calls.TYPE},
                CallLog.Calls.NUMBER + " LIKE ? OR " + CallLog.Calls.CACHED_NAME + " LIKE ?",
                new String[]{"%" + query + "%", "%" + query + "%"}, CallLog.Calls.DATE + " DESC", MAX_ROWS);
        return result("completed", new JSONObject().put("items", rows));
    }

    private static JSONObject network(Activity a) throws Exception {
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        Network n = cm.getActiveNetwork();
        NetworkCapabilities c = n == null ? null : cm.getNetworkCapabilities(n);
        // connected means an active network whose capabilities could be read.
        return result("completed", new JSONObject().put("connected", c != null)
                .put("internet_capability", c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                // NET_CAPABILITY_VALIDATED reflects only the OS's own connectivity check.
                .put("validated", c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                .put("wifi", c != null && c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                .put("cellular", c != null && c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                .put("vpn", c != null && c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)));
    }

    private static JSONObject battery(Activity a) throws Exception {
        // Registering a null receiver returns the last sticky battery broadcast without
        // registering anything.
        Intent b = a.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        require(b != null, "battery_unavailable");
        // The percentage is level over scale: a level of 45 with a scale of 100 means 45%.
        return result("completed", new JSONObject()
                .put("level", b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1))
                .put("scale", b.getIntExtra(BatteryManager.EXTRA_SCALE, 100))
                .put("status", b.getIntExtra(BatteryManager.EXTRA_STATUS, -1))
                .put("plugged", b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0))
                .put("temperature_tenths_c", b.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)));
    }

    /**
     * This accepts epoch milliseconds as a number, an ISO instant, or a date-time with an offset
     * or zone. A string with neither throws from the second parse.
     */
    private static long instant(JSONObject a, String k, long fallback) throws Exception {
        if (!a.has(k)) return fallback;
        Object v = a.get(k);
        if (v instanceof Number) return ((Number) v).longValue();
        try { return Instant.parse(v.toString()).toEpochMilli(); }
        catch (DateTimeParseException e) {
            return ZonedDateTime.parse(v.toString()).toInstant().toEpochMilli();
        }
    }


    /**
     * Replaces a contact_id with one of that contact's phone numbers, checking that
     * a supplied number belongs to the contact.
     */
    public static JSONObject prepareRecipient(Activity a, String op, JSONObject args) throws Exception {
        // This works on a copy, so args stays as it was given.
        JSONObject prepared = new JSONObject(args.toString());
        if (!args.has("contact_id")) return prepared;
        require(op.startsWith("sms.") || op.equals("phone.call") || op.equals("phone.dial"), "contact_id_operation_invalid");
        require(a.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED, "contacts_permission_required");
        String id = args.getString("contact_id");
        require(id.matches("[0-9]{1,18}"), "invalid_contact_id");
        JSONArray rows = query(a, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{id}, null, MAX_ROWS);
        LinkedHashMap<String, String> numbers = new LinkedHashMap<>();
        for (int i = 0; i < rows.length(); i++) {
            // Phone.NUMBER is the data1 column, so values() keys it as data1.
            String original = rows.getJSONObject(i).getString("data1");
            // Numbers are compared after dropping spaces, brackets and hyphens. Only forms of 3 to
            // 20 digits with an optional leading plus are kept.
            String compact = original.replaceAll("[ ()-]", "");
            if (compact.matches("\\+?[0-9]{3,20}")) numbers.put(compact, compact);
        }
        boolean phone = op.startsWith("phone.");
        String key = phone ? "number" : "to";
        // For phone ops the number key is read first, falling back to to.
        String selected = prepared.optString(key, prepared.optString("to", "")).replaceAll("[ ()-]", "");
        if (selected.isEmpty()) {
            // With no number given, the contact must have exactly one usable number.
            require(numbers.size() == 1, "multiple_or_no_phone_numbers_choose_exact_number");
            selected = numbers.values().iterator().next();
        } else require(numbers.containsKey(selected), "number_does_not_belong_to_contact");
        require(!args.has("recipients"), "contact_id_with_recipient_array_not_supported");
        prepared.put(phone ? "number" : "to", selected);
        return prepared;
    }

    private static JSONArray attendees(JSONObject args) throws Exception {
        JSONArray values = args.optJSONArray("attendees");
        if (values == null) return new JSONArray();
        require(values.length() <= 30, "attendee_limit");
        for (int i = 0; i < values.length(); i++) {
            String email = values.getString(i);
            require(email.length() <= 254 && email.matches("[^\\s@<>]+@[^\\s@<>]+\\.[^\\s@<>]+"), "invalid_attendee_email");
        }
        return values;
    }

    private static long eventId(JSONObject item) throws Exception {
        String raw = item.optString("event_id", item.optString("id", ""));
        // Only the part before '#' names the event. The occurrence part is read by the update and
        // delete branch.
        String[] parts = raw.split("#", 2);
        require(parts[0].matches("[0-9]{1,18}"), "invalid_event_id");
        return Long.parseLong(parts[0]);
    }

    private static JSONObject event(Activity a, long id) throws Exception {
        JSONArray rows = query(a, CalendarContract.Events.CONTENT_URI, new String[]{
                CalendarContract.Events._ID, CalendarContract.Events.CALENDAR_ID,
                CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND, CalendarContract.Events.EVENT_TIMEZONE,
                CalendarContract.Events.ALL_DAY, CalendarContract.Events.RRULE}, CalendarContract.Events._ID + "=? AND deleted=0",
                new String[]{String.valueOf(id)}, null, 1);
        require(rows.length() == 1, "event_not_found");
        return rows.getJSONObject(0);
    }

    private static long calendarId(Activity a, JSONObject args) throws Exception {
        // Only visible calendars with at least contributor access can take writes.
        String selection = CalendarContract.Calendars.VISIBLE + "=1 AND "
                + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + ">="
                + CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR;
        if (args.has("calendar_id")) {
            JSONArray r = query(a, CalendarContract.Calendars.CONTENT_URI,
                    new String[]{CalendarContract.Calendars._ID}, selection + " AND "
                            + CalendarContract.Calendars._ID + "=?",
                    new String[]{args.getString("calendar_id")}, null, 1);
            require(r.length() == 1, "requested_calendar_unavailable_or_readonly");
            return r.getJSONObject(0).getLong("_id");
        }
        // Without a calendar_id, the first such calendar is used, preferring calendars that sync
        // events.
        JSONArray rows = query(a, CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID}, selection, null,
                CalendarContract.Calendars.SYNC_EVENTS + " DESC", 1);
        require(rows.length() > 0, "no_visible_writable_calendar");
        return rows.getJSONObject(0).getLong("_id");
    }

    private static ContentValues eventChanges(JSONObject item) throws Exception {
        ContentValues values = new ContentValues();
        String[] textFields = {"title", "description", "location", "timezone", "rrule"};
        for (String field : textFields) if (item.has(field)) {
            String value = item.getString(field);
            require(value.length() <= (field.equals("description") ? 4000 : 500), "event_field_limit");
            String key = field.equals("title") ? CalendarContract.Events.TITLE
                    : field.equals("description") ? CalendarContract.Events.DESCRIPTION
                    : field.equals("location") ? CalendarContract.Events.EVENT_LOCATION
                    : field.equals("timezone") ? CalendarContract.Events.EVENT_TIMEZONE
                    : CalendarContract.Events.RRULE;
            // ZoneId.of throws on an unknown zone, so a bad timezone fails before anything is
            // written.
            if (field.equals("timezone")) ZoneId.of(value);
            values.put(key, value);
        }
        // For each bound, the first key present wins: the _ms key, then _time, then _at.
        if (item.has("start_ms") || item.has("start_time") || item.has("start_at"))
            values.put(CalendarContract.Events.DTSTART, instant(item,
                    item.has("start_ms") ? "start_ms" : item.has("start_time") ? "start_time" : "start_at", 0));
        if (item.has("end_ms") || item.has("end_time") || item.has("end_at"))
            values.put(CalendarContract.Events.DTEND, instant(item,
                    item.has("end_ms") ? "end_ms" : item.has("end_time") ? "end_time" : "end_at", 0));
        // The order check runs only when both ends are in this item.
        if (values.containsKey(CalendarContract.Events.DTSTART) && values.containsKey(CalendarContract.Events.DTEND))
            require(values.getAsLong(CalendarContract.Events.DTEND) > values.getAsLong(CalendarContract.Events.DTSTART),
                    "event_end_must_follow_start");
        if (item.has("all_day")) values.put(CalendarContract.Events.ALL_DAY, item.getBoolean("all_day") ? 1 : 0);
        // Recurring events are stored with DURATION instead of DTEND, as CalendarContract expects,
        // and the default is one hour. An empty rrule keeps DTEND.
        if (item.has("rrule") && !item.getString("rrule").isEmpty()) {
            values.remove(CalendarContract.Events.DTEND);
            values.put(CalendarContract.Events.DURATION, item.optString("duration", "PT1H"));
        }
        return values;
    }

    private static JSONObject calendar(Activity a, String op, JSONObject args) throws Exception {
        if (op.equals("calendar.events.list")) {
            long start = instant(args, args.has("start_ms") ? "start_ms" : "start_date", System.currentTimeMillis());
            long end = instant(args, args.has("end_ms") ? "end_ms" : "end_date", start + 7L * 86_400_000L);
            // 31,622,400,000 ms is 366 days.
            require(end > start && end - start <= 31_622_400_000L, "invalid_event_window");
            Uri.Builder b = CalendarContract.Instances.CONTENT_URI.buildUpon();
            // The Instances table expands recurring events into their occurrences within the
            // window.
            ContentUris.appendId(b, start);
            ContentUris.appendId(b, end);
            JSONArray rows = query(a, b.build(), new String[]{
                    CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.TITLE,
                    CalendarContract.Instances.DESCRIPTION, CalendarContract.Instances.EVENT_LOCATION,
                    CalendarContract.Instances.BEGIN, CalendarContract.Instances.END,
                    CalendarContract.Instances.CALENDAR_ID}, null, null,
                    CalendarContract.Instances.BEGIN + " ASC", 300);
            JSONArray out = new JSONArray();
            String filter = folded(args.optString("query", ""));
            for (int i = 0; i < rows.length() && out.length() < MAX_ROWS; i++) {
                JSONObject row = rows.getJSONObject(i);
                // The filter matches against the whole row as JSON text, including ids and times.
                if (!filter.isEmpty() && !folded(row.toString()).contains(filter)) continue;
                // This runs before the event_id rewrite below, so it still queries with the plain
                // numeric id.
                JSONArray attendees = query(a, CalendarContract.Attendees.CONTENT_URI, new String[]{
                        CalendarContract.Attendees.ATTENDEE_NAME, CalendarContract.Attendees.ATTENDEE_EMAIL,
                        CalendarContract.Attendees.ATTENDEE_STATUS}, CalendarContract.Attendees.EVENT_ID + "=?",
                        new String[]{row.getString("event_id")}, null, MAX_ROWS);
                row.put("attendees", attendees);
                // The id becomes eventId#beginMs, so update and delete can target this single
                // occurrence.
                row.put("event_id", row.getLong("event_id") + "#" + row.getLong("begin"));
                out.put(row);
            }
            JSONArray calendars = query(a, CalendarContract.Calendars.CONTENT_URI, new String[]{
                    CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                    CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL},
                    CalendarContract.Calendars.VISIBLE + "=1", null, null, 20);
            // partial_scan is set when the 300-instance read limit was reached.
            return result("completed", new JSONObject().put("items", out).put("calendars", calendars)
                    .put("recurring_expansion", true).put("partial_scan", rows.length() >= 300));
        }
        if (op.equals("calendar.event.insert")) {
            JSONArray invitees = attendees(args);
            if (args.has("reminder_minutes"))
                require(args.getInt("reminder_minutes") >= 0 && args.getInt("reminder_minutes") <= 525_600, "invalid_reminder_minutes");
            ContentValues values = eventChanges(args);
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId(a, args));
            if (!values.containsKey(CalendarContract.Events.EVENT_TIMEZONE))
                values.put(CalendarContract.Events.EVENT_TIMEZONE, ZoneId.systemDefault().getId());
            // A new event needs a start and either an end or a duration.
            require(values.containsKey(CalendarContract.Events.DTSTART)
                    && (values.containsKey(CalendarContract.Events.DTEND)
                    || values.containsKey(CalendarContract.Events.DURATION)), "event_dates_required");
            // A failure after this insert leaves the event in place, since the reminder and
            // attendee rows are separate inserts.
            Uri inserted = a.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
            require(inserted != null, "calendar_insert_unconfirmed");
            long eventId = ContentUris.parseId(inserted);
            if (args.has("reminder_minutes")) {
                ContentValues reminder = new ContentValues();
                reminder.put(CalendarContract.Reminders.EVENT_ID, eventId);
                reminder.put(CalendarContract.Reminders.MINUTES, args.getInt("reminder_minutes"));
                reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                a.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, reminder);
            }
            for (int i = 0; i < invitees.length(); i++) {
                ContentValues attendee = new ContentValues();
                attendee.put(CalendarContract.Attendees.EVENT_ID, eventId);
                attendee.put(CalendarContract.Attendees.ATTENDEE_EMAIL, invitees.getString(i));
                attendee.put(CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.TYPE_REQUIRED);
                attendee.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP,
                        CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);
                attendee.put(CalendarContract.Attendees.ATTENDEE_STATUS,
                        CalendarContract.Attendees.ATTENDEE_STATUS_NONE);
                require(a.getContentResolver().insert(CalendarContract.Attendees.CONTENT_URI, attendee) != null,
                        "attendee_insert_unconfirmed");
            }
            return result("completed", new JSONObject().put("event_id", eventId)
                    .put("provider_uri", inserted.toString()).put("attendees_written", invitees.length())
                    .put("invitation_delivery_confirmed", false).put("cloud_sync_confirmed", false));
        }
        JSONArray items = array(args, op.endsWith("update") ? "updates"
                : op.equals("calendar.reminders.set") ? "reminders" : "targets", op.endsWith("update") ? "updates_json"
                : op.equals("calendar.reminders.set") ? "reminders_json" : "targets_json");
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            long id = eventId(item);
            // Every item must name an existing, non-deleted event, even when only listing.
            JSONObject old = event(a, id);
            if (op.equals("calendar.reminders.list")) {
                out.put(new JSONObject().put("event_id", id).put("reminders", query(a,
                        CalendarContract.Reminders.CONTENT_URI, new String[]{CalendarContract.Reminders._ID,
                                CalendarContract.Reminders.MINUTES, CalendarContract.Reminders.METHOD},
                        CalendarContract.Reminders.EVENT_ID + "=?", new String[]{String.valueOf(id)}, null, MAX_ROWS)));
            } else if (op.startsWith("calendar.reminders.")) {
                // The minutes are validated before the replace step deletes existing reminders, so
                // a bad value leaves those reminders intact.
                if (op.equals("calendar.reminders.set")) {
                    int minutes = item.getInt("minutes_before");
                    require(minutes >= 0 && minutes <= 525_600, "invalid_reminder_minutes");
                }
                // Unless replace is false, the new reminder replaces all reminders of the event.
                if (op.equals("calendar.reminders.set") && item.optBoolean("replace", true))
                    a.getContentResolver().delete(CalendarContract.Reminders.CONTENT_URI,
                            CalendarContract.Reminders.EVENT_ID + "=?", new String[]{String.valueOf(id)});
                if (op.equals("calendar.reminders.remove")) {
                    String where = CalendarContract.Reminders.EVENT_ID + "=?";
                    ArrayList<String> whereArgs = new ArrayList<>(); whereArgs.add(String.valueOf(id));
                    // minutes_before narrows removal to reminders with that lead time. Without it,
                    // all of the event's reminders are removed.
                    if (item.has("minutes_before")) { where += " AND " + CalendarContract.Reminders.MINUTES + "=?"; whereArgs.add(item.getString("minutes_before")); }
                    int removed = a.getContentResolver().delete(CalendarContract.Reminders.CONTENT_URI, where, whereArgs.toArray(new String[0]));
                    out.put(new JSONObject().put("event_id", id).put("removed_count", removed));
                } else {
                    int minutes = item.getInt("minutes_before");
                    require(minutes >= 0 && minutes <= 525_600, "invalid_reminder_minutes");
                    ContentValues reminder = new ContentValues();
                    reminder.put(CalendarContract.Reminders.EVENT_ID, id);
                    reminder.put(CalendarContract.Reminders.MINUTES, minutes);
                    reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                    Uri reminderUri = a.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, reminder);
                    require(reminderUri != null, "calendar_reminder_unconfirmed");
                    out.put(new JSONObject().put("event_id", id).put("provider_uri", reminderUri.toString()));
                }
            } else {
            String requested = item.optString("event_id", item.optString("id"));
            String[] split = requested.split("#", 2);
            // A single occurrence of a recurring event is changed through an exception row.
            boolean recurring = split.length == 2 && !old.isNull(CalendarContract.Events.RRULE)
                    && !old.optString(CalendarContract.Events.RRULE, "").isEmpty()
                    && !item.optString("scope").equals("all_events");
            if (recurring) {
                long begin;
                // The occurrence part is epoch milliseconds, as events.list produces it, or an ISO
                // instant.
                try { begin = Long.parseLong(split[1]); } catch (NumberFormatException ignored) {
                    begin = Instant.parse(split[1]).toEpochMilli();
                }
                ContentValues v = op.endsWith("delete") ? new ContentValues() : eventChanges(item);
                v.put(CalendarContract.Events.CALENDAR_ID, old.getLong(CalendarContract.Events.CALENDAR_ID));
                // ORIGINAL_ID with ORIGINAL_INSTANCE_TIME ties the exception to the series
                // occurrence it replaces.
                v.put(CalendarContract.Events.ORIGINAL_ID, id);
                v.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, begin);
                v.put(CalendarContract.Events.ORIGINAL_ALL_DAY, old.optInt(CalendarContract.Events.ALL_DAY, 0));
                if (!v.containsKey(CalendarContract.Events.DTSTART)) v.put(CalendarContract.Events.DTSTART, begin);
                // Math.max keeps the exception at least one minute long.
                if (!v.containsKey(CalendarContract.Events.DTEND))
                    v.put(CalendarContract.Events.DTEND, begin + Math.max(60_000L,
                            old.optLong(CalendarContract.Events.DTEND, begin + 3_600_000L)
                                    - old.optLong(CalendarContract.Events.DTSTART, begin)));
                v.put(CalendarContract.Events.EVENT_TIMEZONE, old.optString(CalendarContract.Events.EVENT_TIMEZONE, ZoneId.systemDefault().getId()));
                v.put(CalendarContract.Events.TITLE, item.optString("title", old.optString("title")));
                // Deleting one occurrence inserts a cancelled exception instead of removing any
                // rows.
                if (op.endsWith("delete")) v.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CANCELED);
                Uri u = a.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v);
                require(u != null, "event_exception_unconfirmed");
                out.put(new JSONObject().put("event_id", requested).put("exception_uri", u.toString()));
            } else {
                // Without an occurrence part, or with scope all_events, the whole event row is
                // changed or deleted.
                int changed = op.endsWith("delete")
                        ? a.getContentResolver().delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), null, null)
                        : a.getContentResolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), eventChanges(item), null, null);
                out.put(new JSONObject().put("event_id", id).put("rows_affected", changed));
            }
            }
        }
        // Items are applied one at a time, so a failure leaves the earlier items done.
        return result("completed", new JSONObject().put("items", out)
                .put("cloud_sync_confirmed", false).put("batch_atomic", false));
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private static JSONObject saved(Context c, String key) throws Exception {
        // An absent key reads as an empty object, so callers test for attempt_id.
        return new JSONObject(prefs(c).getString(key, "{}"));
    }

    private static void save(Context c, String key, JSONObject value) {
        // commit writes synchronously and reports failure, which becomes an exception, so no
        // receipt claims a state that was not stored.
        require(prefs(c).edit().putString(key, value.toString()).commit(), "local_receipt_not_persisted");
    }

    private static JSONObject sms(Activity a, String op, JSONObject args) throws Exception {
        if (op.equals("sms.status")) {
            // An unknown attempt returns an empty attempt object.
            JSONObject item = saved(a, "sms:" + text(args, "attempt_id", 80));
            return result("completed", new JSONObject().put("attempt", item)
                    .put("delivery_is_not_human_read", true));
        }
        if (op.equals("sms.list")) {
            String query = args.optString("query", "");
            require(query.length() <= 200, "query_limit");
            JSONArray sms = query(a, Telephony.Sms.CONTENT_URI,
                    new String[]{Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY,
                            Telephony.Sms.DATE, Telephony.Sms.TYPE},
                    Telephony.Sms.BODY + " LIKE ? OR " + Telephony.Sms.ADDRESS + " LIKE ?",
                    new String[]{"%" + query + "%", "%" + query + "%"}, Telephony.Sms.DATE + " DESC", 20);
            JSONArray mms = query(a, Telephony.Mms.CONTENT_URI,
                    new String[]{Telephony.Mms._ID, Telephony.Mms.DATE, Telephony.Mms.SUBJECT}, null, null,
                    Telephony.Mms.DATE + " DESC", 10);
            for (int i = 0; i < mms.length(); i++) {
                JSONObject m = mms.getJSONObject(i);
                String id = m.getString("_id");
                m.put("attachments", mmsParts(a, id));
            }
            return result("completed", new JSONObject().put("sms", sms).put("mms", mms)
                    .put("rcs_read_supported", false).put("message_body_limit", 4000));
        }
        if (op.equals("sms.attachments.get")) {
            JSONArray ids = array(args, "attachment_ids", null);
            JSONArray uploads = new JSONArray();
            // Only the first three ids are returned, and the rest are ignored.
            for (int i = 0; i < ids.length() && i < 3; i++) {
                String id = ids.getString(i);
                require(id.matches("[0-9]{1,18}"), "invalid_attachment_id");
                JSONArray rows = query(a, Uri.parse("content://mms/part"),
                        new String[]{"_id", "ct", "name", "cl"}, "_id=?", new String[]{id}, null, 1);
                require(rows.length() == 1, "mms_part_not_found");
                JSONObject row = rows.getJSONObject(0);
                uploads.put(new JSONObject().put("id", id).put("uri", "content://mms/part/" + id)
                        .put("name", column(row, "name", column(row, "cl", "attachment-" + id)))
                        .put("mime", column(row, "ct", "application/octet-stream")));
            }
            return result("intent_launched", new JSONObject().put("upload_required", true)
                    .put("upload_items", uploads).put("upload_completed", false));
        }
        // A single to value is used when no recipients array is given.
        JSONArray recipients = args.optJSONArray("recipients");
        if (recipients == null) {
            recipients = new JSONArray();
            recipients.put(text(args, "to", 40));
        }
        require(recipients.length() > 0 && recipients.length() <= 10, "recipient_limit");
        ArrayList<String> targets = new ArrayList<>();
        for (int i = 0; i < recipients.length(); i++) {
            String r = recipients.getString(i);
            // For example, "555 0100" passes and is sent as "5550100".
            require(r.matches("\\+?[0-9][0-9 -]{2,30}"), "literal_phone_number_required");
            targets.add(r.replace(" ", "").replace("-", ""));
        }
        String body = text(args, "body", 4000);
        if (op.equals("sms.draft")) {
            String composed = TextUtils.join(";", targets);
            new AlertDialog.Builder(a).setTitle("문자 초안")
                    .setMessage(composed + "\n\n" + body + "\n\n아직 발송하지 않았습니다.")
                    .setPositiveButton("문자 앱에서 열기", (d,w) -> a.startActivity(new Intent(Intent.ACTION_SENDTO,
                            Uri.parse("smsto:" + Uri.encode(composed))).putExtra("sms_body", body)))
                    .setNegativeButton("닫기", null).show();
            return result("completed", new JSONObject().put("draft_card_shown", true)
                    .put("message_sent", false).put("messaging_app_opened", false));
        }
        require(op.equals("sms.send"), "unsupported_sms_operation");
        String attempt = UUID.randomUUID().toString();
        JSONObject prepared = new JSONObject().put("attempt_id", attempt)
                .put("recipient_count", targets.size())
                .put("created_at_ms", System.currentTimeMillis())
                .put("carrier_submission_confirmed", false).put("delivery_confirmed", false);
        SmsManager sm = Build.VERSION.SDK_INT >= 31 ? a.getSystemService(SmsManager.class) : SmsManager.getDefault();
        require(sm != null, "sms_service_unavailable");
        ArrayList<String> parts = sm.divideMessage(body);
        // A body that splits into more than ten parts is refused before anything is saved or sent.
        require(parts.size() <= 10, "multipart_limit");
        prepared.put("parts_expected", parts.size() * targets.size())
                .put("sent_results", new JSONObject()).put("delivery_results", new JSONObject());
        // The ledger row is committed before anything is sent, because the receiver drops any
        // sms_sent or sms_delivered event whose attempt has no saved row.
        save(a, "sms:" + attempt, prepared);
        int request = 0;
        for (String target : targets) {
            ArrayList<PendingIntent> sent = new ArrayList<>();
            ArrayList<PendingIntent> delivered = new ArrayList<>();
            for (int i = 0; i < parts.size(); i++) {
                // Every part of every recipient gets its own index, so the receiver records each
                // result under its own key. With 2 recipients and 3 parts the indices run from 0
                // to 5 against a parts_expected of 6.
                sent.add(eventIntent(a, "sms_sent", attempt, request));
                delivered.add(eventIntent(a, "sms_delivered", attempt, request));
                request++;
            }
            // Each recipient gets its own send, with its own sent and delivered intents.
            sm.sendMultipartTextMessage(target, null, parts, sent, delivered);
        }
        return result("intent_launched", new JSONObject().put("attempt_id", attempt)
                .put("carrier_submission_confirmed", false)
                .put("delivery_confirmed", false).put("status_query", "sms.status"));
    }

    private static JSONArray mmsParts(Activity a, String mid) throws Exception {
        JSONArray raw = query(a, Uri.parse("content://mms/part"), new String[]{"_id", "ct", "name", "cl"},
                "mid=?", new String[]{mid}, null, 10);
        JSONArray out = new JSONArray();
        for (int i = 0; i < raw.length(); i++) {
            JSONObject p = raw.getJSONObject(i);
            // SMIL parts describe layout rather than content, so they are left out of the
            // attachments.
            if (!p.optString("ct").equals("application/smil"))
                out.put(new JSONObject().put("attachment_id", p.getString("_id"))
                        .put("mime", p.optString("ct"))
                        .put("name", column(p, "name", p.optString("cl"))));
        }
        return out;
    }

    private static JSONObject photos(Activity a, String op, JSONObject args) throws Exception {
        if (op.equals("photos.upload_status"))
            return result("completed", new JSONObject().put("upload", saved(a, "upload:" + text(args,
                    "attempt_id", 80))));
        if (op.equals("photos.search")) {
            String query = args.optString("query", "");
            require(query.length() <= 100, "query_limit");
            JSONArray rows = query(a, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                            MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE,
                            MediaStore.Images.Media.DATE_ADDED},
                    MediaStore.Images.Media.DISPLAY_NAME + " LIKE ?", new String[]{"%" + query + "%"},
                    MediaStore.Images.Media.DATE_ADDED + " DESC", MAX_ROWS);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject o = rows.getJSONObject(i);
                o.put("photo_id", o.getString("_id"));
            }
            return result("completed", new JSONObject().put("items", rows)
                    .put("semantic_image_labels_supported", false).put("search_scope", "OS-accessible photo names"));
        }
        require(op.equals("photos.upload"), "unsupported_photo_operation");
        JSONArray ids = array(args, "photo_ids", null);
        JSONArray uploads = new JSONArray();
        // Uploads take at most three photos.
        require(ids.length() <= 3, "upload_limit");
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.getString(i);
            require(id.matches("[0-9]{1,18}"), "invalid_photo_id");
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(id));
            JSONArray rows = query(a, uri, new String[]{MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE}, null, null, null, 1);
            require(rows.length() == 1, "photo_not_found");
            JSONObject row = rows.getJSONObject(0);
            // 20 MiB is 20,971,520 bytes. A row without a size passes as 0.
            require(row.optLong(MediaStore.Images.Media.SIZE, 0) <= 20L * 1024 * 1024, "photo_size_limit");
            uploads.put(new JSONObject().put("id", id).put("uri", uri.toString())
                    .put("name", column(row, MediaStore.Images.Media.DISPLAY_NAME, "photo-" + id))
                    .put("mime", column(row, MediaStore.Images.Media.MIME_TYPE, "image/jpeg")));
        }
        String attempt = UUID.randomUUID().toString();
        // The attempt is saved as awaiting_upload, and recordUploadResult later moves it to
        // uploaded or partial_or_unknown.
        save(a, "upload:" + attempt, new JSONObject().put("attempt_id", attempt)
                .put("state", "awaiting_upload").put("item_count", uploads.length()));
        return result("intent_launched", new JSONObject().put("attempt_id", attempt)
                .put("upload_required", true).put("upload_items", uploads).put("upload_completed", false));
    }

    public static InputStream openUpload(Activity a, String rawUri) throws Exception {
        Uri uri = Uri.parse(rawUri);
        // Only a single image or MMS part URI, without query or fragment, is accepted.
        require("content".equals(uri.getScheme()) && uri.getQuery() == null
                && uri.getFragment() == null, "content_uri_required");
        boolean media = "media".equals(uri.getAuthority()) && uri.getPath() != null
                && uri.getPath().matches("/(external|external_primary)/images/media/[0-9]{1,18}");
        boolean mms = "mms".equals(uri.getAuthority()) && uri.getPath() != null
                && uri.getPath().matches("/part/[0-9]{1,18}");
        // Each URI kind is gated on its own read permission, checked at open time.
        require(((media && photos(a)) || (mms && has(a, Manifest.permission.READ_SMS))),
                "approved_media_uri_required");
        InputStream input = a.getContentResolver().openInputStream(uri);
        require(input != null, "media_unavailable");
        return input;
    }

    public static void recordUploadResult(Activity a, String attempt, JSONArray artifacts,
                                   boolean complete) throws Exception {
        // The attempt must be 36 hex digits and hyphens, the shape of the UUIDs saved above.
        require(attempt.matches("[0-9a-fA-F-]{36}") && artifacts.length() <= 3, "invalid_upload_receipt");
        JSONObject saved = saved(a, "upload:" + attempt);
        require(saved.has("attempt_id"), "upload_attempt_not_found");
        saved.put("state", complete ? "uploaded" : "partial_or_unknown")
                .put("artifacts", artifacts).put("automatic_retry", false);
        save(a, "upload:" + attempt, saved);
    }

    private static JSONObject notification(Activity a, String op, JSONObject args) throws Exception {
        JayNotificationListener listener = JayNotificationListener.Companion.getCurrent();
        require(listener != null, "notification_access_required");
        if (op.equals("notification.dismiss_all")) {
            listener.cancelAllNotifications();
            return result("intent_launched", new JSONObject().put("dismiss_all_requested", true)
                    .put("verify_with", "notification.list"));
        }
        String key = text(args, "key", 1000);
        StatusBarNotification target = null;
        // The key must belong to a notification that is active now.
        for (StatusBarNotification n : listener.getActiveNotifications())
            if (n.getKey().equals(key)) { target = n; break; }
        require(target != null, "notification_not_found");
        if (op.equals("notification.dismiss")) {
            listener.cancelNotification(key);
            return result("intent_launched", new JSONObject().put("dismiss_requested", true)
                    .put("verify_with", "notification.list"));
        }
        require(op.equals("notification.tap"), "unsupported_notification_action");
        int index = args.getInt("action_index");
        Notification.Action[] actions = target.getNotification().actions;
        require(actions != null && index >= 0 && index < actions.length
                && actions[index].actionIntent != null, "notification_action_not_found");
        // This sends the action's PendingIntent as its owning app defined it, and the effect is up
        // to that app.
        actions[index].actionIntent.send();
        return result("intent_launched", new JSONObject().put("os_pending_intent_accepted", true)
                .put("external_effect_verified", false));
    }

    private static PendingIntent eventIntent(Context c, String event, String id, int index) {
        Intent intent = new Intent(c, EventReceiver.class).setAction(ACTION)
                .setData(Uri.parse("jay-native://" + event + "/" + id + "/" + index))
                .putExtra("event", event).putExtra("id", id).putExtra("index", index);
        // Delivery reports and geofence events need extras filled in by the system; below API 31
        // a PendingIntent without FLAG_IMMUTABLE is mutable.
        int mutability = event.equals("sms_delivered") || event.equals("geofence")
                ? Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0 : PendingIntent.FLAG_IMMUTABLE;
        // The request code is a hash of event, id and index joined together, so two triples can
        // share one; the data URI built above differs for every triple, which keeps their
        // PendingIntents apart anyway. FLAG_UPDATE_CURRENT replaces the extras of an existing
        // match.
        return PendingIntent.getBroadcast(c, (event + id + index).hashCode(),
                intent, mutability | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static JSONObject geofence(Activity a, String op, JSONObject args) throws Exception {
        return JayGeoLedger.execute(a, op, args);
    }

    private static JSONObject timers(Context c, String type) throws Exception {
        JSONObject out = new JSONObject();
        Map<String, ?> all = prefs(c).getAll();
        for (Map.Entry<String, ?> e : all.entrySet())
            if (e.getKey().startsWith("timer:")) {
                JSONObject row = new JSONObject(e.getValue().toString());
                // Rows whose notification has been requested still count as active.
                if (row.optString("type").equals(type)
                        && (row.optBoolean("enabled", true)
                        || row.optBoolean("notification_post_requested", false)))
                    out.put(row.getString("alarm_id"), row);
            }
        return out;
    }

    private static long timerTime(JSONObject a) throws Exception {
        ZoneId zone = ZoneId.of(a.optString("timezone", ZoneId.systemDefault().getId()));
        ZonedDateTime now = ZonedDateTime.now(zone);
        // trigger_at wins over trigger_time_ms, which wins over the hour and minute fields. The
        // update path relies on this order when it clears stale keys.
        if (a.has("trigger_at")) return instant(a, "trigger_at", 0);
        if (a.has("trigger_time_ms")) return a.getLong("trigger_time_ms");
        int hour = a.getInt("hour"), minute = a.getInt(a.has("minutes") ? "minutes" : "minute");
        require(hour >= 0 && hour <= 23 && minute >= 0 && minute <= 59, "invalid_timer_time");
        LocalDate day = a.has("date") ? LocalDate.parse(a.getString("date")) : now.toLocalDate();
        ZonedDateTime result = ZonedDateTime.of(day, LocalTime.of(hour, minute), zone);
        // Only a time without a date rolls over to the next day. An explicit date in the past is
        // returned as it is, and schedule then rejects it as not in the future.
        if (!a.has("date") && !result.isAfter(now)) result = result.plusDays(1);
        JSONArray days = a.optJSONArray("days");
        if (days != null && days.length() > 0) {
            Set<Integer> wanted = new HashSet<>();
            for (int i = 0; i < days.length(); i++) {
                // Weekdays use ISO numbering, 1 for Monday to 7 for Sunday, as DayOfWeek.getValue
                // returns them.
                int d = days.getInt(i); require(d >= 1 && d <= 7, "invalid_weekday"); wanted.add(d);
            }
            // Any wanted weekday is at most seven steps away, so eight passes are enough.
            for (int guard = 0; guard < 8 && !wanted.contains(result.getDayOfWeek().getValue()); guard++)
                result = result.plusDays(1);
        }
        return result.toInstant().toEpochMilli();
    }

    /**
     * Re-arms the app's own timer rows and restores geofences after boot or an
     * app update. Alarms owned by other apps are not visible here.
     */
    public static synchronized JSONObject restoreOnStartup(Context c) {
        JSONObject summary = new JSONObject();
        int restored = 0, missed = 0, needsPermission = 0, errored = 0;
        try {
            UserManager users = c.getSystemService(UserManager.class);
            // SharedPreferences live in credential-protected storage, which cannot be read until
            // the user unlocks after boot. Returning early leaves every row untouched.
            if (users != null && !users.isUserUnlocked())
                return summary.put("state", "waiting_for_user_unlock");
            summary.put("geofences", JayGeoLedger.restore(c));
            long now = System.currentTimeMillis();
            for (Map.Entry<String, ?> entry : prefs(c).getAll().entrySet()) {
                if (!entry.getKey().startsWith("timer:")) continue;
                JSONObject row;
                try {
                    row = new JSONObject(entry.getValue().toString());
                    // Disabled rows are not re-armed, including fired one-shots whose notification
                    // is still showing.
                    if (!row.optBoolean("enabled", false)) continue;
                } catch (Exception corrupt) { errored++; continue; }
                try {
                    long trigger = row.getLong("trigger_time_ms");
                    if (trigger <= now + 1000) {
                        // Missed rows advance to the next occurrence without
                        // consuming a repeat from "count"; an absent count stays absent.
                        Integer originalCount = row.has("count") ? row.getInt("count") : null;
                        row.remove("count");
                        // Searching from one second ahead matches the missed test above, so the
                        // new trigger also clears schedule's 500 ms future check.
                        long next = nextTimer(row, now + 1000);
                        if (originalCount != null) row.put("count", originalCount);
                        row.put("missed_recovery_at_ms", now)
                                .put("overdue_notification_emitted", false);
                        // A row restored with a count of 0 or less is finished as well, even when
                        // the repeat rule would produce another date.
                        if (next <= 0 || (originalCount != null && originalCount <= 0)) {
                            row.put("enabled", false).put("restore_state", "missed_or_repeat_finished");
                            save(c, entry.getKey(), row); missed++; continue;
                        }
                        row.put("trigger_time_ms", next);
                    }
                    // A row blocked by notification permission stays enabled with its advanced
                    // trigger, but no alarm is registered for it.
                    if (!notifyAllowed(c) || !c.getSystemService(NotificationManager.class)
                            .areNotificationsEnabled()) {
                        row.put("restore_state", "notification_permission_required")
                                .put("schedule_confirmed", false);
                        save(c, entry.getKey(), row); needsPermission++; continue;
                    }
                    schedule(c, row);
                    row.put("restore_state", "os_schedule_restored").put("schedule_confirmed", true);
                    save(c, entry.getKey(), row); restored++;
                } catch (Exception failed) {
                    // A failed row is marked but stays enabled, so the next restore tries it
                    // again. A corrupt row is counted and left as it is stored.
                    try {
                        row.put("restore_state", "restore_failed").put("schedule_confirmed", false);
                        save(c, entry.getKey(), row);
                    } catch (Exception ignored) {}
                    errored++;
                }
            }
            return summary.put("state", "recovery_checked").put("restored", restored)
                    .put("missed", missed).put("permission_required", needsPermission)
                    .put("failed", errored).put("scope", "app_managed_only")
                    .put("hardware_verified", false);
        } catch (Exception e) {
            try { return summary.put("state", "local_ledger_unavailable"); }
            catch (Exception ignored) { return summary; }
        }
    }

    private static void schedule(Context c, JSONObject row) throws Exception {
        long trigger = row.getLong("trigger_time_ms");
        // The 500 ms margin stops a trigger that is just about to pass from being handed to
        // AlarmManager.
        require(trigger > System.currentTimeMillis() + 500, "timer_must_be_future");
        require(!row.has("count") || row.getInt("count") >= 1, "invalid_repeat_count");
        JSONArray days = row.optJSONArray("days");
        if (days != null) for (int i = 0; i < days.length(); i++)
            require(days.getInt(i) >= 1 && days.getInt(i) <= 7, "invalid_weekday");
        String frequency = row.optString("frequency", "").toUpperCase(Locale.ROOT);
        require(days == null || days.length() == 0 || frequency.isEmpty() || frequency.equals("WEEKLY"),
                "weekdays_require_weekly_repeat");
        if (row.has("until")) {
            String end = row.getString("until");
            ZoneId rowZone = ZoneId.of(row.optString("timezone", ZoneId.systemDefault().getId()));
            // This uses the same end-of-day rule as nextTimer, so both agree on the last allowed
            // trigger.
            long finalInstant = end.length() == 10
                    ? LocalDate.parse(end).plusDays(1).atStartOfDay(rowZone).toInstant().toEpochMilli() - 1
                    : Instant.parse(end).toEpochMilli();
            require(trigger <= finalInstant, "timer_after_repeat_until");
        }
        // Validates zone and repeat fields on a copy before anything is scheduled.
        nextTimer(new JSONObject(row.toString()), trigger);
        AlarmManager am = c.getSystemService(AlarmManager.class);
        // Index 0 with the alarm_id gives one PendingIntent per timer, which cancelTimer rebuilds
        // in order to cancel it.
        PendingIntent pi = eventIntent(c, "timer", row.getString("alarm_id"), 0);
        // From API 31, exact alarms need special access. Without it the alarm is set as inexact,
        // and the row records this in precision.
        boolean exact = Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms();
        if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
        // The anchor is set only the first time, so rescheduled repeats keep their original day of
        // month and time of day.
        if (!row.has("anchor_time_ms")) row.put("anchor_time_ms", trigger);
        row.put("precision", exact ? "exact" : "inexact_without_special_access")
           .put("enabled", true).put("dismissed", false)
           .put("scheduled_at_ms", System.currentTimeMillis());
        save(c, "timer:" + row.getString("alarm_id"), row);
    }

    private static void cancelTimer(Context c, JSONObject row) throws Exception {
        PendingIntent pi = eventIntent(c, "timer", row.getString("alarm_id"), 0);
        c.getSystemService(AlarmManager.class).cancel(pi);
        // The PendingIntent is cancelled as well as the alarm, so it cannot be sent again after
        // the cancel.
        pi.cancel();
        row.put("enabled", false).put("notification_post_requested", false)
           .put("dismissed", true).put("cancelled_at_ms", System.currentTimeMillis());
        save(c, "timer:" + row.getString("alarm_id"), row);
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // The notification id is the alarm_id hash, the same id that postTimer uses.
        nm.cancel(row.getString("alarm_id").hashCode());
    }

    private static JSONObject targetTimer(Context c, JSONObject target, String type)
            throws Exception {
        JSONObject rows = timers(c, type);
        String id = target.optString("alarm_id", target.optString("id", ""));
        if (!id.isEmpty()) {
            require(rows.has(id), "managed_timer_not_found");
            return rows.getJSONObject(id);
        }
        String label = target.optString("message", target.optString("label", ""));
        require(!label.isEmpty(), "timer_id_or_label_required");
        JSONObject match = null;
        for (Iterator<String> it = rows.keys(); it.hasNext(); ) {
            JSONObject v = rows.getJSONObject(it.next());
            if (v.optString("message").equals(label)) {
                require(match == null, "ambiguous_timer_label");
                match = v;
            }
        }
        require(match != null, "managed_timer_not_found");
        return match;
    }

    private static JSONObject alarm(Activity a, String op, JSONObject args) throws Exception {
        String type = op.startsWith("alarm.") ? "ALARM" : "REMINDER";
        if (op.endsWith(".list")) {
            JSONArray out = new JSONArray();
            JSONObject rows = timers(a, type);
            for (Iterator<String> it = rows.keys(); it.hasNext(); ) out.put(rows.getJSONObject(it.next()));
            return result("completed", new JSONObject().put("items", out)
                    .put("scope", "app_managed_only").put("system_clock_inventory_available", false));
        }
        if (op.endsWith(".set")) {
            JSONObject row = new JSONObject(args.toString());
            // The row keeps every argument, so repeat fields such as frequency, days, count and
            // until pass straight to schedule.
            row.put("alarm_id", UUID.randomUUID().toString()).put("type", type)
               .put("trigger_time_ms", timerTime(row))
               .put("message", args.optString("message", "제이 알림"));
            require(row.optString("message").length() <= 300, "timer_message_limit");
            schedule(a, row);
            return result("completed", new JSONObject().put("timer", row)
                    .put("effect", "OS_alarmmanager_intent_scheduled").put("actual_ring_verified", false));
        }
        JSONArray out = new JSONArray();
        if (op.endsWith("dismiss_all")) {
            JSONObject rows = timers(a, type);
            for (Iterator<String> it = rows.keys(); it.hasNext(); ) {
                JSONObject row = rows.getJSONObject(it.next()); cancelTimer(a, row);
                out.put(row.getString("alarm_id"));
            }
            return result("completed", new JSONObject().put("removed_ids", out)
                    .put("removed_count", out.length()).put("scope", "app_managed_only"));
        }
        JSONArray targets = array(args, op.endsWith("update") ? "updates" : "targets",
                op.endsWith("update") ? "updates_json" : "targets_json");
        for (int i = 0; i < targets.length(); i++) {
            JSONObject target = targets.getJSONObject(i), old = targetTimer(a, target, type);
            if (op.endsWith("dismiss")) {
                cancelTimer(a, old); out.put(new JSONObject().put("alarm_id", old.getString("alarm_id"))
                        .put("cancelled", true));
            } else {
                JSONObject row = new JSONObject(old.toString());
                for (Iterator<String> it = target.keys(); it.hasNext(); ) {
                    // Every key except the id fields is copied over, so the stored alarm_id is
                    // kept and the row is saved back under the same key.
                    String k = it.next(); if (!k.equals("alarm_id") && !k.equals("id")) row.put(k, target.get(k));
                }
                if (op.endsWith("snooze")) {
                    int snoozeMinutes = target.optInt("snooze_minutes", 10);
                    require(snoozeMinutes >= 1 && snoozeMinutes <= 1440, "invalid_snooze");
                    // A snooze counts from now, not from the stored trigger.
                    row.put("trigger_time_ms", System.currentTimeMillis() + snoozeMinutes * 60_000L);
                    // Snoozing an exhausted finite repeat re-arms one occurrence;
                    // an absent count stays absent.
                    if (row.has("count") && row.optInt("count", 0) <= 0) row.put("count", 1);
                }
                else if (target.has("hour") || target.has("minute") || target.has("minutes")
                        || target.has("date") || target.has("trigger_at")
                        || target.has("trigger_time_ms") || target.has("timezone") || target.has("days")) {
                    // trigger_time_ms is removed so that timerTime recomputes it. trigger_at is
                    // also dropped unless it is given again, because timerTime would otherwise
                    // prefer the old value over new hour and minute fields.
                    row.remove("trigger_time_ms");
                    if (target.has("trigger_time_ms")) {
                        row.remove("trigger_at");
                        row.put("trigger_time_ms", target.getLong("trigger_time_ms"));
                    } else if (!target.has("trigger_at")) row.remove("trigger_at");
                    row.put("trigger_time_ms", timerTime(row));
                    // Dropping the anchor lets schedule take the new trigger as the anchor for
                    // later repeats.
                    row.remove("anchor_time_ms");
                }
                // This is checked before the old timer is cancelled, so a time in the past leaves
                // the existing timer armed.
                require(row.getLong("trigger_time_ms") > System.currentTimeMillis() + 500,
                        "timer_must_be_future");
                // From here on, the old alarm is gone. If scheduling fails, the result is unknown
                // and the remaining targets are not processed, while targets already handled stay
                // rescheduled.
                cancelTimer(a, old);
                try {
                    schedule(a, row);
                    out.put(new JSONObject().put("alarm_id", row.getString("alarm_id"))
                            .put("rescheduled", true));
                } catch (Exception afterCancel) {
                    out.put(new JSONObject().put("alarm_id", row.getString("alarm_id"))
                            .put("old_cancelled", true).put("new_schedule_confirmed", false));
                    return result("unknown", new JSONObject().put("items", out)
                            .put("partial_effect", true).put("rollback_assumed", false));
                }
            }
        }
        return result("completed", new JSONObject().put("items", out).put("scope", "app_managed_only"));
    }

    private static long nextTimer(JSONObject row, long minimumEpoch) throws Exception {
        // Returns the next occurrence after minimumEpoch, or -1 when the row does not
        // repeat or the repeat has ended. Decrements "count" in the given row.
        String frequency = row.optString("frequency", "").toUpperCase(Locale.ROOT);
        JSONArray days = row.optJSONArray("days");
        if (frequency.isEmpty() && (days == null || days.length() == 0)) return -1;
        if (frequency.isEmpty() && days != null && days.length() > 0) frequency = "WEEKLY";
        require(frequency.isEmpty() || Arrays.asList("DAILY", "WEEKLY", "MONTHLY", "YEARLY")
                .contains(frequency), "unsupported_repeat");
        ZoneId zone = ZoneId.of(row.optString("timezone", ZoneId.systemDefault().getId()));
        // Occurrences take their time of day from the anchor, not from the current trigger. After
        // a snooze, the following occurrence therefore returns to the original time.
        ZonedDateTime anchor = Instant.ofEpochMilli(
                row.optLong("anchor_time_ms", row.getLong("trigger_time_ms"))).atZone(zone);
        ZonedDateTime next = Instant.ofEpochMilli(row.getLong("trigger_time_ms")).atZone(zone);
        int interval = row.optInt("interval", 1);
        require(interval >= 1 && interval <= 1000, "invalid_repeat_interval");
        // count is the number of firings left, including the one just handled. With count 3 a
        // timer fires three times in all, and on the third call this returns -1.
        if (row.has("count")) {
            int remaining = row.getInt("count") - 1;
            row.put("count", remaining);
            if (remaining <= 0) return -1;
        }
        boolean byDay = days != null && days.length() > 0;
        // The search is bounded at 4000 steps. If no date qualifies within that bound, the repeat
        // is treated as ended.
        for (int guard = 0; guard < 4000; guard++) {
            LocalDate d = next.toLocalDate();
            // With weekdays, the search steps one day at a time and the checks below reject days
            // not in the list. Frequency and interval then matter only for the week test.
            if (byDay) d = d.plusDays(1);
            else if (frequency.equals("MONTHLY")) {
                // The anchor's day of month is reused every time, not the previous result. An
                // anchor on day 31 gives the 28th or 29th in February and day 31 again in March.
                YearMonth month = YearMonth.from(d).plusMonths(interval);
                d = month.atDay(Math.min(anchor.getDayOfMonth(), month.lengthOfMonth()));
            } else if (frequency.equals("YEARLY")) {
                // Yearly repeats keep the anchor's month and day. A leap-day anchor falls on the
                // 28th of that month in other years.
                YearMonth month = YearMonth.of(d.getYear() + interval, anchor.getMonthValue());
                d = month.atDay(Math.min(anchor.getDayOfMonth(), month.lengthOfMonth()));
            } else d = d.plusDays(frequency.equals("WEEKLY") ? 7L * interval : interval);
            next = ZonedDateTime.of(d, anchor.toLocalTime(), zone);
            // Candidates at or before minimumEpoch are skipped, so the loop walks forward past
            // missed occurrences.
            if (next.toInstant().toEpochMilli() <= minimumEpoch) continue;
            if (byDay && !hasDay(days, next.getDayOfWeek().getValue())) continue;
            if (byDay && frequency.equals("WEEKLY")) {
                LocalDate week = next.toLocalDate().with(TemporalAdjusters
                        .previousOrSame(DayOfWeek.MONDAY));
                LocalDate base = anchor.toLocalDate().with(TemporalAdjusters
                        .previousOrSame(DayOfWeek.MONDAY));
                // With interval 2, only weeks an even number of Mondays away from the anchor's
                // week qualify.
                if (ChronoUnit.WEEKS.between(base, week) % interval != 0) continue;
            }
            if (row.has("until")) {
                String end = row.getString("until");
                // A ten-character until is a yyyy-MM-dd day and ends at its last millisecond in
                // the row's zone. Any other value must parse as an ISO instant.
                long endEpoch = end.length() == 10
                        ? LocalDate.parse(end).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1
                        : Instant.parse(end).toEpochMilli();
                if (next.toInstant().toEpochMilli() > endEpoch) return -1;
            }
            return next.toInstant().toEpochMilli();
        }
        return -1;
    }

    private static boolean hasDay(JSONArray days, int value) throws Exception {
        for (int i = 0; i < days.length(); i++) if (days.getInt(i) == value) return true;
        return false;
    }

    private static void postTimer(Context c, JSONObject row) throws Exception {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        boolean alarm = row.optString("type").equals("ALARM");
        String channelId = alarm ? "jay-native-alarms" : "jay-native-reminders";
        NotificationChannel channel = new NotificationChannel(channelId,
                alarm ? "제이 알람" : "제이 예약 알림",
                NotificationManager.IMPORTANCE_HIGH);
        AudioAttributes sound = new AudioAttributes.Builder()
                .setUsage(alarm ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_NOTIFICATION_EVENT).build();
        channel.setSound(RingtoneManager.getDefaultUri(alarm ? RingtoneManager.TYPE_ALARM
                : RingtoneManager.TYPE_NOTIFICATION), sound);
        // Creating a channel that already exists keeps the user's settings for it, so repeated
        // calls do not reset its sound or importance.
        nm.createNotificationChannel(channel);
        // The request code matches the notification id, so each alarm reuses one content
        // PendingIntent.
        PendingIntent open = PendingIntent.getActivity(c, row.getString("alarm_id").hashCode(),
                c.getPackageManager().getLaunchIntentForPackage(c.getPackageName()),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(c, channelId)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(alarm ? "제이 알람" : "제이 알림")
                .setContentText(row.optString("message", "예약한 시간입니다."))
                .setCategory(alarm ? Notification.CATEGORY_ALARM : Notification.CATEGORY_REMINDER)
                .setContentIntent(open).setAutoCancel(true).build();
        nm.notify(row.getString("alarm_id").hashCode(), n);
    }

    public static final class EventReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent intent) {
            // Boot and package replacement both re-arm timers and geofences from the ledger.
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                    || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
                JayNativeDeviceCommands.restoreOnStartup(c);
                return;
            }
            if ("kr.jay.assistant.GEO_EVENT_V2".equals(intent.getAction())) {
                JayGeoLedger.onTransition(c, intent);
                return;
            }
            if (!ACTION.equals(intent.getAction())) return;
            // Any failure is swallowed so that a bad broadcast cannot crash the receiver, and the
            // row stays as it was last saved.
            try {
                String event = intent.getStringExtra("event"), id = intent.getStringExtra("id");
                int index = intent.getIntExtra("index", 0);
                // The id must be 1 to 80 letters, digits, underscores or hyphens, which the UUIDs
                // used here satisfy.
                require(id != null && id.matches("[A-Za-z0-9_-]{1,80}"), "invalid_event");
                // This holds the class lock, the same one restoreOnStartup takes, so two reports
                // for one attempt cannot interleave their read and write of the row.
                if (event.equals("sms_sent") || event.equals("sms_delivered")) synchronized (JayNativeDeviceCommands.class) {
                    JSONObject row = JayNativeDeviceCommands.saved(c, "sms:" + id);
                    require(row.has("attempt_id"), "unknown_sms_attempt");
                    String lane = event.equals("sms_sent") ? "sent_results" : "delivery_results";
                    JSONObject results = row.getJSONObject(lane);
                    boolean ok = getResultCode() == Activity.RESULT_OK;
                    if (event.equals("sms_delivered")) {
                        byte[] pdu = intent.getByteArrayExtra("pdu");
                        SmsMessage message = pdu == null ? null
                                : SmsMessage.createFromPdu(pdu, intent.getStringExtra("format"));
                        // A delivery report counts as accepted only when the PDU it carries has a
                        // complete status. The broadcast result code is still stored, but it does
                        // not decide this lane.
                        ok = message != null && message.getStatus() == Telephony.Sms.STATUS_COMPLETE;
                    }
                    results.put(String.valueOf(index), new JSONObject()
                            .put("accepted", ok).put("os_result_code", getResultCode()));
                    row.put(lane, results);
                    // Confirmation needs a result for every expected index, and all of them must
                    // be accepted. A later failing report for the same index overwrites an earlier
                    // success and turns the flag back to false.
                    boolean complete = results.length() == row.getInt("parts_expected");
                    Iterator<String> it = results.keys();
                    while (complete && it.hasNext())
                        complete = results.getJSONObject(it.next()).optBoolean("accepted");
                    row.put(event.equals("sms_sent") ? "carrier_submission_confirmed"
                            : "delivery_confirmed", complete);
                    JayNativeDeviceCommands.save(c, "sms:" + id, row);
                } else if (event.equals("timer")) {
                    JSONObject row = JayNativeDeviceCommands.saved(c, "timer:" + id);
                    // Broadcasts for a row that was cancelled, or rescheduled more than a second
                    // ahead, are ignored, so a stale alarm does not post a second notification.
                    if (!row.optBoolean("enabled", false)) return;
                    if (row.optLong("trigger_time_ms", Long.MAX_VALUE)
                            > System.currentTimeMillis() + 1000) return;
                    if (!JayNativeDeviceCommands.notifyAllowed(c) || !c.getSystemService(NotificationManager.class)
                            .areNotificationsEnabled()) {
                        row.put("restore_state", "notification_permission_required")
                                .put("notification_post_requested", false);
                        JayNativeDeviceCommands.save(c, "timer:" + id, row);
                        return;
                    }
                    JayNativeDeviceCommands.postTimer(c, row);
                    row.put("last_trigger_at_ms", System.currentTimeMillis())
                       .put("notification_post_requested", true);
                    // The next occurrence is searched from now rather than from the old trigger,
                    // so a late broadcast skips occurrences that have already passed. schedule
                    // saves the row itself; only a finished row needs the explicit save below.
                    long next = JayNativeDeviceCommands.nextTimer(row, System.currentTimeMillis());
                    if (next > 0) {
                        row.put("trigger_time_ms", next);
                        JayNativeDeviceCommands.schedule(c, row);
                    }
                    else {
                        row.put("enabled", false);
                        JayNativeDeviceCommands.save(c, "timer:" + id, row);
                    }
                } else if (event.equals("geofence")) {
                    JSONObject row = JayNativeDeviceCommands.saved(c, "geofence:" + id);
                    if (!row.has("geofence_id")) return;
                    row.put("last_event_inside", intent.getBooleanExtra("entering", false))
                       .put("last_event_at_ms", System.currentTimeMillis())
                       .put("platform_event_verified", true);
                    JayNativeDeviceCommands.save(c, "geofence:" + id, row);
                }
            } catch (Exception ignored) {}
        }
    }
}
