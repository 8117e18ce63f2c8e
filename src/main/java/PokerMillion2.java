/*
 * MIDlet entry: the first startApp builds the PokerCanvas, shows it and starts it; later calls
 * only show it again. Destroying or exiting stops the canvas through its static stop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class PokerMillion2 extends MIDlet {
	private PokerCanvas canvas;

	protected void startApp() {
		if (this.canvas == null) {
			this.canvas = new PokerCanvas(this);
			Display.getDisplay(this).setCurrent(this.canvas);
			this.canvas.start();
		} else {
			Display.getDisplay(this).setCurrent(this.canvas);
		}
	}

	protected void pauseApp() {
		// the canvas pauses itself (hideNotify): sound off, pause menu
	}

	protected void destroyApp(boolean unconditional) {
		PokerCanvas.stop();
	}

	public final void exitApp() {
		PokerCanvas.stop();
		this.destroyApp(true);
		this.notifyDestroyed();
	}
}
