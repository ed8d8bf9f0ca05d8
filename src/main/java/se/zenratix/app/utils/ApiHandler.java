/*
 * Holds app-wide static state for the server API: it builds endpoint URLs from a base read at
 * init, fetches pages and activities with Volley through HttpManager, and lets callers follow
 * these asynchronous updates through listeners that fire once. Each update keeps at most one
 * request in flight in a static field. A second call while that field is set returns without
 * queuing anything, and the callbacks clear the field first so a new update can start. Listeners
 * are notified on completion, error or cancellation and the list is then emptied, so they must be
 * added again for each update. init must run first, since requests depend on the context and base
 * URL it stores.
 */
package se.zenratix.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.zenratix.app.R;
import se.zenratix.app.Utils;
import se.zenratix.app.model.Activity;
import se.zenratix.app.model.Page;
import se.zenratix.app.model.User;

public class ApiHandler {

    /**
     * Name of the private SharedPreferences file holding the ids of seen activities, under the key
     * seen_activities.
     */
    public static final String PREFS_NAME = "ApiHandlerPrefs";

    /**
     * Codes passed to onError. ERROR_NETWORK covers both Volley failures and activities or attend
     * responses that cannot be parsed; ERROR_CANCELED comes only from the cancel methods.
     */
    public static final int ERROR_NETWORK = 0;
    public static final int ERROR_CANCELED = 1;
    /**
     * Shared by the pages and activities requests: 5000 ms first timeout and one retry. With a
     * backoff multiplier of 1, Volley grows the retry's timeout to 5000 + 5000 × 1 = 10000 ms.
     */
    private static final RetryPolicy RETRY_POLICY = new DefaultRetryPolicy(5000, 1, 1f);

    /**
     * Set by init; read through getContext and directly by the seen-activity helpers.
     */
    private static Context mContext;

    // Pages

    private static Request mPagesRequest;
    /**
     * Listeners waiting on the current pages update; emptied after success, error or cancel.
     */
    private static List<OnPagesUpdatedListener> mOnPagesUpdatedListeners;
    /**
     * Base URL from a string resource, set in init; buildApiUrl appends to it, so init must come
     * before any request.
     */
    private static String mApiUrl;
    /**
     * Count of new activities from the last pages response. -1 means no count is known: no
     * response has carried one yet, or an activities update has since marked everything seen.
     */
    private static int mNewActivities = -1;
    /**
     * Shop URL from the last pages response; while null, getShopUrl falls back to cached or
     * bundled JSON.
     */
    private static String mShopUrl;

    // Activities

    private static Request mActivitiesRequest;
    /**
     * Activities from the last successful update, keyed by post_id. It is null while an update
     * runs or after one fails, and getActivities and getActivity then return null.
     */
    private static Map<Integer, Activity> mActivities;
    private static List<OnActivitiesUpdatedListener> mOnActivitiesUpdatedListeners;

    static {
        // Created at class load, so listeners can be added and removed before init.
        mOnActivitiesUpdatedListeners = new ArrayList<>();
        mOnPagesUpdatedListeners = new ArrayList<>();
    }

    // Pages caching
    private static Map<String, Page> mPages = new HashMap<>();

    /**
     * The URL must be read before updatePages runs, because that call builds its request URL from
     * mApiUrl.
     */
    public synchronized static void init(Context context) {
        mContext = context;
        mApiUrl = Utils.getStringResource(context, R.string.url_api);
        updatePages();
    }

    /**
     * Fails with a descriptive RuntimeException when init has not stored a context.
     */
    private static Context getContext() {
        if (mContext == null) {
            throw new RuntimeException("Gosse, missing context. Did you forget to call ApiHandler" +
                    ".init()?");
        }
        return mContext;
    }

    /**
     * Joins base and action with one slash: base "B" and action "pages" give "B/pages".
     */
    public static String buildApiUrl(String action) {
        return mApiUrl + '/' + action;
    }

