/**
 * Holder of the debug log, which the game loop reads every frame.
 **/
public class Debug {

	/**Never null: the game loop calls log.length() every frame**/
	static StringBuffer log = new StringBuffer();
}
