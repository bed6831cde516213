/*
 * Collects a whole sign-up form on one page: profile photo, birthday, gender, name, email,
 * password with repeat, and a recommend code. It also supplies nation and language values, which
 * come from the device locale rather than from user input. Tapping the sign-up button hands off to
 * a SignUpActivity host, which reads the values back through the public getters. A photo goes from
 * showGetImageMethod through LocalImagePicker into onActivityResult, which sends the picked file
 * to ImageCropActivity and stores the output path when the crop returns. Country and language
 * lists are fetched asynchronously while the view is built, and the country list decides whether
 * the locale's country replaces the default nation code.
 */
package com.velvonia.app.mgf.me;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.ImageCropActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.data.Country;
import com.velvonia.app.mgf.util.Bitmaps;
import com.velvonia.app.mgf.util.LocalImagePicker;
import com.velvonia.app.mgf.util.LocaleUtil;
import com.velvonia.app.mgf.util.TalkDialog;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.velvonia.app.mgf.util.VersionChecker;
import com.google.api.services.translate.model.LanguagesResource;
import com.google.common.collect.Lists;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SignUpOneStepFragment extends Fragment implements View.OnClickListener {
	/**
	 * Request code for the crop screen; results with any other request code, or a crop that did
	 * not succeed, go to the image picker.
	 */
	private static final int REQ_CODE_CROP = 0;
	private Context mContext;
	private LocalImagePicker mImagePicker;

	/**
	 * These defaults hold until onCreateView sets both languages from the locale and the country
	 * fetch succeeds; the practice level is never changed in this class.
	 */
	private String mNationCode = "KOR";
	private String mNativeLang = "en";
	private String mPracticeLang = "en";
	private String mPracticeLangLevel = "0";
	private TextView mInvalidMessage;
	private TextView mBirthDay;
	private EditText mName;
	private EditText mPassword;
	private EditText mPasswordRepeat;
	private EditText mRecommendCode;
	private EditText mEmail;
	private ImageView mProfile;
	private TextView mGenderMale;
	private TextView mGenderFemale;

	private List<Country> mCountries;
	private List<LanguagesResource> mLanguages;

	/**
	 * Birthday as "yyyy-MM-dd" text, null until a date is confirmed; getBirthDay parses it back
	 * into milliseconds.
	 */
	private String mBirthdayText;
	/**
	 * "M", "F", or null while no gender button has been tapped.
	 */
	private String mGender;
	private String mImagePath;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mContext = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View rtnView = inflater.inflate(R.layout.fragment_signup_one_step,
				null);

		mProfile = (ImageView) rtnView.findViewById(R.id.profile_img);
		mBirthDay = (TextView) rtnView.findViewById(R.id.birthday);
		mGenderMale = (TextView) rtnView.findViewById(R.id.male);
		mGenderFemale = (TextView) rtnView.findViewById(R.id.female);
		mInvalidMessage = (TextView) rtnView.findViewById(R.id.invalid_message);

		mName = (EditText) rtnView.findViewById(R.id.name);
		mName.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Swallow the enter key
				return keyCode == KeyEvent.KEYCODE_ENTER;
			}
		});

		mEmail = (EditText) rtnView.findViewById(R.id.email);
		mEmail.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_ENTER;
			}
		});
		mPassword = (EditText) rtnView.findViewById(R.id.password);

		mPasswordRepeat = (EditText) rtnView.findViewById(R.id.password_repeat);

		mRecommendCode = (EditText) rtnView.findViewById(R.id.recommend_code);

		mInvalidMessage = (TextView) rtnView.findViewById(R.id.invalid_message);
		rtnView.findViewById(R.id.btn_signup).setOnClickListener(this);
		mProfile.setOnClickListener(this);
		mBirthDay.setOnClickListener(this);
		mGenderMale.setOnClickListener(this);
		mGenderFemale.setOnClickListener(this);

		// Languages are only cached here, so no callback is passed.
		loadLanguageInfo(null);
		loadNationInfo(new Runnable() {
			@Override
			public void run() {
				String currentNation = LocaleUtil.getUserCountry(mContext);
				// The locale's country is adopted only if the fetched list contains that code,
				// compared without regard to case; otherwise the nation stays "KOR".
				if (currentNation != null) {
					if (getDisplayNameByCode(mCountries, currentNation) != null) {
						mNationCode = currentNation;
					}
				}
			}
		});
		// Both languages start as the configuration locale's language code, so native and practice
		// language are equal unless changed elsewhere.
		mNativeLang = getResources().getConfiguration().locale.getLanguage();
		mPracticeLang = mNativeLang;
		// The same relative folder name is used below for the crop output file inside the app's
		// files directory.
		mImagePicker = new LocalImagePicker((Activity) mContext, "/cache/pickimage/", false);
		return rtnView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
	                             Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		// A successful crop carries the output path as an extra and the image as the intent data;
		// every other result, including a cancelled crop, falls through to the picker's handler.
		if (requestCode == REQ_CODE_CROP && resultCode == Activity.RESULT_OK) {
			mImagePath = imageReturnedIntent
					.getStringExtra("image_output_file_path");
			mProfile.setImageURI(imageReturnedIntent.getData());
		} else if (mImagePicker == null)
			return;
		else {
			mImagePicker.handleResult(requestCode, resultCode,
					imageReturnedIntent,
					new LocalImagePicker.OnImagePickedListener() {

						@Override
						public void onImagePicked(File imageFile) {
							// A null file means the picker could not load an image; the user only
							// sees a toast and no crop starts.
							if (imageFile == null) {
								Toast.makeText(mContext, R.string.cant_load_image,
										Toast.LENGTH_SHORT).show();
								return;
							}
							File output = LocalImagePicker
									.createTempImageFile(new File(mContext
											.getFilesDir(), "/cache/pickimage/"));
							Intent intent = new Intent(mContext,
									ImageCropActivity.class);
							intent.putExtra(
									"image_input_file_path",
									imageFile.getAbsolutePath());
							intent.putExtra(
									"image_output_file_path",
									output.getAbsolutePath());
							intent.putExtra(
									"fix_aspect_ratio", true);
							// Started from the parent fragment, so the crop result is delivered to
							// that parent and reaches this method only if the parent passes it on.
							getParentFragment().startActivityForResult(intent,
									REQ_CODE_CROP);
						}
					});
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.birthday:
				pickBirthday();
				break;
			case R.id.btn_signup:
				// The button does nothing unless the host is a SignUpActivity, which carries out
				// the sign-up using the getters here.
				if (mContext instanceof SignUpActivity)
					((SignUpActivity) mContext).signup();
				break;
			case R.id.profile_img:
				showGetImageMethod();
				break;
			case R.id.male:
				mGenderMale.setSelected(true);
				mGenderFemale.setSelected(false);
				// setGender's performClick calls go through these same two branches.
				mGender = "M";
				break;
			case R.id.female:
				mGenderMale.setSelected(false);
				mGenderFemale.setSelected(true);
				mGender = "F";
				break;
		}
	}

	private void pickBirthday() {

		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
				Locale.getDefault());
		final DatePicker datePicker;
		// Devices flagged by VersionChecker get a picker built on the Holo light dialog theme; all
		// others use the context's own theme.
		if (VersionChecker.isBrokenSamsungDevice()) {
			Context contextThemeWrapper = new ContextThemeWrapper(mContext,
					android.R.style.Theme_Holo_Light_Dialog);
			datePicker = new DatePicker(contextThemeWrapper);
		} else {
			datePicker = new DatePicker(mContext);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			datePicker.setCalendarViewShown(false);
			Calendar maxDate = Calendar.getInstance();
			Calendar minDate = Calendar.getInstance();
			Calendar current = Calendar.getInstance();
			// The selectable range runs from 99 years ago to 8 years ago on today's month and day;
			// for a current year Y, that is Y-99 to Y-8.
			maxDate.set(Calendar.YEAR, current.get(Calendar.YEAR) - 8);
			minDate.set(Calendar.YEAR, current.get(Calendar.YEAR) - 99);
			datePicker.setMinDate(minDate.getTimeInMillis());
			datePicker.setMaxDate(maxDate.getTimeInMillis());
		} else {
			final Calendar calendar = Calendar.getInstance();
			final int minYear = calendar.get(Calendar.YEAR);
			final int minMonth = calendar.get(Calendar.MONTH);
			final int minDay = calendar.get(Calendar.DAY_OF_MONTH);
			datePicker.init(
					minYear,
					minMonth,
					minDay,
					new DatePicker.OnDateChangedListener() {

						@Override
						public void onDateChanged(DatePicker view, int year,
						                          int monthOfYear, int dayOfMonth) {
							Calendar cal = Calendar.getInstance();
							cal.set(year, monthOfYear, dayOfMonth);
							if (calendar.after(cal)) {
								view.init(minYear, minMonth, minDay, this);
							}
						}
					});
		}

		// When the dialog is reopened, it starts from the saved birthday; a parse failure is only
		// logged and the picker keeps its earlier date.
		if (mBirthdayText != null) {
			try {
				Date date = sdf.parse(mBirthdayText);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				datePicker.init(calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH), null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// The first opening starts 20 years before today, inside the allowed range.
			Calendar calendar = Calendar.getInstance();
			datePicker.init(calendar.get(Calendar.YEAR) - 20,
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH), null);
		}

		TalkDialog.Builder dialog = new TalkDialog.Builder(mContext);
		dialog.setContentView(datePicker);
		dialog.setNegativeButton(android.R.string.cancel, null);
		dialog.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Calendar calendar = Calendar.getInstance();
						// clear() zeroes the time fields, so the stored value is a plain year,
						// month and day; DatePicker and Calendar both count months from 0, so
						// month index 4 is formatted as "05".
						calendar.clear();
						calendar.set(Calendar.YEAR, datePicker.getYear());
						calendar.set(Calendar.MONTH, datePicker.getMonth());
						calendar.set(Calendar.DAY_OF_MONTH,
								datePicker.getDayOfMonth());
						mBirthdayText = sdf.format(calendar.getTime());
						mBirthDay.setText(mBirthdayText);
						mBirthDay.setTextColor(ContextCompat.getColor(mContext, R.color.g1_black));
					}
				});
		dialog.show();
	}

	public void setImagePath(String mImagePath) {
		this.mImagePath = mImagePath;
		// A null path restores the placeholder drawable; otherwise the image is loaded from the
		// file through Bitmaps.getBitmap.
		if (mImagePath == null) {
			mProfile.setImageResource(R.drawable.ic_photo_signup);
		} else {
			Bitmap bm = Bitmaps.getBitmap(new File(mImagePath));
			mProfile.setImageBitmap(bm);
		}
	}

	private void showGetImageMethod() {

		TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
		builder.setTitle(R.string.select);
		ListView list = new ListView(mContext);
		ArrayList<String> itemList = Lists.newArrayList(getString(R.string.from_gallery),
				getString(R.string.from_camera));

		list.setAdapter(new ArrayAdapter<String>(mContext,
				android.R.layout.simple_list_item_1, itemList));
		builder.setAdapter(new ArrayAdapter<String>(mContext,
						android.R.layout.simple_list_item_1, itemList),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						// Item positions follow itemList: 0 is the gallery and 1 is the camera;
						// the picker's results come back through onActivityResult.
						switch (item) {
							case 0:
								mImagePicker.pickImage();
								break;
							case 1:
								mImagePicker.cameraCapture();
								break;
						}
						dialog.dismiss();
					}
				});
		builder.show();
	}

	public String getImagePath() {
		return mImagePath;
	}

	public String getGender() {
		return mGender;
	}

	public Long getBirthDay() {
		// Returns null when no birthday was picked; otherwise the text is parsed in the default
		// time zone, giving the milliseconds of local midnight on that day.
		if (mBirthdayText == null)
			return null;

		Date date = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
				Locale.getDefault());
		try {
			date = sdf.parse(mBirthdayText);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date.getTime();
	}

	public void setInvalidMessage(String invalidMsg, boolean isEmail) {
		// The text is always replaced, but the view is shown only when isEmail is true and hidden
		// otherwise.
		mInvalidMessage.setVisibility(isEmail ? View.VISIBLE : View.GONE);
		mInvalidMessage.setText(invalidMsg);

	}

	private void loadLanguageInfo(final Runnable languageCallback) {
		// Fetched lists are cached in mLanguages, so later calls run the callback at once; after a
		// failed or empty fetch only a toast appears and the callback never runs.
		if (mLanguages != null) {
			if (languageCallback != null) {
				languageCallback.run();
			}
			return;
		}

		TranslateExecutor.getLanguages(mContext,
				Locale.getDefault().getLanguage(),
				new TranslateExecutor.OnLanguagesListener() {

					@Override
					public void onFetchLanguages(List<LanguagesResource> languages) {
						if (languages == null || languages.isEmpty()) {
							Toast.makeText(mContext, R.string.network_unstable,
									Toast.LENGTH_SHORT).show();
						} else {
							setLanguages(languages, languageCallback);
						}
					}
				});
	}


	private void loadNationInfo(final Runnable localeCallback) {
		// The Handler binds to the calling thread's looper, here the main thread from
		// onCreateView, so handleMessage can show toasts and update fields; msg.obj is either null
		// or a List<Country>.
		LocaleUtil.fetchCountry(mContext, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.obj == null) {
					Toast.makeText(mContext, R.string.network_unstable,
							Toast.LENGTH_SHORT).show();
				} else {
					setCountries((List<Country>) msg.obj, localeCallback);
				}
			}
		});
	}

	public void setCountries(List<Country> countries, Runnable nationCallback) {
		mCountries = countries;
		if (nationCallback != null) {
			nationCallback.run();
		}
	}

	public void setLanguages(List<LanguagesResource> languages,
	                         Runnable languageCallback) {
		mLanguages = languages;
		if (languageCallback != null) {
			languageCallback.run();
		}
	}

	private String getDisplayNameByCode(List<Country> countries, String code) {
		// Returns the name of the first country whose code matches ignoring case, or null for a
		// null list or when nothing matches.
		if (countries != null) {
			for (Country country : countries) {
				if (country.getCode().equalsIgnoreCase(code)) {
					return country.getName();
				}
			}
		}
		return null;
	}

	public String getNativeLang() {
		return mNativeLang;
	}

	public String getPracticeLang() {
		return mPracticeLang;
	}

	public String getPracticeLevel() {
		return mPracticeLangLevel;
	}

	public String getNation() {
		return mNationCode;
	}

	public String getName() {
		return mName.getText().toString();
	}

	public String getEmail() {
		// The trimmed address is written back, so the field shows exactly the value that is
		// returned.
		String email = mEmail.getText().toString().trim();
		mEmail.setText(email);
		return email;
	}

	public String getPassword() {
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

	public void setGender(String gender) {
		// Any value other than "M" selects female; performClick runs through onClick, which
		// updates both buttons and mGender.
		if (gender.equals("M")) {
			mGenderMale.performClick();
		} else {
			mGenderFemale.performClick();
		}
	}
}
