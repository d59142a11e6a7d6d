/*
 * Sends userNum, picId and mes to the AddMessage method as UserNumber, ID and Contents through
 * DriftCall.
 */
package com.evriza.photoflow.http;

import android.os.Handler;

/**
 * Background upload of one comment on a flow photo.
 */
public class AddFlowCommend extends DriftCall {

	public AddFlowCommend(String userNum, String picId, String mes, Handler handler) {
		super("AddMessage", handler, "UserNumber", userNum, "ID", picId, "Contents", mes);
	}
}
