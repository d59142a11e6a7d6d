/*
 * Praises one flow photo through DriftCall's PraisePhoto method, identified by the photo's ID and
 * the praising user's number.
 */
package com.evriza.photoflow.http;

import android.os.Handler;

/**
 * Background praise of one flow photo. The server answers "1" once per user and "0" after that.
 */
public class PraisePhoto extends DriftCall {

	public PraisePhoto(String picId, String userNum, Handler handler) {
		super("PraisePhoto", handler, "UserNumber", userNum, "ID", picId);
	}
}
