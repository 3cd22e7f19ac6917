/*
 * Plays the shipped levels through GameCanvas and its LevelScreen, mostly on levels 1 and 12
 * started by Phone.play. Tests move the hero and monsters with Phone.place or by setting tile
 * fields, then paint frames and check play state, lives, bombs, the map grid and static
 * LevelScreen flags. The map grid keeps four bytes per cell, so the byte for cell (col,row) is
 * read at grid[row][col*4 + n]. The states involved are 3 play, 13 loading, 14 level dialogue, 15
 * map, 18 survivor chat, 20 ending, 21 and 22 the screens after it, 2 pause menu, 6 settings, 4
 * help and 1 main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Play on the shipped levels. Level 1: hero starts at (3,3) facing down, a guard (kind 3) at
 * (12,3), a survivor at (7,15), the exit at (3,21), a dead end at (16,7), a hiding place at (1,7).
 */
public class PlayTest {

	/** A monster that hurts by contact placed beside the hero once his shield is down; paints until the hit lands. */
	static void hit(GameCanvas c) {
		// Guard 0 is reused whatever its kind, and is revived in case calm() defeated it.
		Monster m = c.world.guards[0];
		m.defeated = false;
		m.tileX = c.world.heroCol + 1;
		m.tileY = c.world.heroRow;
		// heroState 0 is the state in which a contact hit lands; the shield state (1) blocks it.
		c.world.heroState = 0;
		// Stops when play ends, at loading (13) while lives remain or at the ending (20) once they
		// are gone.
		Phone.paintUntil(c, 20, () -> c.state != 3);
	}

	static void openCabinet(GameCanvas c, int col, int row) {
		// Stands one row below the cabinet and faces it with up; the 3 frames let the turn finish
		// before select opens it.
		Phone.place(c, col, row + 1);
		Phone.keys(c, -1);
		Phone.paint(c, 3);
		Phone.keys(c, -5);
	}

	@Test
	public void heroStepsOncePerPressKeepsWalkingWhileHeldAndScrolls() throws Exception {
		GameCanvas c = Phone.play(1);
		Phone.calm(c);
		LevelScreen w = c.world;
		Phone.keys(c, -4);
		Phone.paint(c, 6);
		// One press and release moves exactly one cell, from the start column 3 to 4.
		assertEquals(4, w.heroCol);
		c.keyPressed(-2);
		Phone.paint(c, 15);
		assertEquals("held down, he walks until the wall below row 11", 11, w.heroRow);
		// Row 11 with scrollY 2 shows the view scrolled two rows to keep the hero on screen.
		assertEquals("the view follows him down the 24-row level", 2, w.scrollY);
		c.keyReleased(-2);
		assertEquals(0, w.moveMode);
		Phone.place(c, 6, 15);
		Phone.keys(c, -4);
		Phone.paint(c, 4);
		assertEquals("the survivor at (7,15) blocks the way", 6, w.heroCol);
	}

	@Test
	public void cabinetsGiveBombsAndTheKey() throws Exception {
		GameCanvas c = Phone.play(1);
		Phone.calm(c);
		LevelScreen w = c.world;
		int trapCol = w.traps[0][0], trapRow = w.traps[0][1];
		int keyCol = w.targetTiles[w.specialIndex][0], keyRow = w.targetTiles[w.specialIndex][1];
		int bombs = w.bombs;
		openCabinet(c, trapCol, trapRow);
		// Opening sets the cabinet cell's first byte to 15.
		assertEquals(15, c.map.grid[trapRow][trapCol * 4]);
		assertTrue(w.bombs > bombs);
		// When the trap cabinet is also the key cabinet, the one opening above has already given
		// the key.
		if (trapCol != keyCol) {
			assertFalse(c.keyFound);
			openCabinet(c, keyCol, keyRow);
		}
		assertTrue(c.keyFound);
	}

