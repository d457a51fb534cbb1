/*
 * Stand-in for the device's OBB mounting, which Robolectric's StorageManager does not do: an
 * existing file mounts at once under /mnt/obb, and the listener is told.
 */
package com.talnera.ggengine;

import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowStorageManager;

@Implements(StorageManager.class)
public class ShadowObbStorageManager extends ShadowStorageManager {
	private static final Map<String, String> mounted = new HashMap<>();

	@Implementation
	protected boolean mountObb(String rawPath, String key, OnObbStateChangeListener listener) {
		if (!new File(rawPath).isFile()) return false;
		mounted.put(rawPath, "/mnt/obb/" + new File(rawPath).getName());
		listener.onObbStateChange(rawPath, OnObbStateChangeListener.MOUNTED);
		return true;
	}

	@Implementation
	protected boolean isObbMounted(String rawPath) {
		return mounted.containsKey(rawPath);
	}

	@Implementation
	protected String getMountedObbPath(String rawPath) {
		return mounted.get(rawPath);
	}

	@Resetter
	public static void reset() {
		ShadowStorageManager.reset();
		mounted.clear();
	}
}
