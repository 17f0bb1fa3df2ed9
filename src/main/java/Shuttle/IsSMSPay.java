/*
 * Holds an SMS port and message text in shared static fields, sends that text to that port over a
 * Wireless Messaging connection, and keeps small pay states in RMS. setPortDictate must run before
 * checkPort, checkDictate or sendMessage, which all read those fields. Each RMS store name holds
 * one record: saveDataToRMS writes it, readDataFromRMS hands it back as a stream, and savePayState
 * and getPayState wrap these for a single byte.
 */
package Shuttle;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 短信支付:保存端口和指令,发送短信,在RMS中保存支付状态
 */
public final class IsSMSPay {
	/**
	 * Set together by setPortDictate and read by every later check and send.
	 */
	private static String port	  = null;
	private static String dictate = null;

	public static final void setPortDictate(String port, String dictate) {
		IsSMSPay.port	 = port;
		IsSMSPay.dictate = dictate;
	}
	//------------------------------------------------
	/**端口等于s时返回true*/
	public static final boolean checkPort(String s) {
		return port.equals(s);
	}
	/**指令等于s时返回true*/
	public static final boolean checkDictate(String s) {
		return dictate.equals(s);
	}
	//------------------------------------------------
	/**发送一条短信:0 发送成功,1 发送失败,2 用户取消*/
	public static final byte sendMessage() {
		MessageConnection conn = null;
		try {
			conn = (MessageConnection)Connector.open("sms://" + port);
			TextMessage msg = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
			msg.setPayloadText(dictate);
			conn.send(msg);
			// The finally block still closes the connection after this return.
			return 0;
		} catch (SecurityException e) {
			// The platform throws SecurityException when sending is not allowed, and that is
			// reported as a user cancel. This catch must come before the generic Exception catch,
			// which would otherwise take it and report a failure.
			return 2;
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		} finally {
			if(conn != null){
				try {
					conn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	//------------------------------------------------
	public static final void savePayState(String name, byte state) {
		// The state is stored as a one-byte record, which getPayState reads back with readByte.
		saveDataToRMS(name, new byte[]{state});
	}
	/**没有记录时返回0*/
	public static final byte getPayState(String name) {
		DataInputStream dis = readDataFromRMS(name);
		try {
			// An empty record makes readByte throw EOFException, an IOException, so it also yields
			// 0.
			return dis == null ? 0 : dis.readByte();
		} catch (IOException e) {
			return 0;
		}
	}
	//------------------------------------------------
	/**每个记录仓库只保存一条记录*/
	public static final void saveDataToRMS(String name, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			// In a new store the first added record gets ID 1, so every later save overwrites that
			// same record and the store keeps one record.
			if(rs.getNumRecords() == 0){
				rs.addRecord(data, 0, data.length);
			}else {
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}
	/**没有记录仓库时返回null*/
	public static final DataInputStream readDataFromRMS(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			// A store that exists but has no record 1 throws InvalidRecordIDException, a
			// RecordStoreException, so it also returns null.
			byte[] data = rs.getRecord(1);
			rs.closeRecordStore();
			return new DataInputStream(new ByteArrayInputStream(data));
		} catch (RecordStoreException e) {
			return null;
		}
	}
	//------------------------------------------------
	public static final void deleteRecordStore(String name) {
		try {
			// A store that does not exist raises RecordStoreNotFoundException, which is printed
			// and otherwise ignored.
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}
}
