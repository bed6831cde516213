/*
 * Performs the FCM operation named by the request code it was started with, shows only a centered
 * spinner meanwhile, and finishes with a result for FcmRequestActivity. Registration and
 * unregistration first require Google Play Services, then consult a locally stored token that
 * counts only for the app version it was saved under. Tokens are fetched off the main thread, and
 * the token, or an empty string on unregistration, is posted to the backend with the device id. On
 * success the token is persisted and an auth request follows before the activity finishes. A
 * status request posts to a separate path and returns a JSON boolean under KEY_RESPONSE_DATA.
 */
package com.velvonia.app.mgf.fcm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.chat.manager.ChatRequest;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.DialogUtil;
import com.velvonia.app.mgf.util.JsonStringRequest;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.UniqueDeviceId;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmUtilActivity extends Activity {

  /**
   * Request code for the Play Services error dialog; onActivityResult reruns handleIntent when it
   * comes back with RESULT_OK.
   */
  private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

  public static final String URL_PATH_FCM_SERVER = "/gcm";
  private static final String URL_PATH_FCM_SERVER_STATUS = "/gcm/status";

  private static final String URL_GET_FCM = URL_PATH_FCM_SERVER + "/gcmid";

  /**
   * Request data arrives as JSON text and response data leaves as JSON text, under keys shared
   * with FcmRequestActivity.
   */
  public static final String KEY_REQUEST_DATA = "requestData";
  public static final String KEY_RESPONSE_DATA = "responseData";

  /** fcm sender id */
  private static final String SENDER_ID = "YOUR_FCM_SENDER_ID";

  /**
   * Tag used on log messages.
   */
  private static final String TAG = FcmUtilActivity.class.getSimpleName();

  /**
   * Last token read from preferences or fetched from Firebase; setup, unregister and
   * registerInBackground all write it.
   */
  private String registerId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ProgressBar progress = new ProgressBar(this);

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
    progress.setLayoutParams(params);

    RelativeLayout layout = new RelativeLayout(this);
    layout.addView(progress);

    setContentView(layout);

    handleIntent();
  }

  private void handleIntent() {
    Intent intent = getIntent();

    if (intent != null) {
      // A missing code (default -1) or an unknown one finishes at once, leaving the default
      // RESULT_CANCELED.
      switch (intent.getIntExtra(FcmRequestActivity.KEY_REQUEST_CODE, -1)) {
        case FcmRequestActivity.REQUEST_CODE_REGISTER_FCM:
          String body = intent.getStringExtra(KEY_REQUEST_DATA);
          // Forces a new registration when no body was sent.
          boolean forceRegist = true;
          if (body != null) {
            forceRegist = new Gson().fromJson(body, Boolean.class);
          }
          setupFcmService(forceRegist);
          break;
        case FcmRequestActivity.REQUEST_CODE_UNREGISTER_FCM:
          unregisterFcmService();
          break;
        case FcmRequestActivity.REQUEST_CODE_FCM_STATUS:
          checkFcmStatusFromBackend();
          break;
        case FcmRequestActivity.REQUEST_CODE_CHECK_FCM:
          checkFcmToken();
          break;
        default:
          finish();
          break;
      }
    } else {
      finish();
    }
  }

  private void setupFcmService(boolean forceRegist) {
    // Check device for Play Services APK. If check succeeds, proceed with FCM registration.
    if (checkPlayServices()) {
      registerId = getRegistrationId();

      // Work is skipped only when a stored token is still valid for this version and the caller
      // did not force it; registerFcm(ctx, false, l) with a saved token returns RESULT_OK with no
      // network call. When Play Services is missing, the dialog from checkPlayServices ends the
      // activity instead.
      if (!(registerId == null || registerId.length() == 0) && !forceRegist) {
        setResult(RESULT_OK);
        finish();
      } else {
        registerInBackground();
      }
    }
  }

  private void unregisterFcmService() {
    // Check device for Play Services APK. If check succeeds, proceed with FCM unregistration.
    if (checkPlayServices()) {
      registerId = getRegistrationId();
      // An empty token means nothing is registered for the current app version, so there is
      // nothing to remove.
      if (TextUtils.isEmpty(registerId)) {
        setResult(RESULT_OK);
        finish();
      } else {
        unregisterInBackground();
      }
    }
  }

  private void checkFcmStatusFromBackend() {

    // Posts with no body; success and failure both finish, and only the success path sets
    // RESULT_OK.
    AutoLoginRequest request = new AutoLoginRequest(FcmUtilActivity.this, Request.Method.POST, "https://lb.chat.example:9002" + URL_PATH_FCM_SERVER_STATUS, null, new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        try {
          // parseBoolean does not throw; any text other than "true" in any letter case becomes
          // false, which Gson then writes as "true" or "false".
          boolean resultData = Boolean.parseBoolean(response);

          Intent intent = new Intent();
          intent.putExtra(KEY_RESPONSE_DATA, new Gson().toJson(resultData));
          setResult(RESULT_OK, intent);
        } catch (Exception e) {
          e.printStackTrace();
        }
        finish();
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        // Finishing without setResult leaves RESULT_CANCELED with no data, so the listener
        // receives null response data.
        Toast.makeText(FcmUtilActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
        finish();
      }
    });

    ((TalkApp) getApplication()).getRequestQueue().add(request);
  }

  /**
   * Gets the current registration ID for application on FCM service, if there is one.
   * <p/>
   * If result is empty, the app needs to register.
   *
   * @return registration ID, or empty string if there is no existing registration ID.
   */
  private String getRegistrationId() {
    // Pref.load returns Object, so the key and default type here must match what
    // storeRegistrationId saves.
    String registrationId = (String) Pref.load(this, "pref_key_str_fcm_reg_id", "");
    if (registrationId.length() == 0) {
      return "";
    }
    // Check if app was updated; if so, it must clear the registration ID
    // since the existing regID is not guaranteed to work with the new
    // app version.
    int registeredVersion = (Integer) Pref.load(this, "pref_key_int_app_version", Integer.MIN_VALUE);

    // Without a stored version, the Integer.MIN_VALUE default differs from a normal versionCode,
    // so the token counts as absent.
    int currentVersion = getAppVersion(this);

    // A token saved under versionCode 12 while the app is now at 13 yields "", and a new
    // registration runs.
    if (registeredVersion != currentVersion) {
      return "";
    }

    return registrationId;
  }

  /**
   * @return Application's version code from the {@code PackageManager}.
   */
  private static int getAppVersion(Context context) {
    try {
      PackageInfo packageInfo = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0);
      return packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      // should never happen
      throw new RuntimeException("Could not get package name: " + e);
    }
  }

  private void checkFcmToken() {
    // The thread only starts the Firebase task; completion listeners added without an executor run
    // on the main thread.
    new Thread(new Runnable() {
      @Override
      public void run() {
        FirebaseInstanceId.getInstance().getInstanceId()
            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
              @Override
              public void onComplete(@NonNull Task<InstanceIdResult> task) {
                try {
                  // On failure the activity finishes without a result, so the caller sees
                  // RESULT_CANCELED.
                  if (!task.isSuccessful()) {
                    Log.d("[anygram]", "getInstanceId failed", task.getException());
                    finish();
                    return;
                  }

                  String token = task.getResult().getToken();

                  Log.d("[anygram]", "fcm token : " + token);

                  if (!TextUtils.isEmpty(token)) {
                    // The backend callbacks finish once it answers.
                    sendRegistrationIdToBackend(token);
                  } else {
                    Log.d("[anygram]", "fcm token is null or empty");
                    finish();
                  }
                } catch (Exception e) {
                  Log.e("[anygram]", "firebase on complete error !!", e);
                }
              }
            });
      }
    }).start();
  }

  /**
   * Obtains the FCM token asynchronously and sends it to the backend.
   * <p/>
   * Once the backend accepts it, the registration ID and the app versionCode
   * are stored in the application's shared preferences.
   */
  private void registerInBackground() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        FirebaseInstanceId.getInstance().getInstanceId()
            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
              @Override
              public void onComplete(@NonNull Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                  Log.d(TAG, "getInstanceId failed", task.getException());
                  finish();
                  return;
                }
                // The field takes the fresh token at once, while preferences are updated only
                // after the backend accepts it.
                registerId = task.getResult().getToken();
                Log.d(TAG, registerId);
                sendRegistrationIdToBackend(registerId);
              }
            });
      }
    }).start();
  }

  private void unregisterInBackground() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          // deleteInstanceId blocks for network I/O, which is why it runs on this worker thread;
          // an IOException finishes with RESULT_CANCELED.
          FirebaseInstanceId.getInstance().deleteInstanceId();
          // An empty id is posted for unregistration, and on success "" is stored, so
          // getRegistrationId then reports no registration.
          sendRegistrationIdToBackend("");
        } catch (IOException ex) {
          ex.printStackTrace();
          finish();
        }
      }
    }).start();
  }

  /**
   * Sends the registration ID to app's server over HTTP.
   */
  private void sendRegistrationIdToBackend(final String regId) {
    JSONObject params = new JSONObject();
    try {
      // Request body has the form {"deviceId": ..., "gcmId": token}.
      params.put("deviceId", UniqueDeviceId.get(this));
      params.put("gcmId", regId);

      JsonStringRequest request = new JsonStringRequest(Request.Method.POST, "https://lb.chat.example:9002" + URL_PATH_FCM_SERVER, params.toString(), new Response.Listener<String>() {
        @Override
        public void onResponse(String resultData) {
          // Persist the regID - no need to register again.
          storeRegistrationId(getApplicationContext(), regId);

          // The result is set before the auth request, so the caller gets RESULT_OK whether or not
          // that call succeeds.
          setResult(RESULT_OK);

          Log.d(TAG, "FCM : " + regId);
          Log.d(TAG, "FCM RESULT : " + resultData);

          // The activity finishes only after the auth request answers, in both outcomes.
          ChatRequest.requestAuth(FcmUtilActivity.this, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
              finish();
            }
          }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
              finish();
            }
          });

        }
      }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          // A backend error leaves the stored token unchanged and reports RESULT_CANCELED.
          finish();
        }
      });

      ((TalkApp) getApplication()).getRequestQueue().add(request);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Stores the registration ID and the app versionCode in the application's
   * {@code SharedPreferences}.
   *
   * @param context application's context.
   * @param regId   registration ID
   */
  private void storeRegistrationId(Context context, String regId) {
    // Saving the current versionCode with the token lets getRegistrationId discard it after an app
    // update.
    int appVersion = getAppVersion(context);

    Pref.save(this, "pref_key_str_fcm_reg_id", regId);
    Pref.save(this, "pref_key_int_app_version", appVersion);
  }

  /**
   * Check the device to make sure it has the Google Play Services APK. If
   * it does not, display a dialog that allows users to download the APK
   * from the Google Play Store or enable it in the device's system
   * settings.
   */
  private boolean checkPlayServices() {
    // Any code other than SUCCESS returns false after one of two dialogs is shown, each of which
    // ends the activity.
    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    if (resultCode != ConnectionResult.SUCCESS) {
      if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
        // The resolution flow started from this dialog reports back to onActivityResult under code
        // 9000.
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling finishes without setResult, so the caller sees RESULT_CANCELED.
            finish();
          }
        });
        dialog.show();

      } else {
        DialogUtil.alertMessage(this, R.string.play_service_error_with_gcm, new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            setResult(RESULT_CANCELED);
            finish();
          }
        });
      }
      return false;
    }
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only the Play Services resolution result is handled here; a successful fix reruns the
    // original request taken from the intent.
    if (requestCode == PLAY_SERVICES_RESOLUTION_REQUEST) {
      if (resultCode == RESULT_OK) {
        handleIntent();
      } else {
        DialogUtil.alertMessage(this, R.string.not_found_vailid_play_service_apk, new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialogInterface) {
            setResult(RESULT_CANCELED);
            finish();
          }
        });
      }
    }
  }
}