	@Test
	public void gasBombBehindTheHeroDefeatsAMonsterInsideAndALaterCloudPassesItOver() throws Exception {
		GameCanvas c = Phone.play(1);
		LevelScreen w = c.world;
		int bombs = w.bombs;
		Phone.keys(c, -5);
		assertEquals(bombs - 1, w.bombs);
		Position gas = (Position) w.gasClouds.elementAt(0);
		// The hero starts at (3,3) facing down, and the cloud lands one cell behind him, at (3,2).
		assertEquals(3, gas.x);
		assertEquals(2, gas.y);
		Monster m = w.guards[0];
		m.tileX = 3;
		m.tileY = 2;
		// The cloud fades within 20 frames; the guard stood in it and is defeated, and level 1's
		// guard is kind 3, which one hit defeats.
		assertTrue(Phone.paintUntil(c, 20, () -> w.gasClouds.isEmpty()));
		assertTrue(m.defeated);
		assertEquals(0, LevelScreen.guardsAlive);
		Phone.keys(c, -5);
		assertTrue(Phone.paintUntil(c, 40, () -> w.gasClouds.isEmpty()));
		// The second cloud on the same cell finds the guard already defeated and leaves hitCount
		// at 1.
		assertEquals("the fallen monster is not hit again", 1, m.hitCount);
		assertEquals(0, LevelScreen.guardsAlive);
	}

	@Test
	public void talkingToASurvivorRescuesHim() throws Exception {
		GameCanvas c = Phone.play(1);
		Phone.calm(c);
		Phone.place(c, 6, 15);
		Phone.keys(c, -5);
		assertEquals(18, c.state);
		// Each pass draws the current line before the left soft key advances it; five passes bound
		// the loop if the chat never ends.
		for (int i = 0; i < 5 && c.state == 18; i++) {
			Phone.paint(c, 1);
			c.keyPressed(-6);
		}
		assertEquals(3, c.state);
		assertEquals(1, c.rescuedCount);
		// Rescue zeroes byte 2 of the survivor's cell (7,15), which is what stopped the hero there
		// earlier.
		assertEquals(0, c.map.grid[15][7 * 4 + 2]);
		Phone.keys(c, -4);
		Phone.paint(c, 4);
		assertEquals("the rescued survivor no longer blocks", 7, c.world.heroCol);

		c = Phone.play(12);
		LevelScreen w = c.world;
		Phone.place(c, 4, 8);
		Phone.keys(c, -5);
		assertEquals(18, c.state);
		Monster m = w.guards[0];
		m.tileX = 5;
		m.tileY = 8;
		// With chaseTimer 1 and heroState 0, the guard attacks at once, and the hit interrupts the
		// chat and sends play to loading.
		m.direction = 2;
		m.chaseTimer = 1;
		w.heroState = 0;
		GameCanvas talking = c;
		assertTrue("a monster hits the hero during the chat", Phone.paintUntil(c, 3, () -> talking.state == 13));
		Phone.calm(c);
		// 12 frames of loading bring the level back to play before the bomb check.
		Phone.paint(c, 12);
		Phone.place(c, 6, 10);
		int bombs = w.bombs;
		Phone.keys(c, -5);
		assertEquals("away from survivors the action key drops gas again", bombs - 1, w.bombs);
	}

	@Test
	public void survivorChatSitsAtTheScreenBottomWhileScrolled() throws Exception {
		GameCanvas c = Phone.play(1);
		Phone.calm(c);
		Phone.place(c, 6, 15);
		c.world.scrollX = 2;
		c.world.scrollY = 4;
		Phone.keys(c, -5);
		assertEquals(18, c.state);
		Phone.paint(c, 2);
		int[] window = new int[1], shown = new int[1];
		// Pixel (120,68) of the chat window matches screen pixel (120,318), so the window is drawn
		// 250 pixels down whatever scrollX and scrollY are.
		c.dialog.heroWindow.getRGB(window, 0, 1, 120, 68, 1, 1);
		Phone.screen.getRGB(shown, 0, 1, 120, 318, 1, 1);
		assertEquals(window[0], shown[0]);
	}

