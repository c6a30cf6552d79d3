/*
 * Checks Utils' file helpers under Robolectric: the Soundbank folder path and its creation,
 * copying an asset out to a file, and sharing a file through a chooser. The sharing tests take the
 * intent the activity started from its shadow. They unwrap the ACTION_SEND inside the chooser and
 * compare its type and stream with a file Uri.
 */
package com.zaldavio.nativesoundpool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	private static final String ASSET = "Soundbank/instrument-0-0.sf2";

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void soundbankFolderIsMadeUnderTheExternalFiles() {
		// The expected path ends with a separator, so callers can append a file name directly, as
		// the plug-in test's installPatch does.
		String expected = activity.getExternalFilesDir(null) + File.separator + "Soundbank" + File.separator;

		assertEquals(expected, Utils.getSoundbankDir(activity));
		assertTrue(new File(expected).isDirectory());
		// The patch plug-in folder is the same folder, so plug-in patches sit beside the
		// soundbank.
		assertEquals(expected, Utils.getPatchPluginFolder(activity));
	}

	@Test
	public void copyFileWritesTheAssetOrFails() throws Exception {
		File dest = new File(activity.getCacheDir(), "copy.sf2");
		byte[] asset;
		try (InputStream in = activity.getAssets().open(ASSET)) {
			asset = in.readAllBytes();
		}

		// The copied bytes must equal the asset exactly, not just produce a file.
		assertTrue(Utils.copyFile(ASSET, dest.getPath(), activity));
		assertArrayEquals(asset, Files.readAllBytes(dest.toPath()));
		// A missing asset gives false instead of throwing; its own destination name keeps it from
		// touching the first copy.
		assertFalse(Utils.copyFile("Soundbank/missing.sf2", dest.getPath() + ".missing", activity));
	}

	@Test
	public void shareStartsAChooserAroundTheFile() throws Exception {
		File file = new File(activity.getCacheDir(), "shot.png");
		// The file is written first because sharing a missing file returns false, as the last test
		// shows.
		Files.write(file.toPath(), new byte[] {1});

		assertTrue(Utils.share(activity, file.getPath()));
		checkChooser(file, "image/*");
		assertTrue(Utils.shareMidi(activity, file.getPath()));
		checkChooser(file, "audio/*");
	}

	private void checkChooser(File file, String type) {
		// getNextStartedActivity removes the intent it returns, so the second checkChooser sees
		// the second share.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(type, send.getType());
		assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
	}

	@Test
	public void shareOfAMissingFileStartsNothing() {
		String missing = new File(activity.getCacheDir(), "missing.mid").getPath();

		assertFalse(Utils.share(activity, missing));
		assertFalse(Utils.shareMidi(activity, missing));
		// Null means neither share call started any activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
