package se.norsaria.fotbollskampen.api;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.http.HttpRequest;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

import se.norsaria.fotbollskampen.BuildConfig;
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
		// only the size is logged, the body may hold credentials
		Log.e("", "body length: " + body.length);
		// Read as one JSON string, so one escaping level goes with the quotes. Example:
		// "{\"a\":\"b\\\\c\"}" becomes {"a":"b\\c"}. A request without a body is sent as it is.
		if (body.length > 0) str = new ObjectMapper().readValue(str, String.class);
		
		byte[] bodyReplaced = str.getBytes(Charset.defaultCharset());
		Log.e("", "body replaced length: " + bodyReplaced.length);
		request.getHeaders().add("X-ANDROID-VERSION", BuildConfig.VERSION_NAME);
		
		Log.e("", "headers WARREFAKK: " +request.getHeaders().keySet().toString());
		
		Log.e("api", "URI: " +request.getURI().toString());
		// The rewritten bytes are sent, not the original body.
		return execution.execute(request, bodyReplaced);
	}
}
