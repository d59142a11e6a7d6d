/*
 * Passes the number and photo id as UserNumber and ID to the DeletePhoto method through DriftCall;
 * the number may be empty.
 */
package com.evriza.photoflow.http;

import android.os.Handler;

/**
 * Background delete of one flow photo. An empty number deletes it for everyone (the sender's
 * delete); a user's number only takes it out of that user's flow.
 */
public class DeleteFlowPicbyID extends DriftCall {

	public DeleteFlowPicbyID(String picId, String userNum, Handler handler) {
		super("DeletePhoto", handler, "UserNumber", userNum, "ID", picId);
	}
}
