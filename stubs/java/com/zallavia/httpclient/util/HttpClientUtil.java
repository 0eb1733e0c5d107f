package com.zallavia.httpclient.util;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;

/**
 * Stand-in for the maker's HTTP helper (not in this repository): a plain client.
 */
public class HttpClientUtil {

	public static CloseableHttpClient getSSlConnection() {
		return HttpClients.createDefault();
	}
}
