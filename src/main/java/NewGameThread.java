/**
 * Builds a fresh map in the background with state 2, then clears loading, shows the screen for the
 * current mode, resets the selection to -1 and sets state 1.
 */
class NewGameThread extends Thread
{
	private final IsoRPG game;

	NewGameThread(IsoRPG g)
	{
		game = g;
	}

	public void run()
	{
		game.state = 2;
		game.map.loadMap(true);
		IsoRPG.setLoading(game, false);
		game.setScreen(IsoRPG.getMode(game));
		IsoRPG.setSelection(game, -1);
		game.state = 1;
	}
}
