package com.melravio.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the backend stand-in (see StubServer): the users it has met and their sessions, kept in memory for
 * the life of the JVM. A user is found again by provider plus e-mail (or provider plus the provider's subject id,
 * or, for an opaque token, provider plus the token's hash); every login starts a new session with its own cookie
 * value and access token.
 */
public final class Accounts {

    public static final String COOKIE = "session";

    /** A signed-in user; id is the text the app stores and sends back as user_id. */
    public static final class User {
        public final String id;
        public final String provider;
        /** What finds this user again: provider + ":email:" + e-mail, ":sub:" + subject or ":token:" + hash. */
        public final String key;
        private volatile String firstName;
        private volatile String lastName;
        private volatile String email;

        User(String id, String provider, String key, Identity who) {
            this.id = id;
            this.provider = provider;
            this.key = key;
            this.firstName = who.firstName;
            this.lastName = who.lastName;
            this.email = who.email;
        }

        public String firstName() {
            return firstName;
        }

        public String lastName() {
            return lastName;
        }

        public String email() {
            return email;
        }

        /** The "user_info" object of the replies (UserInfo). */
        public Map<String, Object> toJson() {
            return Json.obj("id", id, "first_name", firstName, "last_name", lastName, "user_email", email,
                    "provider_type", provider);
        }
    }

    /** One login: the cookie value (id), its access token and the device it came from. */
    public static final class Session {
        public final String id;
        public final User user;
        public final String accessToken;
        public final String deviceId;
        public final String deviceToken;
        public final String tokenExpiry;
        public final long createdMillis;

        Session(String id, User user, String accessToken, String deviceId, String deviceToken, String tokenExpiry) {
            this.id = id;
            this.user = user;
            this.accessToken = accessToken;
            this.deviceId = deviceId;
            this.deviceToken = deviceToken;
            this.tokenExpiry = tokenExpiry;
            this.createdMillis = System.currentTimeMillis();
        }

        /** The Set-Cookie value sent at login. */
        public String setCookie() {
            return COOKIE + "=" + id + "; Path=/; HttpOnly";
        }
    }

    /** Who a provider token names, as far as can be told without asking the provider. */
    public static final class Identity {
        public final String key;
        public final String firstName;
        public final String lastName;
        public final String email;

        Identity(String key, String firstName, String lastName, String email) {
            this.key = key;
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
        }
    }

    private final Map<String, User> usersByKey = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private int nextUserId = 1;

    /**
     * Reads the token: a JWT (a Google id token has three dot-separated parts) is decoded and its sub, email,
     * given_name, family_name and name claims used; its signature is not checked, since no provider can be asked
     * here. Any other token is opaque (a Facebook access token) and names a user by its SHA-256 only.
     */
    public static Identity identify(String provider, String token) {
        String[] parts = token.split("\\.");
        if (parts.length == 3) {
            try {
                Object claims = Json.parse(new String(Base64.getUrlDecoder().decode(parts[1]),
                        StandardCharsets.UTF_8));
                if (claims instanceof Map) {
                    Map<?, ?> c = (Map<?, ?>) claims;
                    String email = Json.text(c, "email");
                    String sub = Json.text(c, "sub");
                    String first = Json.text(c, "given_name");
                    String last = Json.text(c, "family_name");
                    String name = Json.text(c, "name");
                    if ((first == null || last == null) && name != null) {
                        int sp = name.trim().indexOf(' ');
                        if (first == null) {
                            first = sp < 0 ? name.trim() : name.trim().substring(0, sp);
                        }
                        if (last == null) {
                            last = sp < 0 ? "" : name.trim().substring(sp + 1).trim();
                        }
                    }
                    if (email != null && !email.isEmpty()) {
                        email = email.toLowerCase(Locale.ROOT);
                        return new Identity(provider + ":email:" + email, nz(first), nz(last), email);
                    }
                    if (sub != null && !sub.isEmpty()) {
                        return new Identity(provider + ":sub:" + sub, nz(first), nz(last), "");
                    }
                }
            } catch (IllegalArgumentException notAJwt) {
                // falls through: an opaque token that happens to contain two dots
            }
        }
        return new Identity(provider + ":token:" + sha256(token), "", "", "");
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /** Finds the user the identity names, or creates it; known users take any new non-empty name or e-mail. */
    public synchronized User findOrCreate(String provider, Identity who) {
        User u = usersByKey.get(who.key);
        if (u == null) {
            u = new User(String.valueOf(nextUserId++), provider, who.key, who);
            usersByKey.put(who.key, u);
        } else {
            if (!who.firstName.isEmpty()) {
                u.firstName = who.firstName;
            }
            if (!who.lastName.isEmpty()) {
                u.lastName = who.lastName;
            }
            if (!who.email.isEmpty()) {
                u.email = who.email;
            }
        }
        return u;
    }

    public synchronized Session startSession(User user, String deviceId, String deviceToken, String tokenExpiry) {
        Session s = new Session(Catalog.randomHex(16), user, Catalog.randomHex(20), nz(deviceId), nz(deviceToken),
                nz(tokenExpiry));
        sessions.put(s.id, s);
        return s;
    }

    /** The live session with that cookie value, or null. */
    public synchronized Session session(String id) {
        return id == null ? null : sessions.get(id);
    }

    /** The live session holding that access token, or null. */
    public synchronized Session sessionByAccessToken(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        for (Session s : sessions.values()) {
            if (s.accessToken.equals(token)) {
                return s;
            }
        }
        return null;
    }

    /** Ends the session; returns it, or null when there was none. */
    public synchronized Session end(String id) {
        return id == null ? null : sessions.remove(id);
    }

    public synchronized User user(String id) {
        for (User u : usersByKey.values()) {
            if (u.id.equals(id)) {
                return u;
            }
        }
        return null;
    }

    /** A copy of the users, oldest first. */
    public synchronized List<User> users() {
        return Collections.unmodifiableList(new ArrayList<>(usersByKey.values()));
    }

    /** A copy of the live sessions by cookie value, oldest first. */
    public synchronized Map<String, Session> sessions() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(sessions));
    }

    /**
     * The value of the session cookie in Cookie header values. The app sends back the whole Set-Cookie value it
     * stored ("session=...; Path=/; HttpOnly"), so attributes are skipped like other cookies.
     */
    public static String cookieValue(List<String> cookieHeaders) {
        if (cookieHeaders == null) {
            return null;
        }
        for (String header : cookieHeaders) {
            for (String part : header.split(";")) {
                String p = part.trim();
                int eq = p.indexOf('=');
                if (eq > 0 && p.substring(0, eq).trim().equals(COOKIE)) {
                    String v = p.substring(eq + 1).trim();
                    if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                        v = v.substring(1, v.length() - 1);
                    }
                    return v.isEmpty() ? null : v;
                }
            }
        }
        return null;
    }

    private static String sha256(String s) {
        try {
            return Catalog.hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
