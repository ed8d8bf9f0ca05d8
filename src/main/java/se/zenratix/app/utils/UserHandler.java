/*
 * Keeps the signed-in user as static state for the whole app. init restores a user id and auth key
 * from private preferences, login posts credentials and saves the user the server returns, and
 * logout erases both and restarts MainActivity. Only one login request runs at a time; its
 * listeners are notified once on success, wrong credentials, network error or cancellation, and
 * are then cleared. ApiHandler reads isSignedIn and getUser to add auth headers and calls logout
 * when a response lacks a user object.
 */
package se.zenratix.app.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import se.zenratix.app.activities.MainActivity;
import se.zenratix.app.model.User;

public class UserHandler {

    /**
     * Private preferences file holding the persisted user_id and auth_key.
     */
    public static final String PREFS_NAME = "UserHandlerPrefs";

    public static final int ERROR_NETWORK = 0;
    public static final int ERROR_CANCELED = 1;
    /**
     * Sent when the server replies but no user can be parsed from the reply; ERROR_NETWORK is used
     * for Volley failures.
     */
    public static final int ERROR_WRONG_CREDENTIALS = 2;


    /**
     * 5000 ms first timeout and one retry, the same values ApiHandler uses.
     */
    private static final RetryPolicy RETRY_POLICY = new DefaultRetryPolicy(5000, 1, 1f);

    private static Context mContext;

    /**
     * null means signed out; isSignedIn reports whether this is set.
     */
    private static User mCurrentUser;

    /**
     * Non-null while a login is in flight, which makes further login calls return early.
     */
    private static UserRequest mLoginRequest;
    private static List<OnLoginResponseListener> mOnLoginResponseListeners;

    static {
        mOnLoginResponseListeners = new ArrayList<>();
    }


    private UserHandler() {
    }

    /**
     * Must run before login, logout or saving, which use mContext without a null check.
     */
    public synchronized static void init(Context context) {
        mContext = context;
        loadSavedUser();
    }

    public static void addOnLoginResponseListener(OnLoginResponseListener listener) {
        mOnLoginResponseListeners.add(listener);
    }

    public static void removeOnLoginResponseListener(OnLoginResponseListener listener) {
        if (mOnLoginResponseListeners.contains(listener)) {
            mOnLoginResponseListeners.remove(listener);
        }
    }

    public static void cancelLogin() {
        if (mLoginRequest != null) {
            mLoginRequest.cancel();
            mLoginRequest = null;
        }

        // Listeners get ERROR_CANCELED even if no login was running.
        for (OnLoginResponseListener listener : mOnLoginResponseListeners) {
            listener.onError(ERROR_CANCELED);
        }
        mOnLoginResponseListeners.clear();
    }

    public static void login(String username, String password) {
        if (mLoginRequest != null) return;

        mLoginRequest = new UserRequest(
                Request.Method.POST,
                ApiHandler.buildApiUrl("login"),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // Cleared first, so a listener can start another login.
                        mLoginRequest = null;

                        // Parse response, extract user
                        User user = null;
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            // Any parse failure, including a reply with no user object, leaves
                            // user null and is reported as wrong credentials.
                            String jsonUser = jsonResponse.getJSONObject("user").toString();
                            user = new Gson().fromJson(jsonUser, User.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Dispatch error/success event
                        if (user == null) {
                            for (OnLoginResponseListener listener : mOnLoginResponseListeners) {
                                listener.onError(ERROR_WRONG_CREDENTIALS);
                            }
                        } else {
                            mCurrentUser = user;
                            // Saved before listeners run, so the session is already persisted when
                            // they react.
                            saveCurrentUser();
                            for (OnLoginResponseListener listener : mOnLoginResponseListeners) {
                                listener.onSuccess();
                            }
                        }
                        mOnLoginResponseListeners.clear();
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        mLoginRequest = null;
                        for (OnLoginResponseListener listener : mOnLoginResponseListeners) {
                            listener.onError(ERROR_NETWORK);
                        }
                        mOnLoginResponseListeners.clear();
                    }
                }
        );
        // Stored on the request after construction and read by getParams when Volley builds the
        // POST body.
        mLoginRequest.setCredentials(username, password);
        mLoginRequest.setRetryPolicy(RETRY_POLICY);
        HttpManager.addToRequestQueue(mLoginRequest);
    }

    public static void logout() {
        mCurrentUser = null;
        deleteUser();

        // Route user back to main activity
        Intent i = new Intent(mContext, MainActivity.class);
        // NEW_TASK lets a non-activity context start the activity, and CLEAR_TASK removes the
        // existing back stack so the user lands on a fresh MainActivity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(i);
    }

    public synchronized static boolean isSignedIn() {
        return mCurrentUser != null;
    }

    public synchronized static User getUser() {
        return mCurrentUser;
    }

    private static void saveCurrentUser() {
        // Only user_id and auth_key are persisted, so a restored user has just those two fields
        // set.
        if (mCurrentUser == null) return;
        mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("user_id",
                mCurrentUser.user_id).putString("auth_key", mCurrentUser.auth_key).commit();
    }

    private static void loadSavedUser() {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String userId = sp.getString("user_id", null);
        String authKey = sp.getString("auth_key", null);

        // Both values must be present; otherwise the app starts signed out.
        if (userId == null || authKey == null) return;

        mCurrentUser = new User();
        mCurrentUser.user_id = userId;
        mCurrentUser.auth_key = authKey;
    }

    private static void deleteUser() {
        // Removes only the two user keys and leaves any other preferences in the file.
        mContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove("user_id")
                .remove("auth_key")
                .commit();
    }

    // ================================
    //
    // Listener interfaces
    //
    // ================================

    public interface OnLoginResponseListener {
        public void onSuccess();

        public void onError(int errType);
    }

    // ================================
    //
    // Private classes
    //
    // ================================

    /**
     * StringRequest with embedded POST parameters `username` and `password`
     */
    private static class UserRequest extends StringRequest {
        private String mUsername;
        private String mPassword;

        public UserRequest(int method, String url, Response.Listener<String> listener,
                           Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);
        }

        public void setCredentials(String username, String password) {
            mUsername = username;
            mPassword = password;
        }

        @Override
        protected Map<String, String> getParams() throws AuthFailureError {
            // StringRequest sends these form-encoded in the POST body; they are null if
            // setCredentials was not called.
            Map<String, String> params = new HashMap<String, String>();
            params.put("username", mUsername);
            params.put("password", mPassword);
            return params;
        }
    }
}
