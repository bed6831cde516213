/*
 * Sends the user id as JSON in a POST through AutoLoginRequest on the application's request queue.
 * It sets the static possible flag from the returned ChatManner. The callback runs after a
 * response or an error. possible keeps its previous value, false at start, when the request fails
 * or the response parses to null.
 */
package com.velvonia.app.mgf.util;

import android.content.Context;

import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.ChatManner;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class PenaltyChecker
{
	public static final String URL_CHAT_MANNER_INFO = "https://api.server.example:9002/ch/manner/score/user/";
	
	public static boolean possible = false;
	
	public static void loadChatManner(Context context, long userPrimeId, final Runnable callback)
	{
		JSONObject out = new JSONObject();
		try
		{
			out.put("userId", userPrimeId);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			if (callback != null)
			{
				callback.run();
			}
		}
		
		AutoLoginRequest request = new AutoLoginRequest(context, Method.POST, URL_CHAT_MANNER_INFO, out.toString(),
				new Response.Listener<String>()
				{
					@Override
					public void onResponse(String response)
					{
						ChatManner chatManner = new Gson().fromJson(response, ChatManner.class);
						if (chatManner != null)
						{
							// Only "N" in any case blocks chat. For example, "n" gives false,
							// while "Y" or a null chatYn gives true.
							possible = !"N".equalsIgnoreCase(chatManner.chatYn);
						}
						if (callback != null)
						{
							callback.run();
						}
					}
				}, new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						if (callback != null)
						{
							callback.run();
						}
					}
				});
		((TalkApp) context.getApplicationContext()).getRequestQueue().add(request);
	}
}
