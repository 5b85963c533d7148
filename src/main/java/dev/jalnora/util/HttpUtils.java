/*
 * Static helpers that each send one synchronous GET or POST through Apache HttpClient and return
 * the raw response. Every request builds a new DefaultHttpClient, whose connection timeout is set
 * only when the limit is positive. The map-based POST turns its parameters into a UTF-8 form body
 * and delegates to the entity-based POST.
 */
package dev.jalnora.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public final class HttpUtils {
	
	public static final HttpResponse requestPost(String uri, HashMap<String, String> params, int timeLimitation) throws IOException {
		// A null map sends an empty form body. This overload adds no extra headers.
		if (params == null) params = new HashMap<String, String>();
		
		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		for (String key : params.keySet()) {
			list.add(new BasicNameValuePair(key, params.get(key)));
		}
		return requestPost(uri, null, new UrlEncodedFormEntity(list,HTTP.UTF_8), timeLimitation);
	}
	
	public static final HttpResponse requestPost(String uri, HashMap<String, String> headers, HttpEntity entity, int timeLimitation) throws IOException {
		HttpParams httpParameters = new BasicHttpParams();
		
		// Only the connection timeout is set, in milliseconds. Zero or a negative value keeps the
		// client default.
		if (timeLimitation > 0) {
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeLimitation);
		}
		
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpPost httpPost = new HttpPost(uri);
		if (headers != null) {
			// Each map entry becomes one request header, added in the map's iteration order.
			for (String key : headers.keySet()) {
				httpPost.addHeader(key, headers.get(key));
			}
		}
		httpPost.setEntity(entity);
		
		return httpClient.execute(httpPost);
	}
	
	public static final HttpResponse requestGet(String uri, int timeLimitation) throws IOException {
		return requestGet(uri, null, timeLimitation);
	}
	
	public static final HttpResponse requestGet(String uri, HashMap<String, String> headers, int timeLimitation) throws IOException {
		HttpParams httpParameters = new BasicHttpParams();
		if (timeLimitation > 0) {
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeLimitation);
		}
		
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpGet httpGet = new HttpGet(uri);
		if (headers != null) {
			for (String key : headers.keySet()) {
				httpGet.addHeader(key, headers.get(key));
			}
		}
		
		return httpClient.execute(httpGet);
	}
	
	/**
	 * Any close failure is ignored, including the NullPointerException from a null stream.
	 */
	public static final void closeStream(Closeable stream) {
		try {
			stream.close();
		} catch (Exception e) {	}
	}
}
