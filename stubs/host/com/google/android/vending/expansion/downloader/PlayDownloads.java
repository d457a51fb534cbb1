/*
 * Stand-in for the game's download service and Google Play's servers behind it: when the client
 * binds the service it gets this messenger, which keeps the client's own messenger, so that a run
 * can send the client states and progress as the service would.
 */
package com.google.android.vending.expansion.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class PlayDownloads extends Handler {
	public Messenger client;
	public int flags;

	/** Installs this as the service that serviceClass names. */
	public PlayDownloads(Application app, Class<?> serviceClass) {
		super(Looper.getMainLooper());
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass), new Messenger(this).getBinder());
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS) {
			flags = msg.arg1;
		} else if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
			client = msg.replyTo;
		}
	}

	public void sendState(int state) throws RemoteException {
		client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
	}

	public void sendProgress(long total, long progress) throws RemoteException {
		client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS, new DownloadProgressInfo(total, progress)));
	}
}
