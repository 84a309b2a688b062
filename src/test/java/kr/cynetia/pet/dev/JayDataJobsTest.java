package kr.cynetia.pet.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import kr.cynetia.pet.dev.stubs.StubPhone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The jobs that read and write the phone's providers, each through JayNativeDeviceCommands.execute. */
public class JayDataJobsTest extends JayPhoneTest {
    private static final String DATA = "content://com.android.contacts/data";

    private void contact(int id, String name, String mime, String value) throws Exception {
        seed("{'content://com.android.contacts/raw_contacts': [{'_id': " + id + "}], '" + DATA + "': ["
                + "{'raw_contact_id': " + id + ", 'mimetype': 'vnd.android.cursor.item/name', 'data1': '" + name + "'},"
                + "{'raw_contact_id': " + id + ", 'mimetype': '" + mime + "', 'data1': '" + value + "'}]}");
    }

    private String names(JSONObject details) throws Exception {
        JSONArray items = details.getJSONArray("items");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < items.length(); i++) out.append(items.getJSONObject(i).getString("name")).append(';');
        return out.toString();
    }

    @Test public void contactsSearchRanksNamesBeforeFieldsAndDropsTheRest() throws Exception {
        contact(1, "김민수", "vnd.android.cursor.item/phone_v2", "010-5555-0100");
        contact(2, "Bob", "vnd.android.cursor.item/note", "met at the cafe");
        contact(3, "Café Lee", "vnd.android.cursor.item/email_v2", "lee@example.com");
        contact(4, "Jon Smith", "vnd.android.cursor.item/email_v2", "jon@example.com");
        assertEquals("Café Lee;Bob;", names(run("contacts.search", "{'query': 'cafe'}")));
        assertEquals("김민수;", names(run("contacts.search", "{'query': 'ㄱㅁㅅ'}")));
        assertEquals("김민수;", names(run("contacts.search", "{'query': '5550100'}")));
        // A typo ranks after a field match: "jhon" is one edit from Jon, and no field holds it.
        assertEquals("Jon Smith;", names(run("contacts.search", "{'query': 'jhon'}")));
    }

    @Test public void contactsCreateUpdateDelete() throws Exception {
        run("contacts.create", "{'contacts': [{'display_name': '박지은', 'phone_number': '010-1234-5678',"
                + " 'organization': '제이', 'job_title': 'PM'}]}");
        JSONObject found = run("contacts.search", "{'query': '박지은'}").getJSONArray("items").getJSONObject(0);
        String id = found.getString("contact_id");
        assertEquals("[\"010-1234-5678\"]", found.getJSONArray("phones").toString());
        run("contacts.update", "{'updates': [{'contact_id': '" + id + "', 'phone_number': '010-9999-0000', 'job_title': 'Lead'}]}");
        found = run("contacts.search", "{'query': '박지은'}").getJSONArray("items").getJSONObject(0);
        assertEquals("[\"010-9999-0000\"]", found.getJSONArray("phones").toString());
        try (Cursor c = a.getContentResolver().query(Uri.parse(DATA), new String[] {"data1", "data4"},
                "mimetype='vnd.android.cursor.item/organization'", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("제이/Lead", c.getString(0) + "/" + c.getString(1));
            assertEquals(1, c.getCount());
        }
        run("contacts.delete", "{'targets': [{'contact_id': '" + id + "'}]}");
        assertEquals(0, run("contacts.search", "{'query': '박지은'}").getJSONArray("items").length());
        assertEquals("contact_not_found", error("contacts.delete", "{'targets': [{'contact_id': '" + id + "'}]}"));
    }

    @Test public void recipientByContactIdNeedsOneNumberOrAChosenOne() throws Exception {
        contact(1, "김민수", "vnd.android.cursor.item/phone_v2", "010-5555-0100");
        JSONObject args = JayNativeDeviceCommands.prepareRecipient(a, "sms.send", new JSONObject("{'contact_id': '1', 'body': 'hi'}"));
        assertEquals("01055550100", args.getString("to"));
        seed("{'" + DATA + "': [{'raw_contact_id': 1, 'mimetype': 'vnd.android.cursor.item/phone_v2', 'data1': '010-5555-0199'}]}");
        try {
            JayNativeDeviceCommands.prepareRecipient(a, "phone.call", new JSONObject("{'contact_id': '1'}"));
            throw new AssertionError("two numbers passed");
        } catch (IllegalArgumentException e) {
            assertEquals("multiple_or_no_phone_numbers_choose_exact_number", e.getMessage());
        }
        args = JayNativeDeviceCommands.prepareRecipient(a, "phone.call", new JSONObject("{'contact_id': '1', 'number': '010-5555-0199'}"));
        run("phone.call", args.toString());
        assertEquals("tel:01055550199", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test public void callLogPhoneAndDeviceState() throws Exception {
        seed("{'content://call_log/calls': [{'number': '01055550100', 'name': '김민수', 'date': 2, 'duration': 30, 'type': 1},"
                + "{'number': '0212345678', 'name': '회사', 'date': 1, 'duration': 5, 'type': 2}]}");
        JSONArray calls = run("calllog.search", "{'query': '김민'}").getJSONArray("items");
        assertEquals(1, calls.length());
        assertEquals("01055550100", calls.getJSONObject(0).getString("number"));
        assertEquals(45, run("battery.state", "{}").getInt("level"));
        assertTrue(run("network.state", "{}").getBoolean("connected"));
        run("phone.call", "{'number': '010 5555-0100'}");
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:01055550100", call.getAction() + " " + call.getDataString());
        assertEquals("literal_phone_number_required", error("phone.call", "{'number': '*#06#'}"));
    }

    @Test public void calendarEventsRemindersAndOccurrences() throws Exception {
        seed("{'content://com.android.calendar/calendars': [{'_id': 1, 'calendar_displayName': '개인'}]}");
        long day = 86_400_000L, start = 1_900_000_000_000L;
        JSONObject made = run("calendar.event.insert", "{'title': '치과', 'start_ms': " + start + ", 'end_ms': " + (start + 3_600_000)
                + ", 'reminder_minutes': 30, 'attendees': ['lee@example.com']}");
        long id = made.getLong("event_id");
        String window = "'start_ms': " + (start - day) + ", 'end_ms': " + (start + day);
        JSONObject listed = run("calendar.events.list", "{" + window + "}").getJSONArray("items").getJSONObject(0);
        assertEquals(id + "#" + start, listed.getString("event_id"));
        assertEquals("lee@example.com", listed.getJSONArray("attendees").getJSONObject(0).getString("attendeeEmail"));
        assertEquals(0, run("calendar.events.list", "{'start_ms': " + (start + 2 * day) + ", 'end_ms': " + (start + 3 * day) + "}")
                .getJSONArray("items").length());
        run("calendar.reminders.set", "{'reminders': [{'event_id': '" + id + "', 'minutes_before': 10}]}");
        JSONArray reminders = run("calendar.reminders.list", "{'targets': [{'event_id': '" + id + "'}]}")
                .getJSONArray("items").getJSONObject(0).getJSONArray("reminders");
        // The new reminder replaced the one given at insert.
        assertEquals(1, reminders.length());
        assertEquals(10, reminders.getJSONObject(0).getInt("minutes"));
        assertEquals(1, run("calendar.reminders.remove", "{'targets': [{'event_id': '" + id + "', 'minutes_before': 10}]}")
                .getJSONArray("items").getJSONObject(0).getInt("removed_count"));
        run("calendar.events.update", "{'updates': [{'event_id': '" + id + "', 'title': '치과 검진'}]}");
        assertEquals("치과 검진", run("calendar.events.list", "{" + window + "}").getJSONArray("items").getJSONObject(0).getString("title"));
        run("calendar.events.delete", "{'targets': [{'event_id': '" + id + "'}]}");
        assertEquals("event_not_found", error("calendar.events.update", "{'updates': [{'event_id': '" + id + "', 'title': 'x'}]}"));
        // One occurrence of a weekly series changes through an exception row; the series stays.
        long series = run("calendar.event.insert", "{'title': '회의', 'start_ms': " + start + ", 'rrule': 'FREQ=WEEKLY'}").getLong("event_id");
        run("calendar.events.update", "{'updates': [{'event_id': '" + series + "#" + start + "', 'title': '회의 (이동)',"
                + " 'start_ms': " + (start + 7_200_000) + ", 'end_ms': " + (start + 10_800_000) + "}]}");
        JSONArray items = run("calendar.events.list", "{" + window + "}").getJSONArray("items");
        assertEquals(1, items.length());
        assertEquals("회의 (이동)", items.getJSONObject(0).getString("title"));
        assertEquals("event_end_must_follow_start", error("calendar.event.insert", "{'title': 'x', 'start_ms': 5, 'end_ms': 5}"));
    }

    @Test public void smsListAttachmentsAndDraft() throws Exception {
        seed("{'content://sms': [{'address': '01055550100', 'body': '도착했어요', 'date': 5, 'type': 1}],"
                + "'content://mms': [{'_id': 3, 'date': 6, 'sub': '사진'}],"
                + "'content://mms/part': [{'_id': 8, 'mid': 3, 'ct': 'application/smil', 'name': 'smil.xml'},"
                + "{'_id': 9, 'mid': 3, 'ct': 'image/png', 'name': 'a.png', 'bytes_base64': 'aGVsbG8='},"
                + "{'_id': 10, 'mid': 3, 'ct': 'text/plain', 'cl': 'note.txt'}]}");
        JSONObject listed = run("sms.list", "{'query': '도착'}");
        assertEquals("도착했어요", listed.getJSONArray("sms").getJSONObject(0).getString("body"));
        JSONArray attachments = listed.getJSONArray("mms").getJSONObject(0).getJSONArray("attachments");
        // A part without a name goes by its content location.
        assertEquals("[{\"attachment_id\":\"9\",\"mime\":\"image\\/png\",\"name\":\"a.png\"},"
                + "{\"attachment_id\":\"10\",\"mime\":\"text\\/plain\",\"name\":\"note.txt\"}]", attachments.toString());
        JSONObject item = run("sms.attachments.get", "{'attachment_ids': ['9']}").getJSONArray("upload_items").getJSONObject(0);
        assertEquals("hello", new String(JayNativeDeviceCommands.openUpload(a, item.getString("uri")).readAllBytes(), "UTF-8"));
        assertEquals("note.txt", run("sms.attachments.get", "{'attachment_ids': ['10']}").getJSONArray("upload_items")
                .getJSONObject(0).getString("name"));
        assertEquals("mms_part_not_found", error("sms.attachments.get", "{'attachment_ids': ['99']}"));
        run("sms.draft", "{'to': '010-5555-0100', 'body': '초안'}");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent compose = shadowOf(a).getNextStartedActivity();
        assertEquals("smsto:01055550100 초안", compose.getDataString() + " " + compose.getStringExtra("sms_body"));
    }

    @Test public void smsSendIsConfirmedOnlyWhenEveryPartIsAccepted() throws Exception {
        String body = "긴 메시지".repeat(20);
        String attempt = run("sms.send", "{'to': '010-5555-0100', 'body': '" + body + "'}").getString("attempt_id");
        assertEquals(2, StubPhone.Carrier.reportAll(a, 0));
        ShadowLooper.idleMainLooper();
        JSONObject status = run("sms.status", "{'attempt_id': '" + attempt + "'}").getJSONObject("attempt");
        assertTrue(status.getBoolean("carrier_submission_confirmed") && status.getBoolean("delivery_confirmed"));
        attempt = run("sms.send", "{'recipients': ['01055550100', '+821055550101'], 'body': 'hi'}").getString("attempt_id");
        // A failed delivery status (TP-Status 0x40) keeps delivery unconfirmed while sending is.
        StubPhone.Carrier.reportAll(a, 0x40);
        ShadowLooper.idleMainLooper();
        status = run("sms.status", "{'attempt_id': '" + attempt + "'}").getJSONObject("attempt");
        assertEquals(2, status.getInt("parts_expected"));
        assertTrue(status.getBoolean("carrier_submission_confirmed"));
        assertFalse(status.getBoolean("delivery_confirmed"));
        assertEquals("literal_phone_number_required", error("sms.send", "{'to': 'mom', 'body': 'hi'}"));
        // A phone on Android 11 (API 30) sends too, and its delivery report can carry the PDU.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            attempt = run("sms.send", "{'to': '01055550100', 'body': 'hi'}").getString("attempt_id");
            StubPhone.Carrier.reportAll(a, 0);
            ShadowLooper.idleMainLooper();
            status = run("sms.status", "{'attempt_id': '" + attempt + "'}").getJSONObject("attempt");
            assertTrue(status.getBoolean("delivery_confirmed"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test public void photosSearchUploadAndSizeLimit() throws Exception {
        seed("{'content://media/external/images/media': [{'_id': 7, '_display_name': 'beach.jpg', 'mime_type': 'image/jpeg',"
                + " '_size': 5, 'date_added': 1, 'bytes_base64': 'aGVsbG8='}, {'_id': 8, '_display_name': 'huge.jpg',"
                + " 'mime_type': 'image/jpeg', '_size': 20971521, 'date_added': 2}]}");
        JSONArray found = run("photos.search", "{'query': 'beach'}").getJSONArray("items");
        assertEquals("7", found.getJSONObject(0).getString("photo_id"));
        JSONObject upload = run("photos.upload", "{'photo_ids': ['7']}");
        assertEquals("awaiting_upload", run("photos.upload_status", "{'attempt_id': '" + upload.getString("attempt_id") + "'}")
                .getJSONObject("upload").getString("state"));
        assertEquals("photo_size_limit", error("photos.upload", "{'photo_ids': ['8']}"));
        assertEquals("photo_not_found", error("photos.upload", "{'photo_ids': ['9']}"));
    }
}
