/*
 * Runs the runtime-permission flow for the permissions, package name, deny message and essential
 * flag it reads from its launch intent, or from saved state after recreation. In essential mode it
 * first shows an explanation panel and waits for the accept button; otherwise it checks at once.
 * Missing permissions lead either to a rationale dialog that asks the system again or to a deny
 * dialog that opens the app's settings screen; coming back from settings runs one final check.
 * Results go to the PermissionChecker singleton through post, code 0 for granted and 1 for denied,
 * and the activity then finishes with no transition animation. Flags saved through Pref, one
 * global and one per permission, record which permissions have already had a request result, and
 * they decide which dialog is shown.
 */
package com.velvonia.app.mgf.util.permission;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.TalkDialog;
import com.velvonia.app.mgf.util.tedpermission.util.Dlog;

import java.util.ArrayList;

public class PermissionActivity extends AppCompatActivity {
    static final String TAG = "PermissionActivity";

    public static final int REQ_CODE_PERMISSION_REQUEST = 10;
    public static final int REQ_CODE_REQUEST_SETTING = 20;

    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_PACKAGE_NAME = "package_name";
    public static final String EXTRA_ESSENTIAL_PERMISSIONS = "essential";
    public static final String EXTRA_DENY_MESSAGE = "deny_message";

    public String[] mPermissions;
    public String mPackageName;
    /**
     * Filled from the intent with a default of false, so it is never null when the activity starts
     * from an intent; it is unboxed in several if tests.
     */
    public Boolean mIsEssentialPermission;
    public String mDenyMessage;

    /**
     * Stays true until onRequestPermissionsResult saves false under the global pref key.
     */
    public Boolean mIsFirstLaunching;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");
        // The default of true means no permission-request result has been recorded yet.
        mIsFirstLaunching = (Boolean) Pref.load(this, "pref_key_bool_app_first_check_permission", true);

