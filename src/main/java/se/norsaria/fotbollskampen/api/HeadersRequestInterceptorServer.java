package se.norsaria.fotbollskampen.api;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;

import org.springframework.http.HttpRequest;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

import se.norsaria.fotbollskampen.FKApplication;

/**
 * Interceptor that intercepts and modifies the request to the server
 */
public class HeadersRequestInterceptorServer implements ClientHttpRequestInterceptor {
	Context context;
	
	public HeadersRequestInterceptorServer(Context con){
		context = con;
	}
	
	@Override
	public ClientHttpResponse intercept(HttpRequest request, byte[] body,
			ClientHttpRequestExecution execution) throws IOException {
		// An empty token, as left by logout, sends the request without an Authorization header.
		if (!FKApplication.TOKEN.isEmpty()) {
			try {
				request.getHeaders().add("Authorization", FKApplication.TOKEN);
				Log.e("", "Authorization header set");
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.d("", "Token är satt");
		}
		
		// Every request goes out as JSON, whatever type the caller set.
		if (request.getHeaders().getContentType() != MediaType.APPLICATION_JSON) {
			request.getHeaders().setContentType(MediaType.APPLICATION_JSON);
		}
		
		// The body arrives as a quoted, escaped JSON string; unescape and strip the quotes
		String str = new String(body, "UTF-8");
		Log.e("", "body: " + str);
		// Removes every backslash, escaped data included. Example: "{\"a\":1}" becomes "{"a":1}"
		// once the outer quotes go.
		str = str.replaceAll("\\\\","");
		// Needs a body of at least two characters; a shorter one throws
		// StringIndexOutOfBoundsException.
		str = str.substring(1, str.length()-1);
		
		byte[] bodyReplaced = str.getBytes(Charset.defaultCharset());
		Log.e("", "body replaced: " + str);
		request.getHeaders().add("X-ANDROID-VERSION", "2.1.6");
		
		Log.e("", "headers WARREFAKK: " +request.getHeaders().keySet().toString());
		
		Log.e("api", "URI: " +request.getURI().toString());
		// The rewritten bytes are sent, not the original body.
		ClientHttpResponse response = execution.execute(request, bodyReplaced);
		return response;
	}
}
