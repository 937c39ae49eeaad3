/*
 * Loads an isometric level as a 3D grid of cell records from packed resources, steps player input,
 * unit actions and timed switches once per frame, checks and applies moves, and draws the scene
 * and HUD into a 128x128 view. loadMap reads the shared "/map" resource (per-level headers plus
 * one blob of length-prefixed tile records, indexed by tileIndex), then loadLevel reads "/l<n>"
 * into cells and the switch pool and fills cellGrid, which maps each (x, layer, z) square to a
 * cell index. Most logic reads one flag, byte 2 of a cell's tile record, and treats the value 1 as
 * a distinct state that changes walkability, drawing and switch behaviour. loadMap must run before
 * loadLevel, update or render, because they rely on mapHeader, tileIndex and units.
 * saveState/loadState and saveNames/loadNames pack fields into byte records that go through the
 * game's saveRecord and loadRecord.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMap {
  /**
   * Ranges from 0 to 5; loadLevel raises it while experience reaches 100 + 100 * rank^3, and
   * render uses the same formula for the experience bar.
   */
  public int rank;
  public long experience;
  public boolean bossMode;
  public int flashTimer;
  /**
   * Frame counter that update increments and wraps at 1800, so it stays in 0..1799; drawing uses
   * it for spark and banner animation.
   */
  long tick = 0;
  /**
   * Indices of up to 10 type-11 cells found by loadLevel; update advances a counter for each of
   * them every frame.
   */
  short[] spawnCells = new short[10];
  byte spawnCount;
  public boolean menuOpen;
  public String message;
  TileSheet sheet1;
  TileSheet sheet2;
  TileSheet sheet3;
  TileSheet sparkSheet;
  TileSheet effectSheet;
  public boolean needsRedraw;
  Image buffer;
  Image hudRight;
  Image hudBottom;
  public Random random;
  Unit[] units;
  public int levelIndex;
  /**
   * Five bytes per level: a little-endian cell count, then width, height and depth.
   */
  byte[] mapHeader;
  int mapCount;
  /**
   * One 10-byte record per cell plus a spare final record; tile ids are stored little-endian in
   * bytes 8 and 9.
   */
  byte[] cells;
  /**
   * For each cell, the index of its entry in switchOffsets, or -1 when the cell lists no switches.
   */
  short[] cellSwitches;
  /**
   * Back-to-back records in which each first byte gives the number of bytes that follow; byte 1 is
   * a type, and byte 2 is the state flag that nearly every check compares with 1.
   */
  byte[] tileData;
  /**
   * Start offset of each tileData record, so a tile id from a cell's bytes 8-9 becomes
   * tileData[tileIndex[id] + k].
   */
  short[] tileIndex;
  int tileDataSize;
  /**
   * Offset of the player's tile record: +3 and +4 feed the health bar, +6 the damage icons and +8
   * the defence icons.
   */
  int playerTile;
  /**
   * Fixed 200-byte store; each entry is a count byte followed by that many little-endian 2-byte
   * tile ids.
   */
  byte[] switchPool;
  int poolPos;
  /**
   * For each pool entry, the position of its count byte in switchPool.
   */
  byte[] switchOffsets;
  int poolCount;
  /**
   * Flattened grid with index x * mapHeight * mapDepth + layer * mapDepth + z; each square holds a
   * cell index, or -1 when empty.
   */
  byte[] cellGrid;
  public int messageId;
  IsoRPG game;
  /**
   * Set from sheet1's frame size in loadMap and used by every isometric position calculation.
   */
  byte tileHalfHeight;
  byte tileWidth;
  byte tileHeight;
  byte offsetX;
  byte offsetY;
  public byte mapWidth;
  public byte mapHeight;
  public byte mapDepth;
  /**
   * While true, the next type-8 cell that loadLevel reaches becomes the player's start; placing
   * the player clears it.
   */
  boolean placingPlayer;
  /**
   * update does nothing while this is 0; loadMap sets it to 1, and update clears it when a unit's
   * actAll returns false.
   */
  public int loaded;

  /**
   * Only allocates the pools, the random source and the 128x128 background buffer; nothing can be
   * drawn or updated until loadMap has run.
   */
  public GameMap(IsoRPG rpg) {
    this.random = new Random();
    this.switchPool = new byte[200];
    this.switchOffsets = new byte[200];
    this.buffer = Image.createImage(128, 128);
    this.game = rpg;
    this.rank = 0;
    this.experience = 0L;
  }

  /**
   * Overwrites the player's tile record with fixed starting stats; variant 1 gets 50 of 50 health
   * and no defence, any other variant 100 of 100 health and 50 defence. loadLevel calls it only in
   * boss mode, after playerTile has been resolved.
   */
  public void initPlayerStats() {
    Unit player = this.units[0];
    if (player.variant == 1) {
      this.tileData[this.playerTile+3] = 50;
      this.tileData[this.playerTile+4] = 50;
      this.tileData[this.playerTile+8] = 0;
    } else {
      this.tileData[this.playerTile+3] = 100;
      this.tileData[this.playerTile+4] = 100;
      this.tileData[this.playerTile+8] = 50;
    }
    this.tileData[this.playerTile+5] = 1;
    this.tileData[this.playerTile+6] = 2;
    this.tileData[this.playerTile+7] = 15;
    this.tileData[this.playerTile+9] = 15;
  }

  /**
   * Handles at most one pending key per call, then runs unit actions and spawn timers unless the
   * menu is open, and finally clears the key and advances tick. Every return path resets keyCode
   * to 65535 and unlocks keyLocked, the same value this method writes after consuming a key.
   */
  public void update() {
    if (this.loaded == 0) return;
    if (this.game.canvas == null) return;
    if (!this.game.canvas.running) return;
    int keyCode = this.game.keyCode;
    // Held for the rest of the call; each early return below releases it again.
    this.game.keyLocked = true;
    if (keyCode != 65535) {
      int screen = this.game.screen;
      switch (screen) {
        case 13:
          // Key 125 pauses on screen 13 whatever the state: it stops the canvas and switches to
          // screen 14 before any other handling.
          if (keyCode == 125) {
            this.game.pauseMode = 1;
            this.game.canvas.running = false;
            this.game.setScreen(14);
            this.game.keyCode = 65535;
            this.game.keyLocked = false;
            return;
          }
          int state = this.game.state;
          switch (state) {
            case 0:
            case 1:
              // A set skipKey swallows exactly one key and is cleared.
              if (this.game.skipKey) {
                this.game.skipKey = false;
                this.game.keyCode = 65535;
                this.game.keyLocked = false;
                return;
              }
              // In states 0 and 1 the four negative direction codes are ignored; any other key
              // first closes an open menu, and only when no menu is open moves the game to state
              // 2.
              switch (keyCode) {
                case -4:
                case -3:
                case -2:
                case -1:
                  break;
                default:
                  if (this.menuOpen) {
                    this.menuOpen = false;
                    break;
                  }
                  this.game.setState(2);
                  break;
              }
              break;
            case 3:
              switch (keyCode) {
                case Canvas.KEY_NUM0:
                  break;
                default:
                  // While the menu is open, any key except 0 just closes it, and the key is
                  // consumed without acting.
                  if (this.menuOpen) {
                    this.game.keyCode = 65535;
                    this.game.keyLocked = false;
                    this.menuOpen = false;
                    return;
                  }
                  break;
              }
              // A pending message blocks every action key, including the menu toggle.
              if (this.message != null) {
                this.game.keyCode = 65535;
                this.game.keyLocked = false;
                return;
              }
              // Each action starts only when slot 0 of the player is idle (action 0); moves must
              // also pass canMove, whose call to tryMove can already teleport the player or change
              // the level.
              switch (keyCode) {
                case -5:
                case Canvas.KEY_NUM5:
                case 120:
                  if (this.units[0].getAction(0) == 0) {
                    this.units[0].setAction(1, 0);
                  }
                  break;
                case -4:
                case Canvas.KEY_NUM6:
                  if (this.units[0].getAction(0) == 0) {
                    this.units[0].rotate(9, 0);
                  }
                  break;
                case -3:
                case Canvas.KEY_NUM4:
                  if (this.units[0].getAction(0) == 0) {
                    this.units[0].rotate(10, 0);
                  }
                  break;
                case -2:
                case Canvas.KEY_NUM8:
                  if (this.units[0].getAction(0) == 0 && canMove(0, 8, 0)) {
                    this.units[0].setAction(8, 0);
                  }
                  break;
                case -1:
                case Canvas.KEY_NUM2:
                  if (this.units[0].getAction(0) == 0 && canMove(0, 7, 0)) {
                    this.units[0].setAction(7, 0);
                  }
                  break;
                case Canvas.KEY_NUM0:
                  this.menuOpen = !this.menuOpen;
                  break;
                case Canvas.KEY_NUM7:
                  if (this.units[0].getAction(0) == 0 && canMove(0, 10, 0)) {
                    this.units[0].setAction(10, 0);
                  }
                  break;
                case Canvas.KEY_NUM9:
                  if (this.units[0].getAction(0) == 0 && canMove(0, 9, 0)) {
                    this.units[0].setAction(9, 0);
                  }
                  break;
              }
              break;
          }
          break;
      }
    }
    // Units act and spawn timers advance only when the menu is closed and the state is 3 or
    // higher.
    if (!this.menuOpen) {
      int subState = this.game.state;
      switch (subState) {
        case 0:
        case 1:
        case 2:
          break;
        default:
          for (int i = 0; i < this.units.length; i++) {
            if (this.units[i] == null) continue;
            // A false result from any unit sets loaded to 0, so later update calls return at once.
            if (!this.units[i].actAll()) {
              this.loaded = 0;
              this.game.keyLocked = false;
            }
          }
          // Each spawn cell's tile record holds a period at +3 and a counter at +4; a counter
          // equal to the period is reset and the cell's switches are toggled with mode 2. With
          // period 5 and counter 0, the counter climbs to 5 over five frames and the toggle fires
          // on the sixth.
          for (int s = 0; s < this.spawnCount; s++) {
            int cellIdx = this.spawnCells[s];
            // Builds the tile id from bytes 9 (high) and 8 (low); adding 256 and taking mod 256
            // turns each signed byte into 0..255, so bytes 0x34 and 0x12 give 0x1234.
            int tid = (this.cells[10 * cellIdx + 9] + 256) % 256 << 8 | (this.cells[10 * cellIdx + 8] + 256) % 256;
            int tAddr = this.tileIndex[tid];
            // A spawn cell whose state flag is 1 does not count.
            if (this.tileData[tAddr+2] == 1) continue;
            if (this.tileData[tAddr+3] == this.tileData[tAddr+4]) {
              this.tileData[tAddr+4] = 0;
              activateCell(cellIdx, 2);
              continue;
            }
            this.tileData[tAddr+4] = (byte)(this.tileData[tAddr+4] + 1);
          }
          break;
      }
    }
    this.game.keyCode = 65535;
    this.game.keyLocked = false;
    this.tick += 1L;
    // Wraps tick so that tick / 500 % 3 in drawHud and tick % 2 for sparks stay in a fixed cycle.
    if (this.tick >= 1800L) {
      this.tick = 0L;
    }
  }

  /**
   * Replaces units[1] with a new enemy group whose sprites come from "/images/<prefix>" and
   * "/images/<prefix>2"; type 0 selects the zmb set with variant 0, and any other type the dog set
   * with variant 1. Image loading can throw IOException, which loadLevel passes on to its callers.
   */
  public void createEnemy(int enemyType) throws IOException {
    String prefix;
    int variant;
    switch (enemyType) {
      case 0:
        prefix = "zmb";
        variant = 0;
        break;
      default:
        prefix = "dog";
        variant = 1;
        break;
    }
    this.units[1] = new Unit(this, 1, 4, variant);
    this.units[1].setSprites(new TileSheet(Image.createImage(new StringBuffer().append("/images/").append(prefix).toString()), Image.createImage(new StringBuffer().append("/images/").append(prefix).append("2").toString()), 12, 4));
    // Sets only slots 0 to 2, to sprite 4, action -2 and direction 1; loadLevel then overwrites
    // each slot it places on the map.
    for (int j = 0; j < 3; j++) {
      this.units[1].spriteIds[j] = 4;
      this.units[1].actions[j] = -2;
      this.units[1].setDirection(1, j);
    }
  }

  /**
   * Reads the "/map" resource: one count byte, 5 * count header bytes, a little-endian 2-byte
   * size, then that many bytes of tile records. It then builds tileIndex, creates the player unit
   * and, when placePlayer is true, loads level 0 with player placement. Any exception inside is
   * swallowed, and loaded is set to 1 after the try block whether or not loading got that far.
   */
  public void loadMap(boolean placePlayer) {
    try {
      InputStream in = getClass().getResourceAsStream("/map");
      byte[] buf1 = new byte[1];
      in.read(buf1, 0, 1);
      this.mapCount = buf1[0];
      this.mapHeader = new byte[5 * this.mapCount];
      in.read(this.mapHeader);
      byte[] buf2 = new byte[2];
      in.read(buf2, 0, 2);
      // Little-endian: buf2[0] is the low byte, so bytes 0x10 and 0x02 give 0x0210 = 528 bytes.
      this.tileDataSize = (buf2[1] + 256) % 256 << 8 | (buf2[0] + 256) % 256;
      this.tileData = new byte[this.tileDataSize];
      in.read(this.tileData, 0, this.tileDataSize);
      in.close();
      this.units = new Unit[2];
      // Each sheet and HUD image is created only once, so reloading the map reuses them.
      if (this.sheet1 == null) {
        this.sheet1 = new TileSheet(Image.createImage("/images/c"), 14, 1);
      }
      if (this.sheet2 == null) {
        this.sheet2 = new TileSheet(Image.createImage("/images/c2"), 14, 1);
      }
      if (this.sheet3 == null) {
        this.sheet3 = new TileSheet(Image.createImage("/images/c3"), 14, 1);
      }
      if (this.sparkSheet == null) {
        this.sparkSheet = new TileSheet(Image.createImage("/images/s"), 5, 1);
      }
      if (this.effectSheet == null) {
        this.effectSheet = new TileSheet(Image.createImage("/images/b"), 3, 1);
      }
      if (this.hudRight == null) {
        this.hudRight = Image.createImage("/images/l");
      }
      if (this.hudBottom == null) {
        this.hudBottom = Image.createImage("/images/h");
      }
      // All isometric geometry comes from sheet1's frame size; with 16x16 frames, offsetX and
      // offsetY are both 64 - 8 = 56, which puts a tile near the centre of the 128-pixel view.
      this.tileHalfHeight = (byte)(this.sheet1.getFrameHeight() / 2);
      this.tileWidth = (byte)this.sheet1.getFrameWidth();
      this.tileHeight = (byte)this.sheet1.getFrameHeight();
      this.offsetX = (byte)(64 - this.tileHeight / 2);
      this.offsetY = (byte)(64 - this.tileWidth / 2);
      this.bossMode = false;
      int enemyType = 0;
      String spritePath = "/images/p";
      // With profile[2] equal, ignoring case, to one of the two names and profile[3] equal to
      // "17", the player uses that enemy's sprite set and variant and bossMode is set; otherwise
      // it uses "/images/p" with variant 0.
      if (this.game.profile[2].toLowerCase().compareTo("hgzombie") == 0 && this.game.profile[3].compareTo("17") == 0) {
        spritePath = "/images/zmb";
        enemyType = 0;
        this.bossMode = true;
      } else if (this.game.profile[2].toLowerCase().compareTo("hghellhound") == 0 && this.game.profile[3].compareTo("17") == 0) {
        spritePath = "/images/dog";
        enemyType = 1;
        this.bossMode = true;
      }
      this.units[0] = new Unit(this, 1, 1, enemyType);
      this.units[0].setSprites(new TileSheet(Image.createImage(spritePath), Image.createImage(new StringBuffer().append(spritePath).append("2").toString()), 12, 4));
      this.units[0].setDirection(1, 0);
      this.menuOpen = false;
      int tileCount = 0;
      // Walks the length-prefixed records only to count them; for bytes [2,a,b,0,3,x,y,z] the
      // records start at 0, 3 and 4, which gives 3.
      for (int i = 0; i < this.tileDataSize; i += 1 + this.tileData[i]) {
        tileCount++;
      }
      this.tileIndex = new short[tileCount];
      int index = 0;
      int ptr = 0;
      this.spawnCount = 0;
      while (true) {
        if (ptr >= this.tileDataSize) {
          // Only reached once ptr runs past the end, so tileIndex is complete before loadLevel
          // looks up any tile.
          if (placePlayer) {
            this.placingPlayer = true;
            loadLevel(0);
            break;
          }
          this.placingPlayer = false;
          break;
        }
        this.tileIndex[index++] = (short)ptr;
        ptr += 1 + this.tileData[ptr];
      }
    } catch (Exception e) {
    }
    this.loaded = 1;
    this.flashTimer = 0;
  }

  /**
   * Updates rank from experience, reads "/l<level>" into cells and the switch pool, then rebuilds
   * cellGrid and places the player and enemies from the cell types. Needs mapHeader, tileIndex and
   * units[0] from loadMap; short reads throw IOException to the caller.
   */
  public void loadLevel(int level) throws IOException {
    // Raises rank while the threshold 100 + 100 * rank^3 is met, up to 5; experience 250 passes
    // 100 (rank 1) and 200 (rank 2), then stops at 900, so rank ends at 2.
    while (this.experience >= 100 + 100 * this.rank * this.rank * this.rank && this.rank < 5) {
      this.rank++;
    }
    InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/l").append(level).toString());
    int cellCount = (this.mapHeader[5 * level + 1] + 256) % 256 << 8 | (this.mapHeader[5 * level] + 256) % 256;
    // each cell record is 10 bytes: x, y, z, type (0x80 = has a tile record), sprite, ..., tile id at 8-9
    this.cells = new byte[10 * (cellCount + 1)];
    this.cellSwitches = new short[cellCount + 1];
    byte[] cellBuf = new byte[8];
    byte[] extBuf = new byte[2];
    this.poolPos = 0;
    this.poolCount = 0;
    // Each cell is 8 fixed bytes, 2 tile-id bytes when bit 0x80 of byte 3 is set, then a length
    // byte and that many switch bytes.
    for (int i = 0; i < cellCount; i++) {
      if (in.read(cellBuf) != 8) throw new IOException();
      System.arraycopy(cellBuf, 0, this.cells, i * 10, 8);
      if ((cellBuf[3] & 0x80) != 0 && in.read(extBuf) == 2) {
        System.arraycopy(extBuf, 0, this.cells, i * 10 + 8, 2);
      }
      int len = in.read();
      if (len != 0) {
        byte[] list = new byte[len];
        if (in.read(list) != len) throw new IOException();
        // The stored count is len / 2, the number of 2-byte tile ids; for the first switch list
        // with len 4, switchPool[0] = 2, the ids fill 1..4, switchOffsets[0] = 0 and poolPos
        // becomes 5.
        this.switchPool[this.poolPos++] = (byte)(len >> 1);
        System.arraycopy(list, 0, this.switchPool, this.poolPos, len);
        this.switchOffsets[this.poolCount] = (byte)(this.poolPos - 1);
        this.cellSwitches[i] = (short)this.poolCount;
        this.poolPos += len;
        this.poolCount++;
      } else {
        this.cellSwitches[i] = -1;
      }
    }
    in.close();
    this.mapWidth = this.mapHeader[5 * level + 2];
    this.mapHeight = this.mapHeader[5 * level + 3];
    this.mapDepth = this.mapHeader[5 * level + 4];
    this.units[0].loadDimensions();
    // Called only after this level's width, height and depth are stored.
    int totalCells = this.mapWidth * this.mapHeight * this.mapDepth;
    this.cellGrid = new byte[totalCells];
    for (int i = 0; i < totalCells; i++) {
      this.cellGrid[i] = -1;
    }
    // Index of the spare record, which no loop below places in the grid.
    int endMarker = this.cells.length / 10 - 1;
    int enemyCount = -1;
    this.units[1] = null;
    this.spawnCount = 0;
    for (int i = 0; i < endMarker; i++) {
      // Type-11 cells become spawn timers; any beyond the tenth are ignored.
      if ((this.cells[10 * i + 3] & 0x7F) == 11) {
        if (this.spawnCount < 10) {
          this.spawnCells[this.spawnCount++] = (short)i;
        }
      } else {
        // A type-5 cell names a target cell at +3 (low) and +4 (high) of its tile record, and
        // 65535 means none. Sprite byte minus 2 equal to 42 on the target means enemy type 0, and
        // 43 means type 1.
        if ((this.cells[10 * i + 3] & 0x7F) == 5) {
          int tid = (this.cells[10 * i + 9] + 256) % 256 << 8 | (this.cells[10 * i + 8] + 256) % 256;
          int tAddr = this.tileIndex[tid];
          int targetCell = (this.tileData[tAddr+3] + 256) % 256 + 256 * ((this.tileData[tAddr+4] + 256) % 256);
          if (targetCell != 65535) {
            int ttid = (this.cells[10 * targetCell + 9] + 256) % 256 << 8 | (this.cells[10 * targetCell + 8] + 256) % 256;
            int ttAddr = this.tileIndex[ttid];
            int spawnType = -1;
            switch (this.cells[10 * targetCell + 4] - 2) {
              case 42:
                spawnType = 0;
                break;
              case 43:
                spawnType = 1;
                break;
            }
            // The first enemy-bearing cell creates the group and the count then becomes 1, so
            // enemyCount - 1 is the slot being filled.
            if (enemyCount == -1 && spawnType != -1) {
              createEnemy(spawnType);
              enemyCount = 0;
            }
            if (enemyCount != -1 && spawnType != -1) {
              enemyCount++;
            }
            // When the target's state is 1 the cell is skipped, and its square stays empty in
            // cellGrid.
            if (this.tileData[ttAddr+2] == 1) continue;
            // With state -1, the square holds the target cell index instead of this cell's, and
            // any enemy is placed there; other states fall through and store this cell's own index
            // further down.
            if (this.tileData[ttAddr+2] == -1) {
              this.cellGrid[this.cells[10 * i] * this.mapHeight * this.mapDepth + this.cells[10 * i + 1] * this.mapDepth + this.cells[10 * i + 2]] = (byte)targetCell;
              if (spawnType != -1) {
                this.units[1].setPosition(this.cells[10 * i], this.cells[10 * i + 1], this.cells[10 * i + 2], enemyCount - 1);
                this.units[1].spriteIds[enemyCount - 1] = 4;
                this.units[1].setDirection(this.tileData[ttAddr+17], enemyCount - 1);
                this.units[1].resetHealth(enemyCount - 1);
                this.units[1].actions[enemyCount - 1] = 0;
              }
              continue;
            }
          }
        }
        if ((this.cells[10 * i + 3] & 0x7F) == 8) {
          // Only the first placed type-8 cell is taken as the player, because placingPlayer is
          // cleared right after.
          if (this.placingPlayer) {
            if (this.cells[10 * i] != -1) {
              this.units[0].spriteIds[0] = -1;
              this.units[0].setPosition(this.cells[10 * i], this.cells[10 * i + 1], this.cells[10 * i + 2], 0);
              this.cellGrid[this.cells[10 * i] * this.mapHeight * this.mapDepth + this.cells[10 * i + 1] * this.mapDepth + this.cells[10 * i + 2]] = (byte)i;
              // Resolves the player's tile record through the cell just written to the grid at the
              // player's coordinates, which is cell i.
              this.playerTile = this.tileIndex[(this.cells[this.cellGrid[this.units[0].coordX[0] * this.mapHeight * this.mapDepth + this.units[0].coordY[0] * this.mapDepth + this.units[0].coordZ[0]] * 10 + 9] + 256) % 256 << 8 | (this.cells[this.cellGrid[this.units[0].coordX[0] * this.mapHeight * this.mapDepth + this.units[0].coordY[0] * this.mapDepth + this.units[0].coordZ[0]] * 10 + 8] + 256) % 256];
              this.units[0].setDirection(this.tileData[this.playerTile+17], 0);
              this.units[0].resetHealth(0);
              if (this.bossMode) {
                initPlayerStats();
              }
              this.placingPlayer = false;
            }
          } else if (this.cells[10 * i] != -1) {
            // Outside player placement, type-8 cells become enemy slots only for sprites 44 and
            // 45; any other type-8 cell is left out of the grid.
            int spawnType = -1;
            switch (this.cells[10 * i + 4] - 2) {
              case 42:
                spawnType = 0;
                break;
              case 43:
                spawnType = 1;
                break;
              default:
                continue;
            }
            if (enemyCount == -1 && spawnType != -1) {
              createEnemy(spawnType);
              enemyCount = 0;
            }
            if (enemyCount != -1) {
              this.units[1].spriteIds[enemyCount] = 4;
              this.units[1].setPosition(this.cells[10 * i], this.cells[10 * i + 1], this.cells[10 * i + 2], enemyCount);
              this.cellGrid[this.cells[10 * i] * this.mapHeight * this.mapDepth + this.cells[10 * i + 1] * this.mapDepth + this.cells[10 * i + 2]] = (byte)i;
              // A tile state of 1 starts the enemy slot with action -1, otherwise with action 0.
              if (this.tileData[this.tileIndex[(this.cells[i * 10 + 9] + 256) % 256 << 8 | (this.cells[i * 10 + 8] + 256) % 256] + 2] == 1) {
                this.units[1].actions[enemyCount] = -1;
              } else {
                this.units[1].actions[enemyCount] = 0;
              }
              this.units[1].setDirection(this.tileData[this.tileIndex[(this.cells[i * 10 + 9] + 256) % 256 << 8 | (this.cells[i * 10 + 8] + 256) % 256] + 17], enemyCount);
              this.units[1].updateSprite(enemyCount);
              enemyCount++;
            }
          }
        } else if (this.cells[10 * i] != -1) {
          this.cellGrid[this.cells[10 * i] * this.mapHeight * this.mapDepth + this.cells[10 * i + 1] * this.mapDepth + this.cells[10 * i + 2]] = (byte)i;
        }
      }
    }
    this.levelIndex = level;
    // the spare last record is a unit cell (type 8) with a tile record, used for the player
    this.cells[10 * endMarker + 3] = (byte)0x88;
  }

  /**
   * Moves each enemy slot that shares the player's square, and whose cell state is not 1, to the
   * first walkable neighbour in the order -x, +x, -z, +z. If such a slot has no walkable
   * neighbour, the loop stops and later slots are not checked.
   */
  public void moveEnemies() {
    if (this.units[1] == null) return;
    for (int i = 0; i < this.units[1].count; i++) {
      byte px = this.units[1].coordX[i];
      byte py = this.units[1].coordY[i];
      byte pz = this.units[1].coordZ[i];
      if (px == this.units[0].coordX[0] && py == this.units[0].coordY[0] && pz == this.units[0].coordZ[0]) {
        byte cellVal = this.cellGrid[px * this.mapHeight * this.mapDepth + py * this.mapDepth + pz];
        int tid = (this.cells[cellVal * 10 + 9] + 256) % 256 << 8 | (this.cells[cellVal * 10 + 8] + 256) % 256;
        int tAddr = this.tileIndex[tid];
        if (this.tileData[tAddr+2] != 1) {
          if (isWalkable(px - 1, py, pz)) {
            px = (byte)(px - 1);
          } else if (isWalkable(px + 1, py, pz)) {
            px = (byte)(px + 1);
          } else if (isWalkable(px, py, pz - 1)) {
            pz = (byte)(pz - 1);
          } else if (isWalkable(px, py, pz + 1)) {
            pz = (byte)(pz + 1);
          } else {
            break;
          }
          // Writes the slot's saved cell back to the square it leaves, saves whatever is in the
          // destination square, then puts the enemy's cell index there.
          this.cellGrid[this.units[0].coordX[0] * this.mapHeight * this.mapDepth + this.units[0].coordY[0] * this.mapDepth + this.units[0].coordZ[0]] = this.units[1].savedTiles[i];
          this.units[1].setPosition(px, py, pz, i);
          this.units[1].savedTiles[i] = this.cellGrid[px * this.mapHeight * this.mapDepth + py * this.mapDepth + pz];
          this.cellGrid[px * this.mapHeight * this.mapDepth + py * this.mapDepth + pz] = cellVal;
        }
      }
    }
  }

  /**
   * Returns -1 when the unit in slotIdx may take the move dir (7 to 10) and 65535 when it is
   * blocked. For slots whose sprite id is -1, which loadLevel gives the player, it also acts on
   * the target cell: type-7 cells end the game, load another level or teleport within the level.
   */
  public int tryMove(int unitIdx, int dir, int slotIdx) {
    int x = this.units[unitIdx].coordX[slotIdx];
    int y = this.units[unitIdx].coordY[slotIdx];
    int z = this.units[unitIdx].coordZ[slotIdx];
    int result = -1;
    int xOff = 0;
    int zOff = 0;
    // Direction 7 and 8 are forward and back along x; 9 and 10 are along z, relative to facing 1.
    switch (dir) {
      case 7:
        xOff = 1;
        break;
      case 8:
        xOff = -1;
        break;
      case 9:
        zOff = 1;
        break;
      case 10:
        zOff = -1;
        break;
    }
    // Facing 1 keeps the offsets, 3 reverses them, and 0 and 2 swap the axes; with facing 0 and
    // dir 7, xOff = 1 becomes z - 1.
    int facing = this.units[unitIdx].getDirection(slotIdx);
    switch (facing) {
      case 0:
        z -= xOff;
        x += zOff;
        break;
      case 1:
        z += zOff;
        x += xOff;
        break;
      case 2:
        z += xOff;
        x -= zOff;
        break;
      case 3:
        z -= zOff;
        x -= xOff;
        break;
    }
    // An unwalkable square sets the result to blocked but does not return, so the cell checks
    // below can still run or reset it.
    if (!isWalkable(x, y, z)) {
      result = 65535;
    }
    // A square some moving unit is heading into blocks at once.
    if (isOccupied(x, y, z)) {
      return 65535;
    }
    // Only slots with sprite id -1 reach the cell checks; here, a target whose tile state is 1
    // resets the result to allowed even if isWalkable refused the square.
    if (this.units[unitIdx].spriteIds[slotIdx] == -1 && inBounds(x, y, z) && this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] != -1) {
      int cellType = this.cells[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 3] & 0x7F;
      if ((this.cells[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 3] & 0x80) != 0) {
        int tid = (this.cells[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 9] + 256) % 256 << 8 | (this.cells[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 8] + 256) % 256;
        int tAddr = this.tileIndex[tid];
        if (this.tileData[tAddr+2] == 1) {
          result = -1;
        }
      }
      switch (cellType) {
        case 7:
          try {
            int tid = (this.cells[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 9] + 256) % 256 << 8 | (this.cells[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 8] + 256) % 256;
            int tAddr = this.tileIndex[tid];
            int cellSprite = (this.cells[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 4] + 1) / 2;
            // Sprite group 7, (byte 4 + 1) / 2 = 7, blocks with event 8 when its state is 1; any
            // other type-7 cell does nothing when its state is 1, and teleports when it is not.
            if (cellSprite == 7) {
              if (this.tileData[tAddr+2] == 1) {
                this.game.showEvent(8);
                return 65535;
              }
            } else if (this.tileData[tAddr+2] == 1) {
              break;
            }
            // The record gives the destination level at +3 and the destination cell at +4 (low)
            // and +5 (high).
            int targetLevel = (this.tileData[tAddr+3] + 256) % 256;
            int targetCell = (this.tileData[tAddr+5] + 256) % 256 << 8 | (this.tileData[tAddr+4] + 256) % 256;
            // Level 255 ends the run: outside boss mode the encoded score is stored and saved to
            // record 1, and in every case state 4 is set with message 18.
            if (targetLevel == 255) {
              if (!this.bossMode) {
                this.game.profile[1] = IsoRPG.encodeScore(this.game.profile[0], this.experience);
                saveNames(1);
                this.game.enterScreen(2);
              }
              this.messageId = 18;
              this.game.setState(4);
              break;
            }
            // The message is drawn with repaint and serviceRepaints before the blocking loadLevel
            // call, and clearing placingPlayer keeps loadLevel from moving the player to the
            // level's start cell.
            if (targetLevel != this.levelIndex) {
              this.game.loadingPhase = 2;
              this.message = IsoRPG.getText(48);
              this.game.canvas.repaint();
              this.game.canvas.serviceRepaints();
              this.placingPlayer = false;
              loadLevel(targetLevel);
            } else {
              // loadLevel rebuilds cellGrid from scratch, so only a jump within the same level has
              // to restore the cell saved under the player.
              this.cellGrid[this.units[0].coordX[0] * this.mapHeight * this.mapDepth + this.units[0].coordY[0] * this.mapDepth + this.units[0].coordZ[0]] = this.units[0].savedTiles[0];
            }
            // Splits a flat grid index back into coordinates; with mapHeight 4, mapDepth 5 and
            // target 47, tx = 47 / 4 / 5 = 2, ty = (47 - 40) / 5 = 1 and tz = 47 % 5 = 2, and ty
            // is then raised to 2 so the player stands one layer above the target.
            int tx = targetCell / this.mapHeight / this.mapDepth;
            int ty = (targetCell - tx * this.mapHeight * this.mapDepth) / this.mapDepth;
            int tz = targetCell % this.mapDepth;
            ty++;
            this.units[0].setPosition(tx, ty, tz, 0);
            moveEnemies();
            this.units[0].savedTiles[0] = this.cellGrid[tx * this.mapHeight * this.mapDepth + ty * this.mapDepth + tz];
            // Saves the cell at the arrival square, then marks it with the spare last record,
            // whose type loadLevel set to 0x88.
            this.cellGrid[tx * this.mapHeight * this.mapDepth + ty * this.mapDepth + tz] = (byte)(this.cells.length / 10 - 1);
            this.needsRedraw = true;
            this.game.loadingPhase = 1;
          } catch (IOException ex) {
          }
          break;
      }
    }
    return result;
  }

  /**
   * y is checked against mapHeight, the layer count, and z against mapDepth, matching the cellGrid
   * index order.
   */
  public boolean inBounds(int x, int y, int z) {
    return x >= 0 && x <= this.mapWidth - 1 && y >= 0 && y <= this.mapHeight - 1 && z >= 0 && z <= this.mapDepth - 1;
  }

  /**
   * A square can be walked on when it is in bounds, above layer 0, empty or holding a non-type-7
   * cell with a tile record in state 1, and the square below is occupied but not by a cell whose
   * tile state is 1.
   */
  public boolean isWalkable(int x, int y, int z) {
    int tid;
    int tAddr;
    if (!inBounds(x, y, z)) return false;
    if (y == 0) return false;
    // An occupied target passes only when it has a tile record, its state is 1 and its type is not
    // 7.
    if (this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] != -1) {
      if ((this.cells[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 3] & 0x80) == 0) return false;
      tid = (this.cells[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 9] + 256) % 256 << 8 | (this.cells[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 8] + 256) % 256;
      tAddr = this.tileIndex[tid];
      if (this.tileData[tAddr+2] != 1 || (this.cells[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 3] & 0x7F) == 7) return false;
    }
    // Standing needs support: an empty square below refuses, and so does a square below whose tile
    // record has state 1.
    if (this.cellGrid[x * this.mapHeight * this.mapDepth + (y - 1) * this.mapDepth + z] == -1) return false;
    if ((this.cells[this.cellGrid[x * this.mapHeight * this.mapDepth + (y - 1) * this.mapDepth + z] * 10 + 3] & 0x80) != 0) {
      tid = (this.cells[this.cellGrid[x * this.mapHeight * this.mapDepth + (y - 1) * this.mapDepth + z] * 10 + 9] + 256) % 256 << 8 | (this.cells[this.cellGrid[x * this.mapHeight * this.mapDepth + (y - 1) * this.mapDepth + z] * 10 + 8] + 256) % 256;
      tAddr = this.tileIndex[tid];
      if (this.tileData[tAddr+2] == 1) return false;
    }
    return true;
  }

  /**
   * Goes through tryMove, so a check from update can also change the level, teleport the player or
   * save the score.
   */
  public boolean canMove(int unitIdx, int dir, int slotIdx) {
    return tryMove(unitIdx, dir, slotIdx) == -1;
  }

  /**
   * Checks only where moving units are heading: each slot with action 7 to 10 is projected one
   * square by the same facing rotation as tryMove. Slots with any other action are skipped, so a
   * unit standing still does not count as occupying its own square here.
   */
  public boolean isOccupied(int x, int y, int z) {
    for (int i = 0; i < this.units.length; i++) {
      if (this.units[i] == null) continue;
      for (int j = 0; j < this.units[i].count; j++) {
        int ux = this.units[i].coordX[j];
        byte uy = this.units[i].coordY[j];
        int uz = this.units[i].coordZ[j];
        int xOff = 0;
        int zOff = 0;
        switch (this.units[i].actions[j]) {
          case 7:
            xOff = 1;
            break;
          case 8:
            xOff = -1;
            break;
          case 9:
            zOff = 1;
            break;
          case 10:
            zOff = -1;
            break;
          default:
            continue;
        }
        int dir = this.units[i].getDirection(j);
        switch (dir) {
          case 0:
            uz -= xOff;
            ux += zOff;
            break;
          case 1:
            uz += zOff;
            ux += xOff;
            break;
          case 2:
            uz += xOff;
            ux -= zOff;
            break;
          case 3:
            uz -= zOff;
            ux -= xOff;
            break;
        }
        // y is compared with the unit's current layer, since moves never change it.
        if (x == ux && y == uy && z == uz) return true;
      }
    }
    return false;
  }

  /**
   * Switches tile id tid (a type-8 switch) on or off and moves enemies to match. It first looks
   * for an inactive enemy (action -1) on a cell with that id, then for any unit standing over a
   * saved cell with that id that hides an inactive enemy, and otherwise only sets the state flag.
   * Returns true when an enemy slot was handled; on means state 0, off means state 1.
   */
  public boolean setTriggerState(int tid, boolean isOn) {
    boolean found = false;
    if (this.units[1] != null) {
      for (int i = 0; i < this.units[1].count; i++) {
        // Only inactive slots with a real x coordinate are checked.
        if (this.units[1].actions[i] != -1 || this.units[1].coordX[i] == -1) continue;
        byte ux = this.units[1].coordX[i];
        byte uy = this.units[1].coordY[i];
        byte uz = this.units[1].coordZ[i];
        byte cellVal = this.cellGrid[ux * this.mapHeight * this.mapDepth + uy * this.mapDepth + uz];
        int utid = (this.cells[cellVal * 10 + 9] + 256) % 256 << 8 | (this.cells[cellVal * 10 + 8] + 256) % 256;
        if (utid != tid) continue;
        if (isOn) {
          // When switching on while another unit is about to enter the square, the enemy first
          // steps to the first free walkable neighbour, in the order -x, +x, -z, +z.
          if (isOccupied(ux, uy, uz)) {
            int dx = 0;
            int dz = 0;
            if (isWalkable(ux - 1, uy, uz) && !isOccupied(ux - 1, uy, uz)) {
              dx--;
            } else if (isWalkable(ux + 1, uy, uz) && !isOccupied(ux + 1, uy, uz)) {
              dx++;
            } else if (isWalkable(ux, uy, uz - 1) && !isOccupied(ux, uy, uz - 1)) {
              dz--;
            } else {
              if (!isWalkable(ux, uy, uz + 1) || isOccupied(ux, uy, uz + 1)) {
                // With no free neighbour the loop ends before found is set, so the later phases
                // handle tid.
                break;
              }
              dz++;
            }
            byte oldCell = this.cellGrid[ux * this.mapHeight * this.mapDepth + uy * this.mapDepth + uz];
            this.cellGrid[ux * this.mapHeight * this.mapDepth + uy * this.mapDepth + uz] = this.units[1].savedTiles[i];
            this.units[1].savedTiles[i] = this.cellGrid[(ux + dx) * this.mapHeight * this.mapDepth + uy * this.mapDepth + (uz + dz)];
            this.units[1].setPosition(ux + dx, uy, uz + dz, i);
            this.cellGrid[(ux + dx) * this.mapHeight * this.mapDepth + uy * this.mapDepth + (uz + dz)] = oldCell;
          }
          this.units[1].actions[i] = 0;
          this.tileData[this.tileIndex[tid]+2] = 0;
        } else {
          this.units[1].actions[i] = -1;
          this.tileData[this.tileIndex[tid]+2] = 1;
        }
        found = true;
        break;
      }
    }
    if (!found) {
      for (int u = 0; u < this.units.length; u++) {
        if (this.units[u] != null) {
          search:
          for (int j = 0; j < this.units[u].count; j++) {
            // A saved cell of -1 means nothing lies under that slot.
            byte savedCell = this.units[u].savedTiles[j];
            if (savedCell == -1) continue;
            int pid = (this.cells[savedCell * 10 + 9] + 256) % 256 << 8 | (this.cells[savedCell * 10 + 8] + 256) % 256;
            if (pid != tid) continue;
            // finds the dead enemy slot that stands on that unit's cell
            for (int e = 0; e < this.units[1].count; e++) {
              int px = this.units[1].coordX[e];
              byte py = this.units[1].coordY[e];
              int pz = this.units[1].coordZ[e];
              // Only matches when switching on, and only an inactive enemy on exactly that unit's
              // square.
              if (this.units[1].actions[e] == -1 && px == this.units[u].coordX[j] && py == this.units[u].coordY[j] && pz == this.units[u].coordZ[j] && isOn) {
                move:
                {
                  if (isWalkable(px - 1, py, pz) && !isOccupied(px - 1, py, pz)) {
                    px--;
                  } else if (isWalkable(px + 1, py, pz) && !isOccupied(px + 1, py, pz)) {
                    px++;
                  } else if (isWalkable(px, py, pz - 1) && !isOccupied(px, py, pz - 1)) {
                    pz--;
                  } else {
                    if (!isWalkable(px, py, pz + 1) || isOccupied(px, py, pz + 1)) {
                      break move;
                    }
                    pz++;
                  }
                  // The enemy takes over the cell the unit was standing over, and the unit's saved
                  // cell is cleared to -1.
                  this.units[1].savedTiles[e] = this.cellGrid[px * this.mapHeight * this.mapDepth + py * this.mapDepth + pz];
                  this.units[1].setPosition(px, py, pz, e);
                  this.cellGrid[px * this.mapHeight * this.mapDepth + py * this.mapDepth + pz] = this.units[u].savedTiles[j];
                  this.units[1].actions[e] = 0;
                  this.units[u].savedTiles[j] = -1;
                  this.tileData[this.tileIndex[tid]+2] = 0;
                  found = true;
                }
                if (found) break search;
                break;
              }
            }
          }
        }
        if (found) break;
      }
    }
    // Fallback for when no enemy slot was handled: only the state flag changes.
    if (!found) {
      if (isOn) {
        this.tileData[this.tileIndex[tid]+2] = 0;
      } else {
        this.tileData[this.tileIndex[tid]+2] = 1;
      }
    }
    return found;
  }

  /**
   * Runs the switches of the cell at the given square in mode 0; the square must be in bounds and
   * non-empty, since its grid value is used directly as a cell index.
   */
  public int triggerAt(int x, int y, int z) {
    return activateCell(this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z], 0);
  }

  /**
   * Applies every switch listed for the cell: mode 0 turns on (state 1 becomes 0), mode 1 turns
   * off (other states become 1) and mode 2 toggles. Returns -1 when the cell lists no switches;
   * otherwise 1 or 0 by whether the last listed switch changed, since a case break leaves only the
   * switch statement and the loop goes on. Mode 0 with ids A (state 1) then B (state 0) changes A
   * and returns 0.
   */
  public int activateCell(int cellIdx, int mode) {
    int result = -1;
    short poolIdx = this.cellSwitches[cellIdx];
    int interacted = 0;
    if (poolIdx != -1) {
      byte poolStart = this.switchOffsets[poolIdx];
      byte count = this.switchPool[poolStart];
      for (int k = 0; k < count; k++) {
        // Ids sit after the count byte, low byte first: entry k takes bytes poolStart + 2k + 1
        // (low) and poolStart + 2k + 2 (high).
        int tid = (this.switchPool[poolStart + k * 2 + 2] + 256) % 256 << 8 | (this.switchPool[poolStart + k * 2 + 1] + 256) % 256;
        int tType = this.tileData[this.tileIndex[tid]+1] & 0x7F;
        // Type-4 cells are drawn into the cached background, so changing one must force drawTiles
        // to run again.
        if (tType == 4) {
          this.needsRedraw = true;
        }
        // Type-8 ids go through setTriggerState so enemies follow the switch; any other type only
        // has its state flag set.
        switch (mode) {
          case 0:
            if (this.tileData[this.tileIndex[tid]+2] == 1) {
              int tt = this.tileData[this.tileIndex[tid]+1] & 0x7F;
              if (tt == 7) {
                interacted |= 16;
              }
              tt = this.tileData[this.tileIndex[tid]+1] & 0x7F;
              if (tt == 8) {
                setTriggerState(tid, true);
              } else {
                this.tileData[this.tileIndex[tid]+2] = 0;
              }
              result = 1;
              continue;
            }
            result = 0;
            break;
          case 1:
            if (this.tileData[this.tileIndex[tid]+2] != 1) {
              int tt = this.tileData[this.tileIndex[tid]+1] & 0x7F;
              if (tt == 8) {
                setTriggerState(tid, false);
              } else {
                this.tileData[this.tileIndex[tid]+2] = 1;
              }
              result = 1;
              continue;
            }
            result = 0;
            break;
          case 2:
            if (this.tileData[this.tileIndex[tid]+2] == 1) {
              int tt = this.tileData[this.tileIndex[tid]+1] & 0x7F;
              if (tt == 7) {
                interacted |= 16;
              }
              tt = this.tileData[this.tileIndex[tid]+1] & 0x7F;
              if (tt == 8) {
                setTriggerState(tid, true);
              } else {
                this.tileData[this.tileIndex[tid]+2] = 0;
              }
            } else {
              int tt = this.tileData[this.tileIndex[tid]+1] & 0x7F;
              if (tt == 8) {
                setTriggerState(tid, false);
              } else {
                this.tileData[this.tileIndex[tid]+2] = 1;
              }
            }
            result = 1;
            continue;
        }
      }
    }
    // Bit 16 collects type-7 switches turned on in mode 0 or 2 and is reported once after the
    // loop.
    if (interacted != 0) {
      this.game.showEvent(interacted);
    }
    return result;
  }

  /**
   * Draws the static cells (type 0, and type 4 unless its state is 1) into the background buffer,
   * layer by layer, so higher layers cover lower ones. Here z counts layers (mapHeight) and y
   * counts depth.
   */
  public void drawTiles(Graphics g) {
    for (int z = 0; z < this.mapHeight; z++) {
      for (int x = 0; x < this.mapWidth; x++) {
        for (int y = 0; y < this.mapDepth; y++) {
          if (this.cellGrid[x * this.mapHeight * this.mapDepth + z * this.mapDepth + y] == -1) continue;
          switch (this.cells[this.cellGrid[x * this.mapHeight * this.mapDepth + z * this.mapDepth + y] * 10 + 3] & 0x7F) {
            case 0:
              // Isometric projection: screen x = (x - y) * (tileWidth / 2) + offsetX, and screen y
              // = (x + y) * (tileHalfHeight / 2) - layer * (tileHeight - tileHalfHeight) +
              // offsetY. With 16x16 frames, x = 2, depth 1 and layer 1 give (1 * 8 + 56, 3 * 4 - 8
              // + 56) = (64, 60).
              drawSprite(g, 0, this.cells[this.cellGrid[x * this.mapHeight * this.mapDepth + z * this.mapDepth + y] * 10 + 4] - 2, (x - y) * (this.tileWidth >> 1) + this.offsetX, (x + y) * (this.tileHalfHeight >> 1) - z * (this.tileHeight - this.tileHalfHeight) + this.offsetY);
              break;
            case 4:
              int tid = (this.cells[this.cellGrid[x * this.mapHeight * this.mapDepth + z * this.mapDepth + y] * 10 + 9] + 256) % 256 << 8 | (this.cells[this.cellGrid[x * this.mapHeight * this.mapDepth + z * this.mapDepth + y] * 10 + 8] + 256) % 256;
              int tAddr = this.tileIndex[tid];
              if (this.tileData[tAddr+2] == 1) break;
              drawSprite(g, 0, this.cells[this.cellGrid[x * this.mapHeight * this.mapDepth + z * this.mapDepth + y] * 10 + 4] - 2, (x - y) * (this.tileWidth >> 1) + this.offsetX, (x + y) * (this.tileHalfHeight >> 1) - z * (this.tileHeight - this.tileHalfHeight) + this.offsetY);
              break;
          }
        }
      }
    }
  }

  /**
   * Draws one grid square for the dynamic scene; the middle parameter is the layer and the last is
   * depth. Cells with a tile record in state 1 count as not passable, and most types are then
   * hidden.
   */
  private void drawCell(Graphics g, int x, int z, int y) {
    if (this.cellGrid[x * this.mapHeight * this.mapDepth + z * this.mapDepth + y] == -1) return;
    int tid = 0;
    int tAddr = 0;
    // Stays 1 for cells without a tile record, so they are always drawn.
    int passable = 1;
    if ((this.cells[this.cellGrid[x * this.mapHeight * this.mapDepth + z * this.mapDepth + y] * 10 + 3] & 0x80) != 0) {
      tid = (this.cells[this.cellGrid[x * this.mapHeight * this.mapDepth + z * this.mapDepth + y] * 10 + 9] + 256) % 256 << 8 | (this.cells[this.cellGrid[x * this.mapHeight * this.mapDepth + z * this.mapDepth + y] * 10 + 8] + 256) % 256;
      tAddr = this.tileIndex[tid];
      if (this.tileData[tAddr+2] == 1) {
        passable = 0;
      }
    }
    switch (this.cells[this.cellGrid[x * this.mapHeight * this.mapDepth + z * this.mapDepth + y] * 10 + 3] & 0x7F) {
      case 1:
      case 2:
      case 5:
      case 6:
      case 9:
        if (passable == 0) return;
        drawSprite(g, 0, this.cells[this.cellGrid[x * this.mapHeight * this.mapDepth + z * this.mapDepth + y] * 10 + 4] - 2, (x - y) * (this.tileWidth >> 1) + this.offsetX, (x + y) * (this.tileHalfHeight >> 1) - z * (this.tileHeight - this.tileHalfHeight) + this.offsetY);
        break;
      case 3:
        if (passable == 0) return;
        // Frames 31 and 32 swap when (+4 != 0) equals (+3 != 1): +4 = 2 with +3 = 0 swaps, and so
        // does +4 = 0 with +3 = 1.
        int frame = this.cells[this.cellGrid[x * this.mapHeight * this.mapDepth + z * this.mapDepth + y] * 10 + 4] - 2;
        if (frame == 31) {
          if (this.tileData[tAddr+4] != 0) {
            if (this.tileData[tAddr+3] != 1) {
              frame = 32;
            }
          } else if (this.tileData[tAddr+3] == 1) {
            frame = 32;
          }
        } else if (frame == 32) {
          if (this.tileData[tAddr+4] != 0) {
            if (this.tileData[tAddr+3] != 1) {
              frame = 31;
            }
          } else if (this.tileData[tAddr+3] == 1) {
            frame = 31;
          }
        }
        drawSprite(g, 0, frame, (x - y) * (this.tileWidth >> 1) + this.offsetX, (x + y) * (this.tileHalfHeight >> 1) - z * (this.tileHeight - this.tileHalfHeight) + this.offsetY);
        break;
      case 7:
        // Drawn only when the sprite id falls within the three sheets' combined frame count.
        if (this.cells[this.cellGrid[x * this.mapHeight * this.mapDepth + z * this.mapDepth + y] * 10 + 4] - 2 < this.sheet1.getFrameCount() + this.sheet2.getFrameCount() + this.sheet3.getFrameCount()) {
          int tile = (this.cells[this.cellGrid[x * this.mapHeight * this.mapDepth + z * this.mapDepth + y] * 10 + 4] + 1) / 2;
          // Sprite group 7 is drawn only in state 1, the reverse of every other type-7 cell.
          if (tile == 7) {
            if (passable == 0) {
              drawSprite(g, 0, this.cells[this.cellGrid[x * this.mapHeight * this.mapDepth + z * this.mapDepth + y] * 10 + 4] - 2, (x - y) * (this.tileWidth >> 1) + this.offsetX, (x + y) * (this.tileHalfHeight >> 1) - z * (this.tileHeight - this.tileHalfHeight) + this.offsetY);
            }
          } else if (passable != 0) {
            drawSprite(g, 0, this.cells[this.cellGrid[x * this.mapHeight * this.mapDepth + z * this.mapDepth + y] * 10 + 4] - 2, (x - y) * (this.tileWidth >> 1) + this.offsetX, (x + y) * (this.tileHalfHeight >> 1) - z * (this.tileHeight - this.tileHalfHeight) + this.offsetY);
          }
        }
        break;
      // Type 8 holds a unit: the player if the coordinates match, otherwise the first enemy slot
      // on this square.
      case 8:
        if (x == this.units[0].coordX[0] && z == this.units[0].coordY[0] && y == this.units[0].coordZ[0]) {
          this.units[0].draw(g, 0);
        } else {
          for (int ui = 0; ui < this.units[1].count; ui++) {
            if (x == this.units[1].coordX[ui] && z == this.units[1].coordY[ui] && y == this.units[1].coordZ[ui]) {
              if (this.units[1].actions[ui] != -1) {
                if (passable != 0) {
                  this.units[1].draw(g, ui);
                  break;
                }
              } else if (this.units[1].effectTimers[ui] % 4 != 0) {
                this.units[1].draw(g, ui);
                break;
              }
            }
          }
        }
        break;
      case 10:
        if (passable == 0) return;
        // Alternates two spark frames by tick parity, offset by up to 7 pixels horizontally (+4 %
        // 8) and 3 vertically (+6 % 4).
        this.sparkSheet.draw(g, 0, (int)(this.tick % 2L), (x - y) * (this.tileWidth >> 1) + this.offsetX + this.tileData[tAddr+4] % 8, (x + y) * (this.tileHalfHeight >> 1) - z * (this.tileHeight - this.tileHalfHeight) + this.offsetY + this.tileData[tAddr+6] % 4);
        break;
    }
  }

  /**
   * Draws back to front by diagonal d = x + z, from 0 to mapWidth + mapDepth - 2, so a map 4 wide
   * and 3 deep uses d = 0..5. On each diagonal it draws units with moveY < 0, then the non-unit
   * cells, then the other units, so units in motion layer correctly against walls.
   */
  public void drawScene(Graphics g) {
    for (int d = 0; d < this.mapWidth + this.mapDepth - 1; d++) {
      for (int ui = 0; ui < this.units.length; ui++) {
        if (this.units[ui] == null) continue;
        for (int j = 0; j < this.units[ui].count; j++) {
          if (this.units[ui].coordX[j] + this.units[ui].coordZ[j] != d) continue;
          if (this.units[ui].moveY[j] >= 0) continue;
          drawCell(g, this.units[ui].coordX[j], this.units[ui].coordY[j], this.units[ui].coordZ[j]);
        }
      }
      for (int z = 0; z < this.mapDepth; z++) {
        int x = d - z;
        if (x < 0 || x >= this.mapWidth) continue;
        for (int y = 0; y < this.mapHeight; y++) {
          if (this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] == -1) continue;
          // Type-8 cells are skipped here because the unit passes draw them at each unit's own
          // coordinates.
          if ((this.cells[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 3] & 0x7F) == 8) continue;
          drawCell(g, x, y, z);
        }
      }
      for (int ui = 0; ui < this.units.length; ui++) {
        if (this.units[ui] == null) continue;
        for (int j = 0; j < this.units[ui].count; j++) {
          if (this.units[ui].coordX[j] + this.units[ui].coordZ[j] != d) continue;
          if (this.units[ui].moveY[j] < 0) continue;
          drawCell(g, this.units[ui].coordX[j], this.units[ui].coordY[j], this.units[ui].coordZ[j]);
        }
      }
    }
  }

  /**
   * Draws 11 banner frames across the top, the side and bottom HUD images, and a three-layer
   * health bar scaled from the player's record. The banner frame is tick / 500 % 3; with tick
   * wrapping at 1800, that runs 0, 1, 2 for 500 ticks each, then 0 again for the last 300.
   */
  public void drawHud(Graphics g) {
    for (int i = 0; i < 11; i++) {
      this.effectSheet.draw(g, 0, (int)(this.tick / 500L % 3L), this.effectSheet.getFrameWidth() * i, 0);
    }
    g.drawImage(this.hudRight, 128 - this.hudRight.getWidth(), 0, 20);
    g.drawImage(this.hudBottom, 0, 128 - this.hudBottom.getHeight(), 20);
    byte curHealth = this.tileData[this.playerTile+4];
    byte maxHealth = this.tileData[this.playerTile+3];
    g.setColor(16225309);
    // Width is 105 * current / maximum health, so 50 of 100 gives 52 pixels; the inner layers are
    // 1 and 2 pixels narrower.
    g.fillRect(19, 120, 105 * curHealth / maxHealth, 5);
    g.setColor(7929856);
    g.fillRect(19, 120, 105 * curHealth / maxHealth - 1, 4);
    g.setColor(16711680);
    g.fillRect(20, 121, 105 * curHealth / maxHealth - 2, 3);
  }

  /**
   * Clears the view, then draws either the stats menu or the game: the cached static background
   * (rebuilt only when needsRedraw is set), the dynamic scene, the HUD and an optional flash.
   */
  public void render(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, 128, 128);
    if (this.menuOpen) {
      drawHud(g);
      this.units[0].sprites.draw(g, 0, 3, 7, 15);
      g.setColor(16777215);
      g.setFont(Font.getDefaultFont());
      g.drawString(this.game.profile[2], 28, 27, 20);
      // The damage icons are capped at 10 and the defence icons at 6, so the rows fit the
      // 128-pixel width.
      byte maxDamage = this.tileData[this.playerTile+6] > 10 ? (byte)10 : this.tileData[this.playerTile+6];
      drawSprite(g, 0, 37, 7, 42);
      for (int i = maxDamage - 1; i >= 0; i--) {
        drawSprite(g, 0, 37, 8 * i + 33, 42);
      }
      byte defense = this.tileData[this.playerTile+8] > 6 ? (byte)6 : this.tileData[this.playerTile+8];
      drawSprite(g, 0, 38, 7, 62);
      for (int i = 0; i < defense; i++) {
        drawSprite(g, 0, 38, 12 * i + 35, 62);
      }
      drawSprite(g, 0, 39, 7, 82);
      for (int i = 0; i < this.rank; i++) {
        drawSprite(g, 0, 39, 16 * i + 37, 82);
      }
      for (int i = 0; i < 3; i++) {
        g.drawLine(28, 49 + 20 * i, 30, 49 + 20 * i);
        g.drawLine(28, 51 + 20 * i, 30, 51 + 20 * i);
      }
      // Same threshold as loadLevel; the bar width is min(80, experience * 80 / threshold), so
      // rank 1 (threshold 200) with 150 experience gives 60 pixels.
      long maxExp = 100 + 100 * this.rank * this.rank * this.rank;
      long curExp = this.experience;
      g.setColor(32768);
      g.drawRect(37, 100, 80, 1);
      g.setColor(65280);
      if (curExp > 0L) {
        g.drawRect(37, 100, 80L > curExp * 80L / maxExp ? (int)(curExp * 80L / maxExp) : 80, 1);
      }
      if (this.rank < 5) {
        g.drawString(new StringBuffer().append(curExp).append("/").append(maxExp).toString(), 77, 100, 17);
      } else {
        g.drawString(new StringBuffer().append(curExp).toString(), 77, 100, 17);
      }
      return;
    }
    // Static tiles are drawn into the buffer only after a change, and the buffer is then copied
    // each frame.
    if (this.needsRedraw) {
      Graphics bg = this.buffer.getGraphics();
      bg.setColor(0);
      bg.fillRect(0, 0, 128, 128);
      drawTiles(bg);
      this.needsRedraw = false;
    }
    g.drawImage(this.buffer, 0, 0, 20);
    drawScene(g);
    drawHud(g);
    // Sprite 39 shows while (flashTimer / 3) is odd, so the overlay goes on and off in runs of
    // three frames as the timer counts down.
    if (this.flashTimer > 0) {
      if ((this.flashTimer / 3 & 1) == 1) {
        drawSprite(g, 0, 39, 0, 0);
      }
      this.flashTimer--;
    }
  }

  /**
   * Sprite ids 0-13 come from sheet1, 14-27 from sheet2 and 28 onward from sheet3, matching the 14
   * frames each sheet is given in loadMap; id 37 is sheet3's frame 9.
   */
  private void drawSprite(Graphics g, int slot, int spriteId, int drawX, int drawY) {
    if (spriteId < 14) {
      this.sheet1.draw(g, slot, spriteId, drawX, drawY);
    } else if (spriteId < 28) {
      this.sheet2.draw(g, slot, spriteId - 14, drawX, drawY);
    } else {
      this.sheet3.draw(g, slot, spriteId - 28, drawX, drawY);
    }
  }

  /**
   * Saves the record: 8 bytes of experience, 2 of level, 4 of playerTile, 3 of coordinates, 1 of
   * direction and a 2-byte length, all big-endian, followed by the whole tileData. cells and
   * cellGrid are not stored.
   */
  protected int saveState(int slot) {
    // The 20 header bytes are the 18 fixed fields plus the 2-byte length.
    int size = 18 + (this.tileData.length + 2);
    byte[] buffer = new byte[size];
    int ptr = 0;
    buffer[ptr++] = (byte)(this.experience >> 56 & 255L);
    buffer[ptr++] = (byte)(this.experience >> 48 & 255L);
    buffer[ptr++] = (byte)(this.experience >> 40 & 255L);
    buffer[ptr++] = (byte)(this.experience >> 32 & 255L);
    buffer[ptr++] = (byte)(this.experience >> 24 & 255L);
    buffer[ptr++] = (byte)(this.experience >> 16 & 255L);
    buffer[ptr++] = (byte)(this.experience >> 8 & 255L);
    buffer[ptr++] = (byte)(this.experience & 255L);
    buffer[ptr++] = (byte)(this.levelIndex >> 8);
    buffer[ptr++] = (byte)(this.levelIndex & 255);
    buffer[ptr++] = (byte)(this.playerTile >> 24);
    buffer[ptr++] = (byte)(this.playerTile >> 16 & 255);
    buffer[ptr++] = (byte)(this.playerTile >> 8 & 255);
    buffer[ptr++] = (byte)(this.playerTile & 255);
    buffer[ptr++] = this.units[0].coordX[0];
    buffer[ptr++] = this.units[0].coordY[0];
    buffer[ptr++] = this.units[0].coordZ[0];
    buffer[ptr++] = this.units[0].getDirection(0);
    int dLen = this.tileData.length;
    buffer[ptr++] = (byte)(dLen >> 8);
    buffer[ptr++] = (byte)(dLen & 255);
    System.arraycopy(this.tileData, 0, buffer, ptr, dLen);
    return this.game.saveRecord(buffer, slot);
  }

  /**
   * Saves profile[0] and profile[1] as 2-byte big-endian lengths followed by their bytes; a null
   * string writes length 0, so "abc" and null give [0, 3, 'a', 'b', 'c', 0, 0].
   */
  protected int saveNames(int slot) {
    int length = 0;
    if (this.game.profile[0] != null) {
      length += this.game.profile[0].getBytes().length;
    }
    length += 2;
    if (this.game.profile[1] != null) {
      length += this.game.profile[1].getBytes().length;
    }
    length += 2;
    byte[] buffer = new byte[length];
    int offset = 0;
    int l = 0;
    if (this.game.profile[0] != null) {
      l = this.game.profile[0].getBytes().length;
    }
    buffer[offset++] = (byte)(l >> 8);
    buffer[offset++] = (byte)(l & 255);
    if (this.game.profile[0] != null && l != 0) {
      System.arraycopy(this.game.profile[0].getBytes(), 0, buffer, offset, l);
      offset += l;
    }
    l = 0;
    if (this.game.profile[1] != null) {
      l = this.game.profile[1].getBytes().length;
    }
    buffer[offset++] = (byte)(l >> 8);
    buffer[offset++] = (byte)(l & 255);
    if (this.game.profile[1] != null && l != 0) {
      System.arraycopy(this.game.profile[1].getBytes(), 0, buffer, offset, l);
      offset += l;
    }
    return this.game.saveRecord(buffer, slot);
  }

  /**
   * Reads the layout written by saveNames; a missing or malformed record returns false and leaves
   * the profile untouched, and a zero length gives an empty string.
   */
  protected boolean loadNames(int slot) {
    String name0 = "";
    String name1 = "";
    byte[] buffer = this.game.loadRecord(slot);
    if (buffer == null) return false;
    try {
      int offset = 0;
      int l = (buffer[offset] + 256) % 256 << 8 | (buffer[offset + 1] + 256) % 256;
      offset += 2;
      if (l != 0) {
        name0 = new String(buffer, offset, l);
        offset += l;
      }
      l = (buffer[offset] + 256) % 256 << 8 | (buffer[offset + 1] + 256) % 256;
      offset += 2;
      if (l != 0) {
        name1 = new String(buffer, offset, l);
        offset += l;
      }
    } catch (Exception e) {
      return false;
    }
    this.game.profile[0] = name0;
    this.game.profile[1] = name1;
    return true;
  }

  /**
   * Parses into local variables first, so a missing or short record returns false without changing
   * any field. Only the saved fields and tileData are restored; cells and cellGrid are left as
   * they are.
   */
  protected boolean loadState(int slot) {
    long exp = 0L;
    int lvl = 0;
    int tile = 0;
    byte cx = 0;
    byte cy = 0;
    byte cz = 0;
    int dir = 0;
    byte[] tdata = null;
    byte[] buffer = this.game.loadRecord(slot);
    if (buffer == null) return false;
    try {
      int offset = 0;
      exp = (buffer[offset] + 256) % 256 << 56 | (buffer[offset + 1] + 256) % 256 << 48 | (buffer[offset + 2] + 256) % 256 << 40 | (buffer[offset + 3] + 256) % 256 << 32 | (buffer[offset + 4] + 256) % 256 << 24 | (buffer[offset + 5] + 256) % 256 << 16 | (buffer[offset + 6] + 256) % 256 << 8 | (buffer[offset + 7] + 256) % 256;
      offset += 8;
      lvl = (buffer[offset] + 256) % 256 << 8 | (buffer[offset + 1] + 256) % 256;
      offset += 2;
      tile = (buffer[offset] + 256) % 256 << 24 | (buffer[offset + 1] + 256) % 256 << 16 | (buffer[offset + 2] + 256) % 256 << 8 | (buffer[offset + 3] + 256) % 256;
      offset += 4;
      cx = (byte)((buffer[offset] + 256) % 256);
      offset++;
      cy = (byte)((buffer[offset] + 256) % 256);
      offset++;
      cz = (byte)((buffer[offset] + 256) % 256);
      offset++;
      dir = (buffer[offset] + 256) % 256;
      offset++;
      int dLen = (buffer[offset] + 256) % 256 << 8 | (buffer[offset + 1] + 256) % 256;
      offset += 2;
      tdata = new byte[dLen];
      System.arraycopy(buffer, offset, tdata, 0, dLen);
    } catch (Exception e) {
      return false;
    }
    // Assigned only after the whole record parsed without error.
    this.levelIndex = lvl;
    this.units[0].coordX[0] = cx;
    this.units[0].coordY[0] = cy;
    this.units[0].coordZ[0] = cz;
    this.units[0].setDirection(dir, 0);
    this.tileData = tdata;
    this.playerTile = tile;
    this.experience = exp;
    return true;
  }
}
