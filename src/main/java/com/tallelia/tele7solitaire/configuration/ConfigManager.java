/*
 * Holds the app's remote configuration as a JSONObject: it starts with a built-in default profile,
 * and download replaces it with JSON fetched from the conf_url string resource on an AsyncTask. A
 * download that fails at any step keeps the previous profile, and the stored callback still runs
 * at the end of the background work, then is cleared. getProfile returns whatever profile is
 * current, default or downloaded, so readers before the callback see the defaults.
 */
package com.tallelia.tele7solitaire.configuration;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.tallelia.tele7solitaire.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigManager {

	/**
	 * Built at construction so getProfile never returns null, even if no download ever succeeds.
	 */
	private JSONObject profile = createDefaultProfile();
	
	/**
	 * Non-null only while a download is pending; the worker clears it after running it.
	 */
	private Runnable endRequestListener;

	
	/**
	 * Under "Ads", a "default" entry holds ad triggers, "min_played" and the "frequences"
	 * schedule; under "Games", "settings" maps six game modes to a "default" min/max pair, for
	 * example "normal_1" 0 to 30 and "winning_deal" 70 to 100.
	 */
	private JSONObject createDefaultProfile()
	{
		JSONObject res = new JSONObject();
		
		try
		{
			//	Ads
			JSONObject frequency1 = new JSONObject();
			frequency1.put("enabled", false);
			
			JSONArray days = new JSONArray();
			days.put(frequency1);
			
			JSONObject frequencies = new JSONObject();
			frequencies.put("default", 0);
			frequencies.put("days", days);
			
			JSONObject ads = new JSONObject();
			ads.put("game_start", true);
			ads.put("game_new", true);
			ads.put("game_end", true);
			ads.put("min_played", 2);
			ads.put("frequences", frequencies);
			
			JSONObject adsByGameId = new JSONObject();
			adsByGameId.put("default", ads);
			
			res.put("Ads", adsByGameId);
			
			//	Games
			JSONObject n1 = new JSONObject();
			n1.put("min", 0);
			n1.put("max", 30);
			JSONObject n1Def = new JSONObject();
			n1Def.put("default", n1);
			JSONObject n3 = new JSONObject();
			n3.put("min", 30);
			n3.put("max", 60);
			JSONObject n3Def = new JSONObject();
			n3Def.put("default", n3);
			
			JSONObject v1 = new JSONObject();
			v1.put("min", 10);
			v1.put("max", 80);
			JSONObject v1Def = new JSONObject();
			v1Def.put("default", v1);
			JSONObject v3 = new JSONObject();
			v3.put("min", 30);
			v3.put("max", 100);
			JSONObject v3Def = new JSONObject();
			v3Def.put("default", v3);
			
			JSONObject daily = new JSONObject();
			daily.put("min", 40);
			daily.put("max", 70);
			JSONObject dailyDef = new JSONObject();
			dailyDef.put("default", daily);
			
			JSONObject winning = new JSONObject();
			winning.put("min", 70);
			winning.put("max", 100);
			JSONObject winningDef = new JSONObject();
			winningDef.put("default", winning);
			
			JSONObject generation = new JSONObject();
			generation.put("normal_1", n1Def);
			generation.put("normal_3", n3Def);
			generation.put("vegas_1", v1Def);
			generation.put("vegas_3", v3Def);
			generation.put("daily_challenge", dailyDef);
			generation.put("winning_deal", winningDef);
	
			JSONObject games = new JSONObject();
			games.put("settings", generation);
	
			
			res.put("Games", games);
		}
		catch (Exception e)
		{
			// If any put throws, res keeps whatever was added before the failure and is still
			// returned.
			Log.e("important", "Could not create default profile", e);
		}
		
		return res;
	}
	
	public void download(Context ctx, Runnable callback)
	{
		// A second call replaces the pending callback, so the first task that finishes runs the
		// newer callback and clears it, and the other task then finds no callback to run.
		if (endRequestListener != null)
		{
			Log.e("important", "Asking for a config download while there's already one pending !");
		}
		endRequestListener = callback;
		String path = ctx.getResources().getString(R.string.conf_url);
		new LoadRequest().execute(path);
	}
	
	public JSONObject getProfile()
	{
		return profile;
	}
	
	/**
	 * All of the work, including the callback, happens in doInBackground on a worker thread; no
	 * onPostExecute is defined.
	 */
	private class LoadRequest extends AsyncTask<String, String, String> 
	{
		@Override
		protected String doInBackground(String... uri) 
		{
			URL url = null;
			try 
			{
				// A malformed URL leaves url null, which skips the connection and the read and
				// falls through to the callback.
				url = new URL(uri[0]);
			} 
			catch (MalformedURLException e) 
			{
				e.printStackTrace();
			}
			HttpURLConnection urlConnection = null;
			if (url != null)
			{
				try 
				{
					urlConnection = (HttpURLConnection) url.openConnection();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
			String responseString = null;
			if (urlConnection != null)
			{
				try 
				{
					// Only the connect phase is bounded to 3000 ms by this setting.
					urlConnection.setConnectTimeout(3000);
					urlConnection.connect();
					InputStream in = new BufferedInputStream(urlConnection.getInputStream());
					BufferedReader rd = new BufferedReader(new InputStreamReader(in));
					// Lines are joined without their line breaks, which JSON parsing does not
					// need.
					StringBuffer chaine = new StringBuffer();
				    String line; 
				    while ((line = rd.readLine()) != null)
				    { 
				        chaine.append(line); 
				    } 
				    responseString = chaine.toString();
					in.close();
					// The profile is replaced only once the whole body parses as a JSON object;
					// invalid JSON throws here and keeps the old profile.
					profile = new JSONObject(responseString);
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				finally 
				{
					// Runs whether the read succeeded or failed, so the connection is released
					// before the callback fires.
					urlConnection.disconnect();
				}
			}
			
			// Reached on success and on every failure path, so the caller is always notified,
			// though only on this worker thread; a callback that touches views must pass that work
			// to the UI thread itself.
			if (endRequestListener != null)
			{
				endRequestListener.run();
			}
			endRequestListener = null;
			
			// The return value is null when the read failed; since no onPostExecute is defined, it
			// is not used.
			return responseString;
		}
	}
}
