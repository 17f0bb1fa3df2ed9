/*
 * The example: a MIDlet that plays the game's part. It shows a game screen, asks the library for the pay point
 * on a thread of its own (newShuttle blocks until the payment screen hands back a result) and shows the value
 * that newShuttle returned on the game screen.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import Shuttle._ClientPay;
import Shuttle._Shuttle;

public class GameMIDlet extends MIDlet implements Runnable {
	private final Form screen = new Form("Game");
	private final StringItem result = new StringItem("newShuttle: ", "...");

	public GameMIDlet() {
		screen.append(result);
	}

	protected void startApp() {
		Display.getDisplay(this).setCurrent(screen);
		// newShuttle blocks until the payment screen hands back a result, so it runs on its own
		// thread rather than holding startApp.
		new Thread(this).start();
	}

	public void run() {
		byte r = _Shuttle.newShuttle(this, screen, _ClientPay.PAY_ONE, "OnePay", "/index.class_", "/pay_one.txt");
		// MIDP screen items may be updated from any thread, so the worker thread sets the text
		// directly.
		result.setText(String.valueOf(r));
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