	@Test
	public void shieldRechargesAndKeepsMonstersOff() throws Exception {
		GameCanvas c = Phone.play(1);
		Phone.calm(c);
		LevelScreen w = c.world;
		// The hero starts in another heroState and drops to 0 within 60 frames.
		assertTrue(Phone.paintUntil(c, 60, () -> w.heroState == 0));
		// Key 49 raises the shield only once shieldReady is set, so this early press does nothing.
		Phone.keys(c, 49);
		assertEquals("not recharged yet", 0, w.heroState);
		assertTrue(Phone.paintUntil(c, 80, () -> w.shieldReady));
		Phone.keys(c, 49);
		assertEquals(1, w.heroState);
		Monster m = w.guards[0];
		m.defeated = false;
		m.tileX = w.heroCol + 1;
		m.tileY = w.heroRow;
		Phone.paint(c, 5);
		assertEquals(3, c.state);
		// A monster beside a shielded hero leaves play running and lives at their starting 2.
		assertEquals(2, w.lives);
	}

	@Test
	public void monstersHitByContactOrFireButNotInHiding() throws Exception {
		GameCanvas c = Phone.play(1);
		LevelScreen w = c.world;
		w.heroState = 0;
		Phone.place(c, 1, 7);
		Monster m = w.guards[0];
		m.tileX = 2;
		m.tileY = 7;
		// The hiding place at (1,7) puts the hero in heroState 5, and a guard beside him does not
		// end play.
		Phone.paint(c, 8);
		assertEquals("hidden", 5, w.heroState);
		assertEquals(3, c.state);

		Phone.place(c, 4, 7);
		m.tileX = 5;
		m.tileY = 7;
		// playerHit is a static flag, so it carries over between tests until something clears it.
		assertTrue(Phone.paintUntil(c, 20, () -> LevelScreen.playerHit));
		assertEquals("attack", c.pendingSound);

		c = Phone.play(12);
		w = c.world;
		w.heroState = 0;
		m = w.guards[0];
		Phone.place(c, m.tileX + 2, m.tileY);
		Phone.paint(c, 1);
		// Level 12's guard sees the hero two cells away and sets chaseTimer, which here is its
		// fire attack.
		assertTrue("it throws fire at the hero in sight", m.chaseTimer > 0);
		GameCanvas level12 = c;
		assertTrue(Phone.paintUntil(c, 5, () -> level12.state == 13));
		// The fire hit ends play and takes one of the two lives.
		assertEquals(1, w.lives);
	}

	@Test
	public void hitsCostLivesThenEndingGameOverAndResult() throws Exception {
		Phone.Scored c = Phone.play(1);
		LevelScreen w = c.world;
		hit(c);
		assertEquals(13, c.state);
		// One hit leaves one of the two lives and reloads the same level, not a new game.
		assertEquals(1, w.lives);
		assertFalse(c.newGame);
		Phone.paint(c, 12);
		assertEquals("the level is played on", 3, c.state);
		assertEquals(1, c.difficulty);
		// With no lives left, the next hit ends the game instead of reloading.
		w.lives = 0;
		hit(c);
		assertEquals(20, c.state);
		assertEquals("bad", c.pendingSound);
		Phone.paint(c, 1);
		c.keyPressed(-5);
		assertEquals(21, c.state);
		Phone.paint(c, 1);
		c.keyPressed(-5);
		assertEquals(22, c.state);
		Phone.paint(c, 1);
		// The first 30-point term is 0 on level 1, and the 3 unused bombs add 5 each.
		assertEquals("3 bombs left: 0*30 + 3*5", 15, c.total);
		// Lives are already back at 2 on the result screen.
		assertEquals(2, w.lives);
		c.keyPressed(-5);
		assertEquals(1, c.state);
	}

	@Test
	public void exitNeedsKeyAndRescuesThenLoadsAndSavesTheNextLevel() throws Exception {
		GameCanvas c = Phone.play(1);
		Phone.calm(c);
		LevelScreen w = c.world;
		Phone.place(c, 16, 7);
		Phone.paint(c, 2);
		// tileType 1 marks the dead end and loads failImage.
		assertEquals("dead end", 1, w.tileType);
		assertNotNull(w.failImage);
		Phone.place(c, 3, 21);
		Phone.paint(c, 2);
		assertEquals(2, w.tileType);
		assertEquals("without the key only the hint shows", 3, c.state);
		c.keyFound = true;
		// Counting every survivor as rescued, together with the key, is what lets the exit finish
		// the level.
		c.rescuedCount = c.map.markerCount;
		Phone.paint(c, 2);
		assertEquals(13, c.state);
		assertEquals(2, c.difficulty);
		// The next level is saved on leaving, so a new canvas reads level 2.
		assertEquals(2, new GameCanvas().difficulty);
		Phone.paint(c, 12);
		assertEquals(14, c.state);
		// Level 2 has two survivors.
		assertEquals(2, c.map.markerCount);
	}

