/*
 * Handles social login and Facebook requests for the app through the Facebook SDK. Each overridden
 * request method starts one asynchronous job: a Facebook login, a Graph API call, or a Volley POST
 * to the app's server. Most paths end in finish(), usually after setResult with a JSON string
 * under the "responseData" extra. Facebook login results return through onActivityResult, which
 * hands them to the shared CallbackManager so the FacebookCallback registered by the calling
 * method runs. Several methods call themselves again after a successful login, so a request made
 * with no token becomes a login followed by the original request.
 */
package com.velvonia.app.mgf.sns;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.JsonStringRequest;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.UniqueDeviceId;
import com.velvonia.app.mgf.util.permission.PermissionChecker;
import com.velvonia.app.mgf.util.tedpermission.PermissionListener;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Results leave this activity through setResult before finish and, for large friend lists, through
 * the static SnsRequestActivity.bigResponseData field.
 */
public class FacebookRequestActivity extends SnsBaseActivity {
    /**
     * Server endpoint that takes a Facebook access token plus device details; sendTokenToBackend
     * posts to it.
     */
    private static final String URL_LOGIN = "https://lb.talkservice.example:9002/user/login/facebook";
    /**
     * Device-based login endpoint used by autoLogin, which sends the saved email instead of a
     * token.
     */
    private static final String URL_AUTO_LOGIN = "https://lb.talkservice.example:9002/user/login/device";

    /**
     * Facebook permission names; the three public ones are the read permissions requested at
     * login, and PERMISSION_PUBLISH gates story publishing.
     */
    public static final String PERMISSION_BASIC = "public_profile";
    public static final String PERMISSION_EMAIL = "email";
    public static final String PERMISSION_FRIEND_LIST = "user_friends";
    private static final String PERMISSION_BIRTH = "user_birthday";
    private static final String PERMISSION_HOMETOWN = "user_hometown";
    private static final String PERMISSION_LOCATION = "user_location";
    private static final String PERMISSION_PUBLISH = "publish_actions";

    /**
     * Keys callers use in the map given to onPublishStoryRequest; ProcessFacebookTask copies each
     * value into the feed post under the same name.
     */
    public static final String KEY_PUBLISH_STORY_LINK = "link";
    public static final String KEY_PUBLISH_STORY_PICTURE = "picture";
    public static final String KEY_PUBLISH_STORY_CAPTION = "caption";
    public static final String KEY_PUBLISH_STORY_DESCRIPTION = "description";

