/**
 * Restores a saved game in the background while state is 2. It loads the map and save slot 2, and
 * a failed load or level load shows screen 4. On success it places player unit 0 at its stored
 * coordinates, moves enemies, marks the player's cell and resumes play on screen 13 with state 1.
 */
class LoadGameThread extends Thread
{
	private final IsoRPG game;

	LoadGameThread(IsoRPG g)
	{
		game = g;
	}

	public void run()
	{
		game.state = 2;
		game.map.loadMap(false);
		if (!game.map.loadState(2))
		{
			game.setScreen(4);
		}
		else
		{
			try
			{
				game.map.placingPlayer = false;
				game.map.loadLevel(game.map.levelIndex);
			}
			catch (Exception e)
			{
				game.setScreen(4);
				return;
			}
			game.map.units[0].setPosition(
				game.map.units[0].coordX[0],
				game.map.units[0].coordY[0],
				game.map.units[0].coordZ[0],
				0);
			game.map.moveEnemies();
			// The grid is flat with index x*height*depth + y*depth + z; for example x=2, y=1, z=3
			// with height 4 and depth 5 gives 40+5+3=48. The cell's old byte is saved first so it
			// survives the overwrite below.
			game.map.units[0].savedTiles[0] =
				game.map.cellGrid
				[game.map.units[0].coordX[0]*game.map.mapHeight*game.map.mapDepth+
				 game.map.units[0].coordY[0]*game.map.mapDepth+
				 game.map.units[0].coordZ[0]];
			game.map.cellGrid
			[game.map.units[0].coordX[0]*game.map.mapHeight*game.map.mapDepth+
			 game.map.units[0].coordY[0]*game.map.mapDepth+
			 game.map.units[0].coordZ[0]] =
				(byte)(game.map.cells.length/10-1);
			game.setMenu(3);
			game.pendingAction = 65535;
			game.paused = false;
			game.map.menuOpen = false;
			game.delay = 1;
			game.setScreen(13);
			game.state = 1;
		}
	}
}
