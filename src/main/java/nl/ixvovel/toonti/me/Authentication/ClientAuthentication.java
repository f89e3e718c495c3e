/*
 * Sends an HTTP GET to the URL given as the first argument, adding Basic credentials when the
 * second and third arguments are both non-empty, and returns the outcome as a list of JSON
 * objects. When the call completes, element 0 holds the status code under "response", and element
 * 1, if present, holds the parsed response body. On a connect timeout the list holds only the
 * status object, set to "0".
 */
package nl.ixvovel.toonti.me.Authentication;

import android.util.Base64;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ClientAuthentication {
	
	/**
	 * parameters[0] must be the URL; any exception other than a connect timeout leaves this method
	 * after the client is shut down.
	 */
	public static ArrayList<JSONObject> main(String...parameters) throws Exception {
/* Set HttpParameters */
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpParams httpParameters = httpclient.getParams();
		// Both limits are in milliseconds, giving 5 seconds to connect and 5 seconds between
		// received packets.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		HttpConnectionParams.setSoTimeout(httpParameters, 5000);
		
		ArrayList<JSONObject> result = new ArrayList<JSONObject>();
		JSONObject httpResult = new JSONObject();
		
		try {
			HttpGet httpget = new HttpGet(parameters[0]);
			
// If there is a email address and password
			if(parameters.length > 2 && (parameters[1].length() != 0 && parameters[2].length() != 0))
			{
    			// Credentials are joined as "user:password" and turned into bytes with the
    			// platform default charset.
    			byte[] credentials = new String(parameters[1] + ":" + parameters[2]).getBytes();
    				    			
    			// NO_WRAP keeps the Base64 text on one line, so the header value contains no line
    			// break.
    			httpget.setHeader("Authorization", "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP));
			}
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			
			httpResult.put("response", response.getStatusLine().getStatusCode());
			// The status object is added before the body is read, so callers always find it at
			// index 0.
			result.add(httpResult);
			
			if (entity != null) {
				String strResult = EntityUtils.toString(entity);
				// An empty body is skipped and the list keeps one element, while a non-JSON body
				// throws JSONException to the caller.
				if(strResult.length()>0)
				{
					JSONObject jsonRes = new JSONObject(strResult);
					result.add(jsonRes);
				}
			}
		} catch (ConnectTimeoutException e) {
			// Adding the object before setting "0" still works, because the list holds the same
			// JSONObject reference.
			result.add(httpResult);
			httpResult.put("response", "0");
		}
		finally {
			httpclient.getConnectionManager().shutdown();
		}
		
		return result;
	}
}
