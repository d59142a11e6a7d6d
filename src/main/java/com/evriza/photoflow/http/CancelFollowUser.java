package com.evriza.photoflow.http;

import android.os.Handler;

/**
 * Background unfollow of another user; same request and reply as FollowUser.
 */
public class CancelFollowUser extends FollowUser {

	public CancelFollowUser(String userNum, String toNumber, Handler handler) {
		super(userNum, toNumber, handler, "CancelAttention");
	}
}
