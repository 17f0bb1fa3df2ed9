/*
 * Static helpers with no shared state: load a classpath resource as UTF-8 text, wrap text into
 * lines that fit a pixel width for a Font, replace substrings, print debug output and draw
 * outlined text.
 */
package Shuttle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 工具类:读取文本资源,切分文字,替换字符串,描边绘制
 */
public final class Util {
	/**读取类路径中的文本资源,按UTF-8解码*/
	public static final String loadText(String path) {
		InputStream in = Util.class.getResourceAsStream(path);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Reads in 256-byte chunks until -1, so the resource length need not be known in
			// advance. On an IOException the method returns "".
			byte[] buf = new byte[256];
			int n;
			while((n = in.read(buf)) != -1){
				out.write(buf, 0, n);
			}
			in.close();
			return new String(out.toByteArray(), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}
	//------------------------------------------------
	/**按宽度把文字切成多行,遇到换行符也换行*/
	public static final String[] cutMoreLines(String text, int width, Font font) {
		Vector lines = new Vector();
		int start = 0, lineW = 0;
		for(int i = 0;i < text.length();i++){
			char c = text.charAt(i);
			// A newline ends the current line and is not kept. "a\n" gives only "a", because start
			// then equals the length. "\n\n" gives two empty lines.
			if(c == '\n'){
				lines.addElement(text.substring(start, i));
				start = i + 1;
				lineW = 0;
				continue;
			}
			int charW = font.charWidth(c);
			// The i > start test keeps at least one character on each line, even when one
			// character is wider than width. For example, with width 10 and 4-pixel characters,
			// "abcd" becomes "ab" then "cd".
			if(lineW + charW > width && i > start){
				lines.addElement(text.substring(start, i));
				start = i;
				lineW = 0;
			}
			lineW += charW;
		}
		// Adds the text that follows the last break. Empty text gives an empty array.
		if(start < text.length()){
			lines.addElement(text.substring(start));
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
	//------------------------------------------------
	/**替换所有出现的from*/
	public static final String replace(String s, String from, String to) {
		StringBuffer sb = new StringBuffer();
		int start = 0, index;
		// Searching resumes after each match, so replace("a-b-c", "-", "+") gives "a+b+c", and
		// text that was put in is never searched again.
		while((index = s.indexOf(from, start)) != -1){
			sb.append(s.substring(start, index)).append(to);
			start = index + from.length();
		}
		return sb.append(s.substring(start)).toString();
	}
	//------------------------------------------------
	public static final void debug(String s) {
		System.out.println(s);
	}
	//------------------------------------------------
	/**先用strokeColor在四周画出描边,再用color画出文字*/
	public static final void drawStroke(Graphics g, String s, int x, int y, int strokeColor, int color, int anchor) {
		// Draws four copies shifted one pixel left, right, up and down, then draws the text on
		// top, so the outline shows around the glyphs. The Graphics is left set to color.
		g.setColor(strokeColor);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}
}
