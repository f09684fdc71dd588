/*
 * Robolectric tests of MainHandler.load on a shadow SD card that reports mounted. Each test writes
 * set/config.ini through Host, loads it, and checks the result code, the settings getters, the
 * crash log, or how uncaught exceptions are handed on. The last test drives IniConfig directly on
 * an in-memory stream to fix its rules for looking up sections and options.
 */
package com.zalriza.serialport_142;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.zalriza.serialport_142.utils.IniConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** MainHandler.load and the IniConfig rules that it rests on. */
@RunWith(RobolectricTestRunner.class)
public class LoadTest {

	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// load fails with ERROR_NO_SDCARD unless external storage reports mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void loadReadsTheSettings() throws IOException {
		Host.writeConfig(app, Host.SERIAL + "[test]\ndebug = true\n[protectTime]\nprotectTime = 3000\n");
		assertEquals(MainHandler.LOAD_DATA_SUCCESS, MainHandler.load(app));
		assertEquals(MainHandler.LOAD_DATA_SUCCESS, MainHandler.getState());
		assertEquals("ttyS1", MainHandler.getSerialPortName());
		assertEquals(3000, MainHandler.getProtectTime());
		assertTrue(MainHandler.isDebug());

		// Rewriting without [test] and [protectTime] shows that a reload restores the defaults,
		// 5000 and false, rather than keeping 3000 and true.
		Host.writeConfig(app, Host.SERIAL);
		assertEquals(MainHandler.LOAD_DATA_SUCCESS, MainHandler.load(app));
		assertEquals(5000, MainHandler.getProtectTime());
		assertFalse(MainHandler.isDebug());
	}

	@Test
	public void loadWithoutSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(MainHandler.ERROR_NO_SDCARD, MainHandler.load(app));
		assertEquals(MainHandler.ERROR_NO_SDCARD, MainHandler.getState());
	}

	@Test
	public void loadWithoutCommportOrFile() throws IOException {
		// A [comm] section without commport counts as empty data.
		Host.writeConfig(app, Host.ACTIVATE + "[comm]\nbaudrate = 9600\n");
		assertEquals(MainHandler.ERROR_EMPTY_DATA, MainHandler.load(app));

		new File(Host.appDir(app), "set/config.ini").delete();
		assertEquals(MainHandler.ERROR_EMPTY_DATA, MainHandler.load(app));
		// Across both failed loads in this test, exactly one file is left in the crash folder, and
		// its name starts with crash-.
		String[] crashLogs = new File(Host.appDir(app), "crash").list();
		assertEquals(1, crashLogs.length);
		assertTrue(crashLogs[0].startsWith("crash-"));
	}

	/** Once loaded, an uncaught exception leaves a crash log and goes on to the previous handler. */
	@Test
	public void crashLogThenHandedOn() throws Exception {
		final Throwable[] handedOn = new Throwable[1];
		// Set before load so that the handler load installs finds this one as the previous handler
		// and passes exceptions on to it.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn[0] = ex);
		try {
			Host.writeConfig(app, Host.SERIAL);
			assertEquals(MainHandler.LOAD_DATA_SUCCESS, MainHandler.load(app));
			Thread crashing = new Thread(() -> {
				throw new IllegalStateException("vend failed");
			});
			crashing.start();
			// join returns only after the uncaught handler has run on the dying thread, so the
			// assertions below see its effects.
			crashing.join();
		} finally {
			// Reset so that later tests do not keep the capturing handler.
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
		assertEquals("vend failed", handedOn[0].getMessage());
		File[] crashLogs = new File(Host.appDir(app), "crash").listFiles();
		assertEquals(1, crashLogs.length);
		String log = new String(java.nio.file.Files.readAllBytes(crashLogs[0].toPath()));
		assertTrue(log, log.contains("IllegalStateException: vend failed"));
	}

	@Test
	public void iniConfigRules() throws IOException {
		// general acts as the fallback section: looking up fallback in comm finds the value from
		// [General].
		IniConfig ini = new IniConfig("general", null);
		ini.load(new ByteArrayInputStream(("top = skipped\n"
				+ "[General]\nfallback = yes\n"
				+ "[ Comm ]\n# comment = no\n; other = no\n\nPort: ttyS3\nspeed=9600\n"
				+ "[next]\nlast = x").getBytes()));
		// Section and option names ignore case and the spaces around them, and ':' separates a
		// name from its value as '=' does.
		assertEquals("ttyS3", ini.get("COMM", "port"));
		assertEquals("9600", ini.get("comm", "SPEED"));
		// Lines starting with # or ; are comments, not options.
		assertNull(ini.get("comm", "# comment"));
		// Options stay in their own section: last belongs only to [next], even without a trailing
		// newline.
		assertNull(ini.get("comm", "last"));
		assertEquals("x", ini.get("next", "last"));
		assertEquals("yes", ini.get("comm", "fallback"));
		// Lines before the first header belong to no section.
		assertNull(ini.get("general", "top"));
		// A missing section returns null even though the fallback section exists.
		assertNull(ini.get("missing", "port"));
	}
}
