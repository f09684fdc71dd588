package com.zalriza.serialport_142;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.zalriza.serialport_142.service.CommService;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The activation check refuses, and only success would start the serial line. */
@RunWith(RobolectricTestRunner.class)
public class ActivateTest {

	static final String USER_KEY = "0123456789AB";

	Application app;

	/**
	 * Null until result runs; volatile because the test thread reads it in the idleUntil condition
	 * while the callback sets it.
	 */
	volatile Integer code;

	CommService service = null;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host.writeConfig(app, Host.SERIAL);
		// Every test starts from a loaded config, so connect is checked against that state.
		assertEquals(MainHandler.LOAD_DATA_SUCCESS, MainHandler.load(app));
		service = new CommService() {
			@Override
			public void result(int errorCode) {
				code = errorCode;
			}
		};
	}

	@Test
	public void notLoadedIsRefused() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(MainHandler.ERROR_NO_SDCARD, MainHandler.load(app));
		// No looper is run here, so the refusal must reach result before connect returns.
		service.connect(app, USER_KEY, 0);
		assertEquals(Integer.valueOf(CommService.ERROR_SYSTEM_SERVICE), code);
	}

	@Test
	public void offlineWithoutStoredCodeIsRefused() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline; with no stored code the refusal
		// again comes before connect returns.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(MainHandler.LOAD_DATA_SUCCESS, MainHandler.load(app));
		service.connect(app, USER_KEY, 0);
		assertEquals(Integer.valueOf(CommService.ERROR_SYSTEM_SERVICE), code);
		assertEquals(false, MainHandler.isAvmRunning());
	}

	@Test
	public void onlineRefusalClearsTheStoredCode() throws Exception {
		SharedPreferences sp = app.getSharedPreferences("activate", Context.MODE_PRIVATE);
		sp.edit().putString("activateCode", "stale").commit();
		final String[] request = new String[1];
		final ServerSocket server = new ServerSocket(6001, 1, InetAddress.getByName("127.0.0.1"));
		Thread refuser = new Thread() {
			@Override
			public void run() {
				try (Socket socket = server.accept()) {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					byte[] head = new byte[5];
					in.readFully(head);
					// The last three characters of the head give the body length. For example,
					// head 90057 means a 57-byte body: the 12-character key, 13 digits and 32 hex
					// characters.
					byte[] body = new byte[Integer.parseInt(new String(head).substring(2))];
					in.readFully(body);
					request[0] = new String(head) + new String(body);
					// The refusing answer. An exception, including the one accept throws once the
					// server is closed, is kept as the request text instead.
					socket.getOutputStream().write("000".getBytes());
				} catch (Exception e) {
					request[0] = e.toString();
				}
			}
		};
		refuser.start();
		try {
			service.connect(app, USER_KEY, 0);
			// The online answer reaches result only while the main looper runs, so it is stepped
			// for up to 15 s.
			assertTrue(Host.idleUntil(() -> code != null, 15000));
		} finally {
			// Closing in finally frees the port for later tests and ends an accept that is still
			// blocked.
			server.close();
		}
		refuser.join(5000);
		assertEquals(Integer.valueOf(CommService.ERROR_SYSTEM_SERVICE), code);
		// The request text is the failure message, so an exception or a malformed request is
		// shown.
		assertTrue(request[0], request[0].matches("90\\d{3}" + USER_KEY + "\\d{13}[0-9a-f]{32}"));
		assertEquals(Integer.parseInt(request[0].substring(2, 5)), request[0].length() - 5);
		// The refusal overwrote the stale stored code with an empty string.
		assertEquals("", sp.getString("activateCode", null));
		assertEquals(false, MainHandler.isAvmRunning());
	}

	@Test
	public void validateActivationRefusals() {
		String device = "0123456789abcdef0123456789abcdef";
		// body is one digit followed by 33 hex characters, so a well-formed code (key + body +
		// device) is 12 + 34 + 32 = 78 characters.
		String body = "5" + "0123456789abcdef0123456789abcdef0";
		// An empty code gives ERROR_SYSTEM_SERVICE. The next four codes each break one part and
		// give ERROR_SYSTEM_CODE: too short, another key, another device, and a non-digit first
		// body character.
		assertEquals(CommService.ERROR_SYSTEM_SERVICE, service.validateActivation(USER_KEY, "", device, "1"));
		assertEquals(CommService.ERROR_SYSTEM_CODE, service.validateActivation(USER_KEY, USER_KEY + "5abc", device, "1"));
		assertEquals(CommService.ERROR_SYSTEM_CODE, service.validateActivation(USER_KEY, "BA9876543210" + body + device, device, "1"));
		assertEquals(CommService.ERROR_SYSTEM_CODE, service.validateActivation(USER_KEY, USER_KEY + body + device.replace('a', 'b'), device, "1"));
		assertEquals(CommService.ERROR_SYSTEM_CODE, service.validateActivation(USER_KEY, USER_KEY + "x" + body.substring(1) + device, device, "1"));
		// Even the well-formed code is refused, with ERROR_ACTIVATE_CHECK.
		assertEquals(CommService.ERROR_ACTIVATE_CHECK, service.validateActivation(USER_KEY, USER_KEY + body + device, device, "1"));
	}
}
