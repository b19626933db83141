import javax.microedition.lcdui.Graphics;

/**
 * The start-up screen: painted once in state 0, it stays on screen while state 53 loads.
 **/
public class SplashScreen {

	/**
	 * Starts false and stays so: state 0 moves on to loading only while it is false, so a true
	 * value would keep the game on the splash.
	 **/
	static boolean done;

	private int width;
	private int height;

	public SplashScreen(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**Clears the screen to black**/
	public void paint(Graphics g) {
		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
	}

	/**The splash is one still screen, so there is nothing to advance**/
	public void update() {
	}
}
