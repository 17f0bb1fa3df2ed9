/*
 * Shows a pay-by-SMS screen on a full-screen canvas and drives the sending of a fixed number of
 * billing messages. init or setPayMode loads an encoded index resource holding the port, command,
 * message count and per-message cost, plus a prompt text template. paint and keyPressed both
 * dispatch on the shared static currentState. When the user confirms, isSendSms checks the port
 * and command through IsSMSPay and starts run on a new thread, which sends one message, saves the
 * sent count under saveName and starts itself again until the count is reached or a send fails or
 * is cancelled. A separate trial countdown runs while checkPayTime is polled. All state is static,
 * so the constructor must run before anything that repaints or starts a thread.
 */
package Shuttle;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class _ClientPay extends Canvas implements Runnable {
	public final static byte CP_CLEW_MENU 		 = 1;		//并不是代表连续就会发送,发不发送由isSendSms方法决定
	public final static byte CP_SENDING			 = 2;
	public final static byte CP_SEND_SUCCESS 	 = 3;
	public final static byte CP_SEND_FAIL 		 = 4;
	public final static byte CP_SEND_CANCEL		 = 5;
	public final static byte CP_DICTATE_PORT_ERROR   = 6;
	private static byte currentState				 = CP_CLEW_MENU;
	//-----------------------------------------------------支付模式
	private static byte needSendCount = 0;
	/**
	 * Messages already sent for saveName, taken from the stored pay state by checkPayState and
	 * raised by one in run after each successful send.
	 */
	private static byte sentCount 	  = 0;
	/**
	 * Cost of one message, decoded from the index file; being a byte, decoded values above 127
	 * wrap to negative.
	 */
	private static byte eachCost	  = 0;
	/**
	 * needSendCount times eachCost; it is recomputed in loadFile and before each re-parse in
	 * menuClewPay.
	 */
	private static int totalCost	  = 0;
	/**
	 * When true, the next menuClewPay paint re-parses strClewWords and re-wraps both text blocks;
	 * run and loadFile set it so that changed counts show up.
	 */
	private static boolean updateClewWords = true;
	/**
	 * Raw prompt template loaded from the clew resource; parsePayClew fills its NSC, StC, EC and
	 * TC tokens.
	 */
	private static String strClewWords  = null;
	private static String[] payInforConCut = null;
	/**一个资费的时候,保存的名称是固定的,只有多个资费包时才动态改变这个量*/
	private static String saveName			= "OnePay";
	//------------------------------------------------------试玩模式,可以根据时间来计费
	private final static byte PAY_NONE						= -1;
	public final static byte PAY_ONE						= 0;
	public final static byte PAY_PROPS						= 1;
	
	/**
	 * PAY_ONE or PAY_PROPS once set; run deletes the saveName record store after the last message
	 * only in PAY_PROPS.
	 */
	private static byte payMode = PAY_NONE;
	/**
	 * Seconds of trial left; checkPayTime lowers it by one per elapsed second and readConsumeTime
	 * can replace it from storage.
	 */
	private static int isConsumeTime				= 60;	//初始时间为60秒
	//--------------------------------------------------------加载内容所需要的变量
	private static String preIndex = "",preClew = "";
	//----------------------------------------------------------------对象及GUI变量
	public static int SCREEN_W;
	public static int SCREEN_H;
	/**
	 * Set by the constructor; render, isSendSms, run and keyClewPay all use it, so it must exist
	 * before any of them.
	 */
	private static _ClientPay instance  = null;
	private static final String PayInfor = "支付信息";
	private static final String Tariff	 = "资费说明";
	/**
	 * Text between the first '[' and ']' of the parsed template.
	 */
	private static String payInforCon 	= null;		//info内容
	private static String tariffCon 	= null;		//资费内容
	/**
	 * tariffCon wrapped to the screen width minus two indents.
	 */
	private static String[] tariffConCut= null;
	private static final Font boldFont  = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL);
	private static final Font plainFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	private static final int B_FontHei 	 = boldFont.getHeight();
	private static final int P_FontHei	 = plainFont.getHeight();
	/**
	 * Row heights leave 2 pixels of spacing beside the font height.
	 */
	private static final int B_HeiOfRow  = B_FontHei + 2;
	private static final int P_HeiOfRow  = P_FontHei + 2;
	private static final byte indent	 = 5;
	
	/**
	 * Raw key codes of the left and right soft keys, compared directly with keyCode rather than
	 * through game actions.
	 */
	public static byte KEY_LEFTSOFT =  -6;
	public static byte KEY_RIGHTSOFT=  -7;
	//---------------------------------------构造器
	public _ClientPay() {
		// Screen size is read after full-screen mode is set, so SCREEN_W and SCREEN_H cover the
		// whole display.
		setFullScreenMode(true);
		instance 	= this;
		SCREEN_W    = getWidth();
		SCREEN_H 	= getHeight();
	}
	
	/**
	 * Default setup: clears storage on the emulator, loads the single-charge resources and selects
	 * PAY_ONE.
	 */
	public static final void init()	{
		deleteAllRMS();
		loadFile("/index.class_","/pay_one.txt");
		payMode=PAY_ONE;		
		
	}
	
	/**
	 * Acts only when microedition.platform equals the Sun toolkit emulator string; there every
	 * record store is deleted. A failed delete is printed and the loop goes on to the next store.
	 */
	public static final void deleteAllRMS() {
		String platform  = System.getProperty("microedition.platform");
		if("SunMicrosystems_wtk".equals(platform)){
			String[] recordStores = RecordStore.listRecordStores();
			if(recordStores == null){
				return;
			}
			for(int i = 0;i < recordStores.length;i++){
				try {
					RecordStore.deleteRecordStore(recordStores[i]);					
					System.out.println(recordStores[i]+"记录已被删除");
				} catch (RecordStoreNotFoundException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			}
			return;
		}
	}
		
	/**
	 * The index resource is split into lines, and the first four are decoded as port, command,
	 * message count and per-message cost; fewer than four lines throws
	 * ArrayIndexOutOfBoundsException. Reloading is skipped when the same index reference is passed
	 * again.
	 */
	private static final void loadFile(String index,String clew) {
		if(preIndex!=index){
			preIndex=index;
			String content = Util.loadText(index);
			String contentIndex=content;
			
			String[] divides=Util.cutMoreLines(contentIndex,1000,Font.getDefaultFont());
			String port = decode(divides[0]);
			String dictate = decode(divides[1]);
			System.out.println("PORT = "+port+" DICTATE = "+dictate);
			// A decoded value that is not an integer throws NumberFormatException here, and the
			// cast keeps only the low byte.
			needSendCount = (byte)Integer.parseInt(decode(divides[2]));
			eachCost      = (byte)Integer.parseInt(decode(divides[3]));
			System.out.println("needSendCount = "+needSendCount+" eachCost = "+eachCost);
			IsSMSPay.setPortDictate(port,dictate);
			totalCost     = needSendCount*eachCost;
		}
		if(preClew==clew){
			return;
		}		
		// Only the prompt text is loaded here; parsing waits for the next menu paint because it
		// needs the current counts and the screen width.
		strClewWords = Util.loadText(clew);
		updateClewWords	= true;
	}
	//------------------------------------------------
	//------------------------------------------------
	/**
	 * @param mode		谁用控制该游戏的支付模式
	 * @param sName		存储名称
	 * @param urlClew	资费文本文件路劲:三个参数意义 充值用的端口和指令 发送数目 资费 支付 状态文本
	 */
	public static final void setPayMode(byte mode,String sName,String index,String urlClew) {
		// Both checks compare references, so the same mode with an equal but distinct name string
		// still reloads.
		if(payMode == mode && saveName == sName){
			return;
		}
		payMode = mode;
		saveName= sName;
		loadFile(index,urlClew);
		// Scroll state is reset so the new text starts at the top.
		initClewPay();
	}
	//------------------------------------------------
	/**已发送条数达到需要发送的条数时返回true,否则记录已发送条数*/
	public static final boolean checkPayState() {
		// If needSendCount is 0, any stored state satisfies the check, so the result is true.
		byte state = IsSMSPay.getPayState(saveName);
		if(state >= needSendCount){
			return true;
		}else {
			// Keeping the stored count lets the menu show it and lets run continue counting from
			// it instead of from zero.
			sentCount = state;
			return false;
		}
	}
	//------------------------------------------------
	private static final String parsePayClew(String str) {
		// A leading U+FEFF byte-order mark from a UTF-16 resource is dropped first; an empty
		// string throws here.
		int c = str.charAt(0);
		if(c == 0xFeFF){
			str = str.substring(1, str.length());
		}
		// Each token is replaced only at its first occurrence. For example, with needSendCount 3,
		// "NSC条" becomes "3条".
		int index = str.indexOf("NSC");
		if(index != -1){	//需要发送的次数
			str = str.substring(0,index) + needSendCount + str.substring(index+3,str.length());
		}
		index = str.indexOf("StC");
		if(index != -1){	//已发送的次数
			str = str.substring(0,index) + sentCount + str.substring(index+3,str.length());
		}
		index = str.indexOf("EC");
		if(index != -1){//每条短信费用
			str = str.substring(0,index) + eachCost + str.substring(index+2,str.length());
		}
		index = str.indexOf("TC");
		if(index != -1){//总费用
			str = str.substring(0,index) + totalCost + str.substring(index+2,str.length());
		}
		//-------------------------------------------------------------------去掉换行符
		str = Util.replace(str, "\r", "");
		str = Util.replace(str, "\n", "");
		// Newlines are removed first so the bracketed sections are read as one line each; a
		// template missing '[' ']' or '{' '}' throws StringIndexOutOfBoundsException.
		payInforCon = str.substring(str.indexOf('[') + 1,str.indexOf(']'));
		tariffCon   = str.substring(str.indexOf('{') + 1,str.indexOf('}'));
		Util.debug(str);
		return str;
	}

	protected final void paint(Graphics g){
			// CP_SENDING and CP_SEND_SUCCESS request another repaint themselves, which keeps their
			// animation running while the state holds.
			switch (currentState) {
				case CP_CLEW_MENU:{
					menuClewPay(g);
					break;
				}
				case CP_SENDING:{
					menuSending(g);
					break;
				}
				case CP_SEND_SUCCESS:{
					menuSendSuccess(g);
					break;
				}
				case CP_SEND_FAIL:{
					menuSendFail(g);
					break;
				}
				case CP_SEND_CANCEL:{
					menuUserCancel(g);
					break;
				}
				case CP_DICTATE_PORT_ERROR:{
					clewPortDictError(g);
					break;
				}
			}
	}
	
	private static final void render(){
		instance.repaint();
	}
	//------------------------------------------------
	protected final void keyPressed(int keyCode){
		// Keys during CP_SENDING are ignored, but the screen is still repainted.
		switch (currentState) {
			case CP_CLEW_MENU:{
				keyClewPay(keyCode);
				break;
			}
			case CP_SEND_SUCCESS:{
				keySendSuccess(keyCode);
				break;
			}
			case CP_SEND_FAIL:{
				keySendFail(keyCode);
				break;
			}
			case CP_SEND_CANCEL:{
				keyUserCancel(keyCode);
				break;
			}
			case CP_DICTATE_PORT_ERROR:{
				keyClewPortDictError(keyCode);
				break;
			}
		}
		render();
	}
	//------------------------------------------------
	/**
	 * 判断是否需要消费游戏,试玩时间是否消费掉了
	 *
	 */
	private static long startTime = -1;
	/**
	 * Returns true once the trial time is used up. A second is counted only when a call finds at
	 * least 1000 ms since startTime, and startTime is reset to -1 after each count. The countdown
	 * therefore advances only while this method is polled, and at most one second per call.
	 */
	public static final boolean checkPayTime() {
		if(isConsumeTime <= 0){
			return true;
		}else {
			if(startTime == -1){
				startTime  = System.currentTimeMillis();
			}
			if((System.currentTimeMillis() - startTime) >= 1000){
				isConsumeTime--;
				startTime = -1;
				System.out.println(isConsumeTime);
				if(isConsumeTime <= 0){
					//如果时间超过,就保存消费时间
					startTime = -1;
					// The remaining time, now 0 or less, is saved under "time" so a restart with
					// readConsumeTime does not grant a fresh trial.
					saveConsumeTime();
					return true;
				}
			}
			return false;
		}
	}
	//------------------------------------------------
	public static final void checkPayKey(int keyCode,String name) {
		// After the trial ends, the given name becomes the active saveName and sentCount is
		// refreshed from its stored state.
		if(checkPayTime()){
			setSaveName(name);
			if(!checkPayState()){
				return;
			}			
		}
	}
	//------------------------------------------------
	public static final void saveConsumeTime() {
		IsSMSPay.saveDataToRMS("time", new String(isConsumeTime+"").getBytes());
	}
	public static final void readConsumeTime() {
		// All available bytes are read as the decimal text written by saveConsumeTime; text that
		// is not a number throws NumberFormatException out of this method.
		DataInputStream dos = IsSMSPay.readDataFromRMS("time");
		try {
			if(dos != null){
				byte[] arr=new byte[dos.available()];
				dos.read(arr);
				isConsumeTime = Integer.parseInt(new String(arr));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	//------------------------------------------------
	public static final void setSaveName(String name) {
		saveName = name;
	}
	//------------------------------------------------
	public static final String getSaveName() {	return saveName;	}
	//------------------------------------------------
	private static int totalHeight = 0;
	/**
	 * Height of the scrollable area, which is the screen minus the bottom menu bar.
	 */
	private static int showHeight  = 0;
	private static boolean scroll	= false;
	/**
	 * Vertical offset of the menu content, 0 at the top and negative when scrolled down.
	 */
	private static int scrollY		= 0;
	private static final int scrollStep = 25;
	private static final void initClewPay(){
		totalHeight = 0;
		showHeight	= 0;
		scroll		= false;
		scrollY 		= 0;
	}
	private static final void menuClewPay(Graphics g){
		// The content height is measured during painting, so totalHeight and scroll are only
		// correct after the first paint. Key handling relies on the values from the last paint.
		showHeight = SCREEN_H - B_HeiOfRow;
		// Content is shifted by scrollY (0 or negative) to scroll. The background is drawn at -scrollY
		// so it still covers the screen.
		g.translate(0,scrollY);
		int stx = 0,sty = 0;
		g.setColor(0xeeeeee);
		g.fillRect(0,-scrollY,SCREEN_W,SCREEN_H);
		//------------------画支付信息内容
		g.setColor(0xC00000);
		g.fillRect(stx,sty,SCREEN_W,B_HeiOfRow);
		g.setColor(0xffffff);
		g.setFont(boldFont);
		g.drawString(PayInfor,stx + 2,sty + 1,0);
		sty += B_HeiOfRow + 2;
		if(updateClewWords){
			// Sent and total counts are built into the text here, so a changed sentCount appears
			// only after updateClewWords is set.
			totalCost = eachCost*needSendCount;
			parsePayClew(strClewWords);
			payInforConCut = Util.cutMoreLines(payInforCon,SCREEN_W - indent*2,plainFont);
			tariffConCut   = Util.cutMoreLines(tariffCon,SCREEN_W - indent*2,plainFont);
			updateClewWords = false;
		}
		g.setFont(plainFont);
		g.setColor(0x333333);
		for (int i = 0; i < payInforConCut.length; i++) {
			g.drawString(payInforConCut[i],indent,sty + P_HeiOfRow*i,0);
		}
		sty += payInforConCut.length*P_HeiOfRow + 2;
		//------------------画资费说明
		g.setColor(0xC00000);
		g.fillRect(stx,sty,SCREEN_W,B_HeiOfRow);
		g.setColor(0xffffff);
		g.setFont(boldFont);
		g.drawString(Tariff,stx + 2,sty + 1,0);
		sty += B_HeiOfRow + 2;
		g.setColor(0x333333);
		
		g.setFont(plainFont);
		for (int i = 0; i < tariffConCut.length; i++) {
			g.drawString(tariffConCut[i],indent,sty + P_HeiOfRow*i,0);
		}
		sty += P_HeiOfRow*tariffConCut.length + 2;
		
		String need ="需发送短信："+ needSendCount+"条";
		g.drawString(need,stx + indent,sty,0);
		
		sty += P_HeiOfRow + 2;
		String sent ="已发送短信："+ sentCount+"条";
		g.drawString(sent,stx + indent,sty,0);
		
		// The bottom of the last drawn row, in content coordinates, is used to decide whether
		// scrolling is needed.
		totalHeight = sty + P_HeiOfRow;
		if(totalHeight > showHeight){
			scroll	= true;
		}else {
			scroll	= false;
		}
		g.translate(0,-scrollY);
		//----------------------------------------------------画菜单选项
		g.setColor(0xC00000);
		g.fillRect(0,SCREEN_H - B_HeiOfRow,SCREEN_W,B_HeiOfRow);	
		g.setColor(0xffffff);
		g.setFont(boldFont);
		// While content remains below the view, the left key label reads "下移" (move down). At the
		// exact bottom, or when nothing scrolls, it reads "发送" (send), matching the branches in
		// keyClewPay.
		if(totalHeight + scrollY > showHeight){
			Util.drawStroke(g,"下移",3,SCREEN_H - B_FontHei,0x333333, 0xffffff,0);
		}else
		if(totalHeight + scrollY == showHeight || !scroll){
			Util.drawStroke(g,"发送", 3,SCREEN_H - B_FontHei,0x333333, 0xffffff,0);
		}
		Util.drawStroke(g,"退出",SCREEN_W - 3 - boldFont.stringWidth("退出"),SCREEN_H - B_FontHei,0x333333, 0xffffff,0);
		if(scroll){
			// Shift binds looser than subtraction, so x is (SCREEN_W - width) / 2, which centers
			// the label.
			Util.drawStroke(g,"上/下",SCREEN_W - boldFont.stringWidth("上/下") >>1,SCREEN_H - B_FontHei,0x333333, 0xffffff,0);
		}
	}
	
	private static int frame = 0;
	private static final void menuSending(Graphics g){
		// The box spans the screen minus 1/16 on each side. With SCREEN_W 240 and SCREEN_H 320,
		// boxW is 210 and boxY is (320 - 80) >> 1 = 120.
		int boxIndent = (SCREEN_W >> 4);
		int boxW = SCREEN_W - boxIndent*2;
		int boxH = 80;
		int boxX = boxIndent;
		int boxY = SCREEN_H - boxH >> 1;
		g.setColor(0x999999);
		g.fillRect(boxX + 3,boxY + 3,boxW,boxH);
		g.setColor(0xffffff);
		g.fillRect(boxX,boxY,boxW,boxH);
		g.setColor(0xC00000);
		g.drawRect(boxX,boxY,boxW,boxH);
		g.setFont(boldFont);
		g.drawString("正在发送信息...",(SCREEN_W >> 1),(SCREEN_H - B_HeiOfRow >> 1),Graphics.TOP | Graphics.HCENTER);
		// The bar is 20 pixels narrower than the box and centered, and frame serves as the fill
		// length, which grows by one per paint.
		drawProgressBar(g,frame,SCREEN_W -(boxW - 20) >> 1,boxY + boxH - 10,boxW - 20,5,0xffffff,0xf28df5,0xff0000);
		frame++;
		// Each paint asks for the next one, so the animation keeps going until run changes
		// currentState.
		render();
	}
	
	
	private static final void drawProgressBar(Graphics g,int value,int x,int y,int lenW,int lenH,int color1,int color2,int color3){
		// Once value passes lenW the fill restarts at 0, and the value is written back to frame so
		// the bar loops. For example, with lenW 190, frame 191 becomes 0.
		value = value > lenW? 0 : value;
		frame = value;
		g.setColor(0xfffff0);
		g.fillRect(x,y,lenW,4);
		g.setColor(color1);
		g.fillRect(x,y,lenW,4);
		g.setColor(color2);
		g.drawRect(x,y,lenW,4);		
		g.setColor(color3);
		g.fillRect(x + 2,y + 2,value - 3,1);
	}
	
	
	private static final void menuSendFail(Graphics g){
		String content = "导致发送失败的原因有可能是:手机卡过期,非移动的电话卡,或余额不足订购费用,您可以联系客服咨询.";
		drawUnite(g,"发送失败",content,null,"返回");
	}
	
	private static final void menuUserCancel(Graphics g){
		String content ="由于您取消了发送信息,与目标端口失去连接,可能需要重新启动一次程序,才能继续付费!";
		drawUnite(g,"用户取消发送",content,null,"返回");
	}
	
	/**
	 * Shared layout for the message screens: a title bar, wrapped content and an optional left or
	 * right soft-key label in the bottom bar; a null label is not drawn.
	 */
	private static final void drawUnite(Graphics g,String title,String content,String left,String right){
		int stx = 0,sty = 0;
		g.setColor(0xeeeeee);
		g.fillRect(0,0,SCREEN_W,SCREEN_H);
		//------------------画标题及内容
		g.setColor(0xC00000);
		g.fillRect(stx,sty,SCREEN_W,B_HeiOfRow);
		g.setColor(0xffffff);
		g.setFont(boldFont);
		g.drawString(title,stx + 2,sty + 1,0);
		sty += B_HeiOfRow + 2;
		String[] cLines = Util.cutMoreLines(content,SCREEN_W - indent*2,plainFont);
		g.setFont(plainFont);
		g.setColor(0x333333);
		for (int i = 0; i < cLines.length; i++) {
			g.drawString(cLines[i],indent,sty + P_HeiOfRow*i,0);
		}
		//----------------------------------------------------画菜单选项
		g.setColor(0xC00000);
		g.fillRect(0,SCREEN_H - B_HeiOfRow,SCREEN_W,B_HeiOfRow);	
		g.setColor(0xffffff);
		g.setFont(boldFont);
		if(left !=null){
			Util.drawStroke(g,left, 3,SCREEN_H - B_FontHei,0x333333, 0xffffff,0);
		}
		if(right !=null){
			Util.drawStroke(g,right,SCREEN_W - 3 - boldFont.stringWidth(right),SCREEN_H - B_FontHei,0x333333, 0xffffff,0);
		}
		
	}
	
	
	
	private static final void menuSendSuccess(Graphics g){
		// The success popup is drawn over the payment menu, so that menu is painted first.
		menuClewPay(g);
		int boxIndent = (SCREEN_W >> 4);
		int boxW = SCREEN_W - boxIndent*2;
		int boxH = 80;
		int boxX = boxIndent;
		int boxY = SCREEN_H - boxH >> 1;
		g.setColor(0x999999);
		g.fillRect(boxX + 3,boxY + 3,boxW,boxH);
		g.setColor(0xffffff);
		g.fillRect(boxX,boxY,boxW,boxH);
		g.setColor(0xC00000);
		g.drawRect(boxX,boxY,boxW,boxH);
		g.setFont(boldFont);
		g.drawString("发送成功!",(SCREEN_W >> 1),(SCREEN_H - B_HeiOfRow >> 1),Graphics.TOP | Graphics.HCENTER);
		g.setColor(0xC00000);
		g.fillRect(0,SCREEN_H - B_HeiOfRow,SCREEN_W,B_HeiOfRow);	
		g.setColor(0xffffff);
		// frame modulo 20 shows the prompt for 10 paints and hides it for 10, which makes it
		// blink.
		if(frame % 20 < 10){
			g.setFont(boldFont);
			g.drawString("按任意键返回游戏!",(SCREEN_W >> 1),(SCREEN_H - B_HeiOfRow + 1),Graphics.TOP | Graphics.HCENTER);
		}
		frame++;
		render();
	}
	
	private static final void clewPortDictError(Graphics g){
		String content = "文本中的指令及端口被修改,导致无法付费,请务必还原文本中的内容,多谢您的合作!";
		drawUnite(g,"指令或端口错误",content,null,"返回");
	}
	
	
	
	/**
	 * Sending starts only when neither the port check nor the command check reports a problem. The
	 * string given to both checks is the same one decode returns on failure, and either failure
	 * shows the error screen instead.
	 */
	public static final void isSendSms(){
		if(IsSMSPay.checkPort("密文不对,请更正")){
			currentState = CP_DICTATE_PORT_ERROR;
		}else
		if(IsSMSPay.checkDictate("密文不对,请更正")){
			currentState = CP_DICTATE_PORT_ERROR;
		}else {
			currentState = CP_SENDING;
			new Thread(instance).start();
		}
	}
	//-------------------------------------------------
	public final void run(){
		// Runs on its own thread. The result codes are 0 for sent, 1 for failed and 2 for
		// cancelled by the user; any other value leaves the state in CP_SENDING.
		byte result = IsSMSPay.sendMessage();	
		switch (result) {
			case 0:{	//发送成功
				// The count is saved before it is read back, and success is declared only when the
				// stored value equals needSendCount.
				IsSMSPay.savePayState(saveName,++sentCount);
				byte state = IsSMSPay.getPayState(saveName);
				if(state == needSendCount){
					currentState = CP_SEND_SUCCESS;
					if(payMode==PAY_PROPS){
					IsSMSPay.deleteRecordStore(saveName);
					}
				}
				else {
					// Each further message runs on a new thread, so the chain continues without
					// user input until the count is reached or a send fails or is cancelled.
					new Thread(instance).start();
				}
				updateClewWords = true;
				break;
			}
			case 1:{	//发送失败
				currentState = CP_SEND_FAIL;
				break;
			}
			case 2:{	//用户取消
				currentState = CP_SEND_CANCEL;
				break;
			}
		}
	}	
	//-------------------------------------------------
	private static final void keyClewPay(int keyCode){
		// Confirm is the left soft key, the '5' key or FIRE. Without scrolling it sends at once;
		// with scrolling it first pages down and sends only when the view sits exactly at the
		// bottom.
		int actionKey = instance.getGameAction(keyCode);		
		if(keyCode == KEY_LEFTSOFT || keyCode == '5' || actionKey == Canvas.FIRE){
			if(!scroll){
				isSendSms();
			}else
			if(totalHeight + scrollY > showHeight){
				// The step is 25, clamped so the bottom lines up. With totalHeight 310, showHeight
				// 200 and scrollY -100, -125 gives 185, so 15 is added back, giving -110.
				scrollY -= scrollStep;
				if(totalHeight + scrollY < showHeight){
					scrollY += showHeight - (totalHeight + scrollY);
				}
			}else
			if(totalHeight + scrollY  == showHeight){
				isSendSms();
			}
		}else if(keyCode == KEY_RIGHTSOFT){
			// Code 4 hands control back to the game without paying; on success keySendSuccess
			// passes 3.
			backToGame(4);			
		}
		
		// Digit keys have no game action on some phones (MicroEmulator), so their own codes are switched on then.
		switch (actionKey == 0 ? keyCode : actionKey) {
			case Canvas.UP:
			case Canvas.KEY_NUM2:{
				// Scrolling up moves by scrollStep and stops at 0. For example, -10 + 25 gives 15,
				// which is clamped to 0.
				if(scrollY < 0){
					scrollY += scrollStep;
					if(scrollY > 0){
						scrollY = 0;
					}
				}
				break;
			}
			case Canvas.DOWN:
			case Canvas.KEY_NUM8:{
				if(totalHeight + scrollY > showHeight){
					scrollY -= scrollStep;
					if(totalHeight + scrollY < showHeight){
						scrollY += showHeight - (totalHeight + scrollY);
					}
				}
				break;
			}
		}
	}
	//------------------------------------------------
	private static final void keySendFail(int keyCode){
			// The fail, cancel and port-error screens all return to the payment menu only through
			// the right soft key.
			if(keyCode == KEY_RIGHTSOFT){
				currentState = CP_CLEW_MENU;
			}
	}
	//------------------------------------------------
	private static final void keyUserCancel(int keyCode){
		if(keyCode == KEY_RIGHTSOFT){
			currentState = CP_CLEW_MENU;
		}
	}
	//------------------------------------------------
	private static final void keySendSuccess(int keyCode){
			// Any key leaves the success popup.
			backToGame(3);
	}
	//------------------------------------------------
	private static final void keyClewPortDictError(int keyCode){
		if(keyCode == KEY_RIGHTSOFT){
			currentState = CP_CLEW_MENU;
		}
	}
	//------------------------------------------------
	private static final void backToGame(int state) {
		// The state is reset first so that the next time the canvas is shown it opens on the
		// payment menu.
		currentState = CP_CLEW_MENU;
		_Shuttle.setState(state);
		_Shuttle.revert();
		_Shuttle.wakeup();	
	}
	
	/**
	 * Draws text centered in lines no wider than width, with the block centered vertically. A line
	 * breaks as soon as its running width reaches width, and the character that caused the break
	 * starts the next line. The line count used for vertical centering is estimated from the total
	 * width, so it can differ from the lines actually drawn. Empty text draws nothing.
	 */
	public static final void drawText(Graphics g, String text, int width) {
		Font font = g.getFont();
		int length = text.length();
		int tempW = 0;
		int pos = 0;
		int lines = 0;
		int toLines = (font.stringWidth(text) / width) + 1;
		int space = font.getHeight() + 4;
		for (int i = 0; i < length; i++) {
			tempW += font.stringWidth(text.substring(i, i + 1));
			if (tempW >= width || i == length - 1) {
				int count = i - pos;
				if(i == length - 1){
					++count;
				}
				String sub = text.substring(pos, pos + count);
				tempW = font.stringWidth(sub);
				
				g.drawSubstring(sub, 0, sub.length(), (SCREEN_W - tempW) >> 1,(SCREEN_H -(toLines * space) >> 1) + (space * lines),0);
				pos = i;
				tempW = 0;
				lines++;
			}
		}
	}
	/**
	 * Each character becomes the decimal digits of its code minus 33, and these are joined into
	 * one digit string. The last 5 digits give the length of a type section placed just before
	 * them, and the digits ahead of that section hold the values. Type digits come in pairs: the
	 * second digit is how many value digits to read, and a first digit of 0 negates the value.
	 * Each value becomes one byte, and the bytes are turned into a String with the default
	 * encoding.
	 */
	public final static String decode(String s){
		// Empty input returns empty text, while any parsing failure returns the fixed string that
		// isSendSms passes to the port and command checks.
		if(s.equals(""))
			return "";
		StringBuffer temp=new StringBuffer();
		char c;
		String ss;
		byte b[]=null;
		try{
		for(int i=0;i<s.length();i++){
			c=s.charAt(i);
			ss="";
			ss+=(int)(c-33);
			temp.append(ss);
		}
		s=temp.toString();
		temp=null;
		
		int length=s.length();
		int var=Integer.parseInt(s.substring(length-5,length));
		String sType=s.substring( length-5-var , length-5);
		String sStr=s.substring( 0 , length-5-var );
		// One byte is produced for each pair of type digits.
		b=new byte[sType.length()>>1 ];
		int count=0;
		int index=0;
		for(int i=0;i<sType.length();i++){
			char key =sType.charAt(i);			
			int index1= Integer.parseInt(String.valueOf( key ));
			
			if(index1==0){
				
				key =sType.charAt(++i);
				int cc=Integer.parseInt(String.valueOf( key ));
						
				byte number=(byte)( Integer.parseInt(sStr.substring( index , index+cc )) );
				index=index+cc;
				int e=-number;
				b[count++]=(byte)e;
			}else{
				
				key =sType.charAt(++i);
				int cc=Integer.parseInt(String.valueOf( key ));
						
				byte number=(byte)( Integer.parseInt(sStr.substring( index , index+cc )) );
				index=index+cc;
				
				b[count++]=number;
			}
			
		}
		}catch(Exception e){
			return "密文不对,请更正";
		}
		return new String(b);
	
	}
	
}
