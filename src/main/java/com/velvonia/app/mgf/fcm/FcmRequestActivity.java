/*
 * Starts an FCM operation from any Context and routes its outcome back to a listener supplied by
 * the caller. The static request methods launch this activity as a new task, passing a request
 * code, optional JSON data and, when a listener is given, a fresh id under which the listener is
 * kept in a static map. The activity forwards all extras to FcmUtilActivity and waits for its
 * result. It then looks up the listener by id, calls it once, removes it and finishes.
 */
package com.velvonia.app.mgf.fcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class FcmRequestActivity extends Activity {

  public static final int REQUEST_CODE_REGISTER_FCM = 1000;
  public static final int REQUEST_CODE_UNREGISTER_FCM = 1001;
  public static final int REQUEST_CODE_FCM_STATUS = 1002;
  public static final int REQUEST_CODE_CHECK_FCM = 1003;

  public static final String KEY_REQUEST_CODE = "request";

  private static final String KEY_REQUEST_ID = "requestId";

  /**
   * Source of listener ids; incrementAndGet makes the first id 1, so 0 is left free to mean "no
   * listener".
   */
  private static final AtomicLong requestId = new AtomicLong(0);
  /**
   * Pending listeners keyed by request id; an entry stays until onActivityResult of the matching
   * instance removes it.
   */
  private static final Map<Long, OnFcmResponseListener> listenerMap = new HashMap<>();

  private long mRequestId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // On a fresh start the helper activity is launched; after re-creation only the id is restored,
    // because the earlier launch is still waiting for its result.
    if (savedInstanceState == null) {
      startFcmActivity();
    } else {
      mRequestId = getIntent().getLongExtra(KEY_REQUEST_ID, 0);
    }
  }

  private void startFcmActivity() {
    Intent intent = getIntent();
    Bundle bundle = intent.getExtras();

    Intent i = new Intent(this, FcmUtilActivity.class);
    i.putExtra(KEY_REQUEST_CODE, REQUEST_CODE_REGISTER_FCM);

    if (bundle != null) {
      // The caller's extras are copied after the default code and overwrite it, so a status
      // request forwards 1002 rather than 1000; the id and request data travel along too.
      i.putExtras(bundle);
    }

    mRequestId = intent.getLongExtra(KEY_REQUEST_ID,0);

    // The forwarded code becomes the result request code, which onActivityResult passes to the
    // listener unchanged.
    startActivityForResult(i, i.getIntExtra(KEY_REQUEST_CODE, REQUEST_CODE_REGISTER_FCM));
  }

  public static void registerFcm(final Context context, boolean forceRegist, OnFcmResponseListener listener) {
    // Gson writes the flag as the JSON literal true or false, which FcmUtilActivity parses back.
    String body = new Gson().toJson(forceRegist);
    startRequest(context, REQUEST_CODE_REGISTER_FCM, body, listener);
  }

  public static void unregisterFcm(final Context context, OnFcmResponseListener listener) {
    startRequest(context, REQUEST_CODE_UNREGISTER_FCM, null, listener);
  }

  public static void getCurrentFcmStatus(final Context context, OnFcmResponseListener listener) {
    startRequest(context, REQUEST_CODE_FCM_STATUS, null, listener);
  }

  public static void checkFcmId(final Context context, OnFcmResponseListener listener) {
    startRequest(context, REQUEST_CODE_CHECK_FCM, null, listener);
  }

  private static void startRequest(final Context context, int requestCode, String requestData, OnFcmResponseListener listener) {
    Intent intent = new Intent(context, FcmRequestActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra(KEY_REQUEST_CODE, requestCode);

    if (requestData != null) {
      intent.putExtra(FcmUtilActivity.KEY_REQUEST_DATA, requestData);
    }

    // Without a listener no id extra is set, so mRequestId reads 0, the map lookup misses and the
    // result is dropped.
    if (listener != null) {
      long id = requestId.incrementAndGet();
      intent.putExtra(KEY_REQUEST_ID, id);
      listenerMap.put(id, listener);
    }

    context.startActivity(intent);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // data is null when the helper finishes without setting a result intent, and then responseData
    // is null.
    OnFcmResponseListener listener = listenerMap.get(mRequestId);

    if (listener != null) {
      listenerMap.remove(mRequestId);
      listener.onFcmResponse(requestCode, resultCode, data != null ? data.getStringExtra(FcmUtilActivity.KEY_RESPONSE_DATA) : null);
    }
    finish();
  }

  public interface OnFcmResponseListener {
    void onFcmResponse(int requestCode, int resultCode, String responseData);
  }
}
