package com.zalriza.serialport_142;

import android.app.Application;
import android.os.Environment;

import com.zalriza.serialport_142.service.CommService;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The example: an app's start, hosted by Robolectric. Not part of the default test run; with the
 * activation stand-in running (java stubs/ActivateServer.java), run it as mvn -B test -Dtest=Example.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();

		// The host's part: a mounted SD card, with set/config.ini where MainHandler reads it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host.writeConfig(app, new String(Files.readAllBytes(Paths.get("set/config.ini"))));

		// What an app does: load the settings, then ask for activation.
		System.out.println("load: " + MainHandler.load(app));
		final Integer[] code = new Integer[1];
		new CommService() {
			@Override
			public void result(int errorCode) {
				System.out.println("activation: " + errorCode
						+ (errorCode == CommService.ERROR_SYSTEM_SERVICE ? " (refused)" : ""));
				code[0] = errorCode;
			}
		}.connect(app, "0123456789AB", 0);
		Host.idleUntil(() -> code[0] != null, 15000);
	}
}
