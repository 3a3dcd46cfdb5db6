/*
 * Launches the game: on first start it loads board data, builds the canvas at level 1 and shows
 * it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class BoardMIDlet extends MIDlet {
	private BoardCanvas canvas;

	protected void startApp() {
		// startApp also runs when resuming after a pause, so this guard limits setup to the first
		// call.
		if (canvas == null) {
			Board.initBoard(getClass());
			canvas = new BoardCanvas(this);
			canvas.startLevel(1);
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
