/*
 * Serializable pair of a success flag and the raw reply text, so it can travel in a Bundle through
 * putSerializable.
 */
package com.evriza.photoflow.http.api;

import java.io.Serializable;

/**
 * A server call's outcome, passed to handlers under AppConstants.SOAP_RESPONSE.
 */
public class GetResponse implements Serializable {
	private static final long serialVersionUID = 1L;
	public boolean success;
	public String result;

	public GetResponse() {
	}

	public GetResponse(boolean success, String result) {
		this.success = success;
		this.result = result;
	}
}
