/*
 * Stand-in for the Facebook SDK's GraphRequest (com.facebook.GraphRequest), for the friends
 * request only. It answers the friends that a run has registered with registerFriend (none by
 * default) as a JSON array of {"id", "name"} objects, for the current access token only.
 */
package com.facebook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class GraphRequest {

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private static final List<String[]> FRIENDS = new ArrayList<>();

    private final AccessToken accessToken;
    private final GraphJSONArrayCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    /** Adds a friend of the signed-in user, answered by later friends requests. */
    public static void registerFriend(String id, String name) {
        synchronized (FRIENDS) {
            FRIENDS.add(new String[]{id, name});
        }
    }

    public static void clearFriends() {
        synchronized (FRIENDS) {
            FRIENDS.clear();
        }
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /** Answers on the calling thread, calling the callback before returning. */
    public GraphResponse executeAndWait() {
        GraphResponse response;
        JSONArray friends = null;
        if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken()) {
            response = new GraphResponse(null, "Invalid access token");
        } else {
            try {
                friends = friendsJson();
                response = new GraphResponse(new JSONObject().put("data", friends), null);
            } catch (JSONException e) {
                friends = null;
                response = new GraphResponse(null, e.getMessage());
            }
        }
        if (callback != null) {
            callback.onCompleted(friends, response);
        }
        return response;
    }

    private static JSONArray friendsJson() throws JSONException {
        JSONArray array = new JSONArray();
        synchronized (FRIENDS) {
            for (String[] friend : FRIENDS) {
                array.put(new JSONObject().put("id", friend[0]).put("name", friend[1]));
            }
        }
        return array;
    }
}
