/*
 * Tests single rules of the game by calling parser, level loader and monster methods directly, not
 * through whole play sessions. Each test builds its canvas with Phone.canvas or Phone.play and
 * then calls DialogueView, the level map, LevelScreen and Monster methods, changing map bytes by
 * hand to make walls. guardsAlive and playerHit are static on LevelScreen, so their values carry
 * across levels and tests.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest {

	@Test
	public void dialogueScriptsParseIntoSpeakersAndLines() throws Exception {
		DialogueView d = Phone.canvas().dialog;
		// The script begins with "03", each line is a two-letter speaker code followed by its
		// text, lines are separated by CRLF, '$' ends the text, and trailing NULs are ignored.
		d.parseScript("03h1走吧\r\ne3站住！\r\np2等等我$\0\0");
		assertEquals(3, d.scriptCount);
		assertEquals("h1", d.script[0][0]);
		assertEquals("走吧", d.script[0][1]);
		assertEquals("站住！", d.script[1][1]);
		assertEquals("p2", d.script[2][0]);
		assertEquals("等等我", d.script[2][1]);
		assertNotNull("the first speaker's portrait", d.portrait);
		assertEquals("杰克", d.getSpeakerName("h1"));
		assertEquals("职员", d.getSpeakerName("e3"));
		assertEquals("魔鬼", d.getSpeakerName("e6"));
		assertEquals("幸存者2", d.getSpeakerName("p2"));
		// An unknown speaker code gives an empty name.
		assertEquals("", d.getSpeakerName("x1"));
		d.loadScript(1, 99);
		// Level 1 script 99 is longer than 600 bytes and still parses all 25 lines.
		assertEquals("a script longer than 600 bytes", 25, d.scriptCount);
		assertEquals("等等我", d.script[24][1]);
	}

	@Test
	public void levelReaderCountsCellsMonstersSurvivorsAndCabinets() throws Exception {
		GameCanvas c = Phone.canvas();
		c.map.loadLevel(11);
		assertEquals(18, c.map.mapWidth);
		// Four grid columns per cell: 18 cells give 72 columns.
		assertEquals(72, c.map.gridColumns);
		assertEquals(24, c.map.mapHeight);
		assertEquals(5, c.map.markerCount);
		assertEquals(5, c.map.itemCount);
		assertEquals(5, LevelScreen.guardsAlive);
		assertEquals(7, c.world.targetCount);
		// Each items entry is {kind, col, row}.
		assertEquals("kind of the first monster, (12,4)", 0, c.map.items[0][0]);
		assertEquals(12, c.map.items[0][1]);
		assertEquals(4, c.map.items[0][2]);
		assertEquals("a map larger than the screen is not offset", 0, c.map.offsetY);
	}

	@Test
	public void eachMonsterKindNeedsItsOwnNumberOfHits() throws Exception {
		GameCanvas c = Phone.canvas();
		c.difficulty = 11;
		c.startGame();
		// Indexed by kind: kinds 0 to 3 need 7, 2, 3 and 1 hits.
		int[] needed = {7, 2, 3, 1};
		for (int i = 0; i < c.world.guards.length; i++) {
			Monster m = c.world.guards[i];
			int hits = 0;
			while (!m.defeated) {
				// Each call is one hit; the loop counts calls until the guard falls.
				c.world.damageGuard(i, m.kind);
				hits++;
			}
			assertEquals("kind " + m.kind, needed[m.kind], hits);
		}
		assertEquals(0, LevelScreen.guardsAlive);
		assertFalse("below level 12 a kill is not the key", c.keyFound);
	}

	@Test
	public void gasBombNeedsAFreeCellBehindABombAndNoHiding() throws Exception {
		GameCanvas c = Phone.play(1);
		Phone.calm(c);
		LevelScreen w = c.world;
		Phone.place(c, 1, 3);
		// With facing 3 the cell behind (0,3) is wall, so no cloud is placed and no bomb is used.
		w.facing = 3;
		Phone.keys(c, -5);
		assertTrue("the wall behind takes no bomb", w.gasClouds.isEmpty());
		Phone.place(c, 3, 3);
		w.facing = 0;
		// The second press wants the same cell, already holding a cloud, so only one is added.
		Phone.keys(c, -5, -5);
		assertEquals("one cloud a cell", 1, w.gasClouds.size());
		w.facing = 1;
		w.heroState = 5;
		Phone.keys(c, -5);
		assertEquals("not from a hiding place", 1, w.gasClouds.size());
		w.heroState = 0;
		w.bombs = 0;
		Phone.keys(c, -5);
		assertEquals("not without bombs", 1, w.gasClouds.size());
		w.bombs = 1;
		Phone.keys(c, -5);
		assertEquals(2, w.gasClouds.size());
	}

	@Test
	public void wallsBlockMonsterSightAndReach() throws Exception {
		GameCanvas c = Phone.canvas();
		c.difficulty = 12;
		c.startGame();
		c.world.heroState = 0;
		Monster m = c.world.guards[0];
		Phone.place(c, m.tileX + 2, m.tileY);
		m.checkChase();
		assertEquals("sees the hero two cells away", 1, m.chaseTimer);
		m.chaseTimer = 0;
		// Byte 16 in the first column of the cell between them walls it off and blocks sight.
		c.map.grid[m.tileY][(m.tileX + 1) * 4] = 16;
		m.checkChase();
		assertEquals(0, m.chaseTimer);

		c.difficulty = 4;
		c.startGame();
		c.state = 3;
		c.world.heroState = 0;
		m = c.world.guards[0];
		assertEquals(1, m.kind);
		Phone.place(c, m.tileX - 2, m.tileY);
		assertTrue("reaches two cells", m.canAttack());
		// Cleared so that a value left by earlier calls to the static flag does not carry into the
		// next check.
		LevelScreen.playerHit = false;
		// The wall in the cell between them takes the two-cell reach away.
		c.map.grid[m.tileY][(m.tileX - 1) * 4] = 16;
		assertFalse(m.canAttack());
	}
}
