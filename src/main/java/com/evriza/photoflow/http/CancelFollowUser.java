/*
 * Sends userNum and toNumber to the CancelAttention method as UserNumber and ToUserNumber through
 * DriftCall.
 */
package com.evriza.photoflow.http;

import android.os.Handler;

/**
 * Background unfollow of another user.
 */
public class CancelFollowUser extends DriftCall {

	public CancelFollowUser(String userNum, String toNumber, Handler handler) {
		super("CancelAttention", handler, "UserNumber", userNum, "ToUserNumber", toNumber);
	}
}
