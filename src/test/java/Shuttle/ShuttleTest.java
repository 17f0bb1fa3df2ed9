/*
 * Runs the example MIDlet headless in MicroEmulator, with SmsNetwork serving sms connections, and
 * drives the payment library through it. Each test starts newShuttle on its own Caller thread and
 * presses keys on the shared display. It reads _ClientPay's private static fields through
 * reflection and paints the payment screen into a recording Graphics to see its strings. display,
 * midlet and game are set once in start(). SmsNetwork's mode and delivered list are reset before
 * each test. RMS stores last across tests, so each test uses store names of its own.
 */
package Shuttle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.TextMessage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import sms.SmsNetwork;

/** What the library does for a game, run in MicroEmulator with the example MIDlet and the SMS network's stand-in. */
public class ShuttleTest {
	private static final String INDEX = "/index.class_", PAY = "/pay_one.txt";
	/**
	 * These are the default soft key codes. The setLeftAndRight test puts them back when it ends.
	 */
	private static final int LEFT = -6, RIGHT = -7;
	private static DisplayAccess display;
	private static MIDlet midlet;
	private static Displayable game;

	/** Starts the example, whose own newShuttle call shows the payment screen; the right soft key leaves it. */
	@BeforeClass
	public static void start() throws Exception {
		Headless.main(new String[]{"--usesystemclassloader", "--impl", "sms.SmsNetwork", "game.GameMIDlet"});
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		midlet = MIDletBridge.getCurrentMIDlet();
		// The example's own newShuttle call opens the payment screen. The right soft key leaves
		// it. Waiting for "4" makes sure that call has returned before any test starts its own
		// call.
		waitUntil(() -> display.getCurrent() instanceof _ClientPay);
		key(RIGHT);
		waitUntil(() -> display.getCurrent() instanceof Form);
		game = display.getCurrent();
		final StringItem shown = (StringItem)((Form)game).get(0);
		waitUntil(() -> "4".equals(shown.getText()));
	}

	@Before
	public void unpaid() {
		// Every test starts unpaid with no delivered messages. A test that needs delivery or
		// refusal sets that mode itself.
		SmsNetwork.setMode(SmsNetwork.UNPAID);
		SmsNetwork.delivered.removeAllElements();
	}

	@Test
	public void payOnceSendsEachMessageAndIsKept() throws Exception {
		SmsNetwork.setMode(SmsNetwork.DELIVER);
		Caller c = call(_ClientPay.PAY_ONE, "once", INDEX, PAY);
		// pay_one.txt asks for 2 messages, and store "once" has none sent yet.
		assertTrue(screen().contains("|需发送短信：2条|已发送短信：0条|"));
		assertTrue(((String)get("payInforCon")).contains("激活需发送短信2条,您已发送0条"));
		assertTrue(((String)get("tariffCon")).contains("信息费1元,共计2元"));
		key(LEFT);
		// Sending happens after the key press, so the test waits for the state to change.
		waitState(_ClientPay.CP_SEND_SUCCESS);
		assertEquals(2, SmsNetwork.delivered.size());
		for (int i = 0; i < 2; i++) {
			TextMessage m = (TextMessage)SmsNetwork.delivered.elementAt(i);
			assertEquals("sms://12345", m.getAddress());
			assertEquals("AB", m.getPayloadText());
		}
		assertTrue(screen().contains("发送成功!"));
		// Key '0' on the success screen ends the call with 3 and brings back the game screen.
		key('0');
		assertEquals(3, c.result());
		assertSame(game, display.getCurrent());
		// The kept state marks "once" as paid, so a second call returns -1 without showing a
		// screen.
		assertEquals(-1, call(_ClientPay.PAY_ONE, "once", INDEX, PAY).result());
	}

