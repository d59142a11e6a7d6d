/*
 * Callback fired when the user confirms the update prompt.
 */
package com.evriza.photoflow.update;

public interface UpdateListener {
	void openUpdateDialog();
}
