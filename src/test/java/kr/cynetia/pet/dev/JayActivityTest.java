package kr.cynetia.pet.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import kr.cynetia.pet.dev.stubs.JayServerStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class JayActivityTest {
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
        JayActivity a = controller.get();
        ((EditText) a.getWindow().getDecorView().findViewWithTag("origin")).setText(origin);
        ((EditText) a.getWindow().getDecorView().findViewWithTag("credential")).setText(credential);
        a.getWindow().getDecorView().findViewWithTag("connect").performClick();
        return a;
    }

    private JSONObject await(Predicate<JSONObject> wanted) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (JSONObject e : server.events) if (wanted.test(e)) return e;
            Thread.sleep(25);
        }
        throw new AssertionError("no such event in " + server.events);
    }

    @Test public void connectsPostsCapabilitiesAndReceipts() throws Exception {
        JayActivity a = connect("https://jay-node-1.tailnet.example:18488", "owner-secret");
        JSONObject caps = await(e -> e.has("capabilities"));
        assertTrue(caps.getJSONArray("capabilities").toString().contains("network.state"));
        String id = server.queue("network.state", new JSONObject());
        JSONObject receipt = await(e -> id.equals(e.optString("command_id")));
        assertEquals("completed", receipt.getJSONObject("receipt").getString("state"));
    }
}
