/*
 * Tests the engine's sound handles under Robolectric. Each test registers a fake duration for a
 * data source, creates a handle through GGAudio, and checks playback state, length and position
 * while the main looper is advanced in virtual time. setUp makes shadow players react to
 * wrong-state calls as a device does, and maps sources opened by file descriptor to the first line
 * of their bytes, so sounds inside archives are told apart by content. register must run before
 * Create so the shadow player knows the source's duration.
 */
package com.talnera.ggengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GGAudioTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() {
		TestGame.reset();
		// Players act on calls made in a wrong state as a device does.
		System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
		Robolectric.buildActivity(GGActivity.class).setup();
		// A sound opened through a file descriptor is known by its first line of data.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			// At most 32 bytes are read from the descriptor at the given offset; the test sound
			// bodies are short lines such as "zip a boom\n", so one read holds the whole key.
			ByteBuffer data = ByteBuffer.allocate(32);
			try {
				new FileInputStream(fd).getChannel().read(data, offset);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			// position() is the number of bytes actually read, so unused buffer space never
			// reaches the key.
			String text = new String(data.array(), 0, data.position(), StandardCharsets.UTF_8);
			// With no newline, indexOf gives -1 and Math.max turns it into 0, so the key becomes
			// empty instead of throwing.
			return text.substring(0, Math.max(text.indexOf('\n'), 0));
		});
	}

	@After
	public void tearDown() {
		System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
	}

	private static void register(String source, int millis) {
		// The duration is in milliseconds, so 2500 makes GetLength report 2.5 seconds; the 0 is
		// the preparation delay, so preparing finishes without waiting.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(millis, 0));
	}

	private static void idle(int millis) {
		// idleFor moves the looper clock forward and runs every callback due in that span; shadow
		// players advance their position with the same clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private File zip(String name, String entry, String data) throws IOException {
		File file = folder.newFile(name);
		byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
		ZipEntry stored = new ZipEntry(entry);
		// A STORED entry keeps the sound's bytes raw, so a descriptor opened at the entry's offset
		// reads them as written; ZipOutputStream requires size and CRC up front for such an entry.
		stored.setMethod(ZipEntry.STORED);
		stored.setSize(bytes.length);
		CRC32 crc = new CRC32();
		crc.update(bytes);
		stored.setCrc(crc.getValue());
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			// The deflated entry written first puts the sound at a nonzero offset, so reading from
			// the archive's start would not find the key.
			out.putNextEntry(new ZipEntry("readme.txt"));
			out.write("padding before the sound".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(stored);
			out.write(bytes);
		}
		return file;
	}

	@Test
	public void playbackControlsAndCompletion() throws Exception {
		register("/sdcard/sfx/hit.ogg", 2500);
		int hit = GGAudio.Create("/sdcard/sfx/hit.ogg");
		assertEquals(2.5f, GGAudio.GetLength(hit), 0.001f);
		assertTrue(GGAudio.IsFinished(hit));

		GGAudio.Play(hit);
		assertFalse(GGAudio.IsFinished(hit));
		GGAudio.SetVolume(hit, 0.5f);
		assertEquals(0.5f, GGAudio.GetVolume(hit), 0.001f);
		GGAudio.SetPosition(hit, 1.25f);
		// Idling with zero time lets the posted seek complete before the position is read.
		idle(0);
		assertEquals(1.25f, GGAudio.GetPosition(hit), 0.001f);
		GGAudio.SetPause(hit, true);
		// While paused, a full second passes and the position stays at 1.25.
		idle(1000);
		assertEquals(1.25f, GGAudio.GetPosition(hit), 0.001f);
		GGAudio.SetPause(hit, false);
		GGAudio.SetLoop(hit, true);
		// Resuming at 1.25 with looping on, 2000 ms passes the 2.5 s end (1.25 + 2 = 3.25), yet
		// the sound is not finished.
		idle(2000);
		assertFalse(GGAudio.IsFinished(hit));

		GGAudio.SetLoop(hit, false);
		idle(3000);
		assertTrue(GGAudio.IsFinished(hit));
		assertEquals(hit, Host.await("mediaCompleteCallback").args.get(0));

		// A finished sound plays again from the start.
		GGAudio.Play(hit);
		// Replaying restarts at 0, so one second later the position is 1.0, not 1.0 past the old
		// end.
		idle(1000);
		assertFalse(GGAudio.IsFinished(hit));
		assertEquals(1.0f, GGAudio.GetPosition(hit), 0.001f);
	}

	@Test
	public void soundsComeFromFilesAssetsAndZipArchivesWithExtensionFallback() throws Exception {
		// Asset sounds are opened through a descriptor, so they are registered under the first
		// line the transform reads from the asset.
		register("apk hit", 1000);
		assertNotEquals(-1, GGAudio.Create("apk:assets/sfx/hit.ogg"));

		register("/sdcard/sfx/jump.wav", 1000);
		// Only the .wav is registered, yet the .mp3 name and the extensionless name both create a
		// handle, while a name with no file under any extension gives -1.
		assertNotEquals(-1, GGAudio.Create("/sdcard/sfx/jump.mp3"));
		assertNotEquals(-1, GGAudio.Create("/sdcard/sfx/jump"));
		assertEquals(-1, GGAudio.Create("/sdcard/sfx/missing.ogg"));

		register("zip a boom", 1000);
		register("zip b boom", 2000);
		// Both archives hold the same entry name with different first lines, so the differing
		// lengths (1.0 and 2.0) show that each archive's own bytes are read.
		File first = zip("a.obb", "sfx/boom.ogg", "zip a boom\n");
		File second = zip("b.obb", "sfx/boom.ogg", "zip b boom\n");
		assertEquals(1.0f, GGAudio.GetLength(GGAudio.Create("zip:" + first + ":sfx/boom.ogg")), 0.001f);
		assertEquals(2.0f, GGAudio.GetLength(GGAudio.Create("zip:" + second + ":sfx/boom.ogg")), 0.001f);
		assertEquals(-1, GGAudio.Create("zip:" + second + ":sfx/none.ogg"));
	}

	@Test
	public void poolRunsOutAtSixtyAndReleasedHandlesAreReused() {
		register("/sdcard/sfx/hit.ogg", 1000);
		// Handles are handed out in order from 0, and the 61st request fails with -1.
		for (int i = 0; i < 60; i++) assertEquals(i, GGAudio.Create("/sdcard/sfx/hit.ogg"));
		assertEquals(-1, GGAudio.Create("/sdcard/sfx/hit.ogg"));

		GGAudio.Play(17);
		GGAudio.Release(17);
		// Releasing an out-of-range handle is ignored.
		GGAudio.Release(99);
		// A released handle reads as finished with a zero length.
		assertTrue(GGAudio.IsFinished(17));
		assertEquals(0.0f, GGAudio.GetLength(17), 0.001f);

		register("/sdcard/sfx/long.ogg", 9000);
		// The freed slot 17 is the only one free, so the next Create gets it, and the pool is full
		// again afterwards.
		assertEquals(17, GGAudio.Create("/sdcard/sfx/long.ogg"));
		assertEquals(9.0f, GGAudio.GetLength(17), 0.001f);
		assertEquals(-1, GGAudio.Create("/sdcard/sfx/hit.ogg"));
	}
}
