/*
 * Uploads pass-through records to the server's ttcp endpoint. Each record becomes a TtcpPackage
 * stamped with the sender id and one shared timestamp, and all packages go out in a single PUT.
 * The calling thread waits for the outcome, and failures are only logged.
 */
package net.dalsalix.mc.ble2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.CancellationTokens;
import net.dalsalix.mc.http.ApiUrls;
import net.dalsalix.mc.http.RequestSender;
import net.dalsalix.mc.http.RestRequest;
import net.dalsalix.mc.model.TtcpPackage;
import net.dalsalix.mc.m.message.TypedPayload;
import net.dalsalix.mc.util.Log2;

public class PassThroughSenderImpl implements PassThroughSender {

	private final static String TAG = "ap";

	private final ApiUrls endpointProvider;
	private final RequestSender requestClient;

	public PassThroughSenderImpl(ApiUrls endpointProvider, RequestSender requestClient) {
		this.endpointProvider = endpointProvider;
		this.requestClient = requestClient;
	}

	@Override
	public void sendPassThroughRecords(String senderId, List<TypedPayload> records) {
		// A null or empty list sends nothing.
		if (records == null || records.size() == 0) return;

		String sendUrl = endpointProvider.ttcpUrl();
		Date nowDate = new Date();

		ArrayList<TtcpPackage> packages = new ArrayList<>();

		for (TypedPayload record : records) {
			TtcpPackage pkg = new TtcpPackage(senderId, nowDate, record.getType().toString(), record.getPayload());
			packages.add(pkg);
		}

		Log2.debug(TAG, "Sending pass through records.");

		// Cancellation after 10000 ms applies to the request awaited below.
		CancellationToken timeout = CancellationTokens.cancelAfter(10000);

		requestClient.sendRequest(sendUrl, RestRequest.HttpMethod.PUT, packages, null, timeout)
			.then(ttcpRes -> {
				Log2.debug(TAG, "Pass through records successfully sent.");
				return null;
			})
			.recover(ex -> {
				Log2.warn(PassThroughSenderImpl.TAG, "Couldn't send pass through records.", ex);
				return null;
			})
			.await();
	}
}
