package com.melravio.server;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the backend stand-in (see StubServer): Branch's link service (api.branch.io), as the app's Branch SDK
 * (io.branch.sdk.android:library 1.14.5) calls it. It keeps, in memory, the short links it makes, and resolves them
 * when an app opens from one.
 *
 * <pre>
 * POST /v1/url                 a short link https://bnc.lt/ID keeping the request's data (a JSON text or object)
 *                              and its channel, feature, stage and tags as ~channel, ~feature, ~stage, ~tags
 * POST /v1/install, /v1/open   a session: session_id, identity_id, device_fingerprint_id, link, and data, a JSON
 *                              text: +clicked_branch_link true with the link's keys when the app was opened from one
 *                              of these links (android_app_link_url, external_intent_uri, or link_identifier ID),
 *                              else +clicked_branch_link false
 * POST /v1/close               {}
 * </pre>
 */
public final class Links {

    public static final String BASE = "https://bnc.lt/";

    private final Map<String, Map<String, Object>> links = new LinkedHashMap<>();

    /** Makes a link keeping the given keys (its data and ~ keys alike); returns its URL. */
    public synchronized String create(Map<String, Object> keys) {
        String id = Catalog.randomHex(6);
        Map<String, Object> link = new LinkedHashMap<>(keys);
        link.put("~id", id);
        link.put("~referring_link", BASE + id);
        links.put(id, link);
        return BASE + id;
    }

    /** The keys a link of this service keeps, or null when the URL is none of its links. */
    public synchronized Map<String, Object> resolve(String url) {
        if (url == null || !url.startsWith(BASE)) {
            return null;
        }
        String id = url.substring(BASE.length()).replaceAll("[/?#].*", "");
        return links.get(id);
    }

    /** POST v1/url. */
    Map<String, Object> url(Map<?, ?> body) {
        Map<String, Object> keys = new LinkedHashMap<>();
        Object data = body.get("data");
        if (data instanceof String && !((String) data).isEmpty()) {
            data = Json.parse((String) data);
        }
        if (data instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
                keys.put(String.valueOf(e.getKey()), e.getValue());
            }
        }
        for (String k : new String[] {"channel", "feature", "stage", "tags"}) {
            if (body.get(k) != null) {
                keys.put("~" + k, body.get(k));
            }
        }
        return Json.obj("url", create(keys));
    }

    /** POST v1/install (install true) or v1/open. */
    synchronized Map<String, Object> open(Map<?, ?> body, boolean install) {
        Map<String, Object> link = resolve(Json.text(body, "android_app_link_url"));
        if (link == null) {
            link = resolve(Json.text(body, "external_intent_uri"));
        }
        if (link == null && Json.text(body, "link_identifier") != null) {
            link = links.get(Json.text(body, "link_identifier"));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        if (link != null) {
            data.putAll(link);
        }
        data.put("+clicked_branch_link", link != null);
        data.put("+is_first_session", install);
        String identity = Json.text(body, "identity_id");
        if (identity == null || identity.isEmpty()) {
            identity = Catalog.randomHex(8);
        }
        String device = Json.text(body, "device_fingerprint_id");
        if (device == null || device.isEmpty()) {
            device = Catalog.randomHex(8);
        }
        return Json.obj("session_id", Catalog.randomHex(8), "identity_id", identity, "device_fingerprint_id", device,
                "link", BASE + "i/" + identity, "data", Json.write(data));
    }

    /** POST v1/close: nothing to keep. */
    Map<String, Object> close() {
        return Json.obj();
    }
}
