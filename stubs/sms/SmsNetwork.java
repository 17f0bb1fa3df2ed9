/*
 * Stand-in for the SMS network, the billing service that a phone's premium SMS goes through. It is not rebuilt here:
 * this plain stand-in only lets the library's code run in MicroEmulator, given to it as `--impl sms.SmsNetwork`.
 * It serves `sms://` connections that make TextMessages. It answers unpaid: send throws IOException. Only a test's
 * own call to setMode may set it to deliver (each delivered message is kept for the test to read) or to refuse with
 * SecurityException, as a phone does when its user declines to let the game send.
 */
package sms;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class SmsNetwork implements ImplementationInitialization {
	public static final int UNPAID = 0, DELIVER = 1, REFUSE = 2;
	private static int mode = UNPAID;
	/** The TextMessages delivered, in order. */
	public static final Vector delivered = new Vector();

	public static void setMode(int newMode) {
		mode = newMode;
	}

	public void registerImplementation(Map parameters) {
		ImplFactory.registerGCF("sms", new ConnectorAdapter() {
			public Connection open(String name, int access, boolean timeouts) {
				return new Conn(name);
			}
		});
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	private static class Conn implements MessageConnection {
		private final String address;

		Conn(String address) {
			this.address = address;
		}

		public Message newMessage(String type) {
			return newMessage(type, address);
		}

		/**
		 * The type is ignored and a TextMessage always comes back, unlike WMA, which gives a
		 * BinaryMessage for BINARY_MESSAGE and throws on an unknown type.
		 */
		public Message newMessage(String type, String address) {
			Text text = new Text();
			text.setAddress(address);
			return text;
		}

		public void send(Message msg) throws IOException {
			if (mode == REFUSE) {
				throw new SecurityException("the user declined to send");
			}
			if (mode != DELIVER) {
				throw new IOException("unpaid");
			}
			delivered.addElement(msg);
		}

		public int numberOfSegments(Message msg) {
			return 1;
		}

		public Message receive() throws IOException {
			throw new IOException("receiving is not served");
		}

		public void setMessageListener(MessageListener listener) {
		}

		public void close() {
		}
	}

	private static class Text implements TextMessage {
		private String address, text;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}

		public Date getTimestamp() {
			return null;
		}
	}
}