	@Test
	public void killingAtLevel12GivesTheKeyAndClearingItWins() throws Exception {
		Phone.Scored c = Phone.play(12);
		LevelScreen w = c.world;
		Phone.calm(c);
		// Facing down, the hero drops the cloud on the row above him, where the guard is put.
		Phone.keys(c, -5);
		Monster m = w.guards[0];
		m.defeated = false;
		m.tileX = w.heroCol;
		m.tileY = w.heroRow - 1;
		assertTrue(Phone.paintUntil(c, 20, () -> w.gasClouds.isEmpty()));
		// On level 12 defeating a monster gives the key, unlike on lower levels (see RulesTest).
		assertTrue(c.keyFound);
		c.rescuedCount = c.map.markerCount;
		Phone.place(c, 3, 21);
		Phone.paint(c, 3);
		// Clearing level 12 goes to the ending state and stops the stage.
		assertEquals(20, c.state);
		assertFalse(w.stageActive);
		Phone.paint(c, 1);
		c.keyPressed(-5);
		c.keyPressed(-5);
		assertEquals(22, c.state);
		Phone.paint(c, 1);
		// Worked total: 12*30 = 360, 5 bombs left * 5 = 25, 5 rescues * 10 = 50, plus 100 for
		// winning, giving 535.
		assertEquals("12*30 + 5 bombs*5 + 5 rescues*10 + 100", 535, c.total);
	}

	@Test
	public void starOpensTheMapAndAKeyClosesIt() throws Exception {
		GameCanvas c = Phone.play(1);
		// Key 42 (*) opens the map, and any key, here down, closes it.
		Phone.keys(c, 42);
		assertEquals(15, c.state);
		Phone.paint(c, 2);
		c.keyPressed(-2);
		assertEquals(3, c.state);
	}

	@Test
	public void rightSoftKeyPausesAndOtherKeysWaitUntilResumed() throws Exception {
		GameCanvas c = Phone.play(1);
		LevelScreen w = c.world;
		Phone.keys(c, -7);
		assertTrue(c.paused);
		// While paused, right, the left soft key and * change nothing: no pause menu, no turn and
		// no movement.
		Phone.keys(c, -4, -6, 42);
		assertEquals(3, c.state);
		assertEquals(0, w.facing);
		assertEquals(0, w.moveMode);
		Phone.paint(c, 1);
		Phone.keys(c, -7);
		assertFalse(c.paused);
		// Resuming sets needRepaint so the next frame draws the whole screen again.
		assertTrue(c.needRepaint);
	}

	@Test
	public void pauseMenuEntriesGoWhereTheySay() throws Exception {
		GameCanvas c = Phone.play(1);
		Phone.keys(c, -6);
		assertEquals(2, c.state);
		Phone.paint(c, 1);
		Phone.keys(c, -5);
		assertEquals("continue", 3, c.state);
		// Each left soft press opens the pause menu with the cursor on continue, so one down
		// selects settings.
		Phone.keys(c, -6, -2, -5);
		assertEquals("settings", 6, c.state);
		Phone.paint(c, 1);
		Phone.keys(c, -7);
		assertEquals(2, c.state);
		// The cursor stays on settings after returning from it, so one down reaches help.
		Phone.keys(c, -2, -5);
		assertEquals("help", 4, c.state);
		Phone.paint(c, 1);
		Phone.keys(c, -7, -2);
		// Lives are set to 0 to show that going to the main menu resets them to 2 and marks a new
		// game.
		c.world.lives = 0;
		Phone.keys(c, -5);
		assertEquals("main menu", 1, c.state);
		assertEquals(2, c.world.lives);
		assertTrue(c.newGame);
	}
}