    /**
     * Shared by every Facebook login in this activity; onActivityResult feeds it each login
     * result, so it must be created before that method can run.
     */
    private CallbackManager callbackManager;
    /**
     * Values for the pending story post, set by onPublishStoryRequest and read later on the
     * background thread of ProcessFacebookTask.
     */
    private Map<String, String> mPublishMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so it exists before any request method registers a login callback or
        // onActivityResult dereferences it.
        callbackManager = CallbackManager.Factory.create();
        setContentView(R.layout.activity_facebook_request);
    }

    /**
     * Chooses between two login paths using the saved auto-login flag. One is device login through
     * autoLogin after READ_PHONE_STATE is granted. The other is a fresh Facebook login whose token
     * sendTokenToBackend then posts to the server. A denied permission, a cancelled login or a
     * failed login closes the activity with no result set here.
     */
    @Override
    public void onLoginRequest() {
        if((boolean)Pref.load(this, "pref_key_bool_auto_login_enabled", false)) {
            PermissionChecker permissionChecker = PermissionChecker.getInstance();
            // The phone-state permission is requested before autoLogin runs, and autoLogin reads
            // UniqueDeviceId.
            permissionChecker.setPermissions(Manifest.permission.READ_PHONE_STATE);
            permissionChecker.setMessage(getString(R.string.permission_denied_phone_state_message));
            permissionChecker.setListener(new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                    Log.d("Permission", "onPermissionGranted");
                    autoLogin();
                }

                @Override
                public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                    Log.d("Permission", "onPermissionDenied, list=" + deniedPermissions.toString());
                    finish();
                }
            });
            permissionChecker.checkPermissions(this);
        }else{
            // Login starts before the callback is registered; the callback still fires because the
            // result arrives later through onActivityResult and the shared callbackManager.
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(PERMISSION_EMAIL, PERMISSION_BASIC, PERMISSION_FRIEND_LIST));
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    sendTokenToBackend(loginResult.getAccessToken());
                }

                @Override
                public void onCancel() {
                    finish();
                }

                @Override
                public void onError(FacebookException e) {
                    e.printStackTrace();
                    finish();
                }
            });
        }
    }

    /**
     * Clears the SDK's stored login and reports RESULT_OK at once, without contacting the app's
     * server.
     */
    @Override
    public void onLogoutRequest() {
        LoginManager.getInstance().logOut();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Revoking is handled the same way as logging out: only the local SDK login is cleared.
     */
    @Override
    public void onRevokeRequest() {
        onLogoutRequest();
    }

    /**
     * True when the SDK holds a current token; the token's expiry and granted permissions are not
     * checked here.
     */
    public boolean isConnectedFacebook() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    /**
     * Fetches the user's profile with the current token and returns it as Gson JSON of an Account
     * under responseData. With no token, it first logs in, makes the new token current and calls
     * itself again, so the second pass takes the Graph branch.
     */
    @Override
    public void onGetAccountRequest() {
        if (isConnectedFacebook()) {
            GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject json, GraphResponse response) {
                    // Any Graph error closes the activity with no result, so the caller sees the
                    // same outcome as a cancelled login.
                    if (response == null || response.getError() != null) {
                        finish();
                        return;
                    }
                    Account account = getAccountFromGraphUser(json);

                    Intent i = new Intent();
                    i.putExtra("responseData", new Gson().toJson(account));
                    setResult(RESULT_OK, i);
                    finish();
                }
            });

            Bundle parameters = new Bundle();
            // Field list for the me request; getAccountFromGraphUser turns age_range into an
            // estimated birthday.
            parameters.putString("fields", "id, name ,email, gender, age_range");
            request.setParameters(parameters);
            request.executeAsync();
        } else {
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(PERMISSION_EMAIL, PERMISSION_BASIC, PERMISSION_FRIEND_LIST));
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // Making the token current is what turns isConnectedFacebook true on the
                    // recursive call; without it the call would start another login.
                    AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
                    onGetAccountRequest();
                }

                @Override
                public void onCancel() {
                    finish();
                }

                @Override
                public void onError(FacebookException e) {
                    e.printStackTrace();
                    finish();
                }

            });
        }
    }

    /**
     * Posts one invitation entry per friend to the server's invitation endpoint through
     * AutoLoginRequest on the app's shared Volley queue. Each entry has contactType F and the
     * friend's Facebook id. On success it reads keyString from the first element of the JSON array
     * reply. It then builds the invite message and a comma-joined recipient list, and finishes
     * with RESULT_OK and no extras.
     */
    @Override
    public void onInviteFriendRequest(final List<Account> friendList) {
        JSONObject invitationRequest = new JSONObject();
        JSONArray invitationArray = new JSONArray();
        try {
            for (Account friend : friendList) {
                JSONObject invitationJson = new JSONObject();
                invitationJson.put("contactType", "F");
                invitationJson.put("contact", friend.facebookId);
                invitationArray.put(invitationJson);
            }
            invitationRequest.put("invitations", invitationArray);
        } catch (Exception e) {
            e.printStackTrace();
        }

        AutoLoginRequest autoLoginRequest = new AutoLoginRequest(this, Request.Method.POST, "https://lb.talkservice.example:9002/invitation", invitationRequest.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Only the first key in the reply is used. An empty array or a missing
                    // keyString throws, and the catch below finishes with no result.
                    String inviteKey = new JSONArray(response).getJSONObject(0).getString("keyString");

                    List<String> rid = new ArrayList<>(friendList.size());
                    for (Account a : friendList) {
                        rid.add(a.facebookId);
                    }

                    Bundle data = new Bundle();
                    // The message string takes two arguments: the saved account's recommendNum and
                    // the invite link ending in the key.
                    data.putString("message", getString(R.string.invite_message, Account.getSavedAccount(FacebookRequestActivity.this).recommendNum, "http://talkservice.example/inv/" + inviteKey));
                    // For friends with ids A and B, the recipient string is "A,B".
                    data.putString("to", TextUtils.join(",", rid));
                    setResult(RESULT_OK);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                finish();
            }
        });
        ((TalkApp) getApplication()).getRequestQueue().add(autoLoginRequest);
    }

    /**
     * Sends two Graph requests in one batch, the friends list and a me request. It returns the
     * friends as a Gson array of Accounts that hold only a name and a Facebook id. Without a
     * current token it finishes at once with no result.
     */
    @Override
    public void onGetFriendListRequest() {
        if (isConnectedFacebook()) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            GraphRequestBatch batch = new GraphRequestBatch(
                GraphRequest.newMyFriendsRequest(accessToken, new GraphRequest.GraphJSONArrayCallback() {
                    @Override
                    public void onCompleted(JSONArray jsonArray, GraphResponse response) {
                        if(jsonArray != null) {
                            try {
                                // Each array element becomes an Account through
                                // getFriendAccountFromGraphUser; an element missing name or id
                                // still yields an Account, with the missing fields left unset.
                                List<Account> friends = new ArrayList<>(jsonArray.length());
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject friend = jsonArray.getJSONObject(i);
                                    friends.add(getFriendAccountFromGraphUser(friend));
                                }
                                Intent i = new Intent();
                                String json = new Gson().toJson(friends);
                                // too large for an intent extra, handed over through a static field instead
                                if(json.length() > 101376){
                                    // In that case the result intent carries no responseData
                                    // extra, so a receiver has to check
                                    // SnsRequestActivity.bigResponseData when the extra is absent.
                                    SnsRequestActivity.bigResponseData = json;
                                }else{
                                    i.putExtra("responseData", json);
                                }
                                setResult(RESULT_OK, i);
                                finish();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Reached on every outcome, including a null array or a JSON error, so the
                        // activity closes even when no result was set.
                        finish();
                    }
                }),
                GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback(){

                    @Override
                    public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                        // The profile returned here is not read; this callback only closes the
                        // activity.
                        finish();
                    }
                })
            );

            batch.addCallback(new GraphRequestBatch.Callback() {
                @Override
                public void onBatchCompleted(GraphRequestBatch graphRequests) {
                }
            });
            batch.executeAsync();
        } else {
            finish();
        }
    }

    /**
     * Posts a story to the user's feed. Without a token, it logs in asking for publish_actions,
     * makes the new token current and calls itself again with the same values. With a token, it
     * runs ProcessFacebookTask.
     */
    @Override
    public void onPublishStoryRequest(final Map<String, String> values) {
        // Kept in a field because ProcessFacebookTask reads the values later on its own thread
        // instead of taking them as parameters.
        mPublishMap = values;
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken == null) {
            LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList(PERMISSION_PUBLISH));
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
                    onPublishStoryRequest(values);
                }

                @Override
                public void onCancel() {
                    finish();
                }

                @Override
                public void onError(FacebookException e) {
                    e.printStackTrace();
                    finish();
                }
            });
        } else {
            // A post is made only when the token holds publish_actions. When the check fails
            // nothing is posted and the activity closes with no result.
            if (accessToken.getPermissions().contains(PERMISSION_PUBLISH)) {
                // The three nulls fill the Void varargs; doInBackground ignores them.
                new ProcessFacebookTask().execute(null, null, null);
            } else {
                finish();
            }
        }
    }

    /**
     * Maps the me response to an Account: email, name, gender as M or F, and id. It also builds a
     * 480x480 profile picture URL from the id and estimates a birthday from the minimum age. A
     * null input gives an empty Account. A missing name, gender, id or age_range throws
     * JSONException, which stops filling at that point but keeps the fields already set.
     */
    private Account getAccountFromGraphUser(JSONObject json) {
        Account account = new Account();
        if (json == null) return account;

        try {
            // A missing email leaves the email null; the other fields are still read.
            account.email = json.optString("email", null);
            account.name = json.getString("name");
            // Any gender value other than exactly "male" maps to F, including a missing-case or
            // differently spelled value.
            account.gender = "male".equals(json.getString("gender")) ? "M" : "F";
            account.facebookId = json.getString("id");
            account.profileThumb = String.format("https://graph.facebook.com/%s/picture?width=480&height=480", account.facebookId);

            // birthday is estimated as January 1st of (current year - minimum age)
            String ageMin = json.getJSONObject("age_range").getString("min");
            if (ageMin != null) {
                try {
                    long now = System.currentTimeMillis();
                    Date date = new Date(now);
                    SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy", Locale.getDefault());
                    // For example, with min "21" the birth year is the current year minus 21; the
                    // string parsed below is that year followed by 0101.
                    int year = Integer.parseInt(sdfYear.format(date)) - Integer.parseInt(ageMin);

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                    // The parse yields midnight of January 1st in the default time zone, and
                    // getTime stores it as epoch milliseconds.
                    Date dateBirth = sdf.parse(year + "0101");
                    account.birthday = dateBirth.getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return account;
    }

    /**
     * Friend entries carry only name and id, so every other Account field keeps its default.
     */
    private Account getFriendAccountFromGraphUser(JSONObject json) {
        Account account = new Account();
        try {
            account.name = json.getString("name");
            account.facebookId = json.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return account;
    }

    /**
     * These lifecycle overrides only call super and add no behavior.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Login results come back through this method, and callbackManager dispatches them to
        // whichever FacebookCallback was registered.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks Graph for the user's email and id, saves the email and token to preferences, then posts
     * them with device details to the login endpoint. The server's reply is returned unchanged
     * under responseData. A response without an email key ends with result code 3. A server error
     * ends with code 2 only when the email is null; otherwise it ends with no result set.
     */
    private void sendTokenToBackend(final AccessToken accessToken) {
        GraphRequest meRequest = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject json, GraphResponse response) {
                JSONObject loginRequest = new JSONObject();

                try {
                    if(json == null || json.keys() == null){
                        setResult(3);
                        finish();
                        return;
                    }

                    Iterator iter;
                    try {
                        iter = json.keys();
                    }catch (NullPointerException e){
                        setResult(3);
                        finish();
                        return;
                    }

                    // Keys are collected into a set only to test whether email is present.
                    Set<String> keySet = new HashSet<>();

                    while (iter != null && iter.hasNext()){
                        String key = (String)iter.next();
                        keySet.add(key);
                    }
                    if(!keySet.contains("email")){
                        setResult(3);
                        finish();
                        return;
                    }

                    // The casts expect string values; a non-string would throw ClassCastException,
                    // and the outer catch would finish with no result.
                    final String email = (String) json.get("email");
                    Pref.save(FacebookRequestActivity.this, "pref_key_str_facebook_email", email);
                    String facebookId = (String) json.get("id");

                    loginRequest.put("email", email == null ? "" : email);
                    loginRequest.put("accessToken", accessToken.getToken());
                    loginRequest.put("deviceId", UniqueDeviceId.get(FacebookRequestActivity.this));
                    loginRequest.put("timeZone", TimeZone.getDefault().getID());
                    // phone is always sent as "0" and osFlag as the fixed "AND".
                    loginRequest.put("phone", "0");
                    loginRequest.put("facebookId", facebookId);
                    loginRequest.put("osFlag", "AND");
                    loginRequest.put("deviceModel", android.os.Build.MODEL);
                    // A failed version lookup is ignored, and the request goes out without the
                    // version field.
                    try {
                        loginRequest.put("version", String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
                    } catch (Exception e) {
                    }
                    // The token is saved before the server replies, so it stays saved even when
                    // the login request fails.
                    Pref.save(FacebookRequestActivity.this, "pref_key_str_sns_token", accessToken.getToken());
                    JsonStringRequest jsonStringRequest = new JsonStringRequest(Request.Method.POST, URL_LOGIN, loginRequest.toString(), new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Intent i = new Intent();
                            i.putExtra("responseData", response);
                            setResult(RESULT_OK, i);
                            finish();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (email == null) {
                                setResult(2);
                            }
                            finish();
                        }
                    });
                    ((TalkApp) getApplication()).getRequestQueue().add(jsonStringRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "email,id");
        meRequest.setParameters(parameters);
        meRequest.executeAsync();
    }

    /**
     * Logs in by device without any Facebook call. It sends the email saved by an earlier
     * sendTokenToBackend, or an empty string if none was saved, with loginFlag F and device
     * details. It returns the server reply under responseData, and a server error finishes with no
     * result set.
     */
    private void autoLogin(){
        try{
            JSONObject loginRequest = new JSONObject();
            String email = (String)Pref.load(this, "pref_key_str_facebook_email", null);
            loginRequest.put("email" , email == null ? "" : email);
            loginRequest.put("loginFlag", "F");
            loginRequest.put("deviceId", UniqueDeviceId.get(this));
            loginRequest.put("timeZone", TimeZone.getDefault().getID());
            loginRequest.put("phone", "0");
            loginRequest.put("osFlag", "AND");
            loginRequest.put("deviceModel" , android.os.Build.MODEL);
            loginRequest.put("version" , String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));

            JsonStringRequest jsonStringRequest = new JsonStringRequest(Request.Method.POST, URL_AUTO_LOGIN, loginRequest.toString(), new Response.Listener<String>(){

                @Override
                public void onResponse(String response) {
                    Intent i = new Intent();
                    i.putExtra("responseData", response);
                    setResult(RESULT_OK, i);
                    finish();
                }
            }, new Response.ErrorListener(){

                @Override
                public void onErrorResponse(VolleyError error) {
                    finish();
                }
            });
            ((TalkApp)getApplication()).getRequestQueue().add(jsonStringRequest);
        }catch (JSONException e){
            e.printStackTrace();
            finish();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the feed post from mPublishMap plus the app name and sends it with executeAndWait.
     * That call blocks, so it runs on the AsyncTask's background thread. RESULT_OK is set only
     * when Graph reports no error and returns a non-empty post id; every other outcome finishes
     * with no result.
     */
    private class ProcessFacebookTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... params) {
            Bundle postParams = new Bundle();
            postParams.putString("name", getString(R.string.app_name));
            // A key absent from the map puts a null value into the bundle.
            postParams.putString("caption", mPublishMap.get(KEY_PUBLISH_STORY_CAPTION));
            postParams.putString("description", mPublishMap.get(KEY_PUBLISH_STORY_DESCRIPTION));
            postParams.putString("link", mPublishMap.get(KEY_PUBLISH_STORY_LINK));
            postParams.putString("picture", mPublishMap.get(KEY_PUBLISH_STORY_PICTURE));

            GraphRequest publishRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/feed", postParams,
                    HttpMethod.POST,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            if (response != null) {
                                try {
                                    FacebookRequestError error = response.getError();
                                    JSONObject graphResponse = response.getJSONObject();
                                    String postId = null;
                                    try {
                                        // A null graphResponse throws NullPointerException here,
                                        // which only the outer catch handles; the activity still
                                        // finishes below.
                                        postId = graphResponse.getString("id");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    if (error == null && !TextUtils.isEmpty(postId)) {
                                        setResult(RESULT_OK);
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                            finish();
                        }
                    });
            publishRequest.executeAndWait();
            return null;
        }
    }
}
