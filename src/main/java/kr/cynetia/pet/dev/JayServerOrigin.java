/*
 * Checks a user-supplied server address against a fixed allowlist of HTTPS host and port pairs,
 * rebuilds it as a bare origin string, and appUrl derives the app URL from that normalized origin.
 */
package kr.cynetia.pet.dev;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public final class JayServerOrigin {
    public static final String PUBLIC_BASE = "https://j.jayhost.example";

    private JayServerOrigin() {
    }

    public static String appUrl(String base) {
        String normalized = normalize(base);
        return normalized + (PUBLIC_BASE.equals(normalized) ? "/app" : "/");
    }

    public static String normalize(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Jay server required");
        }
        try {
            URI uri = new URI(value.trim());
            String rawHost = uri.getHost();
            // Rejects anything beyond scheme, host and port: user info, a query, a fragment, or a
            // path other than empty or a single slash.
            if (!"https".equals(uri.getScheme())
                    || rawHost == null
                    || uri.getRawUserInfo() != null
                    || uri.getRawQuery() != null
                    || uri.getRawFragment() != null
                    || (uri.getRawPath() != null
                    && !uri.getRawPath().isEmpty()
                    && !"/".equals(uri.getRawPath()))) {
                throw new IllegalArgumentException("Invalid Jay HTTPS origin");
            }
            String host = rawHost.toLowerCase(Locale.ROOT);
            int port = uri.getPort() < 0 ? 443 : uri.getPort();
            boolean publicHost = "j.jayhost.example".equals(host) && port == 443;
            boolean tailnetHost = ("jay-node-1.tailnet.example".equals(host)
                    || "203.0.113.56".equals(host))
                    && port == 18488;
            if (!publicHost && !tailnetHost) {
                throw new IllegalArgumentException("Untrusted Jay server");
            }
            // Rebuilding from parts drops the trailing slash and the default port, so both forms
            // above become exactly PUBLIC_BASE for appUrl's equals check.
            return new URI(
                    "https",
                    null,
                    host,
                    publicHost ? -1 : port,
                    null,
                    null,
                    null).toASCIIString();
        } catch (URISyntaxException error) {
            throw new IllegalArgumentException("Invalid Jay HTTPS origin", error);
        }
    }
}
