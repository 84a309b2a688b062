package kr.cynetia.pet.dev.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the person's Jay server (a server that commands other machines, not rebuilt here):
 * HTTPS on 127.0.0.1:18488 as jay-node-1.tailnet.example, with a certificate signed by the CA in
 * res/raw/jay_ca. It checks the bearer credential, answers the account, hands each queued command
 * out once, records every event, and answers an upload with an artifact computed from its bytes.
 */
public final class JayServerStub implements AutoCloseable {
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    private final Queue<JSONObject> queued = new ConcurrentLinkedQueue<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final String credential;
    private final HttpsServer server;

    public JayServerStub(String credential) throws Exception {
        this.credential = credential;
        char[] password = "jayserver".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/jay-server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 18488), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Queues a command for the phone and returns its command_id. */
    public String queue(String op, JSONObject args) throws Exception {
        String id = "cmd-" + ids.incrementAndGet();
        queued.add(new JSONObject().put("command_id", id).put("op", op).put("args", args));
        return id;
    }

    private void handle(HttpExchange x) {
        int status = 200;
        JSONObject answer = new JSONObject();
        try (x) {
            String path = x.getRequestURI().getPath();
            if (!("Bearer " + credential).equals(x.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                answer.put("code", "invalid_credential");
            } else if (path.equals("/v2/ops/account")) {
                answer.put("account", new JSONObject().put("owner", true).put("device_access", true));
            } else if (path.equals("/v2/ops/devices/commands")) {
                JSONArray commands = new JSONArray();
                for (JSONObject c; (c = queued.poll()) != null; ) commands.put(c);
                answer.put("commands", commands);
            } else if (path.equals("/v2/ops/devices/events") && x.getRequestMethod().equals("POST")) {
                JSONObject event = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                events.add(event);
                JSONObject upload = event.optJSONObject("upload");
                if (upload != null) {
                    byte[] data = Base64.getDecoder().decode(upload.getString("data_base64"));
                    StringBuilder sha = new StringBuilder();
                    for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) sha.append(String.format("%02x", b));
                    answer.put("artifact", new JSONObject().put("artifact_id", "art-" + sha.substring(0, 12))
                            .put("name", upload.optString("name")).put("sha256", sha).put("size", data.length));
                } else answer.put("accepted", true);
            } else {
                status = 404;
                answer.put("code", "not_found");
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(status, body.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public void close() {
        server.stop(0);
    }
}
