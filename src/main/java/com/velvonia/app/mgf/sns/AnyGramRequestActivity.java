/*
 * Activity that shows only a centered progress spinner while it carries out one request through
 * the callbacks it overrides (login, logout, account fetch, invitations, phone contacts), then
 * reports through setResult and finishes. Network calls go onto the application's Volley request
 * queue, and successful login, account and contact calls return their data as a string extra named
 * responseData. Login and logout build their bodies from saved preferences (email, Base64
 * password, FCM id) plus device details. The login, account, invite and contact error paths finish
 * without setting a result, while logout reports RESULT_OK on both paths. Back presses are
 * ignored, so the activity ends only from a callback.
 */
package com.velvonia.app.mgf.sns;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.GsonRequest;
import com.velvonia.app.mgf.util.JsonStringRequest;
import com.velvonia.app.mgf.util.LocaleUtil;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.UniqueDeviceId;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnyGramRequestActivity extends SnsBaseActivity{
    private static final String URL_ACCOUNT = "https://lb.talkservice.example:9002/user/account";
    private static final String URL_EMAIL_LOGOUT = "https://lb.talkservice.example:9002/user/logout";
    private static final String URL_EMAIL_LOGIN = "https://lb.talkservice.example:9002/user/login/anytalk";
    /**
     * Sent as osFlag in the login body.
     */
    public static final String ANDROID = "AND";

    /**
     * Set in onCreate; the login, logout and account requests use its queue, so onCreate must have
     * run before them, while the invite path calls getApplication itself.
     */
    private TalkApp mApp;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mApp = (TalkApp) getApplication();

        // The only UI is a spinner centred in a bare LinearLayout; results leave through
        // setResult, never through views.
        ProgressBar progressBar = new ProgressBar(AnyGramRequestActivity.this);
        LinearLayout lt = new LinearLayout(this);
        lt.setGravity(Gravity.CENTER);
        lt.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(lt);
    }

    @Override
    public void onLoginRequest(){
        // The login body is built only inside the location callback so coordinates can be
        // included; the address handed in may be null.
        LocaleUtil.requestLocationInfo(this, new LocaleUtil.OnLocationInfoListener(){
            @Override
            public void onLocationReceived( Address address ){
                String username = (String)Pref.load(AnyGramRequestActivity.this, "pref_key_str_account_email", null);
                String password = (String)Pref.load(AnyGramRequestActivity.this, "pref_key_str_account_pw", null);
                // Decoding is skipped when no password is saved, so a null password goes to put.
                if(password != null) password = new String(Base64.decode(password, Base64.DEFAULT));

                JSONObject jsonObject = new JSONObject();
                // A JSONException or a missing package stops filling the body at that step, and
                // the request is still sent with whatever fields were already put.
                try{
                    jsonObject.put("email", username);
                    jsonObject.put("password", password);
                    jsonObject.put("deviceId", UniqueDeviceId.get(AnyGramRequestActivity.this));
                    jsonObject.put("timeZone", TimeZone.getDefault().getID());
                    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                    String phoneNumber = telephonyManager.getLine1Number();
                    jsonObject.put("version", String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
                    jsonObject.put("osFlag", ANDROID);
                    jsonObject.put("deviceModel", Build.MODEL);
                    jsonObject.put("phone", phoneNumber);

                    // Coordinates are added only when the location lookup produced an address.
                    if(address != null){
                        jsonObject.put("latitude", address.getLatitude());
                        jsonObject.put("longitude", address.getLongitude());
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }catch(PackageManager.NameNotFoundException e){
                    e.printStackTrace();
                }

                JsonStringRequest request = new JsonStringRequest(Request.Method.POST, URL_EMAIL_LOGIN,
                        jsonObject.toString(),
                        new Response.Listener<String>(){
                            @Override
                            public void onResponse( String response ){
                                // The raw server string is passed back unparsed.
                                Intent intent = new Intent();
                                intent.putExtra("responseData", response);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            }
                        },
                        new Response.ErrorListener(){
                            @Override
                            public void onErrorResponse( VolleyError error ){
                                // Finishing without setResult gives the caller the default
                                // canceled result.
                                finish();
                            }
                        }
                );

                mApp.getRequestQueue().add(request);
            }
        });
    }

    @Override
    public void onLogoutRequest(){
        // Read before the stored id is cleared below, so the logout body still carries it.
        String fcmRegId = (String)Pref.load(AnyGramRequestActivity.this, "pref_key_str_fcm_reg_id", null);
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("deviceId", UniqueDeviceId.get(this));
            jsonObject.put("fcmId", fcmRegId);
        }catch(JSONException e){
            e.printStackTrace();
        }
        // Cleared before the server answers, so the saved id is gone even if logout fails.
        Pref.save(AnyGramRequestActivity.this, "pref_key_str_fcm_reg_id", null);
        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_EMAIL_LOGOUT,
                jsonObject.toString(),
                new Response.Listener<String>(){
                    @Override
                    public void onResponse( String response ){
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse( VolleyError error ){
                        // The error path also reports RESULT_OK, so the caller sees logout succeed
                        // either way.
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }
        );

        mApp.getRequestQueue().add(request);
    }

    @Override
    public void onRevokeRequest(){
        // Revoking is handled exactly as a logout.
        onLogoutRequest();
    }

    @Override
    public void onGetAccountRequest(){
        // The Account parsed by GsonRequest is re-serialized with Gson on success so it fits in a
        // string extra.
        GsonRequest request = new GsonRequest<>(URL_ACCOUNT, Account.class, null,
                new Response.Listener<Account>(){
                    @Override
                    public void onResponse( Account response ){
                        Intent intent = new Intent();

                        intent.putExtra("responseData", new Gson().toJson(response));
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse( VolleyError error ){
                        finish();
                    }
                });

        mApp.getRequestQueue().add(request);
    }

    @Override
    public void onInviteFriendRequest( List<Account> list ){
        JSONObject jsonObject = new JSONObject();

        JSONArray invitations = new JSONArray();
        // Holds the numbers actually chosen; the SMS loop below texts only these, even if the
        // server answer lists other contacts.
        final Set<String> selectedContacts = new HashSet<String>();
        try{
            for(Account account : list){
                // An account with no number still adds an invitation entry with a null contact,
                // but it never enters the set and so never gets an SMS.
                if(account.phoneNumber != null) selectedContacts.add(account.phoneNumber);
                JSONObject invitation = new JSONObject();
                invitation.put("contactType", "A");
                invitation.put("contact", account.phoneNumber);
                invitations.put(invitation);
            }
            jsonObject.put("invitations", invitations);
        }catch(Exception e){
            e.printStackTrace();
        }

        Response.Listener<String> listener = new Response.Listener<String>(){
            @Override
            public void onResponse( String response ){
                try{
                    SmsManager smsManager = SmsManager.getDefault();
                    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                    String phoneNumber = telephonyManager.getLine1Number();

                    // The answer must be a JSON array of objects carrying contact and keyString;
                    // each keyString is appended to the invite link.
                    JSONArray jsonArray = new JSONArray(response);
                    for(int i = 0, length = jsonArray.length(); i < length; i++){
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String dstAddress = jsonObject.getString("contact");
                        String keyString = jsonObject.getString("keyString");
                        // Example: if the user picked A and the server returns A and B, only A is
                        // texted.
                        if(!selectedContacts.contains(dstAddress)) continue;

                        // The link and the saved account's recommendNum are the two format
                        // arguments of the invite text; each message is sent as one SMS with no
                        // delivery callbacks.
                        smsManager.sendTextMessage(dstAddress, null, getString(R.string.invite_message_short, "http://talkservice.example/inv/" + keyString, Account.getSavedAccount(AnyGramRequestActivity.this).recommendNum), null, null);
                    }
                    // RESULT_OK is set only when the whole array is processed; a JSONException
                    // skips it, but finish still runs either way.
                    setResult(Activity.RESULT_OK);
                }catch(JSONException e){
                    e.printStackTrace();
                }
                finish();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener(){
            @Override
            public void onErrorResponse( VolleyError error ){
                finish();
            }
        };

        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, "https://lb.talkservice.example:9002/invitation", jsonObject.toString(), listener, errorListener);
        TalkApp app = (TalkApp)getApplication();
        app.getRequestQueue().add(request);
    }

    @Override
    public void onGetFriendListRequest(){
        // Loader id 0; initLoader reuses an existing loader with that id rather than starting a
        // new query.
        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>(){
            @Override
            public Loader<Cursor> onCreateLoader( int id, Bundle args ){
                Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

                String[] projection = CONTACTS_SUMMARY_PROJECTION;

                // Only phone rows whose display name is neither null nor empty are returned,
                // sorted by name with locale-aware collation.
                String selection = "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND ("
                        + ContactsContract.Contacts.DISPLAY_NAME + " != '' ))";
                String[] selectionArgs = null;
                String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

                return new CursorLoader(
                        AnyGramRequestActivity.this,
                        uri,
                        projection,
                        selection,
                        selectionArgs,
                        sortOrder);
            }

            @Override
            public void onLoadFinished( Loader<Cursor> loader, final Cursor data ){

                // The anonymous Runnable is run at once on the same thread; it only groups the
                // loop with its exist helper.
                new Runnable(){
                    @Override
                    public void run(){
                        // The count only sizes the list; rows are dropped or merged below.
                        List<Account> list = new ArrayList<Account>(data.getCount());

                        while(data.moveToNext()){

                            Account account = new Account();

                            String _id = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                            String name = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            String photoId = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
                            String phoneNumber = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                            // Rows with no number are dropped before any parsing.
                            if(TextUtils.isEmpty(phoneNumber)) continue;
                            // A PHOTO_ID of null or "0" leaves profileThumb unset; otherwise the
                            // thumb is the contact's photo sub-directory URI.
                            if(photoId != null && !"0".equals(photoId)){
                                String contactId = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

                                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
                                if(contactUri != null){
                                    Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                                    account.profileThumb = photoUri.toString();
                                }
                            }
                            // userId holds the phone row's _ID, not the contact id, so one contact
                            // with two distinct numbers yields two accounts.
                            account.userId = Long.valueOf(_id);
                            account.name = name;
                            // Only dashes are removed, e.g. 010-1234-5678 becomes 01012345678,
                            // while spaces or parentheses stay.
                            account.phoneNumber = phoneNumber.replace("-", "");
                            // Duplicates are matched on the cleaned number and the first row wins,
                            // which under the name sort is the alphabetically first contact
                            // holding that number.
                            if(!exist(list, account)){
                                list.add(account);
                            }
                        }

                        Intent intent = new Intent();
                        String json = new Gson().toJson(list);
                        // too large for an Intent extra; handed over through a static field instead
                        if(json.length() > 101376){
                            SnsRequestActivity.bigResponseData = json;
                        }else{
                            intent.putExtra("responseData", json);
                        }
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }

                    // Linear scan over the list built so far, so deduplication is quadratic in the
                    // number of phone rows.
                    private boolean exist( List<Account> list, Account account ){
                        for(Account a : list){
                            if(a.phoneNumber != null && a.phoneNumber.equals(account.phoneNumber))
                                return true;
                        }
                        return false;
                    }
                }.run();
            }

            // The cursor is not held after onLoadFinished, so there is nothing to release on
            // reset.
            @Override
            public void onLoaderReset( Loader<Cursor> loader ){

            }
        });

    }

    @Override
    public void onPublishStoryRequest(Map<String, String> valueMap){
        // Story publishing does nothing here: the activity finishes at once with the default
        // canceled result.
        finish();
    }

    /**
     * Left empty so back cannot dismiss the spinner; the activity ends only through a request
     * callback.
     */
    @Override
    public void onBackPressed(){

    }

    /**
     * Columns asked of the phone data table; onLoadFinished reads _ID, DISPLAY_NAME, PHOTO_ID,
     * NUMBER and CONTACT_ID, looking each up by name, so their order here does not matter.
     */
    static final String[] CONTACTS_SUMMARY_PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.CONTACT_STATUS,
            ContactsContract.CommonDataKinds.Phone.CONTACT_PRESENCE,
            ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY
    };
}
