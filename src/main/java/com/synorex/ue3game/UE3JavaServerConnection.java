/*
 * Sends HTTP GET requests on a background thread and passes each response body back to native
 * code, tagged with the caller's owner id. BlackNetRequest checks that Wi-Fi or mobile data is
 * connected, then starts an HttpGetter task with a RequestData holding the owner and the full URL.
 * The task reads the body as text, and onPostExecute, on the UI thread, hands owner and body to
 * the activity's native callback. Init must run first, because the static activity reference
 * supplies both the connectivity service and that callback.
 */
package com.synorex.ue3game;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UE3JavaServerConnection
{
	public static UE3JavaServerConnection ServerConnection = null;
	private static UE3JavaApp AppActivity = null;

	class RequestData
	{
		RequestData (int owner, String url, String body)
		{
			this.OwnerInstance = owner;
			this.URL = url + body;
		}
		int OwnerInstance;
		String URL;
		String Response;
	}
	
	private class HttpGetter extends AsyncTask<RequestData, RequestData, RequestData>
	{
		@Override
		protected RequestData doInBackground(final RequestData... data)
		{
			RequestData ReturnData = null;
			try
			{
				ReturnData = data[0];
				HttpClient httpclient = new DefaultHttpClient();

				// Only spaces are escaped, so "a b" becomes "a%20b"; all other characters go out
				// as they stand.
				String finalURL = ReturnData.URL.replaceAll(" ", "%20");
				Logger.LogOut("HTTPRequest owner: " + ReturnData.OwnerInstance + ", Getting http: " + finalURL);
				HttpGet httpget = new HttpGet(finalURL);

				HttpResponse response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();

				if (entity != null)
				{
					InputStream instream = entity.getContent();
					String result = convertStreamToString(instream);
					instream.close();

					if (result != "")
					{
						ReturnData.Response = result;
					}
					else
					{
						ReturnData.Response = "";
					}
				}
				else
				{
					// A null result makes onPostExecute only log, so native code gets no callback
					// at all for this owner.
					ReturnData = null;
				}
				httpclient.getConnectionManager().shutdown();
			}
			catch(Exception e)
			{
				Logger.LogOut("HTTPRequest: Async task exeption: "+ e);
				// A failure still answers native code, with an empty body; ReturnData may be null
				// here only if the failure came before the first line of the try.
				if (ReturnData == null)
				{
					ReturnData = data[0];
				}
				ReturnData.Response = "";
			}
			return ReturnData;
		}

		@Override
		protected void onPostExecute(final RequestData result)
		{
			super.onPostExecute(result);
			if (result != null)
			{
				AppActivity.NativeCallback_BlackNetResponse(result.OwnerInstance, result.Response);
			}
			else
			{
				Logger.LogOut("Failed to get HTTP result.");
			}

		}
	}

	UE3JavaServerConnection()
	{
	}

	public void Init(UE3JavaApp activity, Context context)
	{
		AppActivity = activity;
	}

	public void BlackNetRequest(int Owner, String ip, String getdata)
	{
		ConnectivityManager ConnManager = (ConnectivityManager) AppActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean HaveWifi;
		boolean HaveMobileData;

		NetworkInfo WifiNetworkInfo = ConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (WifiNetworkInfo != null)
		{
			HaveWifi = WifiNetworkInfo.isConnected();
		}
		else
		{
			HaveWifi = false;
		}

		NetworkInfo MobileNetworkInfo = ConnManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (MobileNetworkInfo != null)
		{
			HaveMobileData = MobileNetworkInfo.isConnected();
		}
		else
		{
			HaveMobileData = false;
		}

		// With no connected network the request is dropped silently and no callback follows.
		if (HaveWifi || HaveMobileData)
		{
			HttpGetter get  = new HttpGetter();
			get.execute(new RequestData(Owner, ip, getdata));
		}
	}

	/** A read error is thrown, so that a body cut short fails the request instead of answering in part. */
	private static String convertStreamToString(InputStream is) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try
		{
			while ((line = reader.readLine()) != null)
			{
				// Every line gets a "\n", so the result always ends with one and "\r\n" endings
				// become "\n".
				sb.append(line + "\n");
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
