/*
 * Loads greeting text from the hello.msg asset into a static map shared by all callers, and loads
 * it lazily on first use. get rereads the whole file whenever the requested key is missing.
 */
package com.velvonia.app.mgf;

import android.content.Context;

import com.google.common.collect.Maps;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

/**
 * Greeting messages read as key=value lines from the hello.msg asset.
 */
public class HelloMessage {
	private static final Map<String, String> helloMap = Maps.newHashMap();

	public static void init(Context context) {
		InputStream hello = null;
		InputStreamReader helloReader = null;

		try {
			hello = context.getAssets().open("hello.msg");
			helloReader = new InputStreamReader(hello);
			List<String> helloList = CharStreams.readLines(helloReader);
			// Cleared only after the file opened and was read, so a failed open leaves earlier
			// entries in place.
			helloMap.clear();

			for (String e : helloList) {
				// Splits on every "=", so only the first two pieces are kept: "a=b=c" stores key
				// "a" with value "b".
				String[] splited = e.split("=");
				helloMap.put(splited[0], splited[1]);
			}

		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			// Closing the reader also closes the underlying asset stream.
			if (helloReader != null)
				try {
					helloReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	public static String get(Context context, String tag) {
		// A key absent from the file triggers a full reread on every call, and then null is
		// returned.
		if (helloMap.get(tag) == null) {
			init(context);
		}

		return helloMap.get(tag);
	}
}
