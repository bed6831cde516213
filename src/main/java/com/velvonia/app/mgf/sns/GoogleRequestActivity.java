/*
 * Serves one request from the calling screen through Google Sign-In, then finishes, many times
 * after setting a result with a "responseData" extra. onCreate builds a sign-in client that asks
 * for email. Login runs either from onStart for an account already signed in, or through the
 * sign-in screen: onLoginRequest, then onActivityResult, then handleSignInResult. Both end in
 * sendTokenToBackend, which gets an OAuth token on a worker thread and posts it with device and
 * location data to the login endpoint. The flags mSignInStarted, mRefreshedAccessToken and
 * mResolvingError carry state between lifecycle callbacks, worker threads and result callbacks.
 * Friend, invite and publish requests do no remote work and return empty or cancelled results.
 */
package com.velvonia.app.mgf.sns;

import android.accounts.Account;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.util.Bitmaps;
import com.velvonia.app.mgf.util.JsonStringRequest;
import com.velvonia.app.mgf.util.LocaleUtil;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.UniqueDeviceId;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SnsBaseActivity supplies getRequestCode, getRequestData and handleRequest, which pick the
 * request that this instance serves and run it again once sign-in or consent has finished.
 */
public class GoogleRequestActivity extends SnsBaseActivity {
    /**
     * Argument key under which showErrorDialog passes the Play services status code to
     * ErrorDialogFragment.
     */
    public static final String DIALOG_ERROR = "dialog_error";
    private static final String TAG = "GoogleRequestActivity";

    /**
     * Endpoint that receives the JSON login body built in sendTokenToBackend.
     */
    private static final String URL_LOGIN = "https://lb.backend.example:9002/user/login/plus";
    /**
     * Passed to GoogleAuthUtil.getToken; the "oauth2:" prefix asks for an OAuth2 access token
     * limited to the listed scope.
     */
    private static final String EMAIL_SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.email";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_RESOLVING_ERROR = "resolving_error";
    private static final String KEY_ACCOUNT = "key_account";
    /**
     * Request code for the sign-in intent; onActivityResult sends that result to
     * handleSignInResult.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Shared by the recoverable-auth consent intent and the Play services error dialog, so both
     * results arrive in the same onActivityResult branch.
     */
    private static final int REQUEST_RESOLVE_ERROR = 49404;

    /**
     * Results with either code delete mPickedImageFile and finish, whatever the result code.
     */
    private static final int REQUEST_INVITE_FRIENDS = 1;
    private static final int REQUEST_SHARE_CONTENT = 2;

    private GoogleSignInClient mGoogleSignInClient;

    private View mProgressView;

    /**
     * True while a consent intent from UserRecoverableAuthException is open. It goes back to false
     * on that result, on other auth failures and on dialog dismissal, and it is saved across
     * recreation.
     */
    private boolean mResolvingError = false;
    /**
     * Limits the NOT_REGISTERED retry to one. It is also set when a consent intent is shown, so a
     * later NOT_REGISTERED response is returned as is.
     */
    private boolean mRefreshedAccessToken = false;
    /**
     * Set before the sign-in screen opens, so onStart, which runs again on return, does not start
     * a second backend login alongside handleSignInResult.
     */
    private boolean mSignInStarted = false;
    /**
     * Serialized by getFriendListInner; onGetFriendListRequest resets it to an empty list.
     */
    private List<com.velvonia.app.mgf.data.Account> mTempFriendList;
    /**
     * Counter that gives each converted account a local userId, starting at 0 for each new
     * instance.
     */
    private long mTempFriendsId = 0L;

    /**
     * Written by savePhoto on the UI thread; onActivityResult removes its MediaStore row and the
     * file.
     */
    private File mPickedImageFile;

    /**
     * Android account from the last successful sign-in. A REQUEST_RESOLVE_ERROR result re-runs the
     * request only while this is non-null.
     */
    private Account mGAccount;

    /**
     * Counts failed image loads and is never reset, so the limit applies across all savePhoto
     * calls. Starting at 0, failures one to five each schedule a retry, and the sixth failure
     * gives up.
     */
    private int RETRY_COUNT = 0;
    private final int MAX_RETRY_COUNT = 5;
    /**
     * Delay in milliseconds before a failed image load is tried again on the main looper.
     */
    private final long RETRY_DELAY = 100L;