	@Test
	public void failRefusalAndBrokenIndexShowTheirScreensAndLeaveReturns4() throws Exception {
		// In UNPAID mode send throws IOException, so sendMessage returns 1 and the state becomes
		// CP_SEND_FAIL.
		Caller c = call(_ClientPay.PAY_ONE, "leave", INDEX, PAY);
		key(LEFT);
		waitState(_ClientPay.CP_SEND_FAIL);
		assertTrue(screen().contains("发送失败"));
		key(RIGHT);
		assertEquals(_ClientPay.CP_CLEW_MENU, state());
		// REFUSE throws SecurityException, so sendMessage returns 2 and the state becomes
		// CP_SEND_CANCEL.
		SmsNetwork.setMode(SmsNetwork.REFUSE);
		key(LEFT);
		waitState(_ClientPay.CP_SEND_CANCEL);
		assertTrue(screen().contains("用户取消发送"));
		// The first right press goes back to the menu and the second leaves, which returns 4.
		key(RIGHT);
		key(RIGHT);
		assertEquals(4, c.result());
		assertSame(game, display.getCurrent());

		// With an index whose port or instruction does not decode, the left key shows the error
		// state, and nothing is sent.
		c = call(_ClientPay.PAY_ONE, "broken", "/broken.class_", PAY);
		key(LEFT);
		assertEquals(_ClientPay.CP_DICTATE_PORT_ERROR, state());
		assertTrue(screen().contains("指令或端口错误"));
		key(RIGHT);
		assertEquals(_ClientPay.CP_CLEW_MENU, state());
		key(RIGHT);
		assertEquals(4, c.result());
		assertEquals(0, SmsNetwork.delivered.size());
	}

	@Test
	public void propsStartOverAfterEachPurchase() throws Exception {
		SmsNetwork.setMode(SmsNetwork.DELIVER);
		// Props purchases keep no paid state. Each one starts at 0 sent, while delivered keeps
		// growing by 2: 2, then 4.
		for (int purchase = 1; purchase <= 2; purchase++) {
			Caller c = call(_ClientPay.PAY_PROPS, "props", INDEX, PAY);
			assertTrue(screen().contains("已发送短信：0条"));
			key(LEFT);
			waitState(_ClientPay.CP_SEND_SUCCESS);
			assertEquals(2 * purchase, SmsNetwork.delivered.size());
			key('0');
			assertEquals(3, c.result());
			// The props store is deleted after a purchase, and readDataFromRMS returns null once
			// it is gone.
			waitUntil(() -> IsSMSPay.readDataFromRMS("props") == null);
		}
	}

	@Test
	public void longPayTextScrollsAndSendsOnlyAtTheBottom() throws Exception {
		Caller c = call(_ClientPay.PAY_ONE, "scroll", INDEX, "/long_pay.txt");
		String menu = screen();
		// Until the bottom is reached, the left key is labelled 下移 (move down) instead of 发送
		// (send).
		assertTrue(menu, menu.contains("|下移|") && menu.contains("|上/下|") && !menu.contains("|发送|"));
		// Key '8' scrolls down 25 pixels and key '2' scrolls back up.
		key('8');
		assertEquals(-25, field("scrollY"));
		key('2');
		assertEquals(0, field("scrollY"));
		int presses = 0;
		while (screen().contains("|下移|")) {
			key(LEFT);
			assertEquals(_ClientPay.CP_CLEW_MENU, state());
			presses++;
		}
		assertTrue(presses > 1);
		assertTrue(screen().contains("|发送|"));
		// At the bottom, scrollY equals showHeight minus totalHeight.
		assertEquals(field("showHeight"), field("totalHeight") + field("scrollY"));
		key(LEFT);
		waitState(_ClientPay.CP_SEND_FAIL);
		key(RIGHT);
		key(RIGHT);
		assertEquals(4, c.result());
	}

	@Test
	public void setPayStateRecordsAPaymentMadeElsewhere() throws Exception {
		// A stored state of 2 equals the 2 messages needed, so the call returns -1 at once. A
		// state of 1 leaves one message to send.
		_Shuttle.setPayState("paid", (byte)2);
		assertEquals(-1, call(_ClientPay.PAY_ONE, "paid", INDEX, PAY).result());
		_Shuttle.setPayState("half", (byte)1);
		SmsNetwork.setMode(SmsNetwork.DELIVER);
		Caller c = call(_ClientPay.PAY_ONE, "half", INDEX, PAY);
		assertTrue(screen().contains("已发送短信：1条"));
		key(LEFT);
		waitState(_ClientPay.CP_SEND_SUCCESS);
		assertEquals(1, SmsNetwork.delivered.size());
		key('0');
		assertEquals(3, c.result());
	}

