/*
 * Holds the API URL provider and the request sender given at construction as final fields. It adds
 * no methods, and ServiceComponent declares none.
 */
package net.dalsalix.mc.ble2;

import net.dalsalix.mc.http.ApiUrls;
import net.dalsalix.mc.http.RequestSender;

public class ServiceComponentImpl implements ServiceComponent {

	private final ApiUrls endpointProvider;
	private final RequestSender requestClient;

	public ServiceComponentImpl(
		ApiUrls endpointProvider,
		RequestSender requestClient) {

		this.endpointProvider = endpointProvider;
		this.requestClient = requestClient;
	}

}
