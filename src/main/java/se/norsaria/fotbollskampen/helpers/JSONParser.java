/*
 * Performs one blocking HTTP GET to a fixed URL with the Apache DefaultHttpClient and returns the
 * response body as an unread, still-open InputStream, or null if the request throws IOException;
 * being network I/O, it can't run on Android's main thread.
 */
package se.norsaria.fotbollskampen.helpers;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class JSONParser {
	
	
	static InputStream is = null;
	static JSONObject jObj = null;
	static String json = "";

	// constructor
	
	
	public JSONParser() {
	
	}
	
	// function get json from url 
	
	public InputStream makeHTTPRequest() {
		InputStream stream;
		
		// Making HTTP request
		try{
			
			// defaultHttpClient
			DefaultHttpClient httpClient = new DefaultHttpClient();
			String url = "https://graph.facebook.com/123456789";
			HttpGet httpGet = new HttpGet(url);
			
			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity	httpEntity = httpResponse.getEntity();
			is = httpEntity.getContent();
			stream = is;
			

		}catch(IOException e) {
			e.printStackTrace();
			stream = null;
		}
		
		return stream;
	}

}
