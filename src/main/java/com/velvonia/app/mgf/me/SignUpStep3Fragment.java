/*
 * Holds the page's name, email and two password fields and exposes them through plain getters and
 * setters. Checking the values is left to the caller, which can show a message through
 * setInvalidMessage. Every accessor uses views created in onCreateView, so calling one before the
 * view exists throws a NullPointerException.
 */
package com.velvonia.app.mgf.me;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velvonia.app.mgf.R;

/**
 * Last page of the four-page sign-up: name, email and password.
 */
public class SignUpStep3Fragment extends Fragment {

	private TextView mInvalidMessage;
	private EditText mName;
	private EditText mEmail;
	private EditText mPassword;
	private EditText mPasswordRepeat;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View rtnView = inflater.inflate(R.layout.me_fragment_signup_step3, null);

		// Returning true for Enter consumes that key in the name and email fields, so the fields'
		// own handling of it does not run. The password fields keep their default handling.
		View.OnKeyListener swallowEnter = new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_ENTER;
			}
		};
		mName = (EditText) rtnView.findViewById(R.id.name);
		mName.setOnKeyListener(swallowEnter);
		mEmail = (EditText) rtnView.findViewById(R.id.email);
		mEmail.setOnKeyListener(swallowEnter);
		mPassword = (EditText) rtnView.findViewById(R.id.password);
		mPasswordRepeat = (EditText) rtnView.findViewById(R.id.password_repeat);
		mInvalidMessage = (TextView) rtnView.findViewById(R.id.invalid_message);
		return rtnView;
	}

	public String getName() {
		return mName.getText().toString();
	}

	public String getEmail() {
		// Writes the trimmed value back, so calling this also changes the field's text.
		String email = mEmail.getText().toString().trim();
		mEmail.setText(email);
		return email;
	}

	public String getPassword() {
		// Passwords are returned untrimmed, unlike the email.
		return mPassword.getText().toString();
	}

	public String getPasswordRepeat() {
		return mPasswordRepeat.getText().toString();
	}

	public void setName(String name) {
		mName.setText(name);
	}

	public void setEmail(String email) {
		mEmail.setText(email);
	}

	public void setEmailEnabled(boolean isEnable) {
		mEmail.setEnabled(isEnable);
	}

	public void setInvalidMessage(String invalidMsg, boolean show) {
		// Visibility and text are set separately, so hiding the message still stores the given
		// text in the view.
		mInvalidMessage.setVisibility(show ? View.VISIBLE : View.GONE);
		mInvalidMessage.setText(invalidMsg);
	}
}
