/*
 * Builds request URLs for a fixed API endpoint, runs each request on an AsyncTask with several
 * attempts, and hands the outcome to the subclass's handleMessage. The Message has what 1 with the
 * body under result, or what 0 with a message under error. Callers create one instance per request
 * and implement handleMessage, which onPostExecute calls directly, so it runs on the main thread
 * rather than through a Handler queue. Requests go through commHTTPPostBlock as POSTs with basic
 * credentials, except the log task's plain GET. A location type can make the get task first load a
 * province list into DataSingleton.
 */
package com.meldebex.android.pad.common;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public abstract class CommToolkit implements Handler.Callback{
	/**
	 * Sent as basic credentials for any host and port on every POST.
	 */
	private static String username = "API_USERNAME";
	private static String password = "API_PASSWORD";
	// The system property meldebex.server points the API at another host, such as the stand-in server.
	private static String APIUrl = System.getProperty("meldebex.server", "http://api.autoportal.example") + "/iphone/interface.php?";

	public static String APIUrlPlus = System.getProperty("meldebex.server", "http://api.autoportal.example") + "/iphone/android_interface.php?";

	/**
	 * Values for the act parameter, one per API action.
	 */
	public static String ActLogo = "logo";
	public static String ActSeriesFromBrand = "brand";
	public static String ActSeriesFromPrice = "catesubclass_byprice";
	public static String ActSeriesFromType = "catesubclass_bytype";
	public static String ActSeriesFromSearch = "search";
	public static String ActSeriesInfo = "catesubclass";
	public static String ActSeriesPara = "catesubclass_param";
	public static String ActSeriesPrice = "catesubclass_price";
	public static String ActSeriesSeller = "catesubclass_sellerlist";
	public static String ActSeriesNews = "catesubclass_news";
	public static String ActCarDetail = "product";
	public static String ActCarSeller = "product_seller";
	public static String ActCarShopDetail = "seller";
	public static String ActCarSellerPriceDetail = "product_sellerinfo";
	public static String ActSeriesPicCate = "catesubclass_picclass";
	public static String ActPictureGrid = "catesubclass_pic";
	public static String ActFullPictures = "pic";
	public static String ActProvinces = "province";
	public static String ActProvincesNewsTab = "news_hangqing_column";
	public static String ActNewsTabMain = "news_hangqing";
	public static String ActNewsTabOther = "news_list";
	public static String ActWeatherArea = "weather_area";
	public static String ActWeather = "weather";
	public static String ActAutoShow = "autoshow";
	public static String ActAlbumList = "albumlist";
	public static String ActPhotoList = "photolist";
	public static String ActPhoto = "photo";
	public static String ActCommentList = "comments_list";
	public static String ActCommentDetail = "comment_info";
	public static String ActCommentCommit = "upload_comment";
	public static String ActEditorComment = "catesubclass_comment";
	public static String ActFuelList = "oilconsume";
	public static String ActFuelCommit = "upload_oilconsume";
	public static String ActLogin = "login";
	public static String ActReg = "register";
	public static String ActEULA = "protocol";		
	public static String ActFavCnt = "collect";
	public static String ActNewsFaved = "news";
	public static String ActNewsFav = "news_collect";
	public static String ActNewsDel = "del_news";
	public static String ActNewsFavList = "collect_news";
	public static String ActCarFaved = "car";
	public static String ActCarFav = "car_collect";
	public static String ActCarDel = "del_car";
	public static String ActCarFavList = "collect_car";
	
	/**
	 * Selects which province list MyGetTask loads before its own request; NONE skips that step.
	 */
	public final static int LOCATION_TYPE_NONE = 0;
	public final static int LOCATION_TYPE_NORMAL = 1;
	public final static int LOCATION_TYPE_NEWSTAB = 2;
	
	/**
	 * Set by commAsyncGet just before its task starts and read by that task in the background;
	 * commAsyncPostParams and commAsyncLogGet leave it unchanged.
	 */
	private int locationType = LOCATION_TYPE_NONE;
	
	/**
	 * Creates a new client for each call and shuts its connection manager down in finally, so
	 * connections are released even when execute throws. With null params no entity is set and the
	 * POST has an empty body; otherwise each pair is form-encoded as UTF-8. The response body
	 * comes back as a string, and any failure is thrown to the caller's retry loop.
	 */
	private static String commHTTPPostBlock(String url, String uname, String pwd, Hashtable<String, String> params) throws Exception{
		
		Credentials loginCredentials = new UsernamePasswordCredentials(uname, pwd);
		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		AuthScope authScope = new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT);
		credsProvider.setCredentials(authScope, loginCredentials);
		
		AbstractHttpClient httpClient = new DefaultHttpClient();
		httpClient.setCredentialsProvider(credsProvider);
		HttpPost postMethod = new HttpPost(url);

		List<NameValuePair> formparams = new ArrayList<NameValuePair>();

		if (params != null) {
			Enumeration<String> keys = params.keys();
			while (keys.hasMoreElements()) {
				String k = keys.nextElement();
				String v = params.get(k);
				formparams.add(new BasicNameValuePair(k, v));
			}

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams,
					"UTF-8");
			postMethod.setEntity(entity);
		}

		try {
			HttpResponse response = httpClient.execute(postMethod);
			return EntityUtils.toString(response.getEntity());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Adds var=android and act=prefix to the caller's own table, so that table is changed, then
	 * appends every pair URL-encoded as key=value& in Hashtable order. For act weather and id 12
	 * the query holds act=weather, var=android and id=12 in some order. A value that fails to
	 * encode is sent empty.
	 */
	public void commAsyncGet(Context ctx, String prefix, Hashtable<String, String> paraments, int typeLoc) {
		this.locationType = typeLoc;
		
		String urls = APIUrl;
		if (paraments == null)
			paraments = new Hashtable<String, String>();

		
		paraments.put("var", "android");
		paraments.put("act", prefix);
		Enumeration<String> keys = paraments.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			String values = ""; 
			try {
				values = URLEncoder.encode(paraments.get(key), "UTF-8");
			}catch(Exception ignore) {}
			urls += key + "=" + values + "&";
		}

		// The table always holds at least var and act, so the string ends in an ampersand here,
		// and dropping one character is enough.
		urls = urls.substring(0, urls.length() - 1);

		MyGetTask task = new MyGetTask();
		task.execute(urls);
	}
	
	/**
	 * Works like the other commAsyncGet but starts from urlbase, which must already end in ? or &
	 * for the pairs to join, as APIUrlPlus does.
	 */
	public void commAsyncGet(Context ctx, String urlbase, String prefix, Hashtable<String, String> paraments, int typeLoc) {
		this.locationType = typeLoc;
		String urls = urlbase;
		if (paraments == null)
			paraments = new Hashtable<String, String>();

		
		paraments.put("var", "android");
		paraments.put("act", prefix);
		Enumeration<String> keys = paraments.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			String values = ""; 
			try {
				values = URLEncoder.encode(paraments.get(key), "UTF-8");
			}catch(Exception ignore) {}
			urls += key + "=" + values + "&";
		}

		urls = urls.substring(0, urls.length() - 1);

		MyGetTask task = new MyGetTask();
		task.execute(urls);
	}
	
	/**
	 * retry is passed as a string and parsed back in the task, where it sets the number of
	 * attempts.
	 */
	public void commAsyncLogGet(Context ctx, String url, int retry) {
		MyLogGetTask task = new MyLogGetTask();
		task.execute(url, "" + retry);
	}
	
	/**
	 * Only act goes into the URL; params travel as the POST's form body, and no var=android is
	 * added.
	 */
	public void commAsyncPostParams(Context ctx, String prefix, Hashtable<String, String> params) {
		
		String urls = APIUrl;
		urls += "act=" + prefix;
		
		MyPostTask task = new MyPostTask();
		task.setParams(params);
		task.execute(urls);		
	}
	
	@Override
	public abstract boolean handleMessage(Message msg) ;
	
	/**
	 * Fetches the URL with a plain GET and no credentials, unlike the other tasks.
	 */
	private class MyLogGetTask extends AsyncTask<String, Integer, String>{

		@Override
		protected String doInBackground(String... params) {
			String response = null;
			int retry = 5;
			try{
				// An unparsable count keeps the default of five attempts; a count of zero or less
				// skips the loop and goes straight to the error.
				retry = Integer.parseInt(params[1]);
			}catch(Exception ignore) {}

			for (int i = 0; i < retry; i++) {
				URL url;
				try{
					String urlStr = params[0];
					url = new URL(urlStr);
					URLConnection urlc = url.openConnection();
					urlc.setReadTimeout(10000 /* milliseconds */);
					// Each attempt waits at most 5 s to connect and 10 s between reads.
					urlc.setConnectTimeout(5000 /* milliseconds */);

					InputStream is = urlc.getInputStream();

					
					BufferedReader in = new BufferedReader(new InputStreamReader(is));
					try {
						String line;
						StringBuffer buffer = new StringBuffer();
						// Lines are joined without their line breaks.
						while ((line = in.readLine()) != null)
							buffer.append(line);

						response = buffer.toString();
					} finally {
						in.close();
					}
					
				}catch(Exception e) {
				}
				if (response != null) {
					return response;
				}
			}
			// all attempts failed: report the last path segment of the URL as the error
			response = params[0];
			response = "Error:" + response.substring(response.lastIndexOf("/"), response.length());
			return response;
		}
		
		@Override
		protected void onPostExecute(String result){
			Bundle b = new Bundle();
			Message m = new Message();
			if (result != null && !result.startsWith("Error:")) {
				m.what = 1;
				b.putString("result", result);
				m.setData(b);
			} else {
				m.what = 0;
				// Error: is six characters long, so substring(6) keeps only the text after the
				// prefix; Error:/log.php gives /log.php.
				if (result.startsWith("Error:"))
					b.putString("error", result.substring(6));
				else
					b.putString("error", "Unknown Error");
				m.setData(b);
				
			}

			handleMessage(m);
		}
	}
		
	private class MyGetTask extends AsyncTask<String, Integer, String>{

		@Override
		protected String doInBackground(String... params) {
			String response = null;
			String error = "";
			
			// Before the main request, the chosen province list is fetched into DataSingleton if
			// it is still empty. The break after the switch ends this loop after the first attempt
			// that does not throw, so only failures are retried, up to five times. This result
			// never reaches the caller, because response is overwritten below.
			if (locationType != LOCATION_TYPE_NONE) {
				for (int i = 0; i < 5; i++) {
					try{
						switch (locationType) {
						case LOCATION_TYPE_NORMAL:{
							if (DataSingleton.getInstance().mProvinces.size() == 0) {
								String urlStr = APIUrl + "act=" +  ActProvinces + "&var=android";
								response = commHTTPPostBlock(urlStr, username, password, null);
								DataSingleton.getInstance().parseProvinces(response);
							}
							break;
						}
						case LOCATION_TYPE_NEWSTAB:{
							if (DataSingleton.getInstance().mProvincesNewsTab.size() == 0) {
								String urlStr = APIUrl + "act=" +  ActProvincesNewsTab + "&var=android";
								response = commHTTPPostBlock(urlStr, username, password, null);
								DataSingleton.getInstance().parseProvincesNewsTab(response);
							}
							break;
						}
						}          
						break;
					}catch(Exception e) {}
				}
			}
			
			// Up to five attempts; the first success returns at once, and after five failures only
			// the last exception's text is reported.
			for (int i = 0; i < 5; i++) {
				try{
					String urlStr = params[0];
					response = commHTTPPostBlock(urlStr, username, password, null);
					return response;
				}catch(Exception e) {
					error = e.toString();
				}
			}
			return "Error:" + error;
		}
		
		@Override
		protected void onPostExecute(String result){
			Bundle b = new Bundle();
			Message m = new Message();
			// Success means a non-null result that does not start with Error:, so a body that
			// begins with that prefix is treated as a failure.
			if (result != null && !result.startsWith("Error:")) {
				m.what = 1;
				b.putString("result", result);
				m.setData(b);
			} else {
				m.what = 0;
				if (result.startsWith("Error:"))
					b.putString("error", result.substring(6));
				else
					b.putString("error", "Unknown Error");
				m.setData(b);
				
			}

			handleMessage(m);
		}
	}
	
	
	private class MyPostTask extends AsyncTask<String, Integer, String> { 
		/**
		 * Form parameters set through setParams before execute; every retry sends them unchanged.
		 */
		private Hashtable<String, String> mParams;
		
		public void setParams(Hashtable<String, String> p) {
			mParams = p;
		}
		
		@Override
		protected String doInBackground(String... params) {
			String response = null;
			String error = "";

			// Follows the same five-attempt rule as MyGetTask, with mParams as the form body; a
			// null mParams sends an empty body.
			for (int i = 0; i < 5; i++) {
				try{
					String urlStr = params[0];
					response = commHTTPPostBlock(urlStr, username, password, mParams);
					return response;
				}catch(Exception e) {
					error = e.toString();
				}
			}
			return "Error:" + error;
		}

		@Override
		protected void onPostExecute(String result){
			Bundle b = new Bundle();
			Message m = new Message();
			if (result != null && !result.startsWith("Error:")) {
				m.what = 1;
				b.putString("result", result);
				m.setData(b);
			} else {
				m.what = 0;
				if (result.startsWith("Error:"))
					b.putString("error", result.substring(6));
				else
					b.putString("error", "Unknown Error");
				m.setData(b);
			}

			handleMessage(m);
		}	
	}
}
