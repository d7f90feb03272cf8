// Stand-in for the Graph API server (graph.facebook.com) that the Facebook SDK stand-in talks to:
// it answers from what this run has created, the one local test user that login signs in (with
// the tokens it was given) and the live videos made through it (POST me/live_videos, read back
// with a field list, ended with end_live_video=true). Another path or method, an unknown field, a
// missing or logged-out token answers with the error the Graph API gives for it.
package com.facebook.internal;

import android.os.Bundle;

import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public final class LocalGraph {
    /** Live videos take their stream here: loopback, where no RTMP server listens (EasyRTMP's stand-in sends nothing). */
    private static final String INGEST = "rtmp://127.0.0.1:1935/rtmp/";

    private static final Random random = new Random();
    /** Every node by id. */
    private static final Map<String, JSONObject> nodes = new HashMap<>();
    /** Tokens given by signIn and not yet signed out, with their user. */
    private static final Map<String, String> tokens = new HashMap<>();
    private static String testUserId;

    /** A Graph API error, raised while answering and turned into the error response. */
    private static final class GraphError extends Exception {
        final int code;

        GraphError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Signs the local test user in (made on first use) and gives a new token for it. */
    public static synchronized String signIn() {
        if (testUserId == null) {
            testUserId = newId();
            nodes.put(testUserId, json("id", testUserId, "name", "Local Test User"));
        }
        // Tokens here never expire; Graph API user tokens do, and then answer error 190.
        String token = "EAA" + Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        tokens.put(token, testUserId);
        return token;
    }

    public static synchronized void signOut(String token) {
        tokens.remove(token);
    }

    /** The id and name of the user a token belongs to. */
    public static synchronized String[] user(String token) {
        String id = tokens.get(token);
        return new String[] {id, nodes.get(id).optString("name")};
    }

    /** A new object id, as the Graph API gives: 15 digits. */
    public static synchronized String newId() {
        return String.valueOf(100000000000000L + (random.nextLong() & Long.MAX_VALUE) % 900000000000000L);
    }

    public static synchronized GraphResponse answer(String token, String graphPath, Bundle parameters, HttpMethod method) {
        try {
            return new GraphResponse(route(token, graphPath, parameters, method), null);
        } catch (GraphError e) {
            JSONObject error = json("message", e.getMessage(), "type", "OAuthException", "code", e.code);
            return new GraphResponse(json("error", error), e.getMessage());
        }
    }

    private static JSONObject route(String token, String graphPath, Bundle parameters, HttpMethod method) throws GraphError {
        if (token == null) {
            throw new GraphError(104, "An access token is required to request this resource.");
        }
        String userId = tokens.get(token);
        if (userId == null) {
            throw new GraphError(190, "Error validating access token: The session is invalid because the user logged out.");
        }
        String[] parts = (graphPath == null ? "" : graphPath.replaceFirst("^/+", "")).split("/", 2);
        String id = parts[0].equals("me") ? userId : parts[0];
        JSONObject node = nodes.get(id);
        if (node == null) {
            throw new GraphError(803, "(#803) Some of the aliases you requested do not exist: " + parts[0]);
        }
        boolean live = node.has("stream_url");
        if (parts.length == 2) {
            if (!parts[1].equals("live_videos") || !id.equals(userId)) {
                throw new GraphError(2500, "Unknown path components: /" + parts[1]);
            }
            if (method != HttpMethod.POST) {
                throw unsupported(method, graphPath);
            }
            return createLiveVideo(userId, parameters);
        }
        if (method == HttpMethod.GET) {
            return select(node, parameters.getString("fields"));
        }
        if (method == HttpMethod.POST && live && "true".equals(parameters.getString("end_live_video"))) {
            put(node, "status", "VOD");
            return json("id", id);
        }
        throw unsupported(method, graphPath);
    }

    /** POST me/live_videos: a live video of the user, with its video (picture, page) and stream address. */
    private static JSONObject createLiveVideo(String userId, Bundle parameters) {
        String liveId = newId();
        String videoId = newId();
        String permalink = "/" + userId + "/videos/" + videoId + "/";
        nodes.put(videoId, json("id", videoId, "picture", "https://graph.facebook.com/" + videoId + "/picture", "permalink_url", permalink));
        String streamUrl = INGEST + "FB-" + liveId + "-0-" + Long.toHexString(random.nextLong());
        nodes.put(liveId, json("id", liveId, "title", parameters.getString("title", ""), "description", parameters.getString("description", ""),
                "status", "LIVE_NOW".equals(parameters.getString("status")) ? "LIVE" : "UNPUBLISHED",
                "stream_url", streamUrl, "permalink_url", permalink, "from", json("id", userId), "video", json("id", videoId)));
        // The Graph API's answer here also carries secure_stream_url; this gives only id and
        // stream_url.
        return json("id", liveId, "stream_url", streamUrl);
    }

    /** id and the listed fields (all without a list); "name{a,b}" reads a and b of the node the field points to. */
    private static JSONObject select(JSONObject node, String fields) throws GraphError {
        if (fields == null || fields.trim().isEmpty()) {
            // Without a field list the whole node comes back; the Graph API gives only each node's
            // default fields then.
            return node;
        }
        JSONObject out = json("id", node.opt("id"));
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= fields.length(); ++i) {
            char c = i < fields.length() ? fields.charAt(i) : ',';
            depth += c == '{' ? 1 : c == '}' ? -1 : 0;
            if (c != ',' || depth > 0) {
                continue;
            }
            String field = fields.substring(start, i).trim();
            start = i + 1;
            int brace = field.indexOf('{');
            // Field modifiers such as .limit(n) or .as(alias) are not parsed, so a field that has
            // one is reported as nonexistent; the Graph API accepts them.
            String name = brace < 0 ? field : field.substring(0, brace).trim();
            if (field.isEmpty()) {
                continue;
            }
            if (brace >= 0 && !field.endsWith("}")) {
                throw new GraphError(2500, "Syntax error \"Expected \"}\" but end of string found.\" in fields: " + field);
            }
            if (!node.has(name)) {
                throw new GraphError(100, "(#100) Tried accessing nonexisting field (" + name + ")");
            }
            Object value = node.opt(name);
            JSONObject linked = value instanceof JSONObject ? nodes.get(((JSONObject) value).optString("id")) : null;
            put(out, name, brace < 0 || linked == null ? value : select(linked, field.substring(brace + 1, field.length() - 1)));
        }
        return out;
    }

    private static GraphError unsupported(HttpMethod method, String path) {
        return new GraphError(100, "Unsupported " + method.name().toLowerCase() + " request. Object with ID '" + path
                + "' does not exist, cannot be loaded due to missing permissions, or does not support this operation.");
    }

    private static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            put(json, (String) pairs[i], pairs[i + 1]);
        }
        return json;
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
