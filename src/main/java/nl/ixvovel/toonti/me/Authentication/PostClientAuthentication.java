/*
 * Sends a form-encoded POST built from a map, where the "query" entry is the URL and every other
 * entry becomes a form field. A "userAgent" field built from Constants is added, and Basic
 * credentials are also taken from Constants. The result list matches the GET variant: a status
 * object, then the parsed body. Apart from a connect timeout, failures are only printed, so the
 * caller may get an empty list or just the status.
 */
package nl.ixvovel.toonti.me.Authentication;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.ixvovel.toonti.me.data.Constants;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PostClientAuthentication{
	
	
	/**
	 * The map must contain a "query" entry, otherwise httppost is still null at setEntity and the
	 * NullPointerException is not caught here.
	 */
	public static ArrayList<JSONObject> main(Map<String, String> parameters) throws JSONException
	{
		HttpClient httpclient = new DefaultHttpClient();
		HttpParams httpParameters = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);

		HttpConnectionParams.setSoTimeout(httpParameters, 5000);

		// Because the URL and the fields are gathered separately, the map's iteration order does
		// not matter.
		HttpPost httppost = null;
		
		String key, value;
		
		ArrayList<JSONObject> result = new ArrayList<JSONObject>();
		JSONObject httpResult = new JSONObject();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		try {

			Set<String> keys = parameters.keySet();
			Iterator<String> it = keys.iterator();
			while(it.hasNext()){
				key = it.next();
				value = parameters.get(key);
				
				// The "query" entry holds the target URL, all others become form fields
				if(key.equals("query")){
					httppost = new HttpPost(value);
				}else{
					nameValuePairs.add(new BasicNameValuePair(key,value));
				}
			}
			
			// Appended after the map entries, so a map key named "userAgent" would produce two
			// fields with that name.
			nameValuePairs.add(new BasicNameValuePair("userAgent", "Android " + Constants.androidVersion + " - " + Constants.deviceName) );

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		
			// The credentials come from the static Constants fields, not the map, so they must be
			// set before this call, and a null on either side sends no header.
			if(Constants.email != null && Constants.password != null){
				httppost.setHeader("Authorization", "Basic " + Base64.encodeToString(new StringBuilder(Constants.email).append(":").append(Constants.password).toString().getBytes(), Base64.NO_WRAP));
			}
			
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();

			httpResult.put("response", response.getStatusLine().getStatusCode());
			result.add(httpResult);
			
			if (entity != null) {
				String strResult = EntityUtils.toString(entity);
				// Unlike the GET variant, an empty body is not skipped, so "" throws a
				// JSONException that is caught below, leaving only the status object.
				JSONObject jsonRes = new JSONObject(strResult);
				result.add(jsonRes);
			}
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			// The status is set after the object is added, which works because both refer to the
			// same JSONObject, giving a one-element list with "0".
			result.add(httpResult);
			httpResult.put("response", "0");
		} catch (IOException e) {
			// An IO failure before any response leaves the list empty, while one while reading the
			// body leaves only the status.
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		finally {
			// Runs on every path, so connections are released even when a NullPointerException
			// escapes.
			httpclient.getConnectionManager().shutdown();
		}
		
		return result;
	}

}
