/*
 * Runs the game as a MIDlet: the constructor builds the canvas and starts a loop thread, and
 * startApp shows the canvas. The loop wakes every 60 ms, plays any pending sound and repaints only
 * when the canvas asks; once canvas.exitRequested is set it stops sound and notifies destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Hospital extends MIDlet implements Runnable {
	
	private GameCanvas canvas;
	private Display display;	
	static Thread gameThread;	
	
	public Hospital() {		
		if (display == null) {
			
			display = Display.getDisplay(this);
			canvas = new GameCanvas();			
			gameThread = new Thread(this);			
			gameThread.start();
		}
	}


	public void startApp() throws MIDletStateChangeException {	
		display.setCurrent(canvas);		
	}
	
	public void pauseApp() {
		
	}
	
	public void destroyApp(boolean unconditional) {		
		
	}
	
	void shutdown() {
		canvas.stopSound();
		canvas = null;
		display = null;		
		destroyApp(false);
		notifyDestroyed();
	}
	
	static void delay(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			
		}
	}

	public void run() {
		try {
			while (true) {
				if (canvas.exitRequested) {
					shutdown();
					return;
				}
				Thread.sleep(60L);
				canvas.playPendingSound();
				if (canvas.needRepaint) {
					canvas.repaint();
					canvas.serviceRepaints();
				}
			}
		} catch (Exception e) {

		}
	}	
	
}
