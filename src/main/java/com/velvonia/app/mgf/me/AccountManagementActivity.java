/*
 * Shows the saved account's name, email, age and profile thumbnail, and lets the user change the
 * password, open the email-change screen or mark the email as verified. Typing in either password
 * field calls askChangePassword once both fields match and are longer than seven characters.
 * Confirming that dialog sets changePassword and calls requestAccountUpdate, which posts a
 * multipart form and, on a non-empty reply, saves the returned account and clears the fields. The
 * changePassword flag is the state shared by the dialog, the request and its response handler. An
 * email change runs in a separate activity started for result, and onActivityResult reloads the
 * saved account.
 */
package com.velvonia.app.mgf.me;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.DateUtil;
import com.velvonia.app.mgf.util.FadeInNetworkImageView;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.TalkDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Charsets;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class AccountManagementActivity extends TalkActionBarActivity
  implements View.OnClickListener
{
  /**
   * requestAccountUpdate posts to this same address as a literal string rather than through this
   * constant.
   */
  public static final String URL_ACCOUNT_UPDATE = "https://lb.photoshare.example:9002/user/update";
  /**
   * Set only by the confirm button of the change-password dialog and cleared only after a
   * non-empty response; requestAccountUpdate sends nothing while it is false.
   */
  private boolean changePassword;
  private TextView ePassword;
  /**
   * Loaded from saved storage in onCreate and reloaded after a successful email change; its email
   * also forms the verified-email preference key.
   */
  Account mAccount;
  private TextView mAge;
  private Button mBtnCertify;
  private Button mBtnChangeEmail;
  private Button mBtnCheckEmail;
  private TextView mEdtEmail;
  private TextView mEmail;
  private TextView mName;
  private EditText mPw;
  private EditText mPwRepeat;
  private TextView mTxtCertify;
  private TextView tPassword;

  /**
   * Returns the raw field text without trimming, so the watchers compare the two fields exactly,
   * spaces included.
   */
  private String getPassword()
  {
    return this.mPw.getText().toString();
  }

  private String getPasswordRepeat()
  {
    return this.mPwRepeat.getText().toString();
  }

  /**
   * Only the positive button continues to popupCheckEmail; cancel just closes the dialog and
   * nothing is recorded.
   */
  private void askCheckEmail()
  {
    TalkDialog.Builder builder = new TalkDialog.Builder(this);
    builder.setTitle(R.string.info);
    builder.setMessage(R.string.email_verification_string);
    builder.setPositiveButton(R.string.verify_text, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        AccountManagementActivity.this.popupCheckEmail();
      }
    });
    builder.setNegativeButton(android.R.string.cancel, null);
    builder.show();
  }

  /**
   * The guard measures length after trimming, while the watchers measure untrimmed length. So "
   * abcdefg  " (11 characters, 7 after trimming) reaches this method but gets a toast and no
   * dialog.
   */
  private void askChangePassword()
  {
    if (this.mPw.getText().toString().trim().length() < 8)
    {
      Toast.makeText(this, getString(R.string.pw_contains_space_err), Toast.LENGTH_SHORT).show();
      return;
    }
    TalkDialog.Builder builder = new TalkDialog.Builder(this);
    builder.setTitle(R.string.info);
    builder.setMessage(R.string.ask_change_password);
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        // The flag must be set before the call, because requestAccountUpdate otherwise skips the
        // network request and only runs its (here null) callback.
        AccountManagementActivity.this.changePassword = true;
        AccountManagementActivity.this.requestAccountUpdate(null);
      }
    });
    builder.setNegativeButton(android.R.string.cancel, null);
    builder.show();
  }

  /**
   * Verification is recorded only in local preferences; no request is made. The key joins a fixed
   * prefix with the current email, so each address has its own entry. The check-email button is
   * hidden only when the user taps OK.
   */
  private void popupCheckEmail()
  {
    // Remember locally that this email address has been verified
    Pref.save(this, "pref_key_bool__" + this.mAccount.email, true);
    TalkDialog.Builder builder = new TalkDialog.Builder(this);
    builder.setTitle(R.string.info);
    builder.setMessage(R.string.email_verification_done_string);
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        AccountManagementActivity.this.mBtnCheckEmail.setVisibility(View.GONE);
      }
    });
    builder.show();
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a successful return from the email-change screen started in onClick with request code
    // 400 reloads the account. The check-email button is then shown again unconditionally so the
    // new address can be verified.
    if ((resultCode == RESULT_OK) && (requestCode == 400))
    {
      this.mAccount = Account.getSavedAccount(this);
      this.mEmail.setText(this.mAccount.email);
      this.mEdtEmail.setText(this.mAccount.email);
      this.mBtnCheckEmail.setVisibility(View.VISIBLE);
    }
  }

  public boolean onCreateOptionsMenu(Menu menu)
  {
    ActionBar actionBar = getSupportActionBar();
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(getString(R.string.account_management));
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_back);
    return true;
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_account_management);
    Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
    if (toolbar != null)
      setSupportActionBar(toolbar);
    // The saved account's fields are read below without null checks, so a saved account must exist
    // when this screen opens.
    this.mAccount = Account.getSavedAccount(this);
        this.tPassword = ((TextView)findViewById(R.id.txt_account));
        this.ePassword = ((TextView)findViewById(R.id.txt_account_edited));
        this.mPw = ((EditText)findViewById(R.id.edt_pw));
        this.mPwRepeat = ((EditText)findViewById(R.id.edt_pw_repeat));

    this.mName = ((TextView)findViewById(R.id.name));
    this.mEmail = ((TextView)findViewById(R.id.email));
    this.mAge = ((TextView)findViewById(R.id.age));
    this.mEdtEmail = ((TextView)findViewById(R.id.edt_email));
    this.mBtnCertify = ((Button)findViewById(R.id.btn_certify_email));
    this.mBtnCheckEmail = ((Button)findViewById(R.id.check_email));
    this.mBtnChangeEmail = ((Button)findViewById(R.id.change_email));
    this.mBtnCertify.setOnClickListener(this);
    this.mEdtEmail.setOnClickListener(this);
    // Hide the verify button when the saved email is already recorded as verified.
    if (Account.isVerifiedEmail(this, this.mAccount.email))
      this.mBtnCheckEmail.setVisibility(View.GONE);
    this.mBtnCheckEmail.setOnClickListener(this);
    this.mBtnChangeEmail.setOnClickListener(this);
    this.mTxtCertify = ((TextView)findViewById(R.id.account_verification_description));
    ((FadeInNetworkImageView)findViewById(R.id.image_profile)).setImageUrl(String.format("https://images.photoshare.example/userProfile/%s/%s_thumb", this.mAccount.userId, this.mAccount.defaultProfilePic), ((TalkApp)getApplication()).getImageLoader());
    this.mName.setText(this.mAccount.name);
    this.mEmail.setText(this.mAccount.email);
    this.mEdtEmail.setText(this.mAccount.email);
    // birthday is a nullable Long; when it is absent the age view keeps its layout default.
    if (this.mAccount.birthday != null)
      this.mAge.setText(DateUtil.getAge(this.mAccount.birthday.longValue()));
    this.mPw.addTextChangedListener(new TextWatcher()
    {
      public void afterTextChanged(Editable editable)
      {
      }

      public void beforeTextChanged(CharSequence text, int start, int count, int after)
      {
      }

      // Each keystroke resets the indicator icon, which is looked up by name at runtime, and
      // rechecks the pair. With "password1" typed in both fields, length 9 > 7 and equality open
      // the confirmation dialog; text here is this field's own content.
      public void onTextChanged(CharSequence text, int start, int before, int count)
      {
        AccountManagementActivity.this.tPassword.setCompoundDrawablesWithIntrinsicBounds(AccountManagementActivity.this.getResources().getIdentifier("ic_check_sel", "drawable", AccountManagementActivity.this.getPackageName()), 0, 0, 0);
        if ((text.length() > 7) && (AccountManagementActivity.this.getPassword().equals(AccountManagementActivity.this.getPasswordRepeat())))
          AccountManagementActivity.this.askChangePassword();
      }
    });
    this.mPwRepeat.addTextChangedListener(new TextWatcher()
    {
      public void afterTextChanged(Editable editable)
      {
      }

      public void beforeTextChanged(CharSequence text, int start, int count, int after)
      {
      }

      // This is the same check as the first field, so whichever field completes the match opens
      // the dialog; here the length is measured on the repeat field.
      public void onTextChanged(CharSequence text, int start, int before, int count)
      {
        AccountManagementActivity.this.tPassword.setCompoundDrawablesWithIntrinsicBounds(AccountManagementActivity.this.getResources().getIdentifier("ic_check_sel", "drawable", AccountManagementActivity.this.getPackageName()), 0, 0, 0);
        if ((text.length() > 7) && (AccountManagementActivity.this.getPassword().equals(AccountManagementActivity.this.getPasswordRepeat())))
          AccountManagementActivity.this.askChangePassword();
      }
    });
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == android.R.id.home)
    {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public void onClick(View view)
  {
    // The change button and the email field both open the email-change screen with request code
    // 400 for onActivityResult. Both verification buttons fall through the switch to
    // askCheckEmail, and any other id returns with no action.
    switch (view.getId())
    {
    default:
      return;
    case R.id.change_email:
      startActivityForResult(new Intent(this, EmailChangeActivity.class), 400);
      return;
    case R.id.edt_email:
      startActivityForResult(new Intent(this, EmailChangeActivity.class), 400);
      return;
    case R.id.btn_certify_email:
    case R.id.check_email:
    }
    askCheckEmail();
  }

  /**
   * Posts only when changePassword is set; otherwise it runs callback at once. The body is a
   * browser-compatible multipart form with one UTF-8 text part named "password".
   */
  public void requestAccountUpdate(final Runnable callback)
  {
    if (this.changePassword)
    {
      // The password is captured before the request so the response handler can still store it
      // after the fields are cleared.
      final String tempPw = getPassword();
      MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
      entityBuilder.setCharset(Charsets.UTF_8);
      entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
      ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), Charsets.UTF_8);
      if (this.changePassword)
        entityBuilder.addTextBody("password", tempPw, contentType);
      AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, "https://lb.photoshare.example:9002/user/update", entityBuilder.build(), new Response.Listener<String>()
      {
        // An empty body is treated like a network failure: a toast is shown, nothing is saved, the
        // flag stays set and callback is not run.
        public void onResponse(String response)
        {
          if ((response == null) || (TextUtils.isEmpty(response)))
          {
            Toast.makeText(AccountManagementActivity.this, R.string.network_unstable, Toast.LENGTH_SHORT).show();
            return;
          }
          // Hides the check icon, reveals the edited label and empties both fields. Clearing them
          // fires the watchers again, but the empty length fails their check.
          if (AccountManagementActivity.this.changePassword)
          {
            AccountManagementActivity.this.ePassword.setVisibility(View.VISIBLE);
            AccountManagementActivity.this.tPassword.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_nor, 0, 0, 0);
            AccountManagementActivity.this.mPw.setText("");
            AccountManagementActivity.this.mPwRepeat.setText("");
            AccountManagementActivity.this.changePassword = false;
          }
          // The response body is handed to Account.saveAccount as the new saved account.
          Account.saveAccount(AccountManagementActivity.this, response);
          // The password is stored Base64-encoded in preferences under the account password key,
          // and only when it is non-empty.
          if (!TextUtils.isEmpty(tempPw))
            Pref.save(AccountManagementActivity.this, "pref_key_str_account_pw", Base64.encodeToString(tempPw.getBytes(Charsets.UTF_8), Base64.DEFAULT));
          if (callback != null)
            callback.run();
        }
      }
      , new Response.ErrorListener()
      {
        // On failure only a toast is shown; changePassword stays true, the fields keep their text
        // and callback is not run.
        public void onErrorResponse(VolleyError error)
        {
          Toast.makeText(AccountManagementActivity.this, R.string.network_unstable, Toast.LENGTH_SHORT).show();
        }
      }
      );
      ((TalkApp)getApplication()).getRequestQueue().add(request);
      return;
    }
    if (callback != null)
      callback.run();
  }
}
