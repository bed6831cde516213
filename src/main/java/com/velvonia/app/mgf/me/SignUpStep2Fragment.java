/*
 * Second sign-up step that collects a birthday, a gender and a cropped profile image, and hands
 * them to the host through isValid and the getters. Tapping the profile view offers gallery or
 * camera through LocalImagePicker. onActivityResult passes the picked file to ImageCropActivity
 * and, when the crop comes back, stores its output path. Birthday text is kept in yyyy-MM-dd form,
 * and getBirthDay turns it back into milliseconds.
 */
package com.velvonia.app.mgf.me;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.ImageCropActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.util.Bitmaps;
import com.velvonia.app.mgf.util.LocalImagePicker;
import com.velvonia.app.mgf.util.TalkDialog;
import com.velvonia.app.mgf.util.VersionChecker;
import com.google.common.collect.Lists;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SignUpStep2Fragment extends Fragment implements View.OnClickListener {

	/**
	 * Saved in onAttach. onCreateView casts it to Activity for the image picker, so the host must
	 * be an Activity.
	 */
	private Context mContext;
	private LocalImagePicker mImagePicker;

	/**
	 * Request code for ImageCropActivity. Any other request code, or a crop that did not return
	 * RESULT_OK, is handed to the image picker instead.
	 */
	private static final int REQ_CODE_CROP = 0;

	// view
	private ImageView mProfile;
	private TextView mBirthDay;
	private TextView mGenderMale;
	private TextView mGenderFemale;
	private TextView mInvalidMessage;

	/**
	 * Path of the cropped image, set from the crop result or from setImagePath. While it is empty,
	 * isValid reports INVALID_IMAGE.
	 */
	private String mImagePath;
	/**
	 * Null until the date dialog is confirmed. pickBirthday and getBirthDay parse it with the same
	 * yyyy-MM-dd pattern.
	 */
	private String mBirthdayText;
	/**
	 * "M" or "F" from the gender buttons, null until one is tapped.
	 */
	private String mGender;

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
		View v = inflater.inflate(R.layout.fragment_signup_step2, null);
		mProfile = (ImageView) v.findViewById(R.id.profile_img);
		mBirthDay = (TextView) v.findViewById(R.id.birthday);
		mGenderMale = (TextView) v.findViewById(R.id.male);
		mGenderFemale = (TextView) v.findViewById(R.id.female);
		mInvalidMessage = (TextView) v.findViewById(R.id.invalid_message);
		mProfile.setOnClickListener(this);
		mBirthDay.setOnClickListener(this);
		mGenderMale.setOnClickListener(this);
		mGenderFemale.setOnClickListener(this);
		// A new picker is built on each inflation, using the same cache subfolder that later
		// receives the cropped copy.
		mImagePicker = new LocalImagePicker((Activity) mContext,
				"/cache/pickimage/", false);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The crop output path comes back under the same extra key it was sent with, and the
		// returned data URI is shown directly.
		if (requestCode == REQ_CODE_CROP && resultCode == Activity.RESULT_OK) {
			mImagePath = data
					.getStringExtra("image_output_file_path");
			mProfile.setImageURI(data.getData());

		} else {
			// Other results are treated as gallery or camera results. The picker calls back with
			// the chosen file, or with null when it could not be loaded.
			mImagePicker.handleResult(requestCode, resultCode, data,
					new LocalImagePicker.OnImagePickedListener() {
						@Override
						public void onImagePicked(File file) {
							if (file == null) {
								Toast.makeText(mContext,
										R.string.cant_load_image,
										Toast.LENGTH_SHORT).show();
								return;
							}
							// A fresh temp file in the same cache folder receives the crop output.
							// The crop is started from the parent fragment with REQ_CODE_CROP,
							// which the first branch above matches.
							File croppedImageFile = LocalImagePicker
									.createTempImageFile(new File(mContext
											.getFilesDir(),
											"/cache/pickimage/"));
							Intent intent = new Intent(mContext,
									ImageCropActivity.class);
							intent.putExtra(
									"image_input_file_path",
									file.getAbsolutePath());
							intent.putExtra(
									"image_output_file_path",
									croppedImageFile.getAbsolutePath());
							intent.putExtra(
									"fix_aspect_ratio",
									true);
							getParentFragment().startActivityForResult(intent,
									REQ_CODE_CROP);
						}
					});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.birthday:
			pickBirthday();
			break;
		case R.id.male:
			// The two gender views act as a radio pair: selecting one clears the other.
			mGenderMale.setSelected(true);
			mGenderFemale.setSelected(false);
			mGender = "M";
			break;
		case R.id.female:
			mGenderMale.setSelected(false);
			mGenderFemale.setSelected(true);
			mGender = "F";
			break;

		case R.id.profile_img:
			showGetImageMethod();
			break;
		}
	}

	/**
	 * Reports the first missing field in the order birthday, gender, image, so an untouched form
	 * gives INVALID_BIRTHDAY. It returns VALID_OK only when all three are set.
	 */
	public int isValid() {
		if (TextUtils.isEmpty(mBirthdayText))
			return SignUpActivity.INVALID_BIRTHDAY;
		if (TextUtils.isEmpty(mGender))
			return SignUpActivity.INVALID_GENDER;
		if (TextUtils.isEmpty(mImagePath))
			return SignUpActivity.INVALID_IMAGE;
		return SignUpActivity.VALID_OK;
	}

	private void pickBirthday() {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		final DatePicker datePicker;
		// Devices flagged by VersionChecker get a DatePicker themed with Holo light dialog; others
		// use the plain context.
		if (VersionChecker.isBrokenSamsungDevice()) {
			ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(
					mContext, android.R.style.Theme_Holo_Light_Dialog);
			datePicker = new DatePicker(contextThemeWrapper);
		} else {
			datePicker = new DatePicker(mContext);
		}

		final int minYear, minMonth, minDay;
		// The calendar pane is hidden, and the range keeps today's month and day with the year
		// shifted. If the current year is Y, the earliest selectable date is in Y-99 and the
		// latest in Y-8.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			datePicker.setCalendarViewShown(false);
			Calendar current = Calendar.getInstance();
			Calendar minDate = Calendar.getInstance();
			Calendar maxDate = Calendar.getInstance();
			maxDate.set(Calendar.YEAR, current.get(Calendar.YEAR) - 8);
			minDate.set(Calendar.YEAR, current.get(Calendar.YEAR) - 99);
			datePicker.setMinDate(minDate.getTimeInMillis());
			datePicker.setMaxDate(maxDate.getTimeInMillis());
		} else {
			final Calendar calendar = Calendar.getInstance();
			minYear = calendar.get(Calendar.YEAR);
			minMonth = calendar.get(Calendar.MONTH);
			minDay = calendar.get(Calendar.DATE);
			datePicker.init(minYear, minMonth, minDay,
					new DatePicker.OnDateChangedListener() {
						@Override
						public void onDateChanged(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							Calendar c = Calendar.getInstance();
							c.set(year, monthOfYear, dayOfMonth);
							if (calendar.after(c)) {
								view.init(minYear, minMonth, minDay, this);
							}
						}
					});
		}

		// Opens on the saved birthday when there is one. A parse failure is only logged and leaves
		// the picker as set up above.
		if (mBirthdayText != null) {
			try {
				Date date = sdf.parse(mBirthdayText);
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				datePicker.init(cal.get(Calendar.YEAR),
						cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
						null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Without a saved birthday, the picker opens on today's month and day 20 years back.
			Calendar cal = Calendar.getInstance();
			int initYear = cal.get(Calendar.YEAR) - 20;
			datePicker.init(initYear, cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH), null);
		}

		TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
		builder.setContentView(datePicker);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// clear() zeroes the time fields so only year, month and day reach the
						// formatter. The text colour then changes to g1_black to mark a chosen
						// value.
						Calendar c = Calendar.getInstance();
						c.clear();
						c.set(Calendar.YEAR, datePicker.getYear());
						c.set(Calendar.MONTH, datePicker.getMonth());
						c.set(Calendar.DAY_OF_MONTH,
								datePicker.getDayOfMonth());
						mBirthdayText = sdf.format(c.getTime());
						mBirthDay.setText(mBirthdayText);
						mBirthDay.setTextColor(ContextCompat.getColor(mContext, R.color.g1_black));
					}
				});
		builder.show();
	}

	/**
	 * A null path restores the ic_photo_signup drawable; otherwise the file is decoded with
	 * Bitmaps.getBitmap and shown.
	 */
	public void setImagePath(String path) {
		mImagePath = path;
		if (path == null) {
			mProfile.setImageResource(R.drawable.ic_photo_signup);
		} else {
			Bitmap bitmap = Bitmaps.getBitmap(new File(path));
			mProfile.setImageBitmap(bitmap);
		}
	}

	private void showGetImageMethod() {
		TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
		builder.setTitle(R.string.select);

		final ListView listview = new ListView(mContext);
		// Item order matters: index 0 is the gallery and index 1 the camera in the click handler
		// below.
		ArrayList<String> nList = Lists.newArrayList(getString(R.string.from_gallery),
				getString(R.string.from_camera));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				mContext, android.R.layout.simple_list_item_1,
				nList);

		listview.setAdapter(adapter);
	
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
				mContext, android.R.layout.simple_list_item_1, nList);

		builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: // allow pick photo
					mImagePicker.pickImage();
					break;
				case 1: // allow camera
					mImagePicker.cameraCapture();
					break;
				default:
					break;
				}
				// The chooser closes once the picker is launched, and the picked file arrives
				// later through onActivityResult.
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public String getImagePath() {
		return mImagePath;
	}

	/**
	 * Returns midnight, in the default time zone, of the chosen day as epoch milliseconds, or null
	 * when no birthday has been picked.
	 */
	public Long getBirthDay() {
		Date date = null;
		try {
			
			if(mBirthdayText == null) return null;
			
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			date = format.parse(mBirthdayText);
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date.getTime();
	}

	public String getGender() {
		return mGender;
	}

	/**
	 * The text is set even when hidden, and GONE removes the view from the layout instead of
	 * leaving a gap.
	 */
	public void setInvalidMessage(String text, boolean showMessage) {
		mInvalidMessage.setVisibility(showMessage ? View.VISIBLE : View.GONE);
		mInvalidMessage.setText(text);
	}
}
