/*
 * Drives the Hospital MIDlet's menu screens by calling keyPressed and paint directly and checking
 * the canvas state after each step. Phone supplies the running MIDlet, fresh canvases over an
 * empty save store, and frame stepping. The states checked here are 0 opening, 1 main menu, 12
 * intro, 13 loading, 14 opening dialogue, 3 play, 6 settings, 4 help list, 5 help page and 10
 * about. Some tests also read the "fearGame" record store, where settings and the level are saved.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The screens outside play: start, menus, new game, continue, settings, help, sound. */
public class MenuTest {

	@Test
	public void midletStartsWithSplashThenOpeningThenMenu() throws Exception {
		GameCanvas c = Phone.start();
		// The MIDlet's own game thread paints this canvas, so the test polls for up to about 5 s
		// instead of painting frames itself.
		assertTrue("splash ends on the opening screen", Phone.waitFor(() -> c.state == 0));
		assertNotNull(c.openingImage);
		// -5 is the select key on this device, -1 and -2 are up and down, and -6 and -7 are the
		// soft keys.
		c.keyPressed(-5);
		assertEquals(1, c.state);
		assertTrue("the game thread paints the main menu", Phone.waitFor(() -> c.mainMenuBg != null));
	}

	@Test
	public void menuCursorWrapsAndExitEndsTheMidlet() throws Exception {
		GameCanvas c = Phone.start();
		// The loop thread is taken now, before exiting ends it, so the join below has a thread to
		// wait on.
		Thread loop = Hospital.gameThread;
		Phone.waitFor(() -> c.state == 0);
		c.keyPressed(-5);
		assertEquals(0, c.menuIndex);
		// Up from the first entry wraps to entry 4, so the menu has five entries, and down from 4
		// wraps back to 0.
		c.keyPressed(-1);
		assertEquals(4, c.menuIndex);
		c.keyPressed(-2);
		assertEquals(0, c.menuIndex);
		c.keyPressed(-2);
		assertEquals(1, c.menuIndex);
		// From entry 1, two presses of up land on 1→0→4, the exit entry.
		Phone.keys(c, -1, -1);
		c.keyPressed(-5);
		assertTrue(c.exitRequested);
		loop.join(2000);
		assertFalse(loop.isAlive());
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Hospital);
	}

	@Test
	public void newGameRunsIntroLoadingAndOpeningDialogueIntoPlay() throws Exception {
		GameCanvas c = Phone.menu();
		c.keyPressed(-5);
		assertEquals(12, c.state);
		Phone.paint(c, 2);
		// Key 35 (#) leaves the intro for the loading screen.
		c.keyPressed(35);
		assertEquals(13, c.state);
		Phone.paint(c, 12);
		assertEquals(14, c.state);
		assertEquals(18, c.map.mapWidth);
		assertEquals(3, c.dialog.scriptCount);
		// This press comes before any frame has drawn the first line, so the index stays 0.
		c.keyPressed(-6);
		assertEquals("a line advances only once it is drawn", 0, c.dialog.scriptIndex);
		Phone.paint(c, 1);
		c.keyPressed(-6);
		assertEquals(1, c.dialog.scriptIndex);
		Phone.paint(c, 1);
		c.keyPressed(49);
		assertEquals(2, c.dialog.scriptIndex);
		// Key 51 is pressed without a new paint and still leads into play, clearing the script.
		c.keyPressed(51);
		assertEquals(3, c.state);
		assertNull(c.dialog.script);
	}

	@Test
	public void continueResumesTheSavedLevel() throws Exception {
		GameCanvas first = Phone.canvas();
		first.difficulty = 5;
		first.saveSettings();
		// This canvas is built after the level-5 save, and the saves that follow change the store
		// under it; the later continue presses show the level is read again on each press.
		GameCanvas c = new GameCanvas();
		Phone.paint(c, 25);
		c.keyPressed(-5);
		assertEquals("the cursor starts on continue", 1, c.menuIndex);
		c.keyPressed(-5);
		assertEquals(13, c.state);
		assertEquals(5, c.difficulty);

		first.difficulty = 1;
		first.saveSettings();
		// The state is set back to the main menu by hand so the same canvas can continue again.
		c.state = 1;
		c.keyPressed(-5);
		assertEquals("level 1 goes through the intro", 12, c.state);

		first.difficulty = 13;
		first.saveSettings();
		c.state = 1;
		c.keyPressed(-5);
		assertEquals("past level 12 it starts over", 1, c.difficulty);
		assertEquals(12, c.state);
	}

	@Test
	public void soundSettingIsSavedAndReadBack() throws Exception {
		GameCanvas c = Phone.menu();
		c.menuIndex = 3;
		c.keyPressed(-5);
		assertEquals(6, c.state);
		Phone.paint(c, 1);
		// Right turns sound off, and the change is saved at once, which is why a canvas built next
		// reads 0.
		c.keyPressed(-4);
		assertEquals(0, c.soundOn);
		assertEquals(0, new GameCanvas().soundOn);
		// Left turns sound back on and queues the "counter" sound.
		c.keyPressed(-3);
		assertEquals("counter", c.pendingSound);
		assertEquals(1, new GameCanvas().soundOn);
		c.keyPressed(-7);
		assertEquals(1, c.state);
	}

	@Test
	public void helpPagesAndAboutOpenAndReturn() throws Exception {
		GameCanvas c = Phone.menu();
		c.menuIndex = 2;
		c.keyPressed(-5);
		assertEquals(4, c.state);
		Phone.paint(c, 1);
		c.keyPressed(-1);
		// Up from page 0 gives 3, so the list has four entries: three help pages and the about
		// entry.
		assertEquals("the page cursor wraps", 3, c.helpPage);
		c.keyPressed(-2);
		// Each pass opens one page, steps through its sub-pages with select, returns to the list,
		// and moves down one entry, so after the loop the cursor is on about.
		for (int page = 0; page < 3; page++) {
			c.keyPressed(-5);
			assertEquals(5, c.state);
			Phone.paint(c, 1);
			if (page > 0) {
				c.keyPressed(-5);
				assertEquals("pages 1 and 2 have a second sub-page", 5, c.state);
				assertEquals(1, c.helpSubPage);
				Phone.paint(c, 1);
			}
			c.keyPressed(-5);
			assertEquals(4, c.state);
			Phone.paint(c, 1);
			c.keyPressed(-2);
		}
		c.keyPressed(-5);
		assertEquals(10, c.state);
		Phone.paint(c, 1);
		c.keyPressed(-5);
		assertEquals(4, c.state);
		c.keyPressed(-7);
		assertEquals(1, c.state);
	}

	@Test
	public void queuedSoundPlaysOnlyWhileSoundIsOn() throws Exception {
		GameCanvas c = Phone.canvas();
		c.pendingSound = "happy";
		// The queued name is cleared whether or not it plays; a player exists only because soundOn
		// holds its starting value.
		c.playPendingSound();
		assertEquals("", c.pendingSound);
		assertNotNull(c.midiPlayer);
		// hideNotify releases the player.
		c.hideNotify();
		assertNull(c.midiPlayer);
		c.soundOn = 0;
		c.pendingSound = "gas";
		c.playPendingSound();
		assertEquals("", c.pendingSound);
		assertNull(c.midiPlayer);
	}

	@Test
	public void eachSaveWritesItsOwnRecord() throws Exception {
		GameCanvas c = Phone.canvas();
		c.saveSettings();
		c.state = 6;
		c.soundOn = 0;
		c.difficulty = 7;
		// In the settings state (6) a save writes only the sound record, and in play (3) only the
		// level record.
		c.saveSettings();
		c.state = 3;
		c.soundOn = 1;
		c.difficulty = 4;
		c.saveSettings();
		RecordStore store = RecordStore.openRecordStore("fearGame", false);
		// Three saves leave two records, so later saves overwrite records instead of adding them:
		// record 1 holds sound and record 2 the level.
		assertEquals(2, store.getNumRecords());
		assertEquals("settings write only the sound record", 0, store.getRecord(1)[0]);
		assertEquals("play writes only the level record", 4, store.getRecord(2)[0]);
		store.closeRecordStore();
	}
}