	@Test
	public void setLeftAndRightTakesOtherSoftKeyCodes() throws Exception {
		// After the remap, -6 no longer sends, -21 sends and -22 goes back or leaves. The finally
		// block restores -6 and -7 for the other tests.
		_Shuttle.setLeftAndRight((byte)-21, (byte)-22);
		try {
			Caller c = call(_ClientPay.PAY_ONE, "keys", INDEX, PAY);
			key(LEFT);
			assertEquals(_ClientPay.CP_CLEW_MENU, state());
			key(-21);
			waitState(_ClientPay.CP_SEND_FAIL);
			key(-22);
			key(-22);
			assertEquals(4, c.result());
		} finally {
			_Shuttle.setLeftAndRight((byte)LEFT, (byte)RIGHT);
		}
	}

	@Test
	public void trialRunsOutAfterItsTimeAndIsSaved() throws Exception {
		// With "1" stored in "time", checkPayTime turns true only after at least 1000 ms, and then
		// the store holds "0".
		IsSMSPay.saveDataToRMS("time", "1".getBytes());
		_ClientPay.readConsumeTime();
		String name = _ClientPay.getSaveName();
		long start = System.currentTimeMillis();
		_ClientPay.checkPayKey(0, "trial");
		assertEquals(name, _ClientPay.getSaveName());
		while (!_ClientPay.checkPayTime()) {
			Thread.sleep(10);
		}
		assertTrue(System.currentTimeMillis() - start >= 1000);
		DataInputStream saved = IsSMSPay.readDataFromRMS("time");
		// The stream wraps a byte array, so available() gives the whole record.
		byte[] text = new byte[saved.available()];
		saved.readFully(text);
		assertEquals("0", new String(text));
		_Shuttle.setPayState("trial", (byte)1);
		_ClientPay.checkPayKey(0, "trial");
		assertEquals("trial", _ClientPay.getSaveName());
		assertEquals(1, field("sentCount"));
	}

	@Test
	public void initLoadsTheShippedPayPointAndKeepsStoresOffTheSunEmulator() throws Exception {
		_Shuttle.setPayState("kept", (byte)1);
		_ClientPay.setPayMode(_ClientPay.PAY_PROPS, "init", "/broken.class_", "/long_pay.txt");
		// init runs with microedition.platform cleared. The finally block restores it so later
		// tests see the original value.
		String platform = System.clearProperty("microedition.platform");
		try {
			_ClientPay.init();
		} finally {
			if (platform != null) System.setProperty("microedition.platform", platform);
		}
		// init replaces the props mode, broken index and long text from setPayMode with the
		// one-pay point from the packaged resources. The "kept" store survives it.
		assertEquals(_ClientPay.PAY_ONE, field("payMode"));
		assertFalse(IsSMSPay.checkPort("密文不对,请更正"));
		String menu = screen();
		assertTrue(menu, menu.contains("|需发送短信：2条|") && !menu.contains("|下移|"));
		assertTrue(((String)get("payInforCon")).contains("激活需发送短信2条"));
		assertEquals(1, IsSMSPay.getPayState("kept"));
	}

	@Test
	public void decodeReadsTheShippedIndexAndRejectsABrokenLine() {
		// A width of 1000 keeps each index line whole. The lines decode to port, instruction,
		// message count and fee.
		String[] lines = Util.cutMoreLines(Util.loadText(INDEX), 1000, Font.getDefaultFont());
		assertEquals("12345", _ClientPay.decode(lines[0]));
		assertEquals("AB", _ClientPay.decode(lines[1]));
		assertEquals("2", _ClientPay.decode(lines[2]));
		assertEquals("1", _ClientPay.decode(lines[3]));
		assertEquals("密文不对,请更正", _ClientPay.decode("x"));
	}

