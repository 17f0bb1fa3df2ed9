/*
 * Static payment entry for a MIDlet: newShuttle sets the pay mode and returns -1 at once if
 * payment is already recorded. Otherwise it shows the payment screen and blocks until setState
 * stores a value other than -1 and wakeup notifies the shared lock.
 */
package Shuttle;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * 购买Shuttle类，提供静态的支付入口
 */
public final class _Shuttle {
    static private MIDlet midlet = null;
    static private Displayable dis = null;
    /**
     * One payment screen, created once and shown by every call.
     */
    static private _ClientPay cp = new _ClientPay();
    static private _Shuttle instance = new _Shuttle();
    /**
     * -1 means no result yet, and newShuttle keeps waiting while it holds.
     */
    static private byte state = -1;// 默认状态为支付点未知


    public static final byte newShuttle(MIDlet midlet, Displayable dis, byte payMode, String tel, String code_or_keyChar, String url) {
        // Clears an earlier call's result so this call's wait does not end at once.
        state = -1; // 复位为未知状态
        _ClientPay.setPayMode(payMode, tel, code_or_keyChar, url);
        boolean isOK = _ClientPay.checkPayState();
        if (isOK == true) {
            return -1;// 已经支付完毕
        } else {
            _Shuttle.midlet = midlet;
            _Shuttle.dis = dis;
            Display.getDisplay(midlet).setCurrent(cp);
            try {
                // 阻塞等待支付界面设置结果并唤醒
                while (state == -1) {
                    synchronized (instance) {
                        instance.wait();
                    }
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            // If the wait is interrupted, this can still be -1.
            return state;
        }
    }

    public static final void setPayState(String payTelCode, byte succ_fail) {
        IsSMSPay.savePayState(payTelCode, succ_fail);
    }

    public static final void setLeftAndRight(byte left, byte right) {
        _ClientPay.KEY_LEFTSOFT = left;
        _ClientPay.KEY_RIGHTSOFT = right;
    }

    /**
     * Call before wakeup, or the waiter sees -1 and waits again.
     */
    public static final void setState(int s) {
        state = (byte) s;
    }

    public static final void revert() {
        Display.getDisplay(midlet).setCurrent(dis);// 恢复原Displayable
        // A second revert would then show the payment screen.
        dis = cp; // 除去原Dis
    }

    public static final void wakeup() {
        synchronized (instance) {
            instance.notifyAll();
        }
    }
}
