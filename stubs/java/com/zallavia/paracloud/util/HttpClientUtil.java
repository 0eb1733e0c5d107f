package com.zallavia.paracloud.util;

import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

/**
 * Stand-in for the maker's HTTP helper (not in this repository): a plain request factory.
 */
public class HttpClientUtil {

	public static HttpComponentsClientHttpRequestFactory getHttpRequestFactory() {
		return new HttpComponentsClientHttpRequestFactory();
	}
}