	@Test
	public void drawTextWrapsAWideText() {
		Text g = new Text();
		g.setFont(Font.getDefaultFont());
		String text = "文字居中显示并且自动换行";
		// A width of 60 forces wrapping. Joining the drawn strings gives back the text, so no
		// character is lost.
		_ClientPay.drawText(g, text, 60);
		assertTrue(g.drawn.toString(), g.rows > 1);
		assertEquals(text, g.drawn.toString().replace("|", ""));
	}

	// ------------------------------------------------ helpers

	/** Calls newShuttle on a thread of its own, as a game does. */
	private static final class Caller extends Thread {
		private final byte mode;
		private final String name, index, clew;
		/**
		 * Written by the Caller thread and polled by the test thread in call().
		 */
		private volatile Byte result;

		Caller(byte mode, String name, String index, String clew) {
			this.mode = mode;
			this.name = name;
			this.index = index;
			this.clew = clew;
		}

		public void run() {
			result = Byte.valueOf(_Shuttle.newShuttle(midlet, game, mode, name, index, clew));
		}

		byte result() throws Exception {
			// Waits up to 5 s, then flushes so the display events queued as newShuttle returns are
			// handled before the result is checked.
			join(5000);
			flush();
			return result.byteValue();
		}
	}

	/** Starts a call and waits until it has returned or shows the payment screen. */
	private static Caller call(byte mode, String name, String index, String clew) throws Exception {
		final Caller c = new Caller(mode, name, index, clew);
		c.start();
		// Either condition ends the wait, because a paid name returns without showing a screen.
		waitUntil(() -> c.result != null || display.getCurrent() instanceof _ClientPay);
		return c;
	}

	/** Presses a key and waits until the display's events before it are handled. */
	private static void key(int code) throws Exception {
		display.keyPressed(code);
		flush();
	}

	private static void flush() throws Exception {
		final CountDownLatch handled = new CountDownLatch(1);
		// callSerially runs after the events queued before it. If the event thread stalls, the 5 s
		// wait fails the test.
		display.getDisplay().callSerially(handled::countDown);
		assertTrue(handled.await(5, TimeUnit.SECONDS));
	}

	/** The strings the payment screen draws now, each between '|'. */
	private static String screen() throws Exception {
		Text g = new Text();
		((_ClientPay)get("instance")).paint(g);
		return g.drawn.toString();
	}

	private static Object get(String name) throws Exception {
		// f.get(null) reads a static field, so only _ClientPay's static fields can be read this
		// way.
		Field f = _ClientPay.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	private static int field(String name) throws Exception {
		// Casting to Number lets byte, short and int fields all be read as int.
		return ((Number)get(name)).intValue();
	}

	private static byte state() throws Exception {
		return (byte)field("currentState");
	}

	private static void waitState(final byte s) throws Exception {
		waitUntil(() -> state() == s);
	}

	private static void waitUntil(Callable<Boolean> done) throws Exception {
		// Polls every 10 ms and fails with "timed out" after 5 s.
		long end = System.currentTimeMillis() + 5000;
		while (!done.call().booleanValue()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Graphics that keeps the strings drawn, each between '|', and the rows they stand on, and draws nothing. */
	private static final class Text extends Graphics {
		/**
		 * The leading '|' puts '|' on both sides of each string, so contains("|发送|") matches only
		 * a whole drawn string.
		 */
		final StringBuffer drawn = new StringBuffer("|");
		/**
		 * rows counts each change of y. MIN_VALUE makes the first string start a row.
		 */
		int rows, lastY = Integer.MIN_VALUE;
		private Font font;

		public void drawString(String s, int x, int y, int anchor) {
			drawn.append(s).append('|');
			if (y != lastY) {
				rows++;
				lastY = y;
			}
		}

		public void setFont(Font font) {
			this.font = font;
		}

		public Font getFont() {
			return font;
		}

		public void setColor(int rgb) {
		}

		public void fillRect(int x, int y, int w, int h) {
		}

		public void drawRect(int x, int y, int w, int h) {
		}
	}
}