    /**
     * Check if user data is outdated
     * <p/>
     * Logs out user if user object is null when it shouldn't be
     *
     * @param jsonUser
     */
    private static void checkUserStatus(JSONObject jsonUser) {
        // Signed-out users have nothing to check.
        if (!UserHandler.isSignedIn()) return;
        // A signed-in user whose response carries no user object is logged out, which also
        // restarts MainActivity.
        if (jsonUser == null) UserHandler.logout();

    }

    // ================================
    //
    // Pages
    //
    // ================================

    /**
     * Update pages (Async op)
     * <p/>
     * Note: Has no effect if previous update request hasn't finished yet
     */
    public static void updatePages() {
        // Callers wanting the result of an update already running should add a listener rather
        // than call again.
        if (mPagesRequest != null) return;
        // POST to the pages endpoint. Volley fills in the body (seen activity ids) and the headers
        // (credentials) from the overrides below when it sends the request.
        mPagesRequest = new StringRequest(Request.Method.POST, buildApiUrl("pages"), new
                Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Cleared first, so a listener or a later caller can start a new update.
                        mPagesRequest = null;
                        // The raw text is cached before parsing, so getPage and getShopUrl read
                        // the newest response even if parsing below fails.
                        DiskCache.putCache(getContext(), "pages_json", response);
                        // Dropping parsed pages makes getPage parse each key again from the new
                        // cache.
                        mPages.clear();
                        try {
                            JSONObject jsonResponse = new JSONObject(response);

                            // Both fields are optional; if one is missing, it keeps its previous
                            // value.
                            if (jsonResponse.has("new_activities")) {
                                mNewActivities = jsonResponse.getInt("new_activities");
                            }

                            if (jsonResponse.has("shop_url")) {
                                mShopUrl = jsonResponse.getString("shop_url");
                            }

                            // A missing user object only leaves this null instead of ending the
                            // parse, so checkUserStatus can still log out a signed-in user.
                            JSONObject jsonUser = null;
                            try {
                                jsonUser = jsonResponse.getJSONObject("user");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            checkUserStatus(jsonUser);
                        } catch (JSONException e) {
                            // Parse errors are only logged, and listeners below still receive
                            // onComplete.
                            e.printStackTrace();
                        }

                        // Dispatch complete event
                        for (OnPagesUpdatedListener listener : mOnPagesUpdatedListeners) {
                            listener.onComplete();
                        }
                        mOnPagesUpdatedListeners.clear();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A Volley failure clears the in-flight marker so a new update can be started,
                // then reports ERROR_NETWORK.
                mPagesRequest = null;
                for (OnPagesUpdatedListener listener : mOnPagesUpdatedListeners) {
                    listener.onError(ApiHandler.ERROR_NETWORK);
                }
                mOnPagesUpdatedListeners.clear();
            }
        }) {

            // Add seen activities back to as POST parameters
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                String[] seenActivities = getSeenActivities();

                // Build parameter structure as follows
                // activity_ids[0] = 1
                // activity_ids[1] = 2
                // etc...
                if (seenActivities != null) {
                    for (int j = 0; j < seenActivities.length; j++) {
                        // Seen ids {"4", "9"} become activity_ids[0]=4 and activity_ids[1]=9. The
                        // set's iteration order decides each index.
                        params.put("activity_ids[" + String.valueOf(j) + "]", seenActivities[j]);
                    }
                }

                return params;
            }

