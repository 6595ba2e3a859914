package com.liferay.patching.tool.proxy;

import com.liferay.patching.tool.util.StringUtils;

/**
 * Tells which of Java's own proxy settings are set: http.proxyHost, https.proxyHost and
 * socksProxyHost.
 */
public final class ProxySettings {

	public boolean isHttpProxy() {
		return !StringUtils.isBlank(System.getProperty("http.proxyHost"));
	}

	public boolean isHttpsProxy() {
		return !StringUtils.isBlank(System.getProperty("https.proxyHost"));
	}

	public boolean isSocksProxy() {
		return !StringUtils.isBlank(System.getProperty("socksProxyHost"));
	}

}
