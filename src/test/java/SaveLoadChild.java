/**
 * The first emulator run of SaveLoadTest, in its own JVM (records kept on disk with --rms file):
 * a new game, a few steps right, a potion drunk, the game saved into slot 2 through the system
 * menu. Prints the saved values on one line starting with "SAVED".
 **/
public class SaveLoadChild {

	public static void main(String[] args) {
		try {
			run();
		} finally {
			System.exit(0); // the emulator's threads would keep the JVM alive
		}
	}

	private static void run() {
		Emu.toTitle("--rms", "file");
		Emu.newGameFromTitle();
		Emu.hold(Emu.RIGHT, 800);
		// in-game menu, items tab, bag, first cell (small potion), use
		Emu.press(Emu.SOFT_LEFT);
		Emu.press(Emu.RIGHT);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitState(9, 2000);
		// system menu, save row, slot 2
		Emu.press(Emu.SOFT_RIGHT);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		Emu.waitState(24, 2000);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		Emu.sleep(500);
		System.out.println("SAVED " + Effects.stage + " " + Effects.gold + " " + Actor.player.stats[0] + " "
				+ Emu.heroX() + " " + Emu.heroY() + " " + GameCanvas.inventory[0]);
	}
}
