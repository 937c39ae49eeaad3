/*
 * Simulates a group of map units whose per-unit state sits in parallel byte arrays indexed by
 * slot; the GameMap and the grid sizes are static, so every group shares them. Each unit's stats
 * live in world.tileData, found through the tile id of the cell it stands in, except a slot whose
 * spriteId is -1, which uses world.playerTile. actAll calls takeTurn for each slot, which has
 * three passes. First the AI picks a facing and an action. Then an action of 1 is resolved against
 * the facing cell: attacks go through rollDamage and changeHealth, and tile triggers through
 * applyTileEffects. Finally a step in progress advances a few pixels per turn, and when it ends
 * the unit's cell is swapped in cellGrid. setSprites and loadDimensions must run before any turn,
 * positioning or drawing.
 */
import javax.microedition.lcdui.Graphics;

public class Unit 
{	
	/**
	 * Grid extents filled only by loadDimensions. Every flat cell index below is x * sizeY * sizeZ
	 * + y * sizeZ + z, so loadDimensions must run before any grid lookup. Example: sizeY 4 and
	 * sizeZ 10 put cell (2,1,3) at 2*40 + 1*10 + 3 = 93.
	 */
	public static byte sizeX;
	public static byte sizeY;
	public static byte sizeZ;
	
	/**
	 * Holds one sprite slot per unit index. In boss mode a slot with spriteId -1 is drawn from
	 * sheet slot 3 instead, and setPosition, offsetSprite, setDirection, updateFrame and draw all
	 * redirect that index the same way.
	 */
	public TileSheet sprites;
	
	/**
	 * Picks the hit sound when this group takes damage (64 for 0, 4 otherwise). It also sets
	 * whether the spark overlay sits 10 or 6 pixels below the sprite offset.
	 */
	public byte variant;
	
	public byte count;
	/**
	 * Facing per unit: 0 steps to z-1, 1 to x+1, 2 to z+1, 3 to x-1. The constructor's -1 makes
	 * updateFrame and draw skip the unit.
	 */
	public byte[] directions;
	/**
	 * A value of -1 makes a unit use the stats at world.playerTile. Any other value selects the AI
	 * branch in takeTurn (0, 1, 2 or 4), and updateSprite rewrites it from the tile's byte at +14
	 * or +15.
	 */
	public byte[] spriteIds;
	/**
	 * Action codes: 0 idle, 1 facing action, 7 to 10 a step in progress, -1 dead, -2 a free slot
	 * that a replaced type-8 tile can claim. takeTurn does nothing for -1 or -2.
	 */
	public byte[] actions;
	public byte[] coordX;
	public byte[] coordY;
	public byte[] coordZ;
	
	/**
	 * Pixels of the current step still to travel. setAction loads them with ±8 and ±4, and
	 * takeTurn drains 2 and 1 per turn, so a step lasts four turns.
	 */
	public byte[] moveX;
	public byte[] moveY;
	public byte[] pending;
	/**
	 * Cell id that lay in the unit's current cell before the unit entered it; it is written back
	 * when the unit steps off. Starts as -1.
	 */
	public byte[] savedTiles;
	/**
	 * Spark countdown. Setting it to 3 starts it, draw shows one frame and decrements, and a value
	 * divisible by 4 means no spark is running.
	 */
	public byte[] effectTimers;
	
	/**
	 * Static, so every instance uses the map passed to the most recent constructor.
	 */
	public static GameMap world;
	
	/**
	 * Sizes every per-unit array to npcCount. Slots start with no facing, so nothing is drawn
	 * until setDirection runs for them.
	 */
	public Unit(GameMap newWorld, int group, int npcCount, int newVariant)
	{
		world = newWorld;
		count = (byte)npcCount;
		variant = (byte)newVariant;
		
		directions = new byte[npcCount];
		spriteIds = new byte[npcCount];
		actions = new byte[npcCount];
		coordX = new byte[npcCount];
		coordY = new byte[npcCount];
		coordZ = new byte[npcCount];
		moveX = new byte[npcCount];
		moveY = new byte[npcCount];
		pending = new byte[npcCount];
		savedTiles = new byte[npcCount];
		effectTimers = new byte[npcCount];
		
		for (int i = 0; i < npcCount; ++i)
		{
			directions[i] = -1;
			spriteIds[i] = -1;
			actions[i] = 0;
			savedTiles[i] = -1;
			
			moveX[i] = moveY[i] = pending[i] = effectTimers[i] = 0;
		}
	}
	
	/**
	 * Stores the cell and projects it isometrically: screen x = (x - z) * tileWidth/2 + offsetX,
	 * and screen y = (x + z) * tileHalfHeight/2 - y * (tileHeight - tileHalfHeight) + offsetY,
	 * raised by however much the frame is taller than a tile. Example: tileWidth 16, x 3, z 1
	 * gives 2 * 8 = 16 plus offsetX. Calling it at the end of a step replaces the offset built up
	 * by offsetSprite.
	 */
	public void setPosition(int x, int y, int z, int i)
	{
		coordX[i] = (byte)x;
		coordY[i] = (byte)y;
		coordZ[i] = (byte)z;
		
		// Only the sprite slot switches to 3; the coordinates above were already stored under the
		// real index.
		if (world.bossMode && spriteIds[i] == -1)
		{
			i = 3;
		}
		
		sprites.setOffset((x - z) * (world.tileWidth >> 1) + world.offsetX, (x + z) * (world.tileHalfHeight >> 1) - (y * (world.tileHeight - world.tileHalfHeight)) + world.offsetY - (sprites.getFrameHeight() - world.tileHeight), i);
	}
	
	/**
	 * Moves the sprite by screen pixels, folding the z offset into the vertical shift.
	 */
	public void offsetSprite(int offsetX, int offsetY, int offsetZ, int i)
	{
		if (world.bossMode && spriteIds[i] == -1)
		{
			i = 3;
		}
		sprites.moveBy(offsetX, offsetY - offsetZ, i);
	}
	
	/**
	 * Must run after the map is loaded and before any method that indexes cellGrid.
	 */
	public void loadDimensions()
	{
		sizeX = world.mapWidth;
		sizeY = world.mapHeight;
		sizeZ = world.mapDepth;
	}
	
