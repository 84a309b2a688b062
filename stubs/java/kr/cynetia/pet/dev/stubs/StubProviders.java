package kr.cynetia.pet.dev.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * Stand-ins for the phone's own content providers, which Robolectric lacks: plain SQLite tables
 * with only the URIs and columns the app uses. The calendar's instances list each event once at
 * its start; no recurrence rule is expanded.
 */
public abstract class StubProviders extends ContentProvider {
    private final Map<String, String> tables;
    private final String[] schema;
    private SQLiteDatabase db;

    /** tables maps a URI path (its id left off) to "readTable" or "readView|writeTable". */
    StubProviders(Map<String, String> tables, String... schema) {
        this.tables = tables;
        this.schema = schema;
    }

    public static void registerAll() {
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        Robolectric.setupContentProvider(Calls.class, "call_log");
        Robolectric.setupContentProvider(Calendar.class, "com.android.calendar");
        Robolectric.setupContentProvider(Sms.class, "sms");
        Robolectric.setupContentProvider(Mms.class, "mms");
        Robolectric.setupContentProvider(Media.class, "media");
    }

    /** Inserts the rows given by URI; a column named x_base64 is stored as the bytes of x. */
    public static void seed(ContentResolver resolver, JSONObject rows) throws Exception {
        for (Iterator<String> uris = rows.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            JSONArray list = rows.getJSONArray(uri);
            for (int i = 0; i < list.length(); i++) {
                JSONObject row = list.getJSONObject(i);
                ContentValues values = new ContentValues();
                for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object v = row.get(key);
                    if (key.endsWith("_base64"))
                        values.put(key.substring(0, key.length() - 7), Base64.decode(v.toString(), Base64.DEFAULT));
                    else if (v instanceof Number) values.put(key, ((Number) v).longValue());
                    else if (v instanceof Boolean) values.put(key, (Boolean) v ? 1 : 0);
                    else values.put(key, v.toString());
                }
                resolver.insert(Uri.parse(uri), values);
            }
        }
    }

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String statement : schema) db.execSQL(statement);
        return true;
    }

    private String table(Uri uri, boolean write) {
        List<String> path = new ArrayList<>(uri.getPathSegments());
        if (!path.isEmpty() && path.get(0).equals("instances")) path = path.subList(0, 1);
        else if (!path.isEmpty() && path.get(path.size() - 1).matches("[0-9]+")) path.remove(path.size() - 1);
        String names = tables.get(String.join("/", path));
        if (names == null) throw new IllegalArgumentException("Unknown URI " + uri);
        String[] split = names.split("\\|");
        return write ? split[split.length - 1] : split[0];
    }

    private static String where(Uri uri, String selection) {
        List<String> path = uri.getPathSegments();
        String own = !path.isEmpty() && path.get(0).equals("instances") ? "begin <= CAST(? AS INTEGER) AND \"end\" >= CAST(? AS INTEGER)"
                : !path.isEmpty() && path.get(path.size() - 1).matches("[0-9]+") ? "_id = ?" : null;
        if (own == null) return selection;
        return selection == null || selection.isEmpty() ? own : "(" + selection + ") AND " + own;
    }

    private static String[] whereArgs(Uri uri, String[] args) {
        List<String> path = uri.getPathSegments();
        List<String> out = new ArrayList<>(args == null ? List.of() : Arrays.asList(args));
        if (!path.isEmpty() && path.get(0).equals("instances")) {
            out.add(path.get(3));
            out.add(path.get(2));
        } else if (!path.isEmpty() && path.get(path.size() - 1).matches("[0-9]+")) out.add(path.get(path.size() - 1));
        return out.toArray(new String[0]);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return db.query(table(uri, false), projection, where(uri, selection), whereArgs(uri, args), null, null, sort);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        long id = db.insertOrThrow(table(uri, true), null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri, true), values, where(uri, selection), whereArgs(uri, args));
    }

    /**
     * Rows are removed outright here, and for raw contacts a trigger drops their data as well,
     * unlike the Contacts provider, which on a delete from an app only sets the raw contact's
     * deleted flag and leaves the removal to the sync adapter.
     */
    @Override public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri, true), where(uri, selection), whereArgs(uri, args));
    }

    /**
     * This gives null for every URI, unlike the platform providers, which return a MIME type for
     * the URIs they serve.
     */
    @Override public String getType(Uri uri) {
        return null;
    }

    /** Serves the stored bytes of one row, as the phone serves a photo or an MMS part. */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[] {"bytes"}, null, null, null)) {
            if (c == null || !c.moveToFirst() || c.isNull(0)) throw new FileNotFoundException(uri.toString());
            File file = File.createTempFile("stub-provider", ".bin");
            file.deleteOnExit();
            Files.write(file.toPath(), c.getBlob(0));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    public static final class Contacts extends StubProviders {
        public Contacts() {
            super(Map.of("raw_contacts", "raw_contacts", "data", "data_v|data", "data/phones", "phones"),
                    "CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY, contact_id INTEGER, deleted INTEGER DEFAULT 0,"
                            + " account_name TEXT, account_type TEXT)",
                    "CREATE TABLE data(_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT,"
                            + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT)",
                    // A new raw contact is a contact of its own; deleting it takes its data along.
                    "CREATE TRIGGER raw_contact_new AFTER INSERT ON raw_contacts WHEN NEW.contact_id IS NULL"
                            + " BEGIN UPDATE raw_contacts SET contact_id = NEW._id WHERE _id = NEW._id; END",
                    "CREATE TRIGGER raw_contact_gone AFTER DELETE ON raw_contacts"
                            + " BEGIN DELETE FROM data WHERE raw_contact_id = OLD._id; END",
                    "CREATE VIEW data_v AS SELECT d.*, r.contact_id AS contact_id, (SELECT n.data1 FROM data n"
                            + " WHERE n.raw_contact_id = d.raw_contact_id AND n.mimetype = 'vnd.android.cursor.item/name'"
                            + " LIMIT 1) AS display_name FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id"
                            + " WHERE r.deleted = 0",
                    "CREATE VIEW phones AS SELECT * FROM data_v WHERE mimetype = 'vnd.android.cursor.item/phone_v2'");
        }
    }

    public static final class Calls extends StubProviders {
        public Calls() {
            super(Map.of("calls", "calls"), "CREATE TABLE calls(_id INTEGER PRIMARY KEY, number TEXT, name TEXT,"
                    + " date INTEGER, duration INTEGER, type INTEGER)");
        }
    }

    public static final class Calendar extends StubProviders {
        public Calendar() {
            super(Map.of("calendars", "calendars", "events", "events", "reminders", "reminders",
                            "attendees", "attendees", "instances", "instances"),
                    "CREATE TABLE calendars(_id INTEGER PRIMARY KEY, calendar_displayName TEXT, account_name TEXT,"
                            + " calendar_access_level INTEGER DEFAULT 700, visible INTEGER DEFAULT 1,"
                            + " sync_events INTEGER DEFAULT 1)",
                    "CREATE TABLE events(_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT,"
                            + " eventLocation TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT, eventTimezone TEXT,"
                            + " allDay INTEGER DEFAULT 0, rrule TEXT, deleted INTEGER DEFAULT 0, original_id INTEGER,"
                            + " originalInstanceTime INTEGER, originalAllDay INTEGER, eventStatus INTEGER)",
                    "CREATE TABLE reminders(_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)",
                    "CREATE TABLE attendees(_id INTEGER PRIMARY KEY, event_id INTEGER, attendeeName TEXT,"
                            + " attendeeEmail TEXT, attendeeStatus INTEGER, attendeeType INTEGER,"
                            + " attendeeRelationship INTEGER)",
                    // Each event once, at its start, unless an exception row replaces that occurrence; a
                    // cancelled event shows none. An event with a duration instead of an end is an hour long.
                    "CREATE VIEW instances AS SELECT _id AS event_id, title, description, eventLocation,"
                            + " dtstart AS begin, COALESCE(dtend, dtstart + 3600000) AS \"end\", calendar_id"
                            + " FROM events e WHERE deleted = 0 AND eventStatus IS NOT 2 AND NOT EXISTS (SELECT 1"
                            + " FROM events x WHERE x.original_id = e._id AND x.originalInstanceTime = e.dtstart)");
        }
    }

    public static final class Sms extends StubProviders {
        public Sms() {
            super(Map.of("", "sms"), "CREATE TABLE sms(_id INTEGER PRIMARY KEY, address TEXT, body TEXT,"
                    + " date INTEGER, type INTEGER)");
        }
    }

    public static final class Mms extends StubProviders {
        public Mms() {
            super(Map.of("", "pdu", "part", "part"),
                    "CREATE TABLE pdu(_id INTEGER PRIMARY KEY, date INTEGER, sub TEXT)",
                    "CREATE TABLE part(_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, name TEXT, cl TEXT, bytes BLOB)");
        }
    }

    public static final class Media extends StubProviders {
        public Media() {
            super(Map.of("external/images/media", "images"), "CREATE TABLE images(_id INTEGER PRIMARY KEY,"
                    + " _display_name TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER, bytes BLOB)");
        }
    }
}
