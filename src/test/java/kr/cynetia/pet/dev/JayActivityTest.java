package kr.cynetia.pet.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import kr.cynetia.pet.dev.stubs.JayServerStub;

import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: JayActivity against the Jay server stand-in, as a person uses it. */
public class JayActivityTest extends JayPhoneTest {
    private static final String ORIGIN = "https://jay-node-1.tailnet.example:18488";
    private JayServerStub server;
    private ActivityController<JayActivity> controller;

    @Before public void start() throws Exception {
        server = new JayServerStub("owner-secret");
    }

    @After public void stop() {
        if (controller != null) controller.pause().stop().destroy();
        server.close();
    }

    private JayActivity connect(String origin, String credential) {
        controller = Robolectric.buildActivity(JayActivity.class).setup();
        JayActivity started = controller.get();
        ((EditText) started.getWindow().getDecorView().findViewWithTag("origin")).setText(origin);
        ((EditText) started.getWindow().getDecorView().findViewWithTag("credential")).setText(credential);
        started.getWindow().getDecorView().findViewWithTag("connect").performClick();
        return started;
    }

    private String status(JayActivity started) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String text = ((TextView) started.getWindow().getDecorView().findViewWithTag("status")).getText().toString();
            if (!text.endsWith("…")) return text;
            Thread.sleep(25);
        }
        throw new AssertionError("still connecting");
    }

    private JSONObject await(Predicate<JSONObject> wanted) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (JSONObject e : server.events) if (wanted.test(e)) return e;
            Thread.sleep(25);
        }
        throw new AssertionError("no such event in " + server.events);
    }

    private JSONObject answer(String op, String args) throws Exception {
        String id = server.queue(op, new JSONObject(args));
        return await(e -> id.equals(e.optString("command_id")) && (e.has("receipt") || e.has("error")));
    }

    @Test public void refusesUntrustedOriginsBlankAndWrongCredentials() throws Exception {
        assertTrue(status(connect("http://jay-node-1.tailnet.example:18488", "owner-secret")).contains("Invalid Jay HTTPS origin"));
        assertTrue(status(connect("https://jay-node-1.tailnet.example:443", "owner-secret")).contains("Untrusted Jay server"));
        assertTrue(status(connect(ORIGIN, "  ")).contains("credential required"));
        assertEquals(0, JayBackground.generation(a));
        assertTrue(status(connect(ORIGIN, "wrong")).contains("(401)"));
        try {
            JaySessionTransport.api(a, JaySessionTransport.snapshot(a), "/v2/ops/account", null);
            throw new AssertionError("a wrong credential passed");
        } catch (Exception refused) {
            assertEquals(401, ((JaySessionTransport.Failure) refused).getStatus());
            assertEquals("invalid_credential", ((JaySessionTransport.Failure) refused).getCode());
        }
    }

    private android.app.AlertDialog dialog() throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            android.app.AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            if (shown != null && shown.isShowing()) return shown;
            Thread.sleep(25);
        }
        throw new AssertionError("no dialog");
    }

    @Test public void connectedItShowsTheAppPostsCapabilitiesAndRunsCommands() throws Exception {
        JayActivity started = connect(ORIGIN, "owner-secret");
        JSONObject caps = await(e -> e.has("capabilities"));
        assertTrue(caps.getJSONArray("capabilities").toString().contains("network.state"));
        assertTrue(caps.getJSONObject("permission_state").getBoolean("read_sms"));
        WebView web = (WebView) ((ViewGroup) started.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(ORIGIN + "/", shadowOf(web).getLastLoadedUrl());
        assertEquals("completed", answer("network.state", "{}").getJSONObject("receipt").getString("state"));
        assertEquals("invalid_attempt_id", answer("sms.status", "{'attempt_id': ' '}").getString("error"));
        String declined = server.queue("alarm.dismiss_all", new JSONObject());
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("user_declined", await(e -> declined.equals(e.optString("command_id"))).getString("error"));
        String approved = server.queue("alarm.dismiss_all", new JSONObject());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(0, await(e -> approved.equals(e.optString("command_id"))).getJSONObject("receipt")
                .getJSONObject("details").getInt("removed_count"));
    }

    @Test public void anUnavailableOpAsksForItsPermission() throws Exception {
        shadowOf(a.getApplication()).denyPermissions(Manifest.permission.READ_CALL_LOG);
        JayActivity started = connect(ORIGIN, "owner-secret");
        assertEquals("permission_or_capability_unavailable", answer("calllog.search", "{}").getString("error"));
        assertEquals(Manifest.permission.READ_CALL_LOG, shadowOf(started).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test public void photosUploadPostsTheBytesAndRecordsTheArtifact() throws Exception {
        seed("{'content://media/external/images/media': [{'_id': 7, '_display_name': 'beach.jpg', 'mime_type': 'image/jpeg',"
                + " '_size': 5, 'bytes_base64': 'aGVsbG8='}]}");
        connect(ORIGIN, "owner-secret");
        String id = server.queue("photos.upload", new JSONObject("{'photo_ids': ['7']}"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JSONObject upload = await(e -> id.equals(e.optString("command_id")) && e.has("upload"));
        assertEquals("aGVsbG8=", upload.getJSONObject("upload").getString("data_base64"));
        JSONObject status = answer("photos.upload_status", "{'attempt_id': '" + upload.getString("attempt_id") + "'}")
                .getJSONObject("receipt").getJSONObject("details").getJSONObject("upload");
        assertEquals("uploaded", status.getString("state"));
        assertEquals(5, status.getJSONArray("artifacts").getJSONObject(0).getInt("size"));
    }
}
