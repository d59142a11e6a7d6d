/*
 * Follows another user through DriftCall's AddAttention method, sending the follower's number and
 * the followed user's number.
 */
package com.evriza.photoflow.http;

import android.os.Handler;

/**
 * Background follow of another user.
 */
public class FollowUser extends DriftCall {

	public FollowUser(String userNum, String toNumber, Handler handler) {
		super("AddAttention", handler, "UserNumber", userNum, "ToUserNumber", toNumber);
	}
}
