/*
 * Holds one shared EasyHttpClient behind a lazy holder singleton: the client is built the first
 * time getSharedClient is called, and the JVM's class initialisation makes that creation happen
 * once, even across threads.
 */
package com.evrovan.health.base.callback;

import com.taltevel.common.async.client.EasyHttpClient;

public class HttpManager {
	private EasyHttpClient client;

	private HttpManager() {
		client = new EasyHttpClient();
	}

	public EasyHttpClient getClient() {
		return client;
	}

	private static class Holder {
		private static final HttpManager INSTANCE = new HttpManager();
	}

	public static EasyHttpClient getSharedClient() {
		return Holder.INSTANCE.getClient();
	}
}
