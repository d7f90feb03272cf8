// Stand-in for the Graph API server (graph.facebook.com) that the Facebook SDK stand-in talks to:
// it answers from what this run has created, the one local test user that login signs in (with
// the tokens it was given) and the live videos made through it. Any other path, an unknown field,
// a missing or logged-out token answers with the error the Graph API gives for it.
package com.facebook.internal;

import android.os.Bundle;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class LocalGraph {
    /** The setting that names where live videos take their stream; loopback unless it is set. */
    public static final String INGEST_PROPERTY = "facebook.stub.ingest";
    private static final String INGEST_DEFAULT = "rtmp://127.0.0.1:1935/rtmp/";
    private static final String TEST_USER_NAME = "Local Test User";

    private static final String TYPE_USER = "User";
    private static final String TYPE_LIVE_VIDEO = "LiveVideo";
    private static final String TYPE_VIDEO = "Video";

    private static final Random random = new Random();
    /** Every node by id, with its type beside it. */
    private static final Map<String, JSONObject> nodes = new LinkedHashMap<>();
    private static final Map<String, String> types = new HashMap<>();
    /** Tokens given by signIn and not yet signed out, with their user. */
    private static final Map<String, String> tokens = new HashMap<>();
    private static String testUserId;

    /** A Graph API error, raised while answering and turned into the error response. */
    private static final class GraphError extends Exception {
        final int code;
        final String type;

        GraphError(int code, String type, String message) {
            super(message);
            this.code = code;
            this.type = type;
        }
    }

    /** Signs the local test user in (made on first use) and gives a new token for it. */
    public static synchronized String signIn() {
        if (testUserId == null) {
            testUserId = newId();
            JSONObject user = new JSONObject();
            put(user, "id", testUserId);
            put(user, "name", TEST_USER_NAME);
            add(user, TYPE_USER);
        }
        String token = "EAA" + Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        tokens.put(token, testUserId);
        return token;
    }

    public static synchronized void signOut(String token) {
        tokens.remove(token);
    }

    /** The id and name of the user a token belongs to, or null for a token not (or no longer) given. */
    public static synchronized String[] user(String token) {
        String id = tokens.get(token);
        if (id == null) {
            return null;
        }
        return new String[] {id, nodes.get(id).optString("name")};
    }

    /** A new object id, as the Graph API gives: 15 digits. */
    public static synchronized String newId() {
        return String.valueOf(100000000000000L + (random.nextLong() & Long.MAX_VALUE) % 900000000000000L);
    }

    public static synchronized GraphResponse answer(String token, String graphPath, Bundle parameters, HttpMethod method) {
        try {
            JSONObject body = route(token, graphPath, parameters, method);
            return new GraphResponse(body, null);
        } catch (GraphError e) {
            JSONObject error = new JSONObject();
            put(error, "message", e.getMessage());
            put(error, "type", e.type);
            put(error, "code", e.code);
            JSONObject body = new JSONObject();
            put(body, "error", error);
            return new GraphResponse(body, new FacebookRequestError(e.code, e.type, e.getMessage()));
        }
    }

    private static JSONObject route(String token, String graphPath, Bundle parameters, HttpMethod method) throws GraphError {
        if (token == null) {
            throw new GraphError(104, "OAuthException", "An access token is required to request this resource.");
        }
        String userId = tokens.get(token);
        if (userId == null) {
            throw new GraphError(190, "OAuthException", "Error validating access token: The session is invalid because the user logged out.");
        }

        String path = graphPath == null ? "" : graphPath;
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        String[] parts = path.split("/");
        String id = parts[0].equals("me") ? userId : parts[0];
        JSONObject node = nodes.get(id);
        if (node == null) {
            throw new GraphError(803, "OAuthException", "(#803) Some of the aliases you requested do not exist: " + parts[0]);
        }
        String type = types.get(id);
        String fields = parameters.getString("fields");

        if (parts.length == 1) {
            if (method == HttpMethod.GET) {
                return select(node, fields);
            }
            if (type.equals(TYPE_LIVE_VIDEO) && method == HttpMethod.POST) {
                updateLiveVideo(node, parameters);
                JSONObject result = new JSONObject();
                put(result, "id", id);
                return result;
            }
            if (type.equals(TYPE_LIVE_VIDEO) && method == HttpMethod.DELETE) {
                remove(node.optJSONObject("video").optString("id"));
                remove(id);
                JSONObject result = new JSONObject();
                put(result, "success", true);
                return result;
            }
            throw unsupported(method, parts[0]);
        }

        if (parts.length == 2 && type.equals(TYPE_USER) && parts[1].equals("live_videos")) {
            if (method == HttpMethod.GET) {
                JSONArray data = new JSONArray();
                for (Map.Entry<String, JSONObject> entry : nodes.entrySet()) {
                    JSONObject from = entry.getValue().optJSONObject("from");
                    if (TYPE_LIVE_VIDEO.equals(types.get(entry.getKey())) && from != null && id.equals(from.optString("id"))) {
                        data.put(select(entry.getValue(), fields));
                    }
                }
                JSONObject result = new JSONObject();
                put(result, "data", data);
                return result;
            }
            if (method == HttpMethod.POST) {
                return createLiveVideo(id, parameters);
            }
            throw unsupported(method, path);
        }

        throw new GraphError(2500, "OAuthException", "Unknown path components: " + path.substring(parts[0].length()));
    }

    /** POST {user}/live_videos: a live video owned by the user, with its video and stream address. */
    private static JSONObject createLiveVideo(String userId, Bundle parameters) {
        String liveId = newId();
        String videoId = newId();
        String permalink = "/" + userId + "/videos/" + videoId + "/";
        String streamUrl = System.getProperty(INGEST_PROPERTY, INGEST_DEFAULT) + "FB-" + liveId + "-0-" + Long.toHexString(random.nextLong());

        JSONObject video = new JSONObject();
        put(video, "id", videoId);
        put(video, "picture", "https://graph.facebook.com/" + videoId + "/picture");
        put(video, "permalink_url", permalink);
        add(video, TYPE_VIDEO);

        JSONObject from = new JSONObject();
        put(from, "id", userId);
        JSONObject videoRef = new JSONObject();
        put(videoRef, "id", videoId);

        String status = parameters.getString("status");
        JSONObject live = new JSONObject();
        put(live, "id", liveId);
        put(live, "title", parameters.getString("title", ""));
        put(live, "description", parameters.getString("description", ""));
        put(live, "status", status == null ? "UNPUBLISHED" : status.equals("LIVE_NOW") ? "LIVE" : status);
        put(live, "stream_url", streamUrl);
        put(live, "permalink_url", permalink);
        put(live, "from", from);
        put(live, "video", videoRef);
        add(live, TYPE_LIVE_VIDEO);

        JSONObject result = new JSONObject();
        put(result, "id", liveId);
        put(result, "stream_url", streamUrl);
        return result;
    }

    /** POST {live video}: new title or description; end_live_video=true ends it. */
    private static void updateLiveVideo(JSONObject live, Bundle parameters) {
        if (parameters.containsKey("title")) {
            put(live, "title", parameters.getString("title", ""));
        }
        if (parameters.containsKey("description")) {
            put(live, "description", parameters.getString("description", ""));
        }
        if ("true".equals(parameters.getString("end_live_video"))) {
            put(live, "status", "VOD");
        }
    }

    /**
     * The node's fields: all without a field list, else id and the listed ones; "name{a,b}" reads
     * a and b of the node the field points to.
     */
    private static JSONObject select(JSONObject node, String fields) throws GraphError {
        if (fields == null || fields.trim().isEmpty()) {
            try {
                return new JSONObject(node.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        JSONObject out = new JSONObject();
        put(out, "id", node.opt("id"));
        for (String field : splitFields(fields)) {
            String name = field;
            String sub = null;
            int brace = field.indexOf('{');
            if (brace >= 0) {
                if (!field.endsWith("}")) {
                    throw new GraphError(2500, "OAuthException", "Syntax error \"Expected \"}\" but end of string found.\" in fields: " + field);
                }
                name = field.substring(0, brace).trim();
                sub = field.substring(brace + 1, field.length() - 1);
            }
            if (!node.has(name)) {
                throw new GraphError(100, "OAuthException", "(#100) Tried accessing nonexisting field (" + name + ") on node type (" + types.get(node.optString("id")) + ")");
            }
            Object value = node.opt(name);
            if (sub != null && value instanceof JSONObject && nodes.containsKey(((JSONObject) value).optString("id"))) {
                value = select(nodes.get(((JSONObject) value).optString("id")), sub);
            }
            put(out, name, value);
        }
        return out;
    }

    /** Splits a field list at its top-level commas. */
    private static List<String> splitFields(String fields) {
        List<String> list = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= fields.length(); ++i) {
            char c = i < fields.length() ? fields.charAt(i) : ',';
            if (c == '{') {
                ++depth;
            } else if (c == '}') {
                --depth;
            } else if (c == ',' && depth <= 0) {
                String field = fields.substring(start, i).trim();
                if (!field.isEmpty()) {
                    list.add(field);
                }
                start = i + 1;
            }
        }
        return list;
    }

    private static GraphError unsupported(HttpMethod method, String path) {
        return new GraphError(100, "GraphMethodException", "Unsupported " + method.name().toLowerCase() + " request. Object with ID '"
                + path + "' does not exist, cannot be loaded due to missing permissions, or does not support this operation.");
    }

    private static void add(JSONObject node, String type) {
        String id = node.optString("id");
        nodes.put(id, node);
        types.put(id, type);
    }

    private static void remove(String id) {
        nodes.remove(id);
        types.remove(id);
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