	// Matches sprite to unit's condition
	public void updateSprite(int i)
	{
		// A slot with spriteId -1 keeps its sprite. Otherwise stats are found through a chain:
		// cellGrid gives a cell id, and each cell record is 10 bytes, with bytes 8 and 9 holding
		// the low and high halves of an unsigned tile id. (b + 256) % 256 turns a signed byte into
		// 0..255, and tileIndex maps the tile id to an offset in tileData.
		if (spriteIds[i] == -1)
			return;
		
		byte x = coordX[i];
		byte y = coordY[i];
		byte z = coordZ[i];

		// Example: byte 9 = 1 and byte 8 = -1 give (1 << 8) | 255 = 511.
		int index = ((world.cells[world.cellGrid[x * sizeY * sizeZ + y * sizeZ + z] * 10 + 9] + 256) % 256 << 8) | ((world.cells[world.cellGrid[x * sizeY * sizeZ + y * sizeZ + z] * 10 + 8] + 256) % 256);
		int ptr = world.tileIndex[index];
		
		byte condition = world.tileData[ptr + 4];
		byte maxCondition = world.tileData[ptr + 3];
		byte playerCondition = world.tileData[world.playerTile + 4];
		
		// The sprite at +15 is used only when condition is below half its maximum and also below
		// the player's condition. Example: max 20, condition 9, player 12 gives 9 < 10 and 9 < 12,
		// so the +15 sprite.
		if (condition < maxCondition / 2 && condition < playerCondition)
		{
			spriteIds[i] = world.tileData[ptr + 15];
		}
		else
		{
			spriteIds[i] = world.tileData[ptr + 14];
		}
	}
	