    /**
     * Keeps only the account and the resolving flag. mSignInStarted and mRefreshedAccessToken
     * start as false again after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_ACCOUNT, mGAccount);
        outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView( R.layout.activity_google_request);

        mProgressView = findViewById(R.id.login_progress);

        // A fresh start, or a bundle without the key, gives false.
        mResolvingError = savedInstanceState != null && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);
        if (savedInstanceState != null) {
            mGAccount = savedInstanceState.getParcelable(KEY_ACCOUNT);
        }

        // DEFAULT_SIGN_IN gives the id and basic profile that getAccountFromG reads; requestEmail
        // adds the email used as the token account name.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        // The spinner stays up from creation until a sign-in error, the image-load give-up or
        // onDestroy hides it.
        showProgress(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        showProgress(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);

        // No signed-in account means nothing happens here; a request handler such as
        // onLoginRequest must start sign-in.
        if (account == null) {
            return;
        }

        // The backend login only runs for request code 2020, here for an already signed-in account
        // while no sign-in screen was opened, and in handleSignInResult after the sign-in screen.
        if (getRequestCode() == SnsRequestActivity.REQUEST_CODE_LOGIN && !mSignInStarted) {
            sendTokenToBackend(account.getEmail());
        }
    }

    //---< Request >---//

    @Override
    public void onLoginRequest() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // Must be set before the launch, because onStart runs again when the sign-in screen
        // returns.
        mSignInStarted = true;
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onLogoutRequest() {
        // signOut runs asynchronously. The result is set and the activity finishes without
        // waiting, and the activity-scoped listener only logs.
        mGoogleSignInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                Log.d(TAG, "Complete Google sign out.");
            }
        });

        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onRevokeRequest() {
        // revokeAccess also drops the scopes granted to the app, not just the session. Like
        // sign-out, it does not wait for completion.
        mGoogleSignInClient.revokeAccess().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                Log.d(TAG, "Complete Google revoke access.");
            }
        });

        setResult(RESULT_OK);
        finish();
    }

    /**
     * getResult(ApiException.class) throws on a failed sign-in, and the status code then drives
     * the error dialog. On success, login requests go to the backend and every other request runs
     * again through handleRequest, now that an account exists.
     */
    private void handleSignInResult(@NonNull Task<GoogleSignInAccount> completedTask) {
        Log.d(TAG, "handleSignInResult:" + completedTask.isSuccessful());

        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // Finishing without setResult leaves the default RESULT_CANCELED for the caller.
            if (account == null) {
                finish();
                return;
            }

            mGAccount = account.getAccount();

            if (getRequestCode() == SnsRequestActivity.REQUEST_CODE_LOGIN) {
                sendTokenToBackend(account.getEmail());
            } else {
                handleRequest(getRequestCode(), getRequestData());
            }
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.w(TAG, "handleSignInResult:error", e);
            mGAccount = null;
            showProgress(false);
            // The dialog's dismissal calls onDialogDismissed, which finishes the activity.
            showErrorDialog(e.getStatusCode());
        }
    }

    @Override
    public void onGetAccountRequest() {
        // Reads the cached account only; no sign-in screen is opened, and with no account the
        // caller gets RESULT_CANCELED.
        GoogleSignInAccount lastAccount = GoogleSignIn.getLastSignedInAccount(this);

        if (lastAccount == null) {
            finish();
            return;
        }

        // Each call takes the next counter value, so the first account returned by this instance
        // has userId 0.
        com.velvonia.app.mgf.data.Account account = getAccountFromG(lastAccount);
        Intent intent = new Intent();
        intent.putExtra( "responseData", new Gson().toJson( account));
        setResult( RESULT_OK, intent);
        finish();
    }

    @Override
    public void onInviteFriendRequest(List<com.velvonia.app.mgf.data.Account> friends) {
        Log.d(TAG, "onInviteFriendRequest: Google+ shutdown");
        // The friend list passed in is not sent anywhere; the caller always receives
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onGetFriendListRequest() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);

        if (account == null) {
            finish();
            return;
        }

        // Nothing is added before serialization, so the response is the JSON text "[]".
        mTempFriendList = new ArrayList<>();
        getFriendListInner( null);
    }

    /**
     * Loads the URL through the app's Volley ImageLoader and writes the bitmap as a JPEG at
     * quality 100 under a random name in a folder on external storage. On the UI thread it then
     * stores the file in mPickedImageFile and runs the callback. Load errors retry up to the
     * shared limit.
     */
    private void savePhoto(final String photoUrl, final Runnable callback) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            ((TalkApp) getApplicationContext()).getImageLoader().get(photoUrl,  new ImageLoader.ImageListener() {
                @Override
                public void onResponse(final ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                    // An immediate response without a bitmap means the image is still loading.
                    if (isImmediate && imageContainer.getBitmap() == null) {
                        return;
                    }

                    // Compression and file writing run on a worker thread; the result is handed
                    // back through runOnUiThread so the field and callback are touched on the UI
                    // thread.
                    new Thread( new Runnable() {
                        @Override
                        public void run() {
                            final File folder = new File(Environment.getExternalStorageDirectory(), "Anygram");

                            // mkdirs runs only when the folder is missing; if it fails, a toast is
                            // shown and the callback never runs.
                            if( !folder.exists() && !folder.mkdirs()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getBaseContext(), R.string.image_save_failed_storage, Toast.LENGTH_LONG).show();
                                    }
                                });
                                return;
                            }

                            // A name from makeRandomKey(10) plus ".jpg" keeps each save from
                            // overwriting an earlier one.
                            final File toSave = new File(folder, SnsBaseActivity.makeRandomKey( 10) + ".jpg");
                            final File resultFile = Bitmaps.saveBitmapAsFile(imageContainer.getBitmap(), toSave.getAbsolutePath(), Bitmap.CompressFormat.JPEG, 100, true);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mPickedImageFile = resultFile;

                                    if (callback != null) {
                                        callback.run();
                                    }
                                }
                            });
                        }
                    }).start();
                }

                @Override
                public void onErrorResponse(VolleyError e) {
                    // The give-up branch hides progress and finishes without setting a result, so
                    // the caller sees RESULT_CANCELED.
                    if (RETRY_COUNT >= MAX_RETRY_COUNT) {
                        e.printStackTrace();
                        showProgress(false);
                        Toast.makeText(getBaseContext(), R.string.network_unstable, Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    } else {
                        RETRY_COUNT++;

                        // The retry re-enters savePhoto with the same URL and callback after
                        // RETRY_DELAY on the main thread.
                        new Handler(getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                savePhoto( photoUrl, callback);
                            }
                        }, RETRY_DELAY);
                    }
                }
            });
        } else {
            // Without mounted external storage only a toast is shown, and the callback never runs.
            Toast.makeText(this, R.string.external_story_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPublishStoryRequest(final Map<String, String> values) {
        // A missing signed-in account finishes with the default cancelled result before any
        // publishing is tried.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);

        if (account == null) {
            finish();
            return;
        }

        // A map with no "picture" key, or a null value for it, takes the text branch.
        if (values.get("picture") == null) {
            try {
                onPublishStoryRequestText(values);
            } catch (Exception e) {
                Log.e(TAG, "Exception: ", e);
            }
        } else {
            savePhoto(values.get("picture"), new Runnable() {
                @Override
                public void run() {
                    try {
                        onPublishStoryRequestImage(values);
                    } catch( Exception e) {
                        Log.e(TAG, "Exception: ", e);
                    }
                }
            });
        }

        // finish is requested at once in both branches; in the image branch the callback runs
        // later, once the load and save are done.
        finish();
    }

    private void onPublishStoryRequestImage(Map<String, String> values) throws Exception {
        // Shows a toast and logs; nothing is published.
        Toast.makeText(this, "Google+ shutdown", Toast.LENGTH_SHORT ).show();
        Log.d(TAG, "onPublishStoryRequestImage: Google+ shutdown");
        return;
    }


    private void onPublishStoryRequestText(Map<String, String> values) throws Exception {
        // Shows a toast and logs; nothing is published.
        Toast.makeText(this, "Google+ shutdown", Toast.LENGTH_SHORT ).show();
        Log.d(TAG, "onPublishStoryRequestText: Google+ shutdown");
        return;
    }

    private void getFriendListInner( final String pageToken) {
        Log.d(TAG, "getFriendListInner: Google+ shutdown");

        Intent intent = new Intent();
        // Gson turns the empty list into "[]", two characters.
        final String data = new Gson().toJson(mTempFriendList);

        // Large payloads are handed over statically instead of through the intent
        if( data.length() > 101376) {
            // Only strings of 101377 characters or more take this branch, and then the intent
            // carries no responseData extra.
            SnsRequestActivity.bigResponseData = data;
        } else {
            intent.putExtra("responseData", data);
        }

        setResult(RESULT_OK, intent);

        finish();
    }

    /**
     * A null account yields a fresh Account with default fields and leaves the counter unchanged.
     * Otherwise it copies the id, display name and email, plus the photo URL when one exists.
     */
    private com.velvonia.app.mgf.data.Account getAccountFromG(@Nullable GoogleSignInAccount account) {
        com.velvonia.app.mgf.data.Account result = new com.velvonia.app.mgf.data.Account();

        if (account == null) {
            return result;
        }

        result.userId = mTempFriendsId++;
        result.plusId = account.getId();
        result.name = account.getDisplayName();
        result.email = account.getEmail();

        // Profiles without a photo give a null URL, and profileThumb keeps its default.
        if (account.getPhotoUrl() != null) {
            result.profileThumb = account.getPhotoUrl().toString();
        }

        return result;
    }

    public void showProgress(boolean show) {
        // Touches a view, so callers stay on the UI thread; the Volley error listener that calls
        // it runs there by default.
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    //---< Send backend >---//

    private synchronized void sendTokenToBackend(@Nullable final String accountName) {
        // Requests location first, then on a worker thread gets a token and posts the login JSON;
        // the Volley response decides the result. A null account name returns at once, with no
        // result and no finish.
        if( accountName == null) {
            return;
        }

        // The listener gets an Address that may be null; latitude and longitude are then left out
        // of the body.
        LocaleUtil.requestLocationInfo(this, new LocaleUtil.OnLocationInfoListener() {
            @Override
            public void onLocationReceived(final Address addr) {
                // GoogleAuthUtil.getToken blocks on network access and may not run on the main
                // thread, hence the new thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final String token = GoogleAuthUtil.getToken(GoogleRequestActivity.this, accountName, EMAIL_SCOPE);

                            final JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("email", accountName == null ? "" : accountName);
                                jsonObject.put("accessToken", token);
                                jsonObject.put("deviceId", UniqueDeviceId.get(GoogleRequestActivity.this));
                                jsonObject.put("timeZone", TimeZone.getDefault().getID());
                                jsonObject.put("phone", "0");
                                // versionCode comes from this package's info; a
                                // NameNotFoundException is logged and the activity finishes.
                                jsonObject.put("version", String.valueOf(
                                        getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
                                jsonObject.put("osFlag", "AND");
                                jsonObject.put("deviceModel", Build.MODEL);

                                if (addr != null) {
                                    jsonObject.put("latitude", addr.getLatitude());
                                    jsonObject.put("longitude", addr.getLongitude());
                                }

                                // The token is stored before the request is sent, so it stays
                                // saved even if the backend rejects it.
                                Pref.save(GoogleRequestActivity.this, "pref_key_str_sns_token", token);

                                final JsonStringRequest request = new JsonStringRequest(
                                        Request.Method.POST,
                                        URL_LOGIN,
                                        jsonObject.toString(),
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                // Retry once with a fresh token when the backend rejects it
                                                if ("NOT_REGISTERED".equals(response) &&
                                                        !mRefreshedAccessToken) {
                                                    (new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                // Set before the token is cleared. Trace: the first
                                                                // NOT_REGISTERED sets the flag and resends; a second
                                                                // NOT_REGISTERED takes the else branch and returns
                                                                // "NOT_REGISTERED" as responseData.
                                                                mRefreshedAccessToken = true;
                                                                // clearToken also blocks, hence its own thread. A
                                                                // failure is only logged, and the resend happens
                                                                // anyway.
                                                                GoogleAuthUtil.clearToken(GoogleRequestActivity.this, token);
                                                            } catch (Exception e) {
                                                                Log.e(TAG, "Exception: ", e);
                                                            }

                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // The resend runs the whole method again, including
                                                                    // a new location request and a new getToken call.
                                                                    sendTokenToBackend( accountName);
                                                                }
                                                            });
                                                        }
                                                    })).start();
                                                } else {
                                                    Intent intent = new Intent();
                                                    // Any other response string goes back to the caller
                                                    // unchanged.
                                                    intent.putExtra( "responseData", response);
                                                    setResult( RESULT_OK, intent);
                                                    finish();
                                                }
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // Network or HTTP errors finish without setResult,
                                                // so the caller sees RESULT_CANCELED.
                                                finish();
                                            }
                                        });

                                ((TalkApp) getApplication()).getRequestQueue().add(request);
                            } catch (JSONException | PackageManager.NameNotFoundException e) {
                                // A failure to build the body finishes before anything is sent.
                                Log.e(TAG, "Exception: ", e);
                                finish();
                            }
                        } catch (IOException e) {
                            // IOException covers network failures while getting the token; the
                            // toast is posted to the UI thread.
                            mResolvingError = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(GoogleRequestActivity.this, R.string.auth_error_google, Toast.LENGTH_LONG).show();
                                }
                            });
                            Log.e(TAG, "Exception: ", e);
                            finish();
                        } catch (UserRecoverableAuthException userRecoverableException) {
                            // The user must grant consent first. The intent's result comes back
                            // under REQUEST_RESOLVE_ERROR, where the request runs again or the
                            // activity finishes.
                            mResolvingError = true;
                            mRefreshedAccessToken = true;

                            startActivityForResult(userRecoverableException.getIntent(), REQUEST_RESOLVE_ERROR);
                        } catch (GoogleAuthException fatalException) {
                            // Other auth failures are treated as final, with the same toast and
                            // finish as a network error.
                            mResolvingError = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(GoogleRequestActivity.this, R.string.auth_error_google, Toast.LENGTH_LONG).show();
                                }
                            });
                            Log.e(TAG, "Exception: ", fatalException);
                            finish();
                        }
                    }
                }).start();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Sign-in results go to handleSignInResult, whatever the result code.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }

        // Both codes get the same handling; finish runs for every result code, and RESULT_OK is
        // set only on success.
        if (requestCode == REQUEST_INVITE_FRIENDS || requestCode == REQUEST_SHARE_CONTENT) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);

                if (mPickedImageFile != null) {
                    String filePath = null;
                    try {
                        // MediaStore matches the stored _data path as a string. The canonical path
                        // is tried first, then the absolute path when it differs, for example
                        // through symlinks.
                        filePath = mPickedImageFile.getCanonicalPath();
                    } catch (IOException e) {
                        filePath = mPickedImageFile.getAbsolutePath();
                    }
                    final ContentResolver resolver = getContentResolver();
                    // delete returns the number of rows removed, so 0 means no row matched the
                    // canonical path.
                    if (resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?",
                            new String[]{filePath}) == 0) {
                        final String absPath = mPickedImageFile.getAbsolutePath();
                        if (!absPath.equals(filePath)) {
                            resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    "_data=?", new String[]{absPath});
                        }
                    }
                }

                if (mPickedImageFile != null) {
                    // The file itself is removed after its MediaStore row, so the gallery does not
                    // keep a row for a deleted file.
                    mPickedImageFile.delete();
                }
            }

            finish();
        }

        // Reached from the consent intent and from the Play services error dialog; the same
        // picked-image cleanup runs first.
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            if (mPickedImageFile != null) {
                String filePath = null;
                try {
                    filePath = mPickedImageFile.getCanonicalPath();
                } catch (IOException e) {
                    filePath = mPickedImageFile.getAbsolutePath();
                }
                final ContentResolver resolver = getContentResolver();
                if (resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{filePath}) == 0) {
                    final String absPath = mPickedImageFile.getAbsolutePath();
                    if (!absPath.equals(filePath)) {
                        resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{absPath});
                    }
                }
            }

            if (mPickedImageFile != null) {
                mPickedImageFile.delete();
            }

            mResolvingError = false;

            // Only RESULT_OK with a known account runs the request again through handleRequest;
            // every other result code finishes.
            if (resultCode ==RESULT_OK) {
                if (mGAccount != null) {
                    handleRequest(getRequestCode(), getRequestData());
                }
            } else {
                finish();
            }
        }
    }


    //---< Dialog >---//

    private void showErrorDialog(int errorCode) {
        // The status code travels in the arguments so the fragment can rebuild its dialog after
        // recreation. commitAllowingStateLoss lets this run even after state has been saved.
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(dialogFragment, "errordialog");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Runs when the error dialog closes for any reason, and finishes with the default cancelled
     * result.
     */
    public void onDialogDismissed() {
        mResolvingError = false;
        finish();
    }

    /**
     * Static with a public no-argument constructor, so the fragment manager can recreate it; all
     * of its input comes from the arguments.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        public ErrorDialogFragment() { }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int errorCode = getArguments().getInt(DIALOG_ERROR);
            // Resolution started from this dialog reports back under REQUEST_RESOLVE_ERROR, so it
            // reaches the same onActivityResult branch.
            return GooglePlayServicesUtil.getErrorDialog(errorCode, getActivity(), REQUEST_RESOLVE_ERROR);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // getActivity is null once the fragment is detached, and dismissal then does not call
            // back.
            if (getActivity() != null) {
                ((GoogleRequestActivity) getActivity()).onDialogDismissed();
            }
        }
    }
}