        // A non-null bundle means the activity was recreated, so the values come from what
        // onSaveInstanceState stored under the same keys.
        if (savedInstanceState != null) {
            mPermissions = savedInstanceState.getStringArray(EXTRA_PERMISSIONS);
            mPackageName = savedInstanceState.getString(EXTRA_PACKAGE_NAME);
            mIsEssentialPermission = savedInstanceState.getBoolean(EXTRA_ESSENTIAL_PERMISSIONS);
            mDenyMessage = savedInstanceState.getString(EXTRA_DENY_MESSAGE);
        } else {
            Intent intent = getIntent();
            mPermissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS);
            mPackageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
            mIsEssentialPermission = intent.getBooleanExtra(EXTRA_ESSENTIAL_PERMISSIONS, false);
            mDenyMessage = intent.getStringExtra(EXTRA_DENY_MESSAGE);
        }

        setContentView(R.layout.activity_permission);
        final LinearLayout llBg = (LinearLayout) findViewById(R.id.background);

        Log.d(TAG, "isEssential=" + mIsEssentialPermission);
        // Essential mode shows the panel and does not check until the accept button is pressed;
        // otherwise the panel is hidden and the check runs at once.
        if (mIsEssentialPermission) {
            llBg.setVisibility(View.VISIBLE);

            Button btnPhone = (Button) llBg.findViewById(R.id.btn_phone);
            Button btnStorage = (Button) llBg.findViewById(R.id.btn_storage);
            Button btnContact = (Button) llBg.findViewById(R.id.btn_contact);
            Button btnAccept = (Button) llBg.findViewById(R.id.btn_accept);

            // Each button's selected state tracks whether its description view is shown, and each
            // click flips both together.
            btnPhone.setSelected(false);
            btnStorage.setSelected(false);
            btnContact.setSelected(false);

            final View phoneDesc = llBg.findViewById(R.id.phone_desc);
            final View storageDesc = llBg.findViewById(R.id.storage_desc);
            final View contactDesc = llBg.findViewById(R.id.contact_desc);

            btnPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.isSelected()) {
                        phoneDesc.setVisibility(View.GONE);
                        view.setSelected(false);
                    } else {
                        phoneDesc.setVisibility(View.VISIBLE);
                        view.setSelected(true);
                    }
                }
            });

            btnStorage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.isSelected()) {
                        storageDesc.setVisibility(View.GONE);
                        view.setSelected(false);
                    } else {
                        storageDesc.setVisibility(View.VISIBLE);
                        view.setSelected(true);
                    }
                }
            });

            btnContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.isSelected()) {
                        contactDesc.setVisibility(View.GONE);
                        view.setSelected(false);
                    } else {
                        contactDesc.setVisibility(View.VISIBLE);
                        view.setSelected(true);
                    }
                }
            });

            btnAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passing false means any missing permission leads to a dialog, not to an
                    // immediate denial.
                    checkPermissions(false);
                }
            });
        } else {
            llBg.setVisibility(View.GONE);
            checkPermissions(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same keys onCreate reads from the bundle, so all four values survive
        // recreation.
        outState.putStringArray(EXTRA_PERMISSIONS, mPermissions);
        outState.putString(EXTRA_PACKAGE_NAME, mPackageName);
        outState.putBoolean(EXTRA_ESSENTIAL_PERMISSIONS, mIsEssentialPermission);
        outState.putString(EXTRA_DENY_MESSAGE, mDenyMessage);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The checker's handler delivers the callback on a later main-looper message, so the listener
     * runs after this method has already called finish.
     */
    private void permissionGranted() {
        // 0: granted message for PermissionChecker
        PermissionChecker.getInstance().post(0, null);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * deniedPermissions is null when the back key is pressed in essential mode.
     */
    private void permissionDenied(ArrayList<String> deniedPermissions) {
        // 1: denied message for PermissionChecker
        PermissionChecker.getInstance().post(1, deniedPermissions);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Collects every permission that is not granted and notes whether any of them can still show a
     * rationale or has never been requested. For example, with READ_CONTACTS granted and
     * READ_PHONE_STATE denied once before, needPermissions is [READ_PHONE_STATE] and
     * shouldShowRationale is true, so the rationale dialog is shown. When isCheckAfterAccept is
     * true, after a return from settings, anything still missing is reported as denied right away,
     * with no further dialog.
     */
    private void checkPermissions(boolean isCheckAfterAccept) {
        Log.d(TAG, "checkPermissions");
        boolean shouldShowRationale = false;
        boolean isNeverRequested = false;
        ArrayList<String> needPermissions = new ArrayList<String>();
        for (String p : mPermissions) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                needPermissions.add(p);
                // If no rationale is offered and the per-permission pref is still true, no request
                // result has ever been saved for p, so the system prompt can still appear.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, p))
                    shouldShowRationale = true;
                else if ((Boolean) Pref.load(this, "pref_key_bool_app_first_check_permission_" + p, true))
                    isNeverRequested = true;
            }
        }

        Log.d(TAG, "needPermissions=" + needPermissions.size() + ",shouldShowRationale=" + shouldShowRationale);

        // If nothing is missing, the activity reports granted without showing any UI.
        if (needPermissions.isEmpty()) {
            permissionGranted();
        } else {
            if (isCheckAfterAccept) {
                permissionDenied(needPermissions);
                return;
            }
            // With no rationale for permissions already requested the system will not prompt
            // again, so only the settings route is left.
            if (mIsFirstLaunching || shouldShowRationale || isNeverRequested) {
                showRationaleDialog(needPermissions);
            } else {
                showPermissionDenyDialog(needPermissions);
            }
        }
    }

    /**
     * Saves false to the global flag and to the flag for each returned permission, so later checks
     * know these were already requested. If any denied permission still offers a rationale, the
     * rationale dialog asks again; otherwise the deny dialog points to settings. For example, with
     * READ_PHONE_STATE denied under "don't ask again" and READ_CONTACTS granted, denied is
     * [READ_PHONE_STATE] and shouldShowRationale stays false, so the deny dialog is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean shouldShowRationale = false;

        switch (requestCode) {
            case REQ_CODE_PERMISSION_REQUEST:
                Pref.save(this, "pref_key_bool_app_first_check_permission", false);

                ArrayList<String> deniedPermissions = new ArrayList<String>();
                // permissions and grantResults are read as parallel arrays by index. Empty arrays
                // leave deniedPermissions empty, which takes the granted branch.
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    Pref.save(this, "pref_key_bool_app_first_check_permission_" + permission, false);

                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        deniedPermissions.add(permission);

                        // user rejected the permission
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                            shouldShowRationale = true;
                        }
                    }
                }

                if (deniedPermissions.isEmpty()) {
                    permissionGranted();
                } else {
                    if (shouldShowRationale) {
                        showRationaleDialog(deniedPermissions);
                    } else {
                        showPermissionDenyDialog(deniedPermissions);
                    }
                }
                break;
            default:
                // Request codes this activity did not issue go to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Turns permissions into display names joined by "," with no spaces, after an optional prefix
     * that gets no separator. Matching ignores case, unknown permissions are skipped, and the read
     * and write storage permissions share one entry. For example, a null prefix with
     * [READ_PHONE_STATE, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE] gives the phone name, ",",
     * then the storage name once.
     */
    private String getPermissionString(String prefix, ArrayList<String> deniedPermissions) {
        StringBuilder permission = new StringBuilder();
        // The prefix does not set hasPermission, so the first name follows it with no comma.
        if (prefix != null) permission.append(prefix);
        boolean hasPermission = false;
        boolean addedStorage = false;
        for (String p : deniedPermissions) {
            if (p.equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)) {
                if (hasPermission) permission.append(",");
                permission.append(getString(R.string.permission_phone));
                hasPermission = true;
            } else if (p.equalsIgnoreCase(Manifest.permission.READ_CONTACTS)) {
                if (hasPermission) permission.append(",");
                permission.append(getString(R.string.permission_contacts));
                hasPermission = true;
            } else if (p.equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)
                    || p.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // addedStorage keeps the storage name from being added a second time when both
                // storage permissions are in the list.
                if (!addedStorage) {
                    if (hasPermission) permission.append(",");
                    permission.append(getString(R.string.permission_storage));
                    hasPermission = true;
                    addedStorage = true;
                }
            } else if (p.equalsIgnoreCase(Manifest.permission.RECORD_AUDIO)) {
                if (hasPermission) permission.append(",");
                permission.append(getString(R.string.permission_audio));
                hasPermission = true;
            } else if (p.equalsIgnoreCase(Manifest.permission.GET_ACCOUNTS)) {
                if (hasPermission) permission.append(",");
                permission.append(getString(R.string.permission_account));
                hasPermission = true;
            }
        }
        return permission.toString();
    }

    /**
     * The names are put into the permission_popup_desc format string. OK asks the system again for
     * only these permissions, and the answer comes back to onRequestPermissionsResult.
     */
    public void showRationaleDialog(final ArrayList<String> deniedPermissions) {
        String permissionString = getPermissionString(null, deniedPermissions);
        String message = String.format(getString(R.string.permission_popup_desc), permissionString);

        new TalkDialog.Builder(this)
                .setTitle(R.string.info)
                .setMessage(message)
                .setPositiveButton(getString(R.string.agora_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // 다시 권한 요청
                        ActivityCompat.requestPermissions(PermissionActivity.this,
                                deniedPermissions.toArray(new String[deniedPermissions.size()]),
                                REQ_CODE_PERMISSION_REQUEST);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // In essential mode, cancel only closes the dialog; the activity stays
                        // open, and the accept button can start the check again.
                        if (!mIsEssentialPermission) {
                            permissionDenied(deniedPermissions);
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * The message is the deny description in dark gray, then the permission_required prefix and
     * the permission names in orange. Settings opens the app details screen, and its return is
     * handled by onActivityResult; cancel always reports a denial.
     */
    public void showPermissionDenyDialog(final ArrayList<String> deniedPermissions) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        String denyDesc = getString(R.string.permission_popup_deny_desc);
        String permission = getPermissionString(getString(R.string.permission_required), deniedPermissions);

        SpannableString descString = new SpannableString(denyDesc);
        descString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.dark_gray)), 0, descString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(descString);

        SpannableString permString = new SpannableString(permission);
        permString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.orange_default)), 0, permString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(permString);

        new TalkDialog.Builder(this)
                .setTitle(R.string.info)
                .setMessage(ssb)
                .setPositiveButton(getString(R.string.settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            // mPackageName comes from the launch extra, which PermissionChecker
                            // fills with the calling context's package name.
                            Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + mPackageName));
                            startActivityForResult(myAppSettings, REQ_CODE_REQUEST_SETTING);
                        } catch (ActivityNotFoundException e) {
                            // just in case there are no settings available
                            e.printStackTrace();
                            Dlog.e(e.toString());

                            // If no activity can handle the details screen, the general
                            // application list opens instead, with the same request code, so the
                            // final check still runs on return.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                            startActivityForResult(intent, REQ_CODE_REQUEST_SETTING);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        permissionDenied(deniedPermissions);
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_CODE_REQUEST_SETTING:
                // resultCode is not used; the real permission state is checked again, and true
                // turns anything still missing into a denial.
                checkPermissions(true);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // In essential mode, back reports a denial with a null list. Otherwise the default back
        // handling runs, and nothing is posted to the checker.
        if (mIsEssentialPermission) {
            permissionDenied(null);
        } else {
            super.onBackPressed();
        }
    }
}
