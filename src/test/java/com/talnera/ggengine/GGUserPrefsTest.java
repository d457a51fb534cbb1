/*
 * Round-trips one value of each kind GGUserPrefs stores (int, boolean, string and bytes) after a
 * GGActivity is set up. It then removes every key and checks what each getter gives for a missing
 * key.
 */
package com.talnera.ggengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GGUserPrefsTest {
	@Test
	public void valuesAreSavedReadBackAndRemoved() {
		Robolectric.buildActivity(GGActivity.class).setup();
		GGUserPrefs.setUserInt("level", 7);
		GGUserPrefs.setUserBool("music", true);
		GGUserPrefs.setUserString("name", "Ada");
		byte[] save = new byte[100];
		// The bytes include negative values: i = 20 gives 140, which wraps to -116 as a byte.
		for (int i = 0; i < save.length; i++) save[i] = (byte) (i * 7);
		GGUserPrefs.setUserData("save", save);

		assertEquals(7, GGUserPrefs.getUserInt("level"));
		assertTrue(GGUserPrefs.getUserBool("music"));
		assertEquals("Ada", GGUserPrefs.getUserString("name"));
		assertArrayEquals(save, GGUserPrefs.getUserData("save"));

		for (String key : new String[] { "level", "music", "name", "save" }) GGUserPrefs.removeUserPref(key);
		// Removed keys read back as defaults rather than failing: 0, false, an empty string, and
		// null for data.
		assertEquals(0, GGUserPrefs.getUserInt("level"));
		assertFalse(GGUserPrefs.getUserBool("music"));
		assertEquals("", GGUserPrefs.getUserString("name"));
		assertNull(GGUserPrefs.getUserData("save"));
	}
}
