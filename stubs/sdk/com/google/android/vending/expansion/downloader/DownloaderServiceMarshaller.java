/*
 * Stand-in for the APK expansion downloader library: sends a client's calls to the download
 * service's messenger.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
	public static final int MSG_REQUEST_CLIENT_UPDATE = 1;
	public static final int MSG_SET_DOWNLOAD_FLAGS = 2;

	public static IDownloaderService CreateProxy(final Messenger service) {
		return new IDownloaderService() {
			private void send(Message msg) {
				try {
					service.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void setDownloadFlags(int flags) {
				// Flags travel in arg1 here, whereas the library's marshaller sends them in the
				// message's data Bundle.
				send(Message.obtain(null, MSG_SET_DOWNLOAD_FLAGS, flags, 0));
			}

			@Override
			public void onClientUpdated(Messenger clientMessenger) {
				Message msg = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
				msg.replyTo = clientMessenger;
				send(msg);
			}
		};
	}
}
