package com.zalriza.serialport_142;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The host's part in the tests: the app's folder, its settings, and the main looper. */
public class Host {

	/** Every config.ini of the tests points the activation check at this machine. */
	public static final String ACTIVATE = "[activate]\nserver = 127.0.0.1\n";

	public static final String SERIAL = ACTIVATE + "[comm]\ncommport = ttyS1\nbaudrate = 9600\n";

	/** The app's folder on external storage, as the settings are documented. */
	public static File appDir(Application app) {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName());
	}

	/** Writes set/config.ini where MainHandler reads it. */
	public static void writeConfig(Application app, String text) throws IOException {
		File file = new File(appDir(app), "set/config.ini");
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}

	/** Runs the main looper, in step with real time, until the condition holds or the time is up. */
	public static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		return true;
	}
}
