import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas on the first start and shows it.
 **/
public final class Midlet extends MIDlet {

	/**The game canvas, created on the first start**/
	private GameCanvas canvas;

	protected void startApp() {

		if (canvas == null) {
			GameCanvas.midlet = this;
			GameCanvas.loadGameData();
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
