/*
 * Runs MicroEmulator headless inside the test JVM with the Hospital MIDlet and hands out
 * GameCanvas instances for the tests to drive. The emulator is set up once per JVM and kept in
 * static state, and each start() launches a new MIDlet on it. canvas() makes sure a Hospital
 * MIDlet is running and deletes the save store, so every canvas starts with nothing saved. The
 * other helpers step a canvas frame by frame on one shared 240×320 off-screen image, send key
 * presses, or set the hero and monsters straight into the positions a test needs.
 */
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: MicroEmulator's headless device (as org.microemu.app.Headless sets it up, with
 * memory RMS) running the Hospital MIDlet, and GameCanvas instances driven by key codes and by
 * paint on an off-screen image, as the game thread drives them.
 */
class Phone {
	/**
	 * Shared by every test in the JVM; null until the first start(), which configures it.
	 */
	static Common emulator;
	/**
	 * Every paint() call draws on this image, so it holds the last frame drawn, which PlayTest
	 * reads pixels from.
	 */
	static Image screen;

	/** Starts a new Hospital MIDlet as the phone does and waits for its canvas to be shown. */
	static synchronized GameCanvas start() throws Exception {
		if (emulator == null) {
			// Headless keeps its Common in a private field, so reflection reads it from a
			// throwaway Headless instance.
			Field field = Headless.class.getDeclaredField("emulator");
			field.setAccessible(true);
			emulator = (Common) field.get(new Headless());
			// Memory RMS means saves disappear with the JVM, and the system class loader lets the
			// tests see the same GameCanvas and Hospital classes as the MIDlet.
			emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "Hospital")),
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
					J2SEDevice.class);
			screen = Image.createImage(240, 320);
		}
		// Launches a new MIDlet instance on every call, including after an earlier test exited
		// one.
		emulator.initMIDlet(true);
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		waitFor(() -> display.getCurrent() != null);
		return (GameCanvas) display.getCurrent();
	}

	/** Waits, at the game loop's own pace of 60 ms, up to 5 s for the condition. */
	static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// 80 polls of 60 ms make about 4.8 s.
		for (int i = 0; i < 80 && !condition.getAsBoolean(); i++) {
			Thread.sleep(60);
		}
		// Returns false on timeout instead of throwing, so callers that ignore the result carry on
		// regardless.
		return condition.getAsBoolean();
	}

	/** A GameCanvas that notes the total the result screen draws. */
	static class Scored extends GameCanvas {
		/**
		 * -1 until the result screen draws a number at (185,293), the position taken to be the
		 * total.
		 */
		int total = -1;

		public void drawNumber(Graphics graphics, Image image, int value, byte charW, byte charH, int x, int y) {
			if (x == 185 && y == 293) {
				total = value;
			}
			// Drawing goes on unchanged, so the override only records the value.
			super.drawNumber(graphics, image, value, charW, charH, x, y);
		}
	}

	/** A new GameCanvas, as Hospital creates it, over an empty save store. */
	static Scored canvas() throws Exception {
		if (!(MIDletBridge.getCurrentMIDlet() instanceof Hospital)) {
			// A Hospital MIDlet must be running before a canvas is built; a test that ended the
			// MIDlet causes a new start here.
			start();
		}
		try {
			// Throws a RecordStoreException when no store exists yet, which is caught below and
			// ignored.
			RecordStore.deleteRecordStore("fearGame");
		} catch (RecordStoreException e) {
			// nothing saved yet
		}
		// This canvas is never set on the display, so only these helpers' paint calls advance it
		// and the game thread does not.
		return new Scored();
	}

	static void paint(GameCanvas c, int frames) {
		for (int i = 0; i < frames; i++) {
			c.paint(screen.getGraphics());
		}
	}

	static void keys(GameCanvas c, int... codes) {
		for (int code : codes) {
			c.keyPressed(code);
			// Releasing at once ends any held-key movement; tests that need a held key call
			// keyPressed alone.
			c.keyReleased(code);
		}
	}

	/** The main menu, reached from the splash and the opening screen. */
	static GameCanvas menu() throws Exception {
		GameCanvas c = canvas();
		// 25 frames take the canvas through the splash to the opening screen, and select then
		// opens the main menu.
		paint(c, 25);
		c.keyPressed(-5);
		return c;
	}

	/** Level n started from the loading screen, its opening dialogue skipped, past the "go" frames. */
	static Scored play(int level) throws Exception {
		Scored c = canvas();
		c.difficulty = (byte) level;
		// Starting at the loading state (13) skips the menus, so the level given here is the one
		// loaded.
		c.state = 13;
		paint(c, 12);
		// The right soft key skips the opening dialogue, and the 6 frames after it pass the
		// start-of-level frames.
		c.keyPressed(-7);
		paint(c, 6);
		return c;
	}

	/** Takes the monsters out of play, for jobs where they are not the subject. */
	static void calm(GameCanvas c) {
		for (int i = 0; i < c.world.guards.length; i++) {
			// Tests bring one guard back by clearing its flag and moving it.
			c.world.guards[i].defeated = true;
		}
	}

	static void place(GameCanvas c, int col, int row) {
		// Sets the tile directly, with no walking, collision or facing change.
		c.world.heroCol = col;
		c.world.heroRow = row;
	}

	/** Paints until the condition holds, at most the given number of frames. */
	static boolean paintUntil(GameCanvas c, int frames, java.util.function.BooleanSupplier condition) {
		// The count is an upper bound: painting stops on the first frame after which the condition
		// holds.
		for (int i = 0; i < frames && !condition.getAsBoolean(); i++) {
			c.paint(screen.getGraphics());
		}
		return condition.getAsBoolean();
	}
}
