/*
 * Callback that receives the nickname once the server has saved it.
 */
package com.evriza.photoflow;

public interface SetNameListener {
	void displayName(String nickName);
}