            /**
             * Add authentication to header
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // Anonymous requests go without auth headers. The user is read when Volley asks
                // for headers, so the current sign-in state is used.
                if (UserHandler.isSignedIn()) {
                    User user = UserHandler.getUser();
                    headers.put("X-User-Id", user.user_id);
                    headers.put("X-Auth-Key", user.auth_key);
                }

                return headers;
            }
        };

        // Set before queuing, so the first attempt already uses the shared policy.
        mPagesRequest.setRetryPolicy(RETRY_POLICY);
        HttpManager.addToRequestQueue(mPagesRequest);
    }

    /**
     * Load all seen activities from shared preferences
     *
     * @return Array of seen activities or null if no activities has been seen
     */
    private static String[] getSeenActivities() {
        // Uses mContext without the getContext check, so init must already have run.
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        Set<String> lastSeen = sp.getStringSet("seen_activities", null);
        String[] seenActivities = null;
        if (lastSeen != null) {
            seenActivities = lastSeen.toArray(new String[lastSeen.size()]);
        }

        return seenActivities;
    }

    /**
     * Save the given activity ids as seen
     *
     * @param activities
     */
    private static void setSeenActivities(List<Integer> activities) {

        // Convert List to string array
        // "[0, 1, 2, 3]".split() ==> "", "0, 1, 2, 3"
        // "0, 1, 2, 3".split(", ") ==> [0,1,2,3]
        String input = activities.toString();
        // For [3, 17], toString gives "[3, 17]". Splitting on brackets yields "" and "3, 17", and
        // element 1 split on ", " gives "3" and "17". The empty check matters because splitting
        // "[]" leaves a single element, so index 1 would throw.
        String[] items = activities.isEmpty() ? new String[0]
                : input.split("[\\[\\]]")[1].split(", ");

        // Save items into set
        Set<String> set = new HashSet<>(Arrays.asList(items));
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Replaces the whole stored set, so only ids from the latest successful activities update
        // count as seen.
        editor.putStringSet("seen_activities", set);
        // commit writes to disk synchronously on the calling thread.
        editor.commit();
    }

    /**
     * Returns -1 when no count is known; see mNewActivities.
     */
    public static int getUnseenActivities() {
        return mNewActivities;
    }

    /**
     * Listeners get ERROR_CANCELED even when no request was running.
     */
    public static void cancelCurrentPagesRequest() {
        if (mPagesRequest != null) {
            mPagesRequest.cancel();
            mPagesRequest = null;
        }

        for (OnPagesUpdatedListener listener : mOnPagesUpdatedListeners) {
            listener.onError(ERROR_CANCELED);
        }
        mOnPagesUpdatedListeners.clear();
    }

    public static void addOnPagesUpdatedListener(OnPagesUpdatedListener listener) {
        mOnPagesUpdatedListeners.add(listener);
    }

    public static void removeOnPagesUpdatedListener(OnPagesUpdatedListener listener) {
        // Removing a listener that was never added does nothing.
        if (mOnPagesUpdatedListeners.contains(listener)) {
            mOnPagesUpdatedListeners.remove(listener);
        }
    }

