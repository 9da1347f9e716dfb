/*
 * Immutable request value pairing an ipId with an auth token, optionally with a list of accepted
 * agreements; the getters return the fields exactly as they were given.
 */
package net.dalsalix.mc.model;

import java.util.List;

public class AuthenticationRequest {
	private final String ipId;
	private final String authToken;
	private final List<Agreement> acceptedAgreements;

	/**
	 * Leaves acceptedAgreements null, so getAcceptedAgreements returns null rather than an empty
	 * list.
	 */
	public AuthenticationRequest(String ipId, String authToken) {
		this.ipId = ipId;
		this.authToken = authToken;
		acceptedAgreements = null;
	}

	public AuthenticationRequest(String ipId, String authToken, List<Agreement> acceptedAgreements) {
		this.ipId = ipId;
		this.authToken = authToken;
		this.acceptedAgreements = acceptedAgreements;
	}

	public List<Agreement> getAcceptedAgreements() {
		return acceptedAgreements;
	}

	public String getAuthToken() {
		return authToken;
	}

	public String getIpId() {
		return ipId;
	}
}
