package com.renvaza.hydrasysteme_sav.connexion;

import android.util.Log;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Envoie les paramètres au serveur de connexion et lit sa réponse JSON.
 */
public class JSONParser {

	/**
	 * POSTs the params form-encoded to the address, given without "http://".
	 * @return the answer parsed as a JSONObject, or null when no answer or no JSON came back
	 */
	public JSONObject getJSONFromUrl(String url, List<NameValuePair> params) {

		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost("http://" + url);
			httpPost.setEntity(new UrlEncodedFormEntity(params));

			HttpResponse httpResponse = httpClient.execute(httpPost);
			String json = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			Log.i("JSON", json);

			return new JSONObject(json);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}
}
