package com.zf;

import static org.junit.Assert.*;

import com.zaldelix.thieves.ThievesActivity;

import java.io.File;
import java.util.Arrays;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class ZResourceLoaderTest {

	static String text(byte[] data) {
		return data == null ? null : new String(data);
	}

	@Test
	public void filesOfEveryPrefixAreSavedLoadedListedAndRemoved() {
		ThievesActivity a = Robolectric.buildActivity(ThievesActivity.class).setup().get();
		ZResourceLoader files = new ZResourceLoader();
		files.saveData("one".getBytes(), "internal://saves/slot1.sav");
		assertEquals("one", text(files.loadData("internal://saves/slot1.sav")));
		assertEquals("snd", text(files.loadData("assets://a.ogg")));
		assertEquals(a.getFilesDir().getAbsolutePath(), files.getInternalStoragePath());
		assertEquals(a.getCacheDir().getAbsolutePath(), files.getCachePath());
		String abs = a.getCacheDir() + "/deep/b.bin";
		files.createFolder(a.getCacheDir() + "/deep");
		files.saveData("two".getBytes(), abs);
		assertEquals("two", text(files.loadData(abs)));
		assertTrue(files.isFileExists(abs));
		files.remove(abs);
		assertFalse(files.isFileExists(abs));
		files.saveData("three".getBytes(), "external://shots/c.jpg");
		assertTrue(new File(a.getExternalFilesDir(null), "shots/c.jpg").isFile());
		assertEquals("snd", text(files.loadData("a.ogg")));

		assertNull(files.loadData("internal://none"));
		// abs was removed above, so it now loads as null.
		assertNull(files.loadData(abs));
		assertNull(files.loadData("assets://none"));
		assertFalse(files.isFileExists("internal://none"));
		assertTrue(files.isFileExists("assets://none"));
		assertNull(files.getFiles("internal://none", "", ""));
		assertNull(files.getFiles("/", "", ""));

		files.createFolder("internal://saves/old");
		for (String name : new String[] { "slot2.sav", "slot3.bak", "old/slot4.sav" })
			files.saveData(name.getBytes(), "internal://saves/" + name);
		// Only files directly in the folder whose names start with "slot" and end with ".sav" are
		// listed: slot3.bak fails the suffix and old/slot4.sav sits in a subfolder.
		String[] found = files.getFiles("internal://saves", "slot", ".sav");
		Arrays.sort(found);
		assertEquals("[slot1.sav, slot2.sav]", Arrays.toString(found));
		assertNull(files.getFiles("internal://saves", "x", ""));

		// This clears the folder's files but keeps the non-empty subfolder old; once its file is
		// gone, the same call deletes saves itself.
		files.removeFolder("internal://saves");
		assertEquals("[old]", Arrays.toString(new File(a.getFilesDir(), "saves").list()));
		files.remove("internal://saves/old/slot4.sav");
		files.removeFolder("internal://saves");
		assertFalse(new File(a.getFilesDir(), "saves").exists());
	}
}
