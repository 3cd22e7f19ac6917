/*
 * Turns a dialogue resource into rows of speaker key and text, then draws the row at scriptIndex
 * each frame as a portrait, a window bitmap, a speaker label and up to three wrapped lines of
 * text; it also draws patient sprites at the map's marker tiles. loadScript reads the resource and
 * hands it to parseScript, which sets script and scriptCount and loads the first portrait.
 * drawDialog only reads scriptIndex, and after releaseResources it draws nothing until the next
 * load.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DialogueView {
	
	GameCanvas game;
	/**
	 * 被照顾对象图片
	 */
	Image patientImage;
	Image heroWindow;// 玩家头标和文字框(位图)
	Image portrait;// 对话人物头像	
	
	int selectedIndex = 0;
	String dialogText;// 当前文字框内容
	boolean textFinished = false;// 当前文字框文字是否全部显示
	
	byte scriptIndex = 0;// 对话脚本行下标
	byte textLength = 0;// 文字框文字长度

	/**
	 * 游戏对话人物名称
	 */
	String[] speakerNames = { "吸血鬼", "狼人", "职员", "保安", "工人", "魔鬼" };
	String speakerKey;// 当前文字框人物名称
	String[][] script;// 二维对话脚本([行][列])
	
	public final byte STATE_IDLE = 1;
	public final byte STATE_ACTIVE = 2;

	int scriptCount = 0;	
	int patientRow;
	int patientCol;
	

	public DialogueView(GameCanvas gameCanvas) {
		game = gameCanvas;
		patientImage = game.loadImage("patient0");
		heroWindow = game.loadImage("hero-window");		
	}



	/**
	 * 接管患者并绘制头标
	 * 
	 * @param g
	 */
	void drawPatients(Graphics g, boolean upperLayer) {
		// Each pair is {source x, width} in patientImage; marker i uses pair i%4, so marker 5 uses
		// {14,17}.
		int[][] infectedXY = {{0,14},{14,17},{31,19},{50,18}};
		for (int i = 0; i < game.map.markerCount; i++) {
			// Markers whose column or row is zero or negative are skipped.
			if (game.map.markers[i][0] > 0 && game.map.markers[i][1] > 0
					) {
				if (!upperLayer) {
					// Tile coordinates become pixels at 16 per tile, shifted 1 right and 10 up;
					// the upper-layer call differs only in passing 12 instead of 25 for the same
					// argument.
					game.drawClippedImage(g, game.map.markers[i][0] * 16 + 1,
							game.map.markers[i][1] * 16 - 10, patientImage,
							infectedXY[i%4][0], 0, infectedXY[i%4][1], 25, 0);
				} else {
					game.drawClippedImage(g, game.map.markers[i][0] * 16 + 1,
							game.map.markers[i][1] * 16 - 10, patientImage,
							infectedXY[i%4][0], 0, infectedXY[i%4][1], 25 - 13, 0);	
				}
				
			}
		}
	}

	/**
	 * 绘制游戏对话框
	 * 
	 * @param g
	 */
	void drawDialog(Graphics g) {
		int xPos = 0;
		int anchor = 0;

		// Cleared first so it stays false when there is no script or scriptIndex has run past the
		// last row.
		textFinished = false;
		if (script == null || scriptIndex >= scriptCount) {
			return;
		}

		speakerKey = script[scriptIndex][0];
		dialogText = script[scriptIndex][1];
		textLength = (byte) (dialogText.length());

		// Keys starting with 'h' put the portrait at the left edge anchored bottom-left; every
		// other key puts it at the right edge anchored bottom-right.
		if (speakerKey.charAt(0) == 'h') {
			xPos = 2;
			anchor = Graphics.BOTTOM | Graphics.LEFT;
		} else {
			xPos = game.screenWidth - 2;
			anchor = Graphics.BOTTOM | Graphics.RIGHT;
		}

		// draw portrait and windows
		if (portrait != null) {
			g.drawImage(portrait, xPos, game.screenHeight - 60, anchor);
		}
		// A null window is loaded here but only drawn from the next call on.
		if (heroWindow == null) {
			heroWindow = game.loadImage("hero-window");
		} else
			g.drawImage(heroWindow, 0, game.screenHeight, Graphics.LEFT
					| Graphics.BOTTOM);

		g.setColor(UiConstants.COLOR_BLUE);
		g.setFont(UiConstants.fontSmall);

		// xPos of 2 marks the left-side speaker, so the label sits 42 pixels in from the matching
		// edge.
		if (xPos == 2) {
			game.drawOutlinedText(g, getSpeakerName(speakerKey) + " :", 42,
					game.screenHeight - 65, UiConstants.COLOR_BLACK,
					0xf1ff00, 0);
		} else {
			game.drawOutlinedText(g, getSpeakerName(speakerKey) + " :",
					game.screenWidth - 42, game.screenHeight - 65,
					UiConstants.COLOR_BLACK, 0xf1ff00, Graphics.TOP | Graphics.RIGHT);
		}
		g.setColor(UiConstants.COLOR_WHITE);

		// Text wraps by a fixed count of 12 characters per row, at most three rows, so characters
		// past the 36th are not drawn; a 30-character text is cut at 0-12, 12-24 and 24-30.
		final int TEXT_LINE_WIDTH = 12;

		if (textLength <= TEXT_LINE_WIDTH) {
			// one row
			g.drawString(dialogText.substring(0, textLength), 8,
					game.screenHeight - 35, Graphics.TOP | Graphics.LEFT);

		} else if (textLength > TEXT_LINE_WIDTH
				&& textLength <= 2 * TEXT_LINE_WIDTH) {
			// two rows
			g.drawString(dialogText.substring(0, TEXT_LINE_WIDTH), 8,
					game.screenHeight - 43, Graphics.TOP | Graphics.LEFT);
			// This branch already holds textLength at 24 or less, so the end index is always
			// textLength.
			g.drawString(dialogText.substring(TEXT_LINE_WIDTH,
					textLength <= 2 * TEXT_LINE_WIDTH ? textLength
							: 2 * TEXT_LINE_WIDTH), 8, game.screenHeight - 22,
					Graphics.TOP | Graphics.LEFT);

		} else if (textLength > 2 * TEXT_LINE_WIDTH) {
			// three rows
			g.drawString(dialogText.substring(0, TEXT_LINE_WIDTH), 8,
					game.screenHeight - 45, Graphics.TOP | Graphics.LEFT);
			g.drawString(dialogText.substring(TEXT_LINE_WIDTH,
					2 * TEXT_LINE_WIDTH), 8, game.screenHeight - 30,
					Graphics.TOP | Graphics.LEFT);
			// The last row ends at textLength or at 36, whichever is smaller.
			g.drawString(dialogText.substring(
					2 * TEXT_LINE_WIDTH,
					textLength <= 3 * TEXT_LINE_WIDTH ? textLength
							: 3 * TEXT_LINE_WIDTH), 8, game.screenHeight - 15,
					Graphics.TOP | Graphics.LEFT);
		}
		// Set only after the whole text has been drawn.
		textFinished = true;
	}

	/**
	 * 获取指定字符Key的人名
	 * 
	 * @param speakerKey 字符Key
	 * @return 人名
	 */
	String getSpeakerName(String speakerKey) {
		// An 'e' key indexes speakerNames from 1 by its digit, so "e1" gives the first name and
		// the digit must be 1 to 6; a 'p' key appends its second character to a fixed word; 'h'
		// gives a fixed name; any other key gives an empty string.
		String speaker = "";
		if (speakerKey.charAt(0) == 'e') {
			int index = speakerKey.charAt(1) - '0';
			speaker = speakerNames[index - 1];
		} else if (speakerKey.charAt(0) == 'p') {
			speaker = "幸存者" + speakerKey.charAt(1);
		} else if (speakerKey.charAt(0) == 'h') {
			speaker = "杰克";
		}
		return speaker;
	}

	/**
	 * 加载对话脚本
	 * @param modeType 1:剧情脚本 2:聊天脚本
	 * @param id 脚本编号
	 */
	void loadScript(int modeType, int id) {
		// modeType 1 reads a story resource and 2 a chat resource; any other value leaves fs null,
		// so the first read throws and the exception is swallowed like a missing resource.
		InputStream fs = null;
		byte[] buf = null;
		try {
			if (modeType == 1) {
				fs = getClass().getResourceAsStream(
						"/data/story" + id + ".dat");

			}
			if (modeType == 2) {
				fs = getClass().getResourceAsStream(
						"/data/chat" + id + ".dat");
			}
			// Reads the whole resource. A missing resource throws here and is swallowed, which
			// leaves the previous script in place.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int b = fs.read(); b != -1; b = fs.read())
				bytes.write(b);
			buf = bytes.toByteArray();
			fs.close();
			fs = null;
			parseScript(new String(buf, "UTF-8"));
			buf = null;
		} catch (Exception e) {
		}
	}

	/**
	 * 将对话脚本解析为二维数组，剧本格式为(人物+文字)
	 * @param text 剧本字符串
	 */
	void parseScript(String text) {
		int i = 0;
		int head = 0;
		int currentLine = 0;
		// The first two characters are the decimal row count, so a header of "03" sizes script for
		// 3 rows.
		scriptCount = Integer.parseInt(text.substring(0, 2));
		int len = text.length();
		script = new String[scriptCount][2];
		head = 2;
		// Each row is a two-character speaker key followed by its text; the first row starts right
		// after the count. A newline ends a row and its text stops one character before the
		// newline; a '$' ends the last row, keeps its text whole and stops parsing.
		for (i = 0; i < len; i++) {
			if (text.charAt(i) == '\n') {
				script[currentLine][0] = text.substring(head, head + 2);
				head += 2;
				script[currentLine][1] = text.substring(head, i - 1);
				currentLine++;
				head = i + 1;
			}
			if (text.charAt(i) == '$') {
				script[currentLine][0] = text.substring(head, head + 2);
				head += 2;
				script[currentLine][1] = text.substring(head, i);
				// load first portrait
				portrait = game.loadImage(script[0][0]);
				return;
			}

		}
	}

	/**
	 * 清除剧本资源
	 */
	void releaseResources() {
		// With script null, drawDialog returns at once.
		script = null;
		portrait = null;
		System.gc();
	}

}
