package com.tencent.wns.service;

import com.tencent.wns.data.Client;

/**
 * The Client that the app handed to the service; null until it did.
 */
public class ClientHolder {

	private static volatile Client client;

	public static Client getClient() {
		return client;
	}

	public static void setClient(Client c) {
		client = c;
	}
}
