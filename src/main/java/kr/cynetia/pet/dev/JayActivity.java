package kr.cynetia.pet.dev;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: connects the phone to the person's own Jay server, shows the Jay web app, and runs
 * each command the server queues through JayNativeDeviceCommands, posting its receipt back. Every
 * request of one poll goes through the snapshot taken for that poll.
 */
public final class JayActivity extends Activity {
    private static final String ACCOUNT = "/v2/ops/account";
    private static final String COMMANDS = "/v2/ops/devices/commands";
    private static final String EVENTS = "/v2/ops/devices/events";

    private final ScheduledExecutorService io = Executors.newSingleThreadScheduledExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private ScheduledFuture<?> polling;
    private boolean connected, inFront;
    private TextView status;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        EditText origin = new EditText(this), credential = new EditText(this);
        origin.setTag("origin");
        origin.setHint("https://jay-node-1.tailnet.example:18488");
        origin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        credential.setTag("credential");
        credential.setHint("자격 증명");
        credential.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button connect = new Button(this);
        connect.setTag("connect");
        connect.setText("연결");
        status = new TextView(this);
        status.setTag("status");
        connect.setOnClickListener(v -> {
            try {
                JayBackground.connect(this, origin.getText().toString(), credential.getText().toString());
            } catch (IllegalArgumentException refused) {
                // An untrusted origin or a blank credential stores nothing.
                status.setText("연결할 수 없습니다: " + refused.getMessage());
                return;
            }
            verify();
        });
        form.addView(origin);
        form.addView(credential);
        form.addView(connect);
        form.addView(status);
        setContentView(form);
        // A stored connection is checked again before the phone takes commands from it.
        if (!JayBackground.token(this).isEmpty()) verify();
    }

    private void verify() {
        status.setText("연결 확인 중…");
        io.execute(() -> {
            try {
                JaySessionTransport.Snapshot s = JaySessionTransport.snapshot(this);
                JaySessionTransport.api(this, s, ACCOUNT, null);
                main.post(() -> showConnected(s));
            } catch (Exception e) {
                String why = e instanceof JaySessionTransport.Failure
                        ? "서버가 자격 증명을 거부했습니다 (" + ((JaySessionTransport.Failure) e).getStatus() + ")"
                        : "서버에 연결할 수 없습니다: " + e.getMessage();
                main.post(() -> status.setText(why));
            }
        });
    }

    private void showConnected(JaySessionTransport.Snapshot s) {
        connected = true;
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        setContentView(web);
        web.loadUrl(JayServerOrigin.appUrl(s.getBase()));
        postCapabilities();
        if (inFront) startPolling();
    }

    private void postCapabilities() {
        try {
            JaySessionTransport.Snapshot s = JaySessionTransport.snapshot(this);
            JSONObject body = new JSONObject()
                    .put("capabilities", new JSONArray(JayNativeDeviceCommands.available(this)))
                    .put("permission_state", JayNativeDeviceCommands.permissionState(this));
            post(s, () -> body);
        } catch (Exception ignored) {
            // Reconnected meanwhile: the next connection posts its own.
        }
    }

    @Override protected void onResume() {
        super.onResume();
        inFront = true;
        if (connected) startPolling();
    }

    @Override protected void onPause() {
        inFront = false;
        if (polling != null) polling.cancel(false);
        polling = null;
        super.onPause();
    }

    @Override protected void onDestroy() {
        io.shutdownNow();
        super.onDestroy();
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        postCapabilities();
    }

    private void startPolling() {
        if (polling == null) polling = io.scheduleWithFixedDelay(this::poll, 0, 1, TimeUnit.SECONDS);
    }

    private void poll() {
        try {
            JaySessionTransport.Snapshot s = JaySessionTransport.snapshot(this);
            JSONArray commands = JaySessionTransport.api(this, s, COMMANDS, null).optJSONArray("commands");
            for (int i = 0; commands != null && i < commands.length(); i++) {
                JSONObject command = commands.getJSONObject(i);
                main.post(() -> handle(s, command));
            }
        } catch (Exception ignored) {
            // The next poll tries again.
        }
    }

    private void handle(JaySessionTransport.Snapshot s, JSONObject command) {
        String id = command.optString("command_id"), op = command.optString("op");
        try {
            JSONObject given = command.optJSONObject("args");
            JSONObject args = JayNativeDeviceCommands.prepareRecipient(this, op, given == null ? new JSONObject() : given);
            boolean ready = JayNativeDeviceCommands.available(this).contains(op);
            String[] needed = JayNativeDeviceCommands.neededPermissions(op);
            if (!ready && needed.length > 0) requestPermissions(needed, 1);
            // An op that can't run now fails in execute without asking the person first.
            if (!ready || !JayNativeDeviceCommands.mutates(op)) {
                run(s, id, op, args);
                return;
            }
            new AlertDialog.Builder(this).setTitle("제이 요청 승인")
                    .setMessage(op + "\n\n" + args.toString(2))
                    .setPositiveButton("허용", (d, w) -> run(s, id, op, args))
                    .setNegativeButton("거부", (d, w) -> answer(s, id, op, "error", "user_declined"))
                    .setCancelable(false).show();
        } catch (Exception e) {
            answer(s, id, op, "error", code(e));
        }
    }

    private void run(JaySessionTransport.Snapshot s, String id, String op, JSONObject args) {
        JSONObject receipt;
        try {
            receipt = JayNativeDeviceCommands.execute(this, op, args);
        } catch (Exception e) {
            answer(s, id, op, "error", code(e));
            return;
        }
        answer(s, id, op, "receipt", receipt);
        JSONObject details = receipt.optJSONObject("details");
        if (details != null && details.optBoolean("upload_required")) io.execute(() -> upload(s, id, details));
    }

    private void upload(JaySessionTransport.Snapshot s, String id, JSONObject details) {
        String attempt = details.optString("attempt_id", "");
        JSONArray items = details.optJSONArray("upload_items"), artifacts = new JSONArray();
        boolean complete = true;
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            try (InputStream input = JayNativeDeviceCommands.openUpload(this, item.getString("uri"))) {
                JSONObject upload = new JSONObject().put("name", item.optString("name"))
                        .put("mime", item.optString("mime"))
                        .put("data_base64", Base64.encodeToString(read(input), Base64.NO_WRAP));
                artifacts.put(JaySessionTransport.api(this, s, EVENTS, new JSONObject().put("command_id", id)
                        .put("attempt_id", attempt).put("upload", upload)).getJSONObject("artifact"));
            } catch (Exception e) {
                complete = false;
            }
        }
        if (!attempt.isEmpty()) try {
            JayNativeDeviceCommands.recordUploadResult(this, attempt, artifacts, complete);
        } catch (Exception ignored) {
            // The attempt stays awaiting_upload, which photos.upload_status reports.
        }
    }

    /** InputStream.readAllBytes needs API 33. */
    private static byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = input.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** Posts a command's receipt or error to the server's events. */
    private void answer(JaySessionTransport.Snapshot s, String id, String op, String key, Object value) {
        post(s, () -> new JSONObject().put("command_id", id).put("op", op).put(key, value));
    }

    private void post(JaySessionTransport.Snapshot s, Callable<JSONObject> body) {
        io.execute(() -> {
            try {
                JaySessionTransport.api(this, s, EVENTS, body.call());
            } catch (Exception ignored) {
                // A stale snapshot or an unreachable server drops the event.
            }
        });
    }

    private static String code(Exception e) {
        String message = e.getMessage();
        if (message != null && message.matches("[a-z0-9_]{1,100}")) return message;
        return e instanceof JSONException ? "invalid_arguments" : "command_failed";
    }
}
