/*
 * Loads a per-language country list and answers country and time-zone questions for the device.
 * fetchCountry picks one of three sources: a static in-memory map, a JSON file under the app's
 * files directory, or a server download. A stored version number in Pref decides whether the
 * download is forced. Results go to the caller's Handler as a what-0 Message whose obj is the
 * list. The rest converts between ISO 3 and ISO 2 country codes, maps each country to its ICU time
 * zones, tests the device's default zone against a country, and reads the SIM or network country
 * and the auto time-zone setting.
 */
package com.velvonia.app.mgf.util;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Country;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class LocaleUtil
{
	/**
	 * Upper-case ISO 3 country code to a country-only Locale, for example "KOR" to Locale("",
	 * "KR"); built on the first code conversion by initCountryCodeMapping.
	 */
	private static Map<String, Locale> localeMap;
	
	/**
	 * A null context returns with no message, and a non-Activity context throws. Otherwise the
	 * handler gets one what-0 message: obj is the list on success, and obj is unset when the
	 * request fails.
	 */
	public static void fetchCountry(final Context context, final Handler handler)
	{
		if (context == null)
		{
			return;
		}
		
		boolean doRefresh = false;
		
		if (!(context instanceof Activity))
		{
			throw new IllegalArgumentException("context type must be Activity");
		}
		
		final File rootPath = new File(context.getFilesDir(), PATH_SUB_COUNTRY);
		// The file name follows the language, for example "kor.country" under a Korean default
		// locale and "eng.country" otherwise.
		final File countryFile = new File(rootPath, String.format(FILE_COUNTRY, getCurrentLangIso3Code()));
		
		// A stored version below COUNTRY_VERSION, such as 0 on first run, forces a download even
		// when a file or memory cache exists.
		int countryVersion = (Integer) Pref.load(context, "pref_key_int_country_version", 0);
		if (countryVersion < COUNTRY_VERSION)
		{
			doRefresh = true;
		}
		else
		{
			// The key is the file name, so Korean and English lists are cached apart. A hit is
			// used only when there is a handler to receive it.
			List<Country> countryList = countryCacheMap.get(countryFile.getName());
			if (countryList != null && handler != null)
			{
				Message msg = handler.obtainMessage(0);
				msg.obj = countryList;
				handler.sendMessage(msg);
				return;
			}

			if (!countryFile.exists() || countryFile.length() == 0)
			{
				doRefresh = true;
			}
		}
		
		if (doRefresh)
		{
			// Posts with a null body to a language-specific path such as
			// "/download/country/country_kor_v1".
			GsonRequest<Country[]> gsonReq = new GsonRequest<Country[]>(Method.POST, "https://api.server.example:9002" + String.format(URL_PATH_COUNTRY, getCurrentLangIso3Code()), Country[].class, null, new Response.Listener<Country[]>()
			{
				@Override
				public void onResponse(Country[] result)
				{
					// The cache entry and the version are saved only after the file write
					// succeeds, so a failed write leads to another download next call. The handler
					// still gets the result either way.
					rootPath.mkdirs();
					try
					{
						countryFile.createNewFile();
						Files.write(new Gson().toJson(result), countryFile, Charsets.UTF_8);
						countryCacheMap.put(countryFile.getName(), Lists.newArrayList(result));
						Pref.save(context, "pref_key_int_country_version", COUNTRY_VERSION);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

					if (handler != null)
					{
						Message msg = handler.obtainMessage(0);
						// The handler gets its own list built from the array, not the cached list
						// instance.
						msg.obj = Lists.newArrayList(result);
						handler.sendMessage(msg);
					}
				}
			}, new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					error.printStackTrace();
					if (handler != null)
					{
						// An empty message leaves obj null, so receivers must treat a null obj as
						// failure.
						handler.sendEmptyMessage(0);
					}
				}
			});
			
			((TalkApp) ((Activity) context).getApplication()).getRequestQueue().add(gsonReq);
		}
		else if (handler != null)
		{
			// Reached when the version is current and the file has content but memory has no
			// entry. Without a handler the file is not read at all.
			try
			{
				String body = Files.toString(countryFile, Charsets.UTF_8);
				List<Country> countryList = new Gson().fromJson(body, new TypeToken<ArrayList<Country>>()
				{
				}.getType());

				countryCacheMap.put(countryFile.getName(), countryList);

				Message msg = handler.obtainMessage(0);
				msg.obj = countryList;
				handler.sendMessage(msg);
			}
			catch (IOException e)
			{
				// A read failure sends no message, so the handler gets no message for this call.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only an exact match with ko_KR gives "kor". Any other default, including plain "ko", gives
	 * "eng".
	 */
	private static String getCurrentLangIso3Code()
	{
		Locale locale = Locale.getDefault();
		if (Locale.KOREA.equals(locale))
			return Locale.KOREA.getISO3Language();
		else
			return Locale.US.getISO3Language();
	}
	
	/**
	 * Returns the name of the first country whose code matches, ignoring case, or "Unknown" for a
	 * null list or no match.
	 */
	public static String getDisplayNameByCode(List<Country> countryList, String countryCode)
	{
		if (countryList != null)
		{
			for (Country country : countryList)
			{
				if (country.getCode().equalsIgnoreCase(countryCode))
				{
					return country.getName();
				}
			}
		}
		return "Unknown";
	}
	
	// Country list result cache
	private static Map<String, List<Country>> countryCacheMap = Maps.newHashMap();
	
	private static final Object SYNC_OBJ = new Object();
	
	private static final String PATH_SUB_COUNTRY = "country";
	
	public static final String URL_PATH_COUNTRY = "/download/country/country_%s_v1";

	private static final String FILE_COUNTRY = "%s.country";
	
	/**
	 * Raising this makes every client download the list once more on its next fetch.
	 */
	private static final int COUNTRY_VERSION = 2;

	public interface OnLocationInfoListener
	{
		void onLocationReceived(Address address);
	}

	/**
	 * Calls the listener right away with an address in the default locale at latitude and
	 * longitude 0.0. A null listener does nothing.
	 */
	public static void requestLocationInfo(Context context, OnLocationInfoListener listener)
	{
		if (listener != null)
		{
			Address address = new Address(Locale.getDefault());
			address.setLatitude(0.0);
			address.setLongitude(0.0);
			listener.onLocationReceived(address);
		}
	}
	
	/**
	 * Reverse-geocodes with Korean locale output and returns the first match, or null when there
	 * is no result or an IOException occurs.
	 */
	private static Address getAddress(Context context, double latitude, double longitude)
	{
		Geocoder coder = new Geocoder(context.getApplicationContext(), Locale.KOREA);
		List<Address> addressList = null;
		
		try
		{
			addressList = coder.getFromLocation(latitude, longitude, 1);
			if (addressList != null && addressList.size() > 0)
			{
				return addressList.get(0);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Many locales share a country, so their ICU zone IDs merge into one set per ISO 2 code.
	 * Locales with no country add under the "" key. The map is rebuilt on every call.
	 */
	public static Map<String, Set<TimeZone>> getAvailableTimeZones()
	{ 
		Map<String, Set<TimeZone>> result = new HashMap<String, Set<TimeZone>>();
		for (Locale locale : Locale.getAvailableLocales()) {
			String code2Letter = locale.getCountry();
			Set<TimeZone> timezones = result.get(code2Letter);
			if (timezones == null) {
				timezones = new HashSet<TimeZone>();
				result.put(code2Letter, timezones);
			}
			// ICU returns the zone IDs for a country code, and each one becomes a
			// java.util.TimeZone.
			for (String timezone : com.ibm.icu.util.TimeZone.getAvailableIDs(code2Letter))
			{
				timezones.add(TimeZone.getTimeZone(timezone));
			}
		}
		return result;
	}
	
	private static void initCountryCodeMapping()
	{
		String[] countries = Locale.getISOCountries();
		localeMap = new HashMap<String, Locale>(countries.length);
		for (String country : countries)
		{
			Locale locale = new Locale("", country);
			// Keys are upper-cased ISO 3 codes, so lookups must pass upper-case codes such as
			// "KOR".
			localeMap.put(locale.getISO3Country().toUpperCase(), locale);
		}
	}
	
	public static String iso3CountryCodeToIso2CountryCode (String countryCode3)
	{
		if (localeMap == null)
		{
			initCountryCodeMapping();
		}
		// The lookup is case-sensitive: "KOR" gives "KR", but "kor" does not match.
		return localeMap.get(countryCode3).getCountry();
	}
	
	private static String iso2CountryCodeToIso3CountryCode(String countryCode)
	{
		if (localeMap == null)
		{
			initCountryCodeMapping();
		}
		// Locale does the conversion itself, for example "kr" gives "KOR".
		return new Locale("", countryCode).getISO3Country();
	}
	
	/**
	 * 실거주 확인
	 */
	public static boolean isRealLiving(String countryCode)
	{
		// True only if the device's default zone ID is among the given ISO 3 country's zones. For
		// example, "KOR" with default "Asia/Seoul" gives true.
		Map<String, Set<TimeZone>> availableTimeZones = LocaleUtil.getAvailableTimeZones();
		for (String country : availableTimeZones.keySet()) {
			// 국가 코드가 같으면
			String isoCountry2Code = LocaleUtil.iso3CountryCodeToIso2CountryCode(countryCode);
			if (isoCountry2Code != null){
				String isoCountry = isoCountry2Code;
				if (country.equals(isoCountry)){
					// 해당 국가의 포함되어있는 TimeZone 체크
					Set<TimeZone> timeZones = availableTimeZones.get(country);
					for (TimeZone timeZone : timeZones)
					{
						if (timeZone.getID().equals(java.util.TimeZone.getDefault().getID()))
						{
							return true;
						}
					}
					// The first key equal to the converted code settles the answer, so no other
					// country is checked.
					return false;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * 한국
	 */
	public static boolean isKorean(String countryCode)
	{
		// Applies the same test as isRealLiving to whatever code is passed: true only when the
		// default zone belongs to that country.
		Map<String, Set<TimeZone>> availableTimeZones = LocaleUtil.getAvailableTimeZones();
		for (String country : availableTimeZones.keySet())
		{
			String isoCountry2Code = LocaleUtil.iso3CountryCodeToIso2CountryCode(countryCode);
			if (isoCountry2Code != null)
			{
				String isoCountry = isoCountry2Code;
				// 국가 코드가 같으면
				if (country.equals(isoCountry))
				{
					// 해당 국가의 포함 되어있는 TimeZone 체크 
					Set<TimeZone> timeZones = availableTimeZones.get(country);
					for (TimeZone timeZone : timeZones)
					{
						if (timeZone.getID().equals(java.util.TimeZone.getDefault().getID()))
						{
							return true;
						}
					}

					break;
				}
			}
		}

		return false;
	}
	
	/**
	 * Tries the SIM country first, then the network country only on non-CDMA phones. A two-letter
	 * result such as "kr" becomes "KOR". Returns null when neither is usable or any exception
	 * occurs.
	 */
	public static String getUserCountry(Context context)
	{
		try
		{
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			final String simCountryIso = tm.getSimCountryIso();
			if (simCountryIso != null && simCountryIso.length() == 2)
			{ // SIM country code is available
				return iso2CountryCodeToIso3CountryCode(simCountryIso.toLowerCase(Locale.US));
			}
			else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
			{ // device is not CDMA
				String countryCode = tm.getNetworkCountryIso();
				if (countryCode != null && countryCode.length() == 2)
				{ // network country code is available
					return iso2CountryCodeToIso3CountryCode(countryCode.toLowerCase(Locale.US));
				}
			}
		}
		catch (Exception e)
		{
		}
		
		return null;
	}
	
	/**
	 * 단말의 시간대 설정이 자동으로 설정되어 있는지 확인
	 * 
	 * @return true == 자동으로 설정
	 */
	public static boolean isTimeAutomatic(Context context)
	{
		// From API 17 this setting is read from Settings.Global, and before that from
		// Settings.System. A missing value reads as 0, meaning not automatic.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0) == 1;
		}
		else
		{
			return Settings.System.getInt(context.getContentResolver(), Settings.System.AUTO_TIME_ZONE, 0) == 1;
		}
	}
	
	/**
	 * For example, ("KOR", "Asia/Seoul") gives true. Null or empty input, an unconvertible code,
	 * or any exception gives false.
	 */
	public static boolean isMatchCountryAndTimeZone(String countryCode3, String timeZoneId)
	{
		try
		{
			if (countryCode3 == null || countryCode3.isEmpty())
				return false;

			if (timeZoneId == null || timeZoneId.isEmpty())
				return false;
			
			Map<String, Set<TimeZone>> availableTimeZones = LocaleUtil.getAvailableTimeZones();
			
			String isoCountryCode = iso3CountryCodeToIso2CountryCode(countryCode3);
			if (isoCountryCode == null || isoCountryCode.equals(""))
			{
				return false;
			}
			else
			{
				if (availableTimeZones != null)
				{
					Set<TimeZone> timezones = availableTimeZones.get(isoCountryCode);
					// A code with no entry in the map leaves timezones null; the loop then throws,
					// and the catch returns false.
					for (TimeZone timeZone : timezones)
					{
						if (timeZone.getID().equals(timeZoneId))
						{
							return true;
						}
					}
				}
				else
				{
					return false;
				}
			}

			return false;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
