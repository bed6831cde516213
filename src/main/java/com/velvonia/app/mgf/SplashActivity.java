/*
 * Runs the start-up gate shown on the splash layout and decides whether to launch the main screen,
 * the account chooser, an update prompt or a server-down notice. Control passes through chained
 * callbacks: permission grant, then the server-down check, then a chat integration if one has not
 * run yet, then the version check, then the login check. A forced-version mismatch or a
 * server-down flag stops the chain on a panel, while network and permission failures finish the
 * activity. After a successful auto-login, the block list is fetched and stored before
 * MainActivity starts, and it receives any data URI this activity was launched with.
 */
package com.velvonia.app.mgf;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.chat.manager.ChatIntegrator;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.AppVersion;
import com.velvonia.app.mgf.data.ServerChecker;
import com.velvonia.app.mgf.me.ChooseAccountActivity;
import com.velvonia.app.mgf.sns.SnsRequestActivity;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.FbAnalyticsUtil;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.permission.PermissionChecker;
import com.velvonia.app.mgf.util.tedpermission.PermissionListener;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the buttons wired in onCreate, whose ids onClick switches on.
 */
public class SplashActivity extends Activity implements View.OnClickListener {

    /**
     * getBlockList posts a JSON body holding the user id to this endpoint.
     */
    public static final String URL_BLOCKLIST = "https://lb.talk-server.example:9002" + "/fs/block/list/userid";
    /**
     * Fetched with GET, and the response is parsed into ServerChecker to decide whether start-up
     * halts on the server-down panel.
     */
    private static final String URL_SERVERDOWN_CHECK = "https://lb.talk-server.example:9002" + "/config/server?idx=3";
    /**
     * Posted with no body, and the response is parsed into AppVersion, whose forced version
     * decides between the update panel and login.
     */
    private static final String URL_VERSION_CHECK = "https://lb.talk-server.example:9002" + "/app-version/android";
    /**
     * Assigned in the version-check response before checkLogin runs, so startMainActivity can read
     * the non-forced version from it to set the update_available extra.
     */
    private AppVersion mAppVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_start);

        findViewById(R.id.btn_update).setOnClickListener(this);
        findViewById(R.id.btn_cancel2).setOnClickListener(this);

        // 최초 퍼미션 체크 여부 확인 후 체크 되지 않았다면 수신창 알림 뱃지 변경
        boolean isAppFirstCheckPermission = (boolean) Pref.load(this, "pref_key_bool_app_first_check_permission", true);
        // The stored flag defaults to true, so a fresh install with no saved value also sends the
        // badge.
        if (isAppFirstCheckPermission) {
            NotificationDrawerFragment.sendNotificationBadge(this, true);
        }

        // Nothing else in start-up runs until the permission listener fires, and a denial finishes
        // the activity.
        checkEssentialPermissions();
    }
    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);

        // The new data URI is used once login has finished.
        setIntent(intent);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Nothing follows this call in the chain, so the splash stays replaced until the user taps
     * update or cancel.
     */
    private void setScreenToUpdateAvailable() {
        View splash = findViewById(R.id.splash_container);
        splash.setVisibility(View.GONE);
        findViewById(R.id.update_info_container).setVisibility(View.VISIBLE);
    }

    /**
     * The server-supplied text is formatted into the serverDown string, and no callback runs
     * afterwards, so start-up stops on this panel.
     */
    private void setServerDownInfo(String info) {
        View splash = findViewById(R.id.splash_container);
        splash.setVisibility(View.GONE);
        findViewById(R.id.server_down_noti).setVisibility(View.VISIBLE);
        TextView serverNoti = (TextView) findViewById(R.id.server_down_info);
        serverNoti.setText(getString(R.string.serverDown, info));
    }

    /**
     * Compares the server's forced version with the installed versionCode, using strict
     * greater-than. For example, forced "120" against installed 118 shows the update panel, while
     * installed 120 goes on to checkLogin. A null body, a missing field or a non-numeric string
     * makes Integer.valueOf or the getter throw, which the catch turns into a toast and finish().
     */
    private void checkNewVersionInBackground() {
        TalkApp app = (TalkApp) getApplication();
        StringRequest versionRequest = new StringRequest(Request.Method.POST, URL_VERSION_CHECK,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Gson gson = new Gson();
                            AppVersion appVersion = gson.fromJson(response, AppVersion.class);
                            mAppVersion = appVersion;
                            if (Integer.valueOf(appVersion.getVersionForced()) > getAppVersion(SplashActivity.this)) {
                                setScreenToUpdateAvailable();
                            } else {
                                checkLogin();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(SplashActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // A failed request ends the activity without a retry, so the user must
                        // relaunch.
                        Toast.makeText(SplashActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
        app.getRequestQueue().add(versionRequest);
    }

    /**
     * Every outcome except a meetingFlag of "Y" runs the callback, including a null parse, a parse
     * exception and a network error, so this check only halts start-up on an explicit flag.
     */
    private void checkServerDown(final Runnable callback) {
        TalkApp app = (TalkApp) getApplication();
        StringRequest serverDownRequest = new StringRequest(Request.Method.GET,
                URL_SERVERDOWN_CHECK,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Gson gson = new Gson();
                            ServerChecker serverChecker = gson.fromJson(response, ServerChecker.class);

                            if (serverChecker != null) {
                                // meetingFlag is read only inside this branch, so a response
                                // without languageExchangeOenPostFlag proceeds even when
                                // meetingFlag is "Y".
                                if (serverChecker.languageExchangeOenPostFlag != null) {
                                    // Saved under the key that gotoStoreToUpdate reads, so this
                                    // value replaces the app's own package name in the store link.
                                    Pref.save(SplashActivity.this, "pref_key_str_update_package_name", serverChecker.languageExchangeOenPostFlag);
                                    if (serverChecker.meetingFlag != null) {
                                        if ("Y".equals(serverChecker.meetingFlag)) {
                                            setServerDownInfo(serverChecker.languageExchangeFlag);
                                        } else {
                                            if (callback != null) {
                                                callback.run();
                                            }
                                        }
                                    } else {
                                        if (callback != null) {
                                            callback.run();
                                        }
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.run();
                                    }
                                }
                            } else {
                                if (callback != null) {
                                    callback.run();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.run();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        if (callback != null) {
                            callback.run();
                        }
                    }
                });
        app.getRequestQueue().add(serverDownRequest);
    }

    /**
     * Returns the installed versionCode of this package. Looking up the running app's own package
     * should always resolve, so NameNotFoundException is rethrown unchecked rather than handled.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private void checkEssentialPermissions() {
        PermissionChecker permissionChecker = PermissionChecker.getInstance();
        // The checker is a shared instance, so the permissions and listener must be set before
        // checkPermissions starts the request.
        permissionChecker.setPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionChecker.setListener(new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                Log.d("Permission", "onPermissionGranted");
                checkServerDown(new Runnable() {
                    @Override
                    public void run() {
                        // The integration runs only when it has not been recorded yet, and the
                        // version check waits for its completion callback, so both paths reach
                        // checkNewVersionInBackground exactly once.
                        if (!ChatIntegrator.isIntegrated(SplashActivity.this)) {
                            ChatIntegrator.integrate(SplashActivity.this, new Runnable() {
                                @Override
                                public void run() {
                                    checkNewVersionInBackground();
                                }
                            });
                        } else {
                            checkNewVersionInBackground();
                        }
                    }
                });
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                finish();
            }
        });
        permissionChecker.checkPermissions(this, true);
    }

    /**
     * Auto-login defaults to off. login() turns it on after a successful save, and
     * startChooseAccountActivity turns it off.
     */
    private void checkLogin() {
        boolean isAutoLoginEnabled = (boolean) Pref.load(this, "pref_key_bool_auto_login_enabled", false);
        if (isAutoLoginEnabled) {
            String accountType = getLastLoginAccountType();
            login(accountType);
        } else {
            // The flag is already false on this path, so the chooser is started directly without
            // clearing it.
            startActivity(new Intent(this, ChooseAccountActivity.class));
            finish();
        }
    }

    private String getLastLoginAccountType() {
        // Falls back to "A" when no account type has ever been saved.
        return (String) Pref.load(this, "pref_key_str_account_type", "A");
    }

    /**
     * Tests the result in order: result code, empty data, the two sentinel strings, then the
     * account save. Each failure shows a toast and goes to the chooser, which disables auto-login
     * so the next launch does not retry silently.
     */
    private void login(final String accountType) {
        SnsRequestActivity.login(this, accountType, new SnsRequestActivity.OnSnsResponseListener() {
            @Override
            public void onSnsResponse(String accountType, int requestCode, int resultCode, String data) {
                if (resultCode != RESULT_OK) {
                    Toast.makeText(SplashActivity.this, R.string.login_canceled, Toast.LENGTH_LONG).show();
                    startChooseAccountActivity();
                    return;
                }

                if (TextUtils.isEmpty(data)) {
                    Toast.makeText(SplashActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                    startChooseAccountActivity();
                    return;
                }

                // The sentinel strings are checked before saveAccount so they are never stored as
                // account data.
                if ("NOT_REGISTERED".equals(data)) {
                    Toast.makeText(SplashActivity.this, R.string.invalid_email_or_pw, Toast.LENGTH_LONG).show();
                    startChooseAccountActivity();
                    return;
                }

                if ("NOT_ANYGRAM_MEMBER".equals(data)) {
                    Toast.makeText(SplashActivity.this, R.string.not_auth_user, Toast.LENGTH_LONG).show();
                    startChooseAccountActivity();
                    return;
                }

                boolean successToSave = Account.saveAccount(SplashActivity.this, data);
                if (!successToSave) {
                    Toast.makeText(SplashActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                    startChooseAccountActivity();
                    return;
                }
                // The callback's accountType parameter shadows the outer one, so the type reported
                // by the login response is the one saved.
                Pref.save(SplashActivity.this, "pref_key_str_account_type", accountType);
                Pref.save(SplashActivity.this, "pref_key_bool_auto_login_enabled", true);
                startMainActivity();
            }
        });
    }

    /**
     * The launch data URI comes from getIntent(), which onNewIntent keeps current. When present it
     * is forwarded to MainActivity and logged to both analytics tools with the screen name "PUSH :
     * " plus the URI host.
     */
    private void startMainActivity() {
        Intent it= getIntent();
        Uri uri = null;
        if(it != null)
            uri = it.getData();
        final Intent intent = new Intent(this, MainActivity.class);
        if(uri != null) {
            intent.setData(uri);
            Tracker t = ((TalkApp) getApplication()).getTracker();
            if (t != null) {
                t.setScreenName("PUSH : "+uri.getHost());
                t.send(new HitBuilders.ScreenViewBuilder().build());
            }
            FbAnalyticsUtil.getInstance().logEvent("PUSH : ",uri.getHost());
        }
        if (mAppVersion != null && !TextUtils.isEmpty(mAppVersion.getVersion())) {
            // Uses the non-forced version. For example, server "121" against installed 120 gives
            // true. When the version is null or empty the extra is left out entirely.
            intent.putExtra("update_available", Integer.valueOf(mAppVersion.getVersion()) > getAppVersion(this));
        }

        // Read back right after login() saved it, so the stored account supplies the user id for
        // the block-list request.
        Account account = Account.getSavedAccount(this);
        // MainActivity starts only inside this callback, which getBlockList runs whether the
        // request succeeds or fails.
        getBlockList(account.userId, new Runnable() {
            @Override
            public void run() {
                intent.putExtra("passed_splash", true);
                // With CLEAR_TOP, an existing MainActivity instance in the task is reused and the
                // activities above it are removed.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    private void startChooseAccountActivity() {
        // Clearing auto-login means the next cold start lands on the chooser instead of repeating
        // a failed login.
        Pref.save(this, "pref_key_bool_auto_login_enabled", false);
        startActivity(new Intent(this, ChooseAccountActivity.class));
        finish();
    }

    @Override
    public void onClick(View v) {
        // btn_cancel and btn_cancel2 share the same exit path.
        switch (v.getId()) {
            case R.id.btn_update:
                gotoStoreToUpdate();
                break;
            case R.id.btn_cancel:
            case R.id.btn_cancel2:
                finish();
                break;
        }
    }

    private void gotoStoreToUpdate() {
        String packageName = getPackageName();

        String overwritePackageName = (String) Pref.load(this, "pref_key_str_update_package_name", null);

        if (overwritePackageName != null) {
            packageName = overwritePackageName;
        }

        String url = "market://details?id=" + packageName;

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.putExtra("com.android.browser.application_id", getPackageName());
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_SHORT).show();
        }

        // Runs even when no app handled the store intent, so the activity closes after the toast
        // as well.
        finish();
    }

    /**
     * Reports whether PackageManager can resolve info for the given package name.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Stores the server's block list as a JSON array string and then runs the callback on both
     * success and error. For example, a response "[3,7,7]" parses into a Set and is saved as
     * "[3,7]".
     */
    private void getBlockList(final Long userId, final Runnable callback) {
        TalkApp app = (TalkApp) getApplication();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", userId);
        } catch (JSONException e) {
            if (callback != null) {
                callback.run();
            }
            e.printStackTrace();
        }

        AutoLoginRequest blockListRequest = new AutoLoginRequest(this, Request.Method.POST, URL_BLOCKLIST,
                jsonObject.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The anonymous TypeToken subclass keeps the Set<Long> element type, which
                        // erasure would otherwise lose, so Gson builds Long values.
                        Type setType = new TypeToken<Set<Long>>() {}.getType();
                        Set<Long> blockList = new Gson().fromJson(response, setType);
                        Pref.save(SplashActivity.this, "pref_key_str_my_block_list", new Gson().toJson(blockList));
                        if (callback != null) {
                            callback.run();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            callback.run();
                        }
                        error.printStackTrace();
                    }
                });
        app.getRequestQueue().add(blockListRequest);
    }
}
