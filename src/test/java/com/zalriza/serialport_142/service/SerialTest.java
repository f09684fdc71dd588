package com.zalriza.serialport_142.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.zalriza.serialport_142.Host;
import com.zalriza.serialport_142.MainHandler;
import com.zalriza.serialport_142.utils.Avm;
import com.zalriza.serialport_142.utils.ByteUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The serial line behind the activation check: socat joins dev/ttyS1, which the library opens, to avm,
 * where the test plays the controller.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialTest {

	Application app;

	CommServiceThread comm;

	Process socat;

	FileInputStream avmIn;

	FileOutputStream avmOut;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host.writeConfig(app, Host.SERIAL + "[test]\ndebug = true\n[protectTime]\nprotectTime = 3000\n");
		assertEquals(MainHandler.LOAD_DATA_SUCCESS, MainHandler.load(app));
		// the earlier tests' static state: a new singleton on this test's context and looper
		Field instance = CommServiceThread.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		CommServiceThread.initState = CommServiceThread.INIT_STATE_FINISH;
		CommServiceThread.commandCode = 0;
		while (CommServiceThread.pollData() != null) {
		}
		MainHandler.isSetTime = false;

		File avm = new File("avm");
		File tty = new File("dev/ttyS1");
		avm.delete();
		tty.delete();
		tty.getParentFile().mkdirs();
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=dev/ttyS1", "pty,raw,echo=0,link=avm").inheritIO().start();
		for (int i = 0; i < 250 && !(avm.exists() && tty.exists()); i++) {
			Thread.sleep(20);
		}
		avmIn = new FileInputStream(avm);
		avmOut = new FileOutputStream(avm);
		comm = CommServiceThread.getInstance(app);
		assertEquals(CommServiceThread.COMM_SERVICE_START, comm.startCommunication());
	}

	@After
	public void tearDown() throws Exception {
		stop();
		avmIn.close();
		avmOut.close();
	}

	/** Ends the line: the reader thread ends once socat is gone. */
	void stop() throws Exception {
		comm.destroy();
		socat.destroy();
		socat.waitFor();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof ReceiveThread) {
				thread.join(5000);
			}
		}
	}

	/** Bytes, then their sum, as the library and the controller end what they send. */
	static byte[] sealed(int... values) {
		byte[] data = new byte[values.length + 1];
		for (int i = 0; i < values.length; i++) {
			data[i] = (byte) values[i];
			data[values.length] += data[i];
		}
		return data;
	}

	/** A controller frame: cmd, the header, the payload, zeros up to its length, then the sum. */
	static byte[] frame(int cmd, int length, int... payload) {
		int[] values = new int[length - 1];
		values[0] = cmd;
		values[1] = 0xEF;
		values[2] = 0xEE;
		values[3] = 0xFE;
		System.arraycopy(payload, 0, values, 4, payload.length);
		return sealed(values);
	}

	static byte[] ack(int cmd) {
		return new byte[] {(byte) cmd, 0, (byte) cmd};
	}

	void send(byte[] data) throws Exception {
		avmOut.write(data);
		avmOut.flush();
	}

	/** What the library sends the controller next, n bytes of it. */
	byte[] read(int n) throws Exception {
		byte[] data = new byte[n];
		long end = System.currentTimeMillis() + 5000;
		for (int got = 0; got < n;) {
			if (avmIn.available() > 0) {
				got += avmIn.read(data, got, n - got);
			} else if (System.currentTimeMillis() > end) {
				fail("the controller got " + got + " of " + n + " bytes");
			} else {
				Thread.sleep(5);
			}
		}
		return data;
	}

	void acked(byte[] frame) throws Exception {
		send(frame);
		assertArrayEquals(ack(frame[0]), read(3));
	}

	/** Sends a 0x76 poll, and returns the n bytes that the library answers with. */
	byte[] poll(int n, int... payload) throws Exception {
		send(frame(0x76, 16, payload));
		return read(n);
	}

	/** The controller's answer to a command that the library sent on a poll. */
	void answer(int code) throws Exception {
		send(new byte[] {0x76, (byte) code, 0x76});
	}

	void handshake() throws Exception {
		MainHandler.setSigned(false);
		acked(frame(0x78, 25, 0x12, 0x34, 0x12, 0x34, 0x56, 0x78));
		await(MainHandler::isSigned);
	}

	static void await(BooleanSupplier condition) throws Exception {
		assertTrue(Host.idleUntil(condition, 5000));
	}

	int count(String action) {
		return broadcasts(action).length;
	}

	Intent[] broadcasts(String action) {
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).toArray(Intent[]::new);
	}

	/** The clock that the library sent: its own, near now. */
	static void assertClock(byte[] sent) throws Exception {
		String clock = ByteUtils.bytesToDigits(ByteUtils.copyOfRange(sent, 0, 7));
		long skew = new SimpleDateFormat("yyyyMMddHHmmss").parse(clock).getTime() - System.currentTimeMillis();
		assertTrue(clock, Math.abs(skew) < 5000);
		assertSealed(sent);
	}

	static void assertSealed(byte[] sent) {
		byte sum = 0;
		for (int i = 0; i < sent.length - 1; i++) {
			sum += sent[i];
		}
		assertEquals(sum, sent[sent.length - 1]);
	}

	/** The line starts once and runs while the controller talks; a missing device is refused. */
	@Test
	public void lineStartsAndStops() throws Exception {
		assertEquals(CommServiceThread.COMM_SERVICE_START, comm.startCommunication());
		assertFalse(MainHandler.isAvmRunning());
		handshake();
		assertTrue(MainHandler.isAvmRunning());
		stop();
		assertFalse(MainHandler.isAvmRunning());

		Host.writeConfig(app, Host.ACTIVATE + "[comm]\ncommport = ttyS9\nbaudrate = 9600\n");
		assertEquals(MainHandler.LOAD_DATA_SUCCESS, MainHandler.load(app));
		assertEquals(CommServiceThread.ERROR_PERMISSION_REJECT, comm.startCommunication());
		assertFalse(new File("dev/ttyS9").exists());
	}

	/** On a line whose reads time out, a frame or an answer that pauses after a header byte or the header is read whole. */
	@Test
	public void pausesInFrames() throws Exception {
		// reads of dev/ttyS1 return -1 after 1 s of silence
		assertEquals(0, new ProcessBuilder("stty", "-F", "dev/ttyS1", "min", "0", "time", "10").inheritIO().start().waitFor());
		sendPaused(frame(0x7A, 22, 1), 1);
		assertArrayEquals(ack(0x7A), read(3));
		sendPaused(frame(0x7A, 22, 2), 4);
		assertArrayEquals(ack(0x7A), read(3));
		assertTrue(MainHandler.noticeAvmOutGoodsWithRoadInfo("0105"));
		poll(21);
		sendPaused(ack(0x76), 1);
		await(() -> MainHandler.getRtReFound() == 0);
	}

	/** Sends the first n bytes, then the rest once the library's read of the next ones has timed out. */
	void sendPaused(byte[] data, int n) throws Exception {
		send(ByteUtils.copyOfRange(data, 0, n));
		Thread.sleep(1500);
		send(ByteUtils.copyOfRange(data, n, data.length));
	}

	/** 0x78 signs in with the machine number and version; 0x75 then 0x76 finish the start. */
	@Test
	public void handshakeThenInitFinish() throws Exception {
		handshake();
		assertEquals("1234", MainHandler.getVMCVersion());
		assertEquals("12345678", MainHandler.getMachNo());
		assertEquals("12345678", MainHandler.mSharedPreferences.getString(MainHandler.AVM_NO, ""));
		acked(frame(0x75, 151, 1, 1));
		assertEquals(0, count(Avm.NOTICE_AVM_INIT_FINISH));
		assertArrayEquals(ack(0x76), poll(3));
		await(() -> count(Avm.NOTICE_AVM_INIT_FINISH) == 1);
	}

	/** Money goes out on a change, a selection once per protect time. */
	@Test
	public void moneyAndSelection() throws Exception {
		int[] selected = {0, 150, 0, 100, 0, 50, 1, 2, 0x15, 0, 100};
		assertArrayEquals(ack(0x76), poll(3, selected));
		await(() -> count(Avm.NOTICE_SELECT_GOODS) == 1);
		Intent money = broadcasts(Avm.NOTICE_RECEIVE_MONEY)[0];
		assertEquals(150, money.getIntExtra(Avm.INTENT_RECEIVE_TOTAL_MONEY, -1));
		assertEquals(100, money.getIntExtra(Avm.INTENT_RECEIVE_PAPER_MONEY, -1));
		assertEquals(50, money.getIntExtra(Avm.INTENT_RECEIVE_COIN_MONEY, -1));
		assertEquals("010215001000", MainHandler.getSelectInfo());

		assertArrayEquals(ack(0x76), poll(3, selected));
		assertArrayEquals(ack(0x76), poll(3));
		await(() -> count(Avm.NOTICE_RECEIVE_MONEY) == 2);
		assertEquals(1, count(Avm.NOTICE_SELECT_GOODS));
		assertEquals(0, broadcasts(Avm.NOTICE_RECEIVE_MONEY)[1].getIntExtra(Avm.INTENT_RECEIVE_TOTAL_MONEY, -1));
	}

	/** Stock, goods and prices of two boxes, and the queries on them. */
	@Test
	public void inventory() throws Exception {
		handshake();
		acked(frame(0x79, 60, 1, 0x02, 0, 0, 0, 0, 0, 5, 3, 0, 200));
		acked(frame(0x79, 60, 11));
		acked(frame(0x7E, 54, 1, 0x0A, 0x0B, 0x0C, 0xEE));
		acked(frame(0x7E, 54, 11, 0x0C));
		acked(frame(0x7F, 102, 1, 0, 150, 0, 200, 0, 100));
		acked(frame(0x7F, 102, 11, 1, 44));
		await(() -> MainHandler.getRoadPriceInfo().size() == 2);

		assertEquals("00A001500", MainHandler.getGoodsInfo(1, 1));
		assertEquals("10B002000", MainHandler.getGoodsInfo(1, 2));
		assertEquals("10C001000", MainHandler.getGoodsInfo(1, 3));
		assertEquals("00C003000", MainHandler.getGoodsInfo(11, 1));
		assertEquals("", MainHandler.getGoodsInfo(1, 49));
		assertEquals("00A00150005", MainHandler.getGoodsInfo2(1, 1));
		assertEquals("00101001500", MainHandler.getRoadInfo("0A"));
		assertEquals("01101003000", MainHandler.getRoadInfo("0C"));
		assertEquals("", MainHandler.getRoadInfo("0B"));
		assertEquals("01,11", MainHandler.getCurrentBoxInfo());
		assertEquals("101", MainHandler.getAvmBoxNum());
		assertTrue(MainHandler.getRoadStatusByBox(1).startsWith("005203000399"));
		assertEquals("-1", MainHandler.getRoadStatusByBox(2));
	}

	/** Configuration, sales history and the door. */
	@Test
	public void machineInfo() throws Exception {
		acked(frame(0x7A, 22, 1, 0x81, 0x02, 0x12, 0x34, 0x56, 0x78, 0x01, 0, 0, 0, 0x10, 0, 0x85, 0x05));
		int[] sales = new int[76];
		sales[2] = 5;
		sales[5] = 1;
		System.arraycopy(new int[] {0x20, 0x26, 0x12, 0x16, 0x12}, 0, sales, 69, 5);
		acked(frame(0x7B, 81, sales));
		acked(frame(0x7D, 15, 0x02));
		await(() -> count(Avm.NOTICE_DOOR_STATE) == 1);
		assertEquals("10000001" + "02" + "12345678" + "01" + "00" + "00001000" + "-05+05+00+00", MainHandler.getAVMConfigInfo(1));
		String sale = MainHandler.getSaleInfo();
		assertEquals(188, sale.length());
		assertTrue(sale, sale.startsWith("00000005" + "0000000256") && sale.endsWith("20261216120000"));
		assertTrue(MainHandler.isDoorOpen());

		acked(frame(0x7D, 15, 0, 0x01));
		await(() -> count(Avm.NOTICE_DOOR_STATE) == 2);
		assertFalse(MainHandler.isDoorOpen());
		acked(frame(0x7D, 15, 0, 0x03));
		await(() -> MainHandler.getMachRunInfo().startsWith("0000000000000011"));
		assertEquals(44, MainHandler.getMachRunInfo().length());
		assertEquals(2, count(Avm.NOTICE_DOOR_STATE));
	}

	/** Road sales by box and type, asked for and reset on polls. */
	@Test
	public void roadSales() throws Exception {
		handshake();
		// a poll before any 0x75 asks for the road sales
		assertArrayEquals(sealed(0x76, 8, 1, 0), poll(5));
		answer(0);
		acked(frame(0x75, 151, 1, 1, 0, 0, 1, 1, 2, 3));
		acked(frame(0x75, 151, 3, 1, 0, 0, 9));
		await(() -> MainHandler.getRoadSaleInfo().size() == 2);
		assertEquals(1, MainHandler.getRoadSaleByBoxAndType(1, 1)[0]);
		assertEquals(0x010203, MainHandler.getRoadSaleByBoxAndType(1, 1)[1]);
		assertNull(MainHandler.getRoadSaleByBoxAndType(1, 5));

		MainHandler.noticeAvmResetRoadSaleInfo();
		assertEquals(0, MainHandler.getRoadSaleByBoxAndType(1, 1)[1]);
		assertEquals(9, MainHandler.getRoadSaleByBoxAndType(1, 3)[0]);
		assertArrayEquals(sealed(0x76, 8, 2, 0), poll(5));
		answer(0);
		MainHandler.noticeAvmRequestRoadSaleInfo();
		assertTrue(MainHandler.getRoadSaleInfo().isEmpty());
		assertArrayEquals(sealed(0x76, 8, 1, 0), poll(5));
		answer(0);
		assertArrayEquals(ack(0x76), poll(3));
	}

	/** A vend by road and one by full parameters go out on polls; 0x7C brings the result. */
	@Test
	public void vend() throws Exception {
		assertTrue(MainHandler.noticeAvmOutGoodsWithRoadInfo("0105"));
		assertEquals("-1", MainHandler.getTranResult());
		byte[] sent = poll(21);
		assertEquals("01010500000050", ByteUtils.bytesToHex(ByteUtils.copyOfRange(sent, 0, 7)));
		assertTrue(ByteUtils.bytesToDigits(ByteUtils.copyOfRange(sent, 7, 10)).matches("([01]\\d|2[0-3])[0-5]\\d[0-5]\\d"));
		assertEquals("00000000000000000000", ByteUtils.bytesToHex(ByteUtils.copyOfRange(sent, 10, 20)));
		assertSealed(sent);
		answer(0);
		await(() -> MainHandler.getRtReFound() == 0);

		assertTrue(MainHandler.noticeAvmOutGoods("0221A0000015041", "123456"));
		assertArrayEquals(sealed(2, 2, 0x1A, 0, 0, 0x96, 0x41, 0x12, 0x34, 0x56, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), poll(21));
		answer(0x15);
		await(() -> MainHandler.getRtReFound() == -1);

		acked(frame(0x7C, 34, 1, 2, 0x1A, 0, 0, 150, 5, 0x0B, 0, 0x20, 0x26, 0x12, 0x16, 0, 0, 0, 0, 0, 0, 0x12, 0x34, 0x56));
		await(() -> count(Avm.NOTICE_OUT_GOODS) == 1);
		assertEquals("01021A0001500050B0" + "20261216000000000000" + "123456" + "00000000" + "0000000000", MainHandler.getTranResult());

		assertFalse(MainHandler.noticeAvmOutGoodsWithRoadInfo("105"));
		assertFalse(MainHandler.noticeAvmOutGoods("0105", "123456"));
		assertFalse(MainHandler.noticeAvmOutGoods("0231A0000015041", "123456"));
		// the refused vend queued nothing: the next vend goes out on the next poll
		assertTrue(MainHandler.noticeAvmOutGoodsWithRoadInfo("0105"));
		assertSealed(poll(21));
	}

	/** Run state, config, road and add-goods go out on polls, in that order, with their results. */
	@Test
	public void controllerSettings() throws Exception {
		assertFalse(MainHandler.noticeAvmConfig("0111234567810000010002645"));
		assertFalse(MainHandler.noticeAvmRunState(2));
		assertTrue(MainHandler.noticeAvmConfig("0111234567810000010001045"));
		assertTrue(MainHandler.setRoad("01021A0150"));
		assertTrue(MainHandler.setAddGoods("010203"));
		assertTrue(MainHandler.noticeAvmRunState(1));

		assertArrayEquals(sealed(0x76, 7, 1, 0), poll(5));
		answer(0);
		assertArrayEquals(sealed(1, 0, 1, 0x12, 0x34, 0x56, 0x78, 1, 0, 0, 0, 0x10, 0, 0x0A, 0x2D), poll(16));
		answer(0);
		await(() -> MainHandler.getConfigResult() == 0);
		assertArrayEquals(sealed(1, 2, 0x1A, 0, 0x96, 0, 0), poll(8));
		answer(0x15);
		await(() -> MainHandler.getRtSetRoad() == -1);
		assertArrayEquals(sealed(1, 2, 3, 0, 0), poll(6));
		answer(0);
		await(() -> MainHandler.getRtAddGoods() == 0);
		assertArrayEquals(ack(0x76), poll(3));
	}

	/** The first poll sets the controller's clock, and setAvmTime asks for it again. */
	@Test
	public void clock() throws Exception {
		MainHandler.isSetTime = true;
		assertClock(poll(8));
		answer(0);
		assertArrayEquals(ack(0x76), poll(3));
		MainHandler.setAvmTime("20261216120000");
		// sent in place of the board's clock while that is unset (1970)
		assertEquals("20261216120000", MainHandler.mCurrentTime);
		assertClock(poll(8));
		answer(0);
		assertArrayEquals(ack(0x76), poll(3));
	}

	/** A bad checksum has no ack, a bad header disconnects, two 0x78 in a row are an error. */
	@Test
	public void badFrames() throws Exception {
		handshake();
		byte[] bad = frame(0x7D, 15, 1);
		bad[14]++;
		send(bad);
		acked(frame(0x7A, 22, 2));
		send(new byte[] {0x76, 0, 0, 0});
		await(() -> !MainHandler.isAvmRunning());
		handshake();
		assertEquals(0, count(Avm.NOTICE_AVM_ERROR));
		handshake();
		await(() -> count(Avm.NOTICE_AVM_ERROR) == 1);
	}

	/** A line that stays silent for 15 s is not connected. */
	@Test
	public void silentLineDisconnects() throws Exception {
		handshake();
		assertTrue(Host.idleUntil(() -> count(Avm.NOTICE_AVM_DISCONNECT) > 0, 25000));
		assertFalse(MainHandler.isAvmRunning());
	}

	/** Dated debug logs, written only with debug on; old ones removed. */
	@Test
	public void debugLogs() throws Exception {
		File logDir = new File(Host.appDir(app), "log");
		File old = new File(logDir, "comm_debug" + LocalDate.now().minusDays(8) + ".txt");
		File recent = new File(logDir, "comm_debug" + LocalDate.now().minusDays(3) + ".txt");
		assertTrue(old.createNewFile() && recent.createNewFile());
		assertEquals(CommServiceThread.COMM_SERVICE_START, comm.startCommunication());
		assertFalse(old.exists());
		assertTrue(recent.exists());

		handshake();
		File today = new File(logDir, "comm_debug" + LocalDate.now() + ".txt");
		assertTrue(new String(Files.readAllBytes(today.toPath())).contains("78: 78EFEEFE"));
		Host.writeConfig(app, Host.SERIAL);
		assertEquals(MainHandler.LOAD_DATA_SUCCESS, MainHandler.load(app));
		acked(frame(0x7A, 22, 3));
		assertFalse(new String(Files.readAllBytes(today.toPath())).contains("7AEFEEFE"));
	}
}
