/*
 * Shows a message's obj text as a short toast, except what 1, which is silently ignored.
 */
package com.zalvania.sdk;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

final class ToastHandler extends Handler {
	@Override
	public void handleMessage(Message msg) {

		switch (msg.what) {
		default:
			Toast.makeText(ZalvaNiaManager.applicationcontext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
			break;
		case 1:
			break;
		}
	}
}