	// Rolls damage
	public int rollDamage(Unit attacker, int ai, Unit defender, int di)
	{
		// Each side's stat block is world.playerTile for a spriteId of -1; otherwise it is found
		// through the unit's cell.
		int aPtr;
		int dPtr;
		
		if (attacker.spriteIds[ai] == -1)
		{
			aPtr = world.playerTile;
		}
		else
		{
			int aIndex = ((world.cells[world.cellGrid[attacker.coordX[ai] * sizeY * sizeZ + attacker.coordY[ai] * sizeZ + attacker.coordZ[ai]] * 10 + 9] + 256) % 256 << 8) | ((world.cells[world.cellGrid[attacker.coordX[ai] * sizeY * sizeZ + attacker.coordY[ai] * sizeZ + attacker.coordZ[ai]] * 10 + 8] + 256) % 256);
			aPtr = world.tileIndex[aIndex];
		}
		
		if (defender.spriteIds[di] == -1)
		{
			dPtr = world.playerTile;
		}
		else
		{
			int dIndex = ((world.cells[world.cellGrid[defender.coordX[di] * sizeY * sizeZ + defender.coordY[di] * sizeZ + defender.coordZ[di]] * 10 + 9] + 256) % 256 << 8) | ((world.cells[world.cellGrid[defender.coordX[di] * sizeY * sizeZ + defender.coordY[di] * sizeZ + defender.coordZ[di]] * 10 + 8] + 256) % 256);
			dPtr = world.tileIndex[dIndex];
		}
		
		int attackPower = world.tileData[aPtr + 7];
		int defensePower = world.tileData[dPtr + 9];
		
		// Rank strengthens the non-player side either way: an attacker gains rank + 1 against the
		// player, and any other defender gains rank + 1 defence.
		if (dPtr == world.playerTile)
		{
			attackPower += world.rank + 1;
		}
		else
		{
			defensePower += world.rank + 1;
		}
		
		// Rolls r in 0..attack+defence-1 and hits when r <= attack, so the chance is (attack + 1)
		// / (attack + defence). Example: attack 3 and defence 5 hit on 0..3, four rolls out of
		// eight. The sum must be positive.
		int hitChance = Math.abs(world.random.nextInt()) % (attackPower + defensePower);
		
		if (hitChance <= attackPower)
		{
			byte minDamage = world.tileData[aPtr + 5];
			int maxDamage = world.tileData[aPtr + 6];
			
			int defense = world.tileData[dPtr + 8];
			// Against the player the damage ceiling rises by (rank + 1) << 1, because + binds
			// tighter than <<. Against anyone else the defender's reduction rises by rank + 1.
			if (dPtr == world.playerTile)
				maxDamage += world.rank + 1 << 1;
			else
				defense += world.rank + 1;
			
			// Damage is min + r % (max - min) - reduction, at least 1 on a hit, and max must
			// exceed min. Example: min 2, max 6, reduction 1 gives 1 to 4. A miss returns 0, which
			// changeHealth applies as no change.
			int damage = minDamage + Math.abs(world.random.nextInt()) % (maxDamage - minDamage) - defense;
			if (damage < 1)
			{
				damage = 1;
			}

			return damage;
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Runs every slot's turn in index order and stops at the first false. takeTurn returns false
	 * only when a hit brings units[0] slot 0 to zero, and then later slots skip their turn.
	 */
	public boolean actAll()
	{
		for (int i = 0; i < count; ++i)
			if (!takeTurn(i))
				return false;
		
		return true;
	}
	
	/**
	 * Picks a random facing: 0 and 3 are kept and 1 and 2 are swapped, so all four stay equally
	 * likely. If world.canMove rejects the step, the old facing is restored, so a blocked unit
	 * neither turns nor moves.
	 */
	public void wander(int i)
	{
		int dir = world.random.nextInt() & 3;
		byte oldDir = getDirection(i);
		
		switch (dir)
		{
		case 0:
		case 3:
			setDirection(dir, i);
			break;
		default:
			setDirection(3 - dir, i);
		}
		
		if (world.canMove(1, 7, i))
		{
			setAction(7, i);
		}
		else
		{
			setDirection(oldDir, i);
		}
	}
	
	// Get an action for one unit
	public boolean takeTurn(int i)
	{
		// x, y and z are copies, so the action pass can shift them to the target cell without
		// touching the stored position.
		int ptr, index;
		
		int x = coordX[i];
		int y = coordY[i];
		int z = coordZ[i];
		
		if (actions[i] == -1 || actions[i] == -2)
			return true;
		
		if (spriteIds[i] != -1)
		{
			// A disabled stat block (flag at +2 equal to 1) ends the turn before any timer ticks.
			index = ((world.cells[world.cellGrid[x * sizeY * sizeZ + y * sizeZ + z] * 10 + 9] + 256) % 256 << 8) | ((world.cells[world.cellGrid[x * sizeY * sizeZ + y * sizeZ + z] * 10 + 8] + 256) % 256);
			ptr = world.tileIndex[index];

			if (world.tileData[ptr + 2] == 1)
				return true;
			
			// Count down the attack cooldown
			if (world.tileData[ptr + 19] > 0)
			{
				world.tileData[ptr + 19]--;
			}
			
			// Skip the turn while stunned
			if (world.tileData[ptr + 18] > 0)
			{
				world.tileData[ptr + 18]--;
				return true;
			}
		}
		else
		{
			// A slot with spriteId -1 only counts down its cooldown; its stun counter is not read
			// here.
			ptr = world.playerTile;
			
			// Count down the attack cooldown
			if (world.tileData[ptr + 19] > 0)
			{
				world.tileData[ptr + 19]--;
			}
		}
			
		// Handle AI
			
		switch (spriteIds[i])
		{
		// Chaser AI. It acts only when idle and on the same y level as units[0] slot 0; otherwise
		// it wanders.
		case 0:
			{
				if (actions[i] == 0)
				{
					// Follow the player
					if (coordY[i] - world.units[0].coordY[0] != 0)
					{
						wander(i);
						break;
					}
					
					int xDiff = coordX[i] - world.units[0].coordX[0];
					int zDiff = coordZ[i] - world.units[0].coordZ[0];
					// A positive xSign means this unit has the larger x, so facing 3 (x - 1)
					// points at the target. A positive zSign likewise maps to facing 0.
					int xSign = xDiff < 0 ? -1 : xDiff > 0 ? 1 : 0;
					int xDiffAbs = xDiff < 0 ? -xDiff : xDiff;
					int zSign = zDiff < 0 ? -1 : zDiff > 0 ? 1 : 0;
					int zDiffAbs = zDiff < 0 ? -zDiff : zDiff;
					
					byte dir = getDirection(i);
					boolean canStep = false;
					
					if (zSign == 0)
					{
						// When directly adjacent along x, the unit faces the target and attacks
						// once the cooldown at +19 has reached zero, reloading it from +11.
						// canStep stays false, so the end of this branch sets the facing to dir,
						// toward the target.
						if (xDiffAbs == 1)
						{
							dir = xSign > 0 ? (byte)3 : (byte)1;
							
							if (world.tileData[ptr + 19] == 0)
							{
								world.tileData[ptr + 19] = world.tileData[ptr + 11];
								
								int damage = rollDamage(this, i, world.units[0], 0);
								if (!world.units[0].changeHealth(0, -damage))
								{
									return false;
								}
								
								// Animate damage
								if (damage > 0)
								{
									// The spark restarts only when none is running, so repeated
									// hits do not reset it midway.
									if (world.units[0].effectTimers[0] % 4 == 0)
									{
										world.units[0].effectTimers[0] = 3;
									}
									
									if (world.bossMode)
									{
										if (world.units[0].variant == 0)
											world.game.playSounds(64);
										else
											world.game.playSounds(4);
									}
									else
									{
										world.game.playSounds(128);
									}
								}
								
								// Damage is already applied here, so action 1 only drives the
								// attack frame through updateFrame.
								if (getAction(i) != 1)
									setAction(1, i);
							}
						}
						else
						{
							// When farther away on the same z row, the unit steps toward the
							// target along x. If that is blocked it sidesteps along z in a random
							// direction.
							setDirection(xSign > 0 ? 3 : 1, i);
							
							if (world.canMove(1, 7, i))
							{
								canStep = true;
							}
							else
							{
								setDirection((world.random.nextInt() & 1) == 0 ? 2 : 0, i);
							
								if (world.canMove(1, 7, i))
								{
									canStep = true;
								}
							}
						}
					}
					else if (xSign == 0)
					{
						// Mirrors the x case with the two axes swapped.
						if (zDiffAbs == 1)
						{
							dir = zSign > 0 ? (byte)0 : (byte)2;
							
							if (world.tileData[ptr + 19] == 0)
							{
								world.tileData[ptr + 19] = world.tileData[ptr + 11];
								
								int damage = rollDamage(this, i, world.units[0], 0);
								if (!world.units[0].changeHealth(0, -damage))
								{
									return false;
								}
								
								// Animate damage
								if (damage > 0)
								{
									if (world.units[0].effectTimers[0] % 4 == 0)
									{
										world.units[0].effectTimers[0] = 3;
									}
									
									if (world.bossMode)
									{
										if (world.units[0].variant == 0)
											world.game.playSounds(64);
										else
											world.game.playSounds(4);
									}
									else
									{
										world.game.playSounds(128);
									}
								}
								
								if (getAction(i) != 1)
									setAction(1, i);
							}
						}
						else
						{
							setDirection(zSign > 0 ? 0 : 2, i);
							
							if (world.canMove(1, 7, i))
							{
								canStep = true;
							}
							else
							{
								setDirection((world.random.nextInt() & 1) == 0 ? 1 : 3, i);
							
								if (world.canMove(1, 7, i))
								{
									canStep = true;
								}
							}
						}
					}
					else
					{
						// Select random priority order of axes, and move in that order
						if ((world.random.nextInt() & 1) == 0)
						{
							// Z is tried first here; if both axes fail, the pair is tried again in
							// x-then-z order.
							setDirection(zSign > 0 ? 0 : 2, i);
							
							if (world.canMove(1, 7, i))
							{
								canStep = true;
							}
							else
							{
								setDirection(xSign > 0 ? 3 : 1, i);
							
								if (world.canMove(1, 7, i))
									canStep = true;
							}
							
							if (!canStep)
							{
								setDirection(xSign > 0 ? 3 : 1, i);
								
								if (world.canMove(1, 7, i))
								{
									canStep = true;
								}
								else
								{
									setDirection(zSign > 0 ? 0 : 2, i);
									
									if (world.canMove(1, 7, i))
										canStep = true;
								}
							}
						}
						else
						{
							setDirection(xSign > 0 ? 3 : 1, i);
							
							if (world.canMove(1, 7, i))
							{
								canStep = true;
							}
							else
							{
								setDirection(zSign > 0 ? 0 : 2, i);
							
								if (world.canMove(1, 7, i))
									canStep = true;
							}
							
							if (!canStep)
							{
								setDirection(zSign > 0 ? 0 : 2, i);
								
								if (world.canMove(1, 7, i))
								{
									canStep = true;
								}
								else
								{
									setDirection(xSign > 0 ? 3 : 1, i);
									
									if (world.canMove(1, 7, i))
										canStep = true;
								}
							}
						}
					}
					
					// A step starts only if some facing passed canMove. Otherwise the unit gets
					// back the facing it had before this turn, or the facing toward the target
					// after an attack.
					if (canStep)
					{
						setAction(7, i);
					}
					else
					{
						setDirection(dir, i);
					}
				}
								
				break;
			}
			
		// Fleeing AI for sprite ids 1 and 2, using the same level test. It steps away along the
		// axis with the larger distance (z on ties), then away along the other axis. Its last try
		// moves toward the target on that other axis.
		case 1:
		case 2:
			{
				if (actions[i] == 0)
				{
					// Keep away from the player
					if (coordY[i] - world.units[0].coordY[0] != 0)
					{
						wander(i);
						break;
					}
					
					int xDiff = coordX[i] - world.units[0].coordX[0];
					int zDiff = coordZ[i] - world.units[0].coordZ[0];
					int xSign = xDiff < 0 ? -1 : xDiff > 0 ? 1 : 0;
					int xDiffAbs = xDiff < 0 ? -xDiff : xDiff;
					int zSign = zDiff < 0 ? -1 : zDiff > 0 ? 1 : 0;
					int zDiffAbs = zDiff < 0 ? -zDiff : zDiff;
					
					byte dir = getDirection(i);
					boolean canStep = false;
					
					if (xDiffAbs > zDiffAbs)
					{
						if (xSign == 0)
							setDirection((world.random.nextInt() & 1) == 0 ? 1 : 3, i);
						else
							setDirection(xSign > 0 ? 1 : 3, i);
						
						if (world.canMove(1, 7, i))
						{
							canStep = true;
						}
						else
						{
							if (zSign == 0)
								setDirection((world.random.nextInt() & 1) == 0 ? 2 : 0, i);
							else
								setDirection(zSign > 0 ? 2 : 0, i);
						
							if (world.canMove(1, 7, i))
							{
								canStep = true;
							}
							else
							{
								if (zSign == 0)
									setDirection((world.random.nextInt() & 1) == 0 ? 2 : 0, i);
								else
									setDirection(zSign < 0 ? 2 : 0, i);
							
								if (world.canMove(1, 7, i))
									canStep = true;
							}
						}
					}
					else
					{
						if (zSign == 0)
							setDirection((world.random.nextInt() & 1) == 0 ? 2 : 0, i);
						else
							setDirection(zSign > 0 ? 2 : 0, i);
						
						if (world.canMove(1, 7, i))
						{
							canStep = true;
						}
						else
						{
							if (xSign == 0)
								setDirection((world.random.nextInt() & 1) == 0 ? 1 : 3, i);
							else
								setDirection(xSign > 0 ? 1 : 3, i);
						
							if (world.canMove(1, 7, i))
							{
								canStep = true;
							}
							else
							{
								if (xSign == 0)
									setDirection((world.random.nextInt() & 1) == 0 ? 1 : 3, i);
								else
									setDirection(xSign < 0 ? 1 : 3, i);
							
								if (world.canMove(1, 7, i))
									canStep = true;
							}
						}
					}
					
					if (canStep)
					{
						setAction(7, i);
					}
					else
					{
						setDirection(dir, i);
					}
				}
			}
			break;
		
		// Sprite id 4, which claimed slots receive, only wanders. Other ids, including -1, get no
		// AI here.
		case 4:
			{
				if (actions[i] == 0)
				{
					wander(i);
				}
			}
		}
			
		// Confirm action
		switch (actions[i])
		{
		// Action 1 acts on the neighbouring cell in the facing direction. The first updateFrame
		// call shows the action frame and keeps the action; the next call clears it to 0. So
		// everything guarded by actions[i] != 0 runs once per action.
		case 1:
			{
				switch (getDirection(i))
				{
				case 0: --z; break;
				case 1: ++x; break;
				case 2: ++z; break;
				case 3: --x;
				}
				
				// Off the map or an empty cell: the unit only animates, with a bump sound (32) on
				// the first frame.
				if (x < 0 || x >= sizeX || z < 0 || z >= sizeZ)
				{
					updateFrame(i);
					if (actions[i] != 0)
						world.game.playSounds(32);
					break;
				}
				
				if (world.cellGrid[x * sizeY * sizeZ + y * sizeZ + z] == -1)
				{
					updateFrame(i);
					if (actions[i] != 0)
						world.game.playSounds(32);
					break;
				}
				
				// Cell type is the low 7 bits of cell byte 3; type 8 holds a unit. Units other
				// than the -1 slot only animate against it.
				if ((world.cells[world.cellGrid[x * sizeY * sizeZ + y * sizeZ + z] * 10 + 3] & 0x7f) == 8)
				{
					if (spriteIds[i] != -1)
					{
						updateFrame(i);
						return true;
					}
					
					updateFrame(i);
					
					if (actions[i] != 0)
					{
						index = ((world.cells[world.cellGrid[x * sizeY * sizeZ + y * sizeZ + z] * 10 + 9] + 256) % 256 << 8) | ((world.cells[world.cellGrid[x * sizeY * sizeZ + y * sizeZ + z] * 10 + 8] + 256) % 256);
						ptr = world.tileIndex[index];
						
						if (world.tileData[ptr + 2] != 1)
						{
							// Scans units[1] for a live unit in that cell and hits only the first
							// match. The attacking stats come from this group's slot 0.
							for (int j = 0; j < world.units[1].count; ++j)
							{
								if (world.units[1].coordX[j] == x && world.units[1].coordY[j] == y && world.units[1].coordZ[j] == z
									&& world.units[1].actions[j] != -1)
								{
									// Damage target
									int damage = rollDamage(this, 0, world.units[1], j);
									
									// A kill fires the cell's trigger, restores the victim's
									// condition to full and marks it dead. draw then disables its
									// tile once the three-frame spark ends.
									if (!world.units[1].changeHealth(j, -damage))
									{
										// Kill the target
										world.triggerAt(x, y, z);
										world.units[1].resetHealth(j);

										world.units[1].effectTimers[j] = 3;
										world.units[1].actions[j] = -1;
										
										// Experience is the victim's max condition plus min
										// damage, max damage, reduction and rank, and the total
										// carries over. Rank rises, up to 5, once experience
										// reaches 100 + 100 * rank^3: 100 at rank 0, 200 at rank
										// 1, 900 at rank 2.
										int experience = world.tileData[ptr + 3] + world.tileData[ptr + 5] + world.tileData[ptr + 6] + world.tileData[ptr + 8] + world.rank;
										
										world.experience += experience;
										
										if (world.experience >= 100 + 100 * world.rank * world.rank * world.rank && world.rank < 5)
										{
											++world.rank;
											world.flashTimer = 20;
										}
										
										if (world.units[1].variant == 0)
											world.game.playSounds(64);
										else
											world.game.playSounds(4);
									}
									else
									{
										if (damage > 0)
										{
											// A hit that does not kill stuns the target for the
											// tile's +10 value. takeTurn counts this down at +18
											// and skips the unit's turns meanwhile.
											world.tileData[ptr + 18] = world.tileData[ptr + 10];
											
											if (world.units[1].effectTimers[j] % 4 == 0)
											{
												world.units[1].effectTimers[j] = 3;
											}
											
											if (world.units[1].variant == 0)
												world.game.playSounds(64);
											else
												world.game.playSounds(4);
										}
										else
										{
											world.game.playSounds(32);
										}
									}
									
									break;
								}
							}
							break;
						}
						
						// The target's tile is disabled, so only the bump sound plays.
						world.game.playSounds(32);
						break;
					}
					
					// Restart the player's attack cooldown once the step ends
					if (world.tileData[world.playerTile + 19] == 0)
					{
						world.tileData[world.playerTile + 19] = world.tileData[world.playerTile + 11];
					}
					break;
				}
				else
				{
					// Check if unit can step there
					index = ((world.cells[world.cellGrid[x * sizeY * sizeZ + y * sizeZ + z] * 10 + 9] + 256) % 256 << 8) | ((world.cells[world.cellGrid[x * sizeY * sizeZ + y * sizeZ + z] * 10 + 8] + 256) % 256);
					ptr = world.tileIndex[index];
					// A disabled tile blocks the action like a wall.
					if (world.tileData[ptr + 2] == 1)
					{
						updateFrame(i);
						if (actions[i] != 0)
							world.game.playSounds(32);
						break;
					}
					
					// Clearing the action here makes the tile effects below fire only once.
					setAction(0, i);
					
					switch (world.cells[world.cellGrid[x * sizeY * sizeZ + y * sizeZ + z] * 10 + 3] & 0x7f)
					{
					// Type 1 is a one-shot trigger; setting +2 to 1 disables it.
					case 1:
						world.tileData[ptr + 2] = 1;
						world.triggerAt(x, y, z);
						break;
					case 2:
						// Type 2: the message id is an unsigned 16-bit value with +3 as the low
						// byte and +4 as the high byte. Example: +3 = 5 and +4 = 1 give 261.
						world.messageId = (world.tileData[ptr + 3] + 256) % 256 + 256 * ((world.tileData[ptr + 4] + 256) % 256);
						world.game.setState(0);
						world.triggerAt(x, y, z);
						// Make single use changes
						if (world.tileData[ptr + 5] != 0)
						{
							world.tileData[ptr + 2] = 1;
						}
						break;
					// Type 3 runs the switch list with failure sounds enabled (0).
					case 3:
						applyTileEffects(x, y, z, 0);
						break;
					case 5:
						world.triggerAt(x, y, z);
						
						// Replace a tile
						
						{
							// Type 5: +3 and +4 give a cell id. The value 65535 (both bytes -1)
							// only disables the tile. Any other value replaces the cell in place
							// and sets the new stat block's +2 flag to -1.
							int newCell = (world.tileData[ptr + 3] + 256) % 256 + 256 * ((world.tileData[ptr + 4] + 256) % 256);
							
							if (newCell == 65535)
							{
								// Disable trigger
								world.tileData[ptr + 2] = 1;
							}
							else
							{
								// Change neighbor.type
								world.cellGrid[x * sizeY * sizeZ + y * sizeZ + z] = (byte)newCell;
								
								int nbrIndex = ((world.cells[newCell * 10 + 9] + 256) % 256 << 8) | ((world.cells[newCell * 10 + 8] + 256) % 256);
								int nbrPtr = world.tileIndex[nbrIndex];
								
								// Make neighbor.health constant
								world.tileData[nbrPtr + 2] = -1;
								
								switch (world.cells[newCell * 10 + 3] & 0x7f)
								{
								// A type-8 replacement claims the first of units[1] slots 0..3
								// whose action is -2, so units[1] needs at least four slots. If no
								// slot is free, no unit is placed.
								case 8:
									// Reconfigure corresponding NPC
									for (int k = 0; k < 4; ++k)
									{
										if (world.units[1].actions[k] == -2)
										{
											// Reconfigure NPC's coordinates
											world.units[1].setPosition(x, y, z, k);
											
											world.units[1].spriteIds[k] = 4;
											
											// Reconfigure direction
											world.units[1].setDirection(world.tileData[nbrPtr + 17], k);
											
											// Reconfigure health
											world.units[1].resetHealth(k);
	
											// Reconfigure behavior to AI
											world.units[1].actions[k] = 0;
											
											break;
										}
									}
									break;
								}
							}
						}
						break;
					// Type 9 is a one-shot pickup: it heals units[0] slot 0 by +7 and adds tile
					// bytes +3..+6 to the player's bytes +6..+9 respectively, each clamped to
					// 0..100.
					case 9:
						// Activate triggers
						
						world.tileData[ptr + 2] = 1;
						world.triggerAt(x, y, z);
						
						world.game.playSounds(2);
						
						// Restore condition
						world.units[0].changeHealth(0, world.tileData[ptr + 7]);
						
						// Add stats
						adjustStat(world.playerTile + 9, world.tileData[ptr + 6], 0, 100);
						adjustStat(world.playerTile + 8, world.tileData[ptr + 5], 0, 100);
						adjustStat(world.playerTile + 7, world.tileData[ptr + 4], 0, 100);
						adjustStat(world.playerTile + 6, world.tileData[ptr + 3], 0, 100);
						
						break;
					default:
						break;
					}
				}
			}
		}
		
		// Move units in motion
		switch (actions[i])
		{
		// A step moves the sprite 2 pixels across and 1 down per turn, so an 8-by-4 step takes
		// four turns. updateFrame toggles the walk frame each turn.
		case 7:
		case 8:
		case 9:
		case 10:
			{
				int xStep = moveX[i] < 0 ? -1 : moveX[i] > 0 ? 1 : 0;
				int yStep = moveY[i] < 0 ? -1 : moveY[i] > 0 ? 1 : 0;
				
				offsetSprite(xStep * 2, yStep * 1, 0, i);
				updateFrame(i);
				
				if (moveX[i] - xStep * 2 == 0 && moveY[i] - yStep * 1 == 0)
				{
					// On the last increment the destination cell comes from the pixel direction: x
					// changes by sign(xStep + yStep) and z by -sign(xStep - yStep). Example for
					// facing 0 with action 7: moveX 8 and moveY -4 give xStep 1 and yStep -1, so x
					// stays and z drops by 1.
					byte temp = world.cellGrid[(x + (xStep + yStep < 0 ? -1 : xStep + yStep > 0 ? 1 : 0)) * sizeY * sizeZ + y * sizeZ + (z - (xStep - yStep < 0 ? -1 : xStep - yStep > 0 ? 1 : 0))];
					// The unit's cell id moves into the destination, the id it had covered goes
					// back to the old cell, and the destination's previous id is saved for the
					// next step.
					world.cellGrid[(x + (xStep + yStep < 0 ? -1 : xStep + yStep > 0 ? 1 : 0)) * sizeY * sizeZ + y * sizeZ + (z - (xStep - yStep < 0 ? -1 : xStep - yStep > 0 ? 1 : 0))] = world.cellGrid[x * sizeY * sizeZ + y * sizeZ + z];
					world.cellGrid[x * sizeY * sizeZ + y * sizeZ + z] = savedTiles[i];
					savedTiles[i] = temp;
					
					moveX[i] = moveY[i] = 0;
					// setPosition recomputes the sprite offset exactly from the new cell.
					setPosition(x + (xStep + yStep < 0 ? -1 : xStep + yStep > 0 ? 1 : 0), y, z - (xStep - yStep < 0 ? -1 : xStep - yStep > 0 ? 1 : 0), i);
					
					// For a slot with spriteId -1, a type-4 cell one level below slot 0's position
					// runs its switch list with failure sounds suppressed (1).
					if (spriteIds[i] == -1 && (world.cells[world.cellGrid[coordX[0] * sizeY * sizeZ + (coordY[0] - 1) * sizeZ + coordZ[0]] * 10 + 3] & 0x7f) == 4)
					{
						// Activate the tile under the player
						applyTileEffects(coordX[0], coordY[0] - 1, coordZ[0], 1);
					}
					
					setAction(0, i);
				}
				else
				{
					moveX[i] -= xStep * 2;
					moveY[i] -= yStep * 1;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Adds plus to a tileData byte, clamped to [min, max]. Example: 95 + 10 with max 100 stores
	 * 100.
	 */
	public void adjustStat(int index, int plus, int min, int max)
	{
		if (world.tileData[index] + plus > max)
		{
			world.tileData[index] = (byte)max;
		}
		else if (world.tileData[index] + plus < min)
		{
			world.tileData[index] = (byte)min;
		}
		else
		{
			world.tileData[index] += plus;
		}
	}
	
	// Resets health on a matching tile
	public void resetHealth(int i)
	{
		// Restores condition (+4) to its maximum (+3). Non-player slots then refresh their sprite.
		int ptr;
		if (spriteIds[i] == -1)
		{
			ptr = world.playerTile;
			world.tileData[ptr + 4] = world.tileData[ptr + 3];
		}
		else
		{
			// Find tile
			byte x = coordX[i];
			byte y = coordY[i];
			byte z = coordZ[i];
			int index;

			index = ((world.cells[world.cellGrid[x * sizeY * sizeZ + y * sizeZ + z] * 10 + 9] + 256) % 256 << 8) | ((world.cells[world.cellGrid[x * sizeY * sizeZ + y * sizeZ + z] * 10 + 8] + 256) % 256);
			ptr = world.tileIndex[index];
			world.tileData[ptr + 4] = world.tileData[ptr + 3];
			
			// Update icon
			updateSprite(i);
		}
	}
	
	// Updates health on a matching tile
	public boolean changeHealth(int i, int chg)
	{
		// Applies chg to condition, capped at the maximum stored at +3.
		int ptr;
		if (spriteIds[i] == -1)
		{
			ptr = world.playerTile;
		}
		else
		{
			// Find tile
			byte x = coordX[i];
			byte y = coordY[i];
			byte z = coordZ[i];
			int index;
			
			index = ((world.cells[world.cellGrid[x * sizeY * sizeZ + y * sizeZ + z] * 10 + 9] + 256) % 256 << 8) | ((world.cells[world.cellGrid[x * sizeY * sizeZ + y * sizeZ + z] * 10 + 8] + 256) % 256);
			ptr = world.tileIndex[index];
		}
		
		int condition = world.tileData[ptr + 4];
		int maxCondition = world.tileData[ptr + 3];
		if (condition + chg > maxCondition)
		{
			world.tileData[ptr + 4] = (byte)maxCondition;
			updateSprite(i);
		}
		else if (condition + chg <= 0)
		{
			// At zero or below the condition byte is left unchanged and false is returned; for
			// example, condition 5 with chg -7. A slot with spriteId -1 first plays sound 2, sets
			// message 19 and switches to state 4.
			if (spriteIds[i] == -1)
			{
				world.game.playSound(2);
				world.messageId = 19;
				world.game.setState(4);
				return false;
			}
			else
			{
				// Don't redraw on death
				return false;
			}
		}
		else
		{
			world.tileData[ptr + 4] = (byte)(condition + chg);
			
			// Update icon
			updateSprite(i);
		}
		
		return true;
	}
	
	/**
	 * Runs the switch list of the tile at (x, y, z). The mode at +3 picks the effect: 0 turns
	 * targets on, 1 turns them off, 2 toggles them, and any other value only flags redraws. Byte
	 * +4 holds this switch's own on/off state. playingSounds 0 lets a switch with nothing to do
	 * play sound 8; 1 keeps it silent.
	 */
	private void applyTileEffects(int x, int y, int z, int playingSounds)
	{
		int index = ((world.cells[world.cellGrid[x * sizeY * sizeZ + y * sizeZ + z] * 10 + 9] + 256) % 256 << 8) | ((world.cells[world.cellGrid[x * sizeY * sizeZ + y * sizeZ + z] * 10 + 8] + 256) % 256);
		int ptr = world.tileIndex[index];
		
		byte switchMode = world.tileData[ptr + 3];
		byte state = world.tileData[ptr + 4];
		
		// cellSwitches maps the cell id to a list number, or -1 for none. switchOffsets gives the
		// list's start in switchPool: a count, then that many 2-byte tile ids, low byte first.
		short swPtr = world.cellSwitches[world.cellGrid[x * sizeY * sizeZ + y * sizeZ + z]];
		
		if (swPtr != -1)
		{
			// First byte is count of switches, rest is TileTypeIndex
			byte listPtr = world.switchOffsets[swPtr];
			byte switchCount = world.switchPool[listPtr];
			int sound = 0;
			
			switch (switchMode)
			{
			case 0: // Turn on triggers
				for (int i = 0; i < switchCount; ++i)
				{
					// Example: pool bytes 0x2C and 0x01 give tile id 300.
					int switchId = ((world.switchPool[listPtr + 2 * i + 2] + 256) % 256 << 8) | ((world.switchPool[listPtr + 2 * i + 1] + 256) % 256);
					int switchPtr = world.tileIndex[switchId];
					
					if ((world.tileData[switchPtr + 1] & 0x7F) == 4)
						world.needsRedraw = true;
						
					// Only a switch that is off acts. Each target's +2 flag is set to 0, type-7
					// targets add sound bit 0x10, and type-8 targets go through setTriggerState.
					if (state == 0)
					{
						world.tileData[switchPtr + 2] = 0;
						world.tileData[ptr + 4] = (byte)(state + 1);
						sound |= 0x100;
						
						int type = world.tileData[switchPtr + 1] & 0x7f;
						if (type == 7)
						{
							sound |= 0x10;
						}
						
						if (type == 8)
						{
							world.setTriggerState(switchId, true);
						}
					}
					else if (playingSounds == 0)
					{
						sound |= 8;
					}
				}
				break;
			case 1:
				// Turn off triggers
				for (int i = 0; i < switchCount; ++i)
				{
					int switchId = ((world.switchPool[listPtr + 2 * i + 2] + 256) % 256 << 8) | ((world.switchPool[listPtr + 2 * i + 1] + 256) % 256);
					int switchPtr = world.tileIndex[switchId];
					
					if ((world.tileData[switchPtr + 1] & 0x7F) == 4)
						world.needsRedraw = true;
					
					if (state == 1)
					{
						world.tileData[switchPtr + 2] = 1;
						world.tileData[ptr + 4] = (byte)(state - 1);
                        sound |= 0x100;
                        
                        int type = world.tileData[switchPtr + 1] & 0x7f;
						if (type == 8)
						{
							world.setTriggerState(switchId, false);
						}
					}
					else if (playingSounds == 0)
					{
						sound |= 8;
					}
				}
				break;
			case 2:
				// Toggle triggers
				for (int i = 0; i < switchCount; ++i)
				{
					int switchId = ((world.switchPool[listPtr + 2 * i + 2] + 256) % 256 << 8) | ((world.switchPool[listPtr + 2 * i + 1] + 256) % 256);
					int switchPtr = world.tileIndex[switchId];
					
					if ((world.tileData[switchPtr + 1] & 0x7F) == 4)
						world.needsRedraw = true;
					
					// The switch's own state flips once per call, on the first target, while each
					// target flips individually.
					if (i == 0)
					{
						if (state == 0)
							world.tileData[ptr + 4] = 1;
						else
							world.tileData[ptr + 4] = 0;
					}
					
					if (world.tileData[switchPtr + 2] == 1)
					{
						world.tileData[switchPtr + 2] = 0;
						
                        int type = world.tileData[switchPtr + 1] & 0x7f;
						if (type == 7)
						{
							sound |= 0x10;
						}
						
						if (type == 8)
						{
							world.setTriggerState(switchId, true);
						}
					}
					else
					{
						world.tileData[switchPtr + 2] = 1;
						
						int type = world.tileData[switchPtr + 1] & 0x7f;
						if (type == 8)
						{
							world.setTriggerState(switchId, false);
						}
					}
					
					sound |= 0x100;
				}
				break;
			default:
				for (int i = 0; i < switchCount; ++i)
				{
					int switchId = ((world.switchPool[listPtr + 2 * i + 2] + 256) % 256 << 8) | ((world.switchPool[listPtr + 2 * i + 1] + 256) % 256);
					int switchPtr = world.tileIndex[switchId];
					
					if ((world.tileData[switchPtr + 1] & 0x7F) == 4)
						world.needsRedraw = true;
				}
				break;
			}
			
			// Sound bits are ORed over all targets, so playSounds is called once.
			if (sound != 0)
				world.game.playSounds(sound);
		}
		else
		{
			if (playingSounds == 0)
				world.game.playSounds(8);
		}
	}
	
	public int getAction(int i)
	{
		return actions[i];
	}
	
	/**
	 * Stores the action and, for steps, the remaining pixel offsets. Action 7 steps toward the
	 * facing, 8 away from it, 9 toward (facing + 1) % 4 and 10 toward (facing + 3) % 4, matching
	 * the turns in rotate.
	 */
	public void setAction(int action, int i)
	{
		actions[i] = (byte)action;
		
		switch (action)
		{
		case 7:
			moveX[i] = 8;
			moveY[i] = 4;
			switch (getDirection(i)) {
			// Case 3 negates y and then falls through to negate x as well. So facing 3 gives (-8,
			// -4), 2 gives (-8, 4), 0 gives (8, -4), and 1 keeps (8, 4).
			case 3:
				moveY[i] = (byte)-moveY[i];
			case 2:
				moveX[i] = (byte)-moveX[i];
				break;
			case 0:
				moveY[i] = (byte)-moveY[i];
			}
			break;
		case 8:
			moveX[i] = -8;
			moveY[i] = -4;
			switch (getDirection(i)) {
			case 3:
				moveY[i] = (byte)-moveY[i];
			case 2:
				moveX[i] = (byte)-moveX[i];
				break;
			case 0:
				moveY[i] = (byte)-moveY[i];
			}
			break;
		case 9:
			moveX[i] = 8;
			moveY[i] = 4;
			switch (getDirection(i)) {
			case 2:
				moveX[i] = (byte)-moveX[i];
			case 3:
				moveY[i] = (byte)-moveY[i];
				break;
			case 1:
				moveX[i] = (byte)-moveX[i];
			}
			break;
		case 10:
			moveX[i] = -8;
			moveY[i] = -4;
			switch (getDirection(i)) {
			case 2:
				moveX[i] = (byte)-moveX[i];
			case 3:
				moveY[i] = (byte)-moveY[i];
				break;
			case 1:
				moveX[i] = (byte)-moveX[i];
			}
			break;
		}
	}
	
	/**
	 * Action 9 turns the facing by +1 and 10 by -1; adding 3 avoids a negative remainder. Other
	 * actions leave the facing unchanged.
	 */
	public void rotate(int action, int i)
	{
		switch (action)
		{
		case 9:
			setDirection(((getDirection(i)) + 1) % 4, i);
			break;
		case 10:
			setDirection(((getDirection(i)) + 3) % 4, i);
			break;
		}
	}
	
	/**
	 * Sheet frames come three per facing, and the new frame keeps the current phase. Example:
	 * facing 2 while in phase 1 gives frame 7.
	 */
	public void setDirection(int dir, int i)
	{
		directions[i] = (byte)dir;
		
		if (world.bossMode && spriteIds[i] == -1)
		{
			i = 3;
		}
		
		int frame = dir * 3;
		
		frame += sprites.getFrame(i) % 3;
		
		sprites.setFrame(frame, i);
	}
	
	public byte getDirection(int i)
	{
		return directions[i];
	}
	
	public void setSprites(TileSheet sprites)
	{
		this.sprites = sprites;
	}
	
	// Advances the step or move animation by one frame
	public void updateFrame(int i)
	{
		// Phase 0 is standing, 1 the action frame and 2 the walk frame. Action 1 shows phase 1,
		// and on the next call returns to phase 0 and clears the action. A step toggles between
		// phases 0 and 2.
		if (directions[i] == -1)
			return;
		
		int spriteIndex = i;
		if (world.bossMode && spriteIds[i] == -1)
		{
			spriteIndex = 3;
		}
		
		switch (actions[i])
		{
		case 1:
			if (sprites.getFrame(spriteIndex) % 3 == 1)
			{
				sprites.setFrame(directions[i] * 3, spriteIndex);
				setAction(0, i);
			}
			else
			{
				sprites.setFrame(directions[i] * 3 + 1, spriteIndex);
			}
			break;
		case 7:
		case 8:
		case 9:
		case 10:
			if (sprites.getFrame(spriteIndex) % 3 == 2)
			{
				sprites.setFrame(directions[i] * 3, spriteIndex);
			}
			else
			{
				sprites.setFrame(directions[i] * 3 + 2, spriteIndex);
			}
			break;
		}
	}
	
	/**
	 * Draws the current frame at the sheet slot's offset, then overlays a spark frame if one is
	 * running.
	 */
	public void draw(Graphics g, int i)
	{
		if (directions[i] == -1)
			return;
		
		int spriteIndex = i;
		if (world.bossMode && spriteIds[i] == -1)
		{
			spriteIndex = 3;
		}
		
		int frame = sprites.getFrame(spriteIndex);
		
		sprites.draw(g, spriteIndex, frame, sprites.getOffsetX(spriteIndex), sprites.getOffsetY(spriteIndex));
		
		if (effectTimers[i] % 4 != 0)
		{
			if (variant == 1)
			{
				// Spark frames run 2, 3, 4 as the timer falls from 3 to 1.
				world.sparkSheet.draw(g, 0, 5 - effectTimers[i], sprites.getOffsetX(spriteIndex) + 4, sprites.getOffsetY(spriteIndex) + 10);
			}
			else
			{
				world.sparkSheet.draw(g, 0, 5 - effectTimers[i], sprites.getOffsetX(spriteIndex) + 4, sprites.getOffsetY(spriteIndex) + 6);
			}
			
			--effectTimers[i];
			
			// When a dead unit (action -1) shows its last spark frame, its tile's +2 flag is set
			// to 1.
			if (effectTimers[i] % 4 == 0 && actions[i] == -1)
			{
				// Make tile dead when enemy dies
				byte x = coordX[i];
				byte y = coordY[i];
				byte z = coordZ[i];

				int index = ((world.cells[world.cellGrid[x * sizeY * sizeZ + y * sizeZ + z] * 10 + 9] + 256) % 256 << 8) | ((world.cells[world.cellGrid[x * sizeY * sizeZ + y * sizeZ + z] * 10 + 8] + 256) % 256);
				int ptr = world.tileIndex[index];
				world.tileData[ptr + 2] = 1;
			}
		}
	}
}