    /**
     * Prefers the value from the latest pages response, then the cached pages JSON, then the
     * bundled raw pages resource. Returns null if the chosen JSON lacks shop_url; the fallback
     * result is not stored in mShopUrl.
     */
    public static String getShopUrl() {
        if (mShopUrl != null) return mShopUrl;

        // Get data from cache, or fall back to default pages.json
        String jsonData;
        jsonData = DiskCache.getCache(getContext(), "pages_json");
        if (jsonData == null) {
            jsonData = Utils.readUtf8RawResource(getContext(), R.raw.pages);
        }

        // Get shop URL
        String url = null;
        try {
            url = new JSONObject(jsonData).getString("shop_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Retrieve single page
     *
     * @param key Page key
     * @return Page object or null if page not found
     */
    public static Page getPage(String key) {
        // Pages are parsed lazily per key and kept in mPages until the next pages response clears
        // the map.
        if (mPages.containsKey(key)) return mPages.get(key);

        // Get data from cache, or fall back to default pages.json
        String jsonData;
        jsonData = DiskCache.getCache(getContext(), "pages_json");
        if (jsonData == null) {
            jsonData = Utils.readUtf8RawResource(getContext(), R.raw.pages);
        }

        // Parse page
        Page page = null;
        try {
            // Expects the shape {"pages": {key: {...}}}. A missing key throws JSONException, so
            // null is returned and nothing is cached, and the next call parses again.
            JSONObject jsonPage = new JSONObject(jsonData).getJSONObject("pages").getJSONObject
                    (key);
            // Gson maps the page object's fields onto Page by name.
            page = new Gson().fromJson(jsonPage.toString(), Page.class);
            mPages.put(key, page);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return page;
    }

    /**
     * Callbacks for one pages update; errType is ERROR_NETWORK or ERROR_CANCELED.
     */
    public interface OnPagesUpdatedListener {
        public void onComplete();

        public void onError(int errType);
    }

    // ================================
    //
    // Activities
    //
    // ================================

    /**
     * Update list of activities (Async op)
     * <p/>
     * Note: Has no effect if previous update request hasn't finished
     */
    public static void updateActivities() {
        if (mActivitiesRequest != null) return;

        // Cleared up front, so getActivities returns null while this request runs and after it
        // fails.
        mActivities = null;

        // GET with no body; JsonObjectRequest hands the response over already parsed as a
        // JSONObject.
        mActivitiesRequest = new JsonObjectRequest(Request.Method.GET, buildApiUrl("activities"),
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mActivitiesRequest = null;

                Activity[] data;
                try {
                    // Any failure here, such as a missing activities array or a Gson type
                    // mismatch, leaves data null and is reported as ERROR_NETWORK below.
                    JSONArray jsonActivities = response.getJSONArray("activities");
                    data = new Gson().fromJson(jsonActivities.toString(), Activity[].class);
                } catch (Exception e) {
                    e.printStackTrace();
                    data = null;
                }

                // Dispatch error/complete event
                if (data != null) {
                    // A fresh map replaces the old one. If two activities share a post_id, the
                    // later one in the array wins.
                    mActivities = new HashMap<Integer, Activity>();
                    List<Integer> activityIds = new ArrayList<Integer>();
                    for (Activity a : data) {
                        activityIds.add(a.post_id);
                        mActivities.put(a.post_id, a);
                    }

                    // Set this update as seen
                    setSeenActivities(activityIds);
                    mNewActivities = -1;

                    for (OnActivitiesUpdatedListener listener : mOnActivitiesUpdatedListeners) {
                        listener.onComplete();
                    }

                    // As in updatePages, a missing user object logs out a signed-in user; here
                    // that happens after listeners have received onComplete.
                    JSONObject jsonUser = null;
                    try {
                        jsonUser = response.getJSONObject("user");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    checkUserStatus(jsonUser);

                } else {
                    for (OnActivitiesUpdatedListener listener : mOnActivitiesUpdatedListeners) {
                        listener.onError(ApiHandler.ERROR_NETWORK);
                    }
                }
                mOnActivitiesUpdatedListeners.clear();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Frees the in-flight marker before reporting, like the pages error handler.
                mActivitiesRequest = null;
                for (OnActivitiesUpdatedListener listener : mOnActivitiesUpdatedListeners) {
                    listener.onError(ApiHandler.ERROR_NETWORK);
                }
                mOnActivitiesUpdatedListeners.clear();
            }
        }) {

            /**
             * Add authentication to header
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Same credential headers as the pages request; anonymous requests send none.
                Map<String, String> headers = new HashMap<String, String>();
                if (UserHandler.isSignedIn()) {
                    User user = UserHandler.getUser();
                    headers.put("X-User-Id", user.user_id);
                    headers.put("X-Auth-Key", user.auth_key);
                }

                return headers;
            }
        };

        // Uses the same shared retry policy as the pages request.
        mActivitiesRequest.setRetryPolicy(RETRY_POLICY);
        HttpManager.addToRequestQueue(mActivitiesRequest);
    }

    /**
     * Retrieve current loaded activities.
     *
     * @return Sorted array of activities
     */
    public static Activity[] getActivities() {
        // Sorts a copy of the values by Activity's natural ordering. Returns null, not an empty
        // array, when no update has succeeded.
        if (mActivities == null) return null;

        Collection<Activity> aActivities = mActivities.values();
        List<Activity> aList = new ArrayList<Activity>(aActivities);
        Collections.sort(aList);
        // The values collection and aList have the same size, so toArray fills this array in
        // place.
        Activity[] sorted = new Activity[aActivities.size()];
        aList.toArray(sorted);

        return sorted;

    }

    public static Activity getActivity(int postId) {
        // Returns null when no activities are loaded or no activity has that post_id.
        return mActivities == null ? null : mActivities.get(postId);
    }

    public static void addOnActivitiesUpdatedListener(OnActivitiesUpdatedListener listener) {
        mOnActivitiesUpdatedListeners.add(listener);
    }

    public static void removeOnActivitiesUpdatedListener(OnActivitiesUpdatedListener listener) {
        if (mOnActivitiesUpdatedListeners.contains(listener)) {
            mOnActivitiesUpdatedListeners.remove(listener);
        }
    }

    /**
     * Listeners get ERROR_CANCELED even when no request was running.
     */
    public static void cancelCurrentActivitiesRequest() {
        if (mActivitiesRequest != null) {
            mActivitiesRequest.cancel();
            mActivitiesRequest = null;
        }

        for (OnActivitiesUpdatedListener listener : mOnActivitiesUpdatedListeners) {
            listener.onError(ERROR_CANCELED);
        }
        mOnActivitiesUpdatedListeners.clear();
    }

    public static Request attendActivity(final Activity activity,
                                         final OnAttendedListener listener) {
        return attendUnattendActivity(activity, true, listener);
    }

    public static Request unattendActivity(final Activity activity,
                                           final OnAttendedListener listener) {
        return attendUnattendActivity(activity, false, listener);
    }

    /**
     * Builds and queues a POST to the attend or unattend endpoint and returns the request so the
     * caller can cancel it. It keeps no static state, uses Volley's default retry policy, and
     * reports only to the listener passed in.
     */
    private static Request attendUnattendActivity(final Activity activity,
                                                  boolean attend, final OnAttendedListener listener) {
        String url = ApiHandler.buildApiUrl(attend ? "attend" : "unattend");

        Request request = new StringRequest(Request.Method.POST, url, new Response
                .Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A reply without a boolean attending makes getBoolean throw, which leaves success
                // false, so the listener gets ERROR_NETWORK rather than a false result.
                boolean attending = false;
                boolean success = false;

                try {
                    JSONObject json = new JSONObject(response);
                    attending = json.getBoolean("attending");
                    success = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (success) {
                    // Passes on the server's attending value, so the caller learns the resulting
                    // state rather than assuming it from the call made.
                    listener.onComplete(attending);
                } else {
                    listener.onError(ApiHandler.ERROR_NETWORK);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                listener.onError(ApiHandler.ERROR_NETWORK);
            }
        }) {

            /**
             * Add parameters to POST-body
             */
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The activity is identified by its post_id, sent as a form field.
                params.put("activity_id", String.valueOf(activity.post_id));
                return params;
            }

            /**
             * Add authentication to header
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                if (UserHandler.isSignedIn()) {
                    User user = UserHandler.getUser();
                    headers.put("X-User-Id", user.user_id);
                    headers.put("X-Auth-Key", user.auth_key);
                }

                return headers;
            }
        };

        HttpManager.addToRequestQueue(request);
        return request;
    }

    // ================================
    //
    // Listener interfaces
    //
    // ================================

    public interface OnActivitiesUpdatedListener {
        public void onComplete();

        public void onError(int errType);
    }

    /**
     * Callbacks for one attend or unattend request; onComplete receives the attending flag from
     * the reply.
     */
    public interface OnAttendedListener {
        public void onComplete(boolean attending);

        public void onError(int errorCode);
    }
}
