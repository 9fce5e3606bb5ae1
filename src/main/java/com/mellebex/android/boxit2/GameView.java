/*
 * Runs the level logic of a grid puzzle in which every box must end on a target cell. loadLevel
 * reads a map asset into cells, boxes and targets and sets the scroll offsets; updateBoxStates
 * marks each box that sits on a target with state 1; isSolved checks those states; and
 * computeScore turns the move count and remaining time into points. cells, boxes, targets,
 * boxCount and mapColumns are shared by all board methods, so loadLevel must run first, and only
 * after tileWidth, tileHeight, viewWidth, viewHeight, visibleCols and visibleRows are set. Options
 * and progress come in through loadGame, and resources load one item per call through
 * isStatusComplete and isTitleComplete.
 */
package com.mellebex.android.boxit2;

import android.content.Context;
import android.graphics.Canvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.lang.reflect.Array;
import java.util.Random;
import java.util.Timer;

public class GameView extends GameResources {

	private Painter painter = new Painter();

	public PropertyLoader properties = new PropertyLoader(this);

	protected int queuedPresses;
	protected int framePresses;
	protected int queuedReleases;
	protected int heldKeys;
	protected int frameReleases;
	protected int optionsButtonX;
	protected int optionsButtonY;
	protected int resetButtonX;

	private Random random;

	SoundManager sound;

	protected GameFont textMetrics;

	TextInputField history;

	protected String[] labels;

	/**
	 * Fixed pools of 15 slots each. Only the first boxCount entries are live after loadLevel, and
	 * targets are scanned with the same count.
	 */
	Walker[] boxes;
	Cell[] targets;

	/**
	 * Row-major tile ids of the loaded level, indexed as row * mapColumns + column. loadLevel
	 * fills the first mapColumns * mapRows entries, so a map can hold at most 256 cells.
	 */
	byte[] cells;

	Player board;
	SequenceTimer selector;

	StringBuffer statusText;
	StringBuffer titleText;
	StringBuffer authorText;

	protected int resetButtonY;

	byte savedValue;
	int hintDialogs;
	int selection;
	int initialSelection;

	/**
	 * One byte per level for 100 levels. setLevelProgress only raises an entry unless override is
	 * set.
	 */
	byte[] levelProgress;

	boolean paused;
	boolean hintDialogPending;
	boolean hintHidden;
	boolean hintedStep;
	boolean controlsLeft;

	boolean pauseRequested;
	boolean resumeRequested;
	boolean finished;

	boolean musicResumePending;

	protected int gameState;
	protected int exitButtonX;
	protected int exitButtonY;
	protected int subState;

	protected int tipIndex;
	protected int totalScore;
	protected int levelScore;
	protected int goldCount;
	protected int silverCount;
	protected int downButtonX;
	int bronzeCount;
	int leftButtonX;
	int mapColumns;
	int mapRows;
	/**
	 * Pixel offsets of the map inside the view, set by loadLevel either to center a small map or
	 * to scroll a large one.
	 */
	int offsetX;
	int offsetY;
	int boxCount;
	int timeLeft;
	int bronzeMoves;
	int silverMoves;
	int goldMoves;
	int leftButtonY;
	int rightButtonX;
	int rightButtonY;
	int upButtonX;
	int upButtonY;
	int downButtonY;
	int movesIconX;
	int viewHeight;
	int viewWidth;
	int visibleCols;
	int visibleRows;
	/**
	 * Indices into cells of every wall tile, in map order. loadLevel rebuilds it, and it stays
	 * null when reading the level fails.
	 */
	byte[] wallIndices;
	int movesIconY;
	int timeIconX;
	int timeIconY;
	byte pendingMove;
	int movesBonus;
	int timeBonus;
	int medalBonus;
	byte actionMode;
	byte actionPressed;
	byte moveDirection;
	int scrollMarginColumns;
	int scrollMarginRows;
	long startTime;
	long pauseTime;
	long elapsedTime;
	boolean wideMap;
	boolean tallMap;
	boolean levelLoaded;
	boolean keepScore;
	boolean hintsOn;
	private int timeLimit;

	/**
	 * properties is built by its field initializer before this body runs, so the null check passes
	 * and properties.xml loads before anything else here.
	 */
	public GameView(Context context) {
		super(context);
		if (properties != null) {
			properties.load("properties.xml");
		}
		random = new Random(System.currentTimeMillis());
		sound = new SoundManager(context, GameData.audioFiles, GameData.audioTypes,
				GameData.audioLoop, GameData.audioVolume);
		textMetrics = new GameFont(this);
		history = new TextInputField(this);
		cells = new byte[256];
		board = new Player();
		boxes = new Walker[15];
		targets = new Cell[15];
		for (int i = 0; i < 15; i++) {
			boxes[i] = new Walker();
			targets[i] = new Cell();
		}
		selector = new SequenceTimer();
		statusText = new StringBuffer(20);
		titleText = new StringBuffer(6);
		authorText = new StringBuffer(32);
		hintDialogs = 0;
		selection = 0;
		initialSelection = selection;
		levelProgress = new byte[100];
		// initialSelection is 0 at this point, so every entry is forced to 0, and the selected
		// level is then set to 1.
		for (int i = 0; i < levelProgress.length; i++) {
			if (i < initialSelection) {
				setLevelProgress(i, (byte) 2, true);
			} else {
				setLevelProgress(i, (byte) 0, true);
			}
		}
		levelProgress[selection] = 1;
		paused = false;
		hintDialogPending = false;
		hintHidden = true;
		hintedStep = false;
		controlsLeft = true;
		pauseRequested = false;
		resumeRequested = false;
		finished = false;
		musicResumePending = false;
	}

	/**
	 * Appends text only when ptr and index are valid, but returns text.length() in either case.
	 */
	public static int appendLine(StringBuffer[] ptr, int index, String text) {
		if ((ptr != null) && (index >= 0) && (index < ptr.length)) {
			ptr[index].append(text);
		}
		return text.length();
	}

	public static void clearBuffer(StringBuffer ptr) {
		if ((ptr != null) && (ptr.length() > 0)) {
			ptr.delete(0, ptr.length());
		}
	}

	private static boolean isWall(byte id) {
		return ((id == 15) || (id == 16)) ? true : false;

	}

	private static boolean isTarget(byte id) {
		return ((id == 25) || (id == 26) || (id == 27) || (id == 28)
				|| (id == 29) || (id == 30) || (id == 31)) ? true : false;

	}

	/**
	 * True for any id in 1 to 16 or 25 to 31, the union of the isBox, isWall and isTarget sets.
	 */
	protected static boolean isWalkable(byte id) {
		return (isBox(id) || isTarget(id) || isWall(id));
	}

	private static boolean isBox(byte id) {
		return ((id == 1) || (id == 2) || (id == 3) || (id == 4)
				|| (id == 5) || (id == 6) || (id == 7) || (id == 8)
				|| (id == 9) || (id == 10) || (id == 11) || (id == 12)
				|| (id == 13) || (id == 14)) ? true : false;
	}

	/**
	 * Ids 15 to 24 block movement. This range includes both wall ids and the fallback 20 that
	 * tileAt returns outside the map.
	 */
	private static boolean isBlocking(byte id) {
		return ((id >= 22) && (id <= 24)) || ((id >= 15) && (id <= 21));
	}

	protected final byte tileAt(int column, int row) {
		// Cells outside the map read as tile 20
		byte id = 20;
		// An index past either end of cells throws, and the catch keeps the fallback, so
		// suggestMove treats such cells as blocked.
		try {
			id = cells[row * mapColumns + column];
		} catch (Exception exception) {
		}
		return id;
	}

	/**
	 * Keeps the parent label up to and including its first colon, then appends a space and the
	 * success or fail label. For a parent "Level:" with success text "Done" the result is "Level:
	 * Done". A label without a colon is returned unchanged, and so is a missing parent (null).
	 */
	protected final String labelFor(byte parentId, boolean successful,
			byte successId, byte failId) {
		String label = loadLabel(parentId);
		if (label != null) {
			int index = label.indexOf(':');
			if ((index >= 0) && (index < label.length())) {
				label = label.substring(0, index + 1) + " "
						+ (successful ? loadLabel(successId) : loadLabel(failId));
			}
		}
		return label;
	}

	protected final void replaceText(byte id, String oldText, String newText) {
		if (oldText != null) {
			// replaceAll treats oldText as a regular expression, and a $ or \ in newText as
			// replacement syntax.
			setLabel(id, loadLabel(id).replaceAll(oldText, newText));
		}
	}

	/**
	 * Example: an entry at 2 stays 2 when asked for 1, and becomes 1 only with override true.
	 * Out-of-range level numbers are ignored.
	 */
	public final void setLevelProgress(int levelNumber, byte newValue,
			boolean override) {
		if ((levelNumber >= 0) && (levelNumber <= levelProgress.length - 1)) {
			if ((newValue > levelProgress[levelNumber]) || override) {
				levelProgress[levelNumber] = newValue;
			}
		}
	}

	public final void setLabel(int id, String value) {
		if ((strings != null) && (id >= 0) && (id < strings.length)) {
			strings[id] = value;
		}
	}

	public final void setCanvas(Canvas canvas) {
		if (painter != null) {
			painter.setCanvas(canvas);
		}
	}

	public final Painter getPainter() {
		return painter;
	}

	/**
	 * Loads at most one missing bitmap per call and then reports false. A caller polls it until no
	 * slot is null and it returns true.
	 */
	public final boolean isStatusComplete() {
		boolean success = true;
		for (int i = 0; i < bitmaps.length; i++) {
			if (bitmaps[i] == null) {
				loadImage(i);
				success = false;
				break;
			}
		}
		return success;
	}

	/**
	 * Works like isStatusComplete, loading at most one missing string per call.
	 */
	public final boolean isTitleComplete() {
		boolean success = true;
		for (int i = 0; i < strings.length; i++) {
			if (strings[i] == null) {
				loadString(i);
				success = false;
				break;
			}
		}
		return success;
	}

	/**
	 * Recomputes every live box's state from scratch, checking only the first boxCount targets.
	 * Call it after moves and before isSolved.
	 */
	protected final void updateBoxStates() {
		for (int j = 0; j < boxCount; j++) {
			int x = boxes[j].col;
			int y = boxes[j].row;
			boolean onTarget = false;
			for (int k = 0; k < boxCount; k++) {
				if (targets[k].matches(x, y)) {
					// Setting k to boxCount ends the scan at the first matching target. State 1
					// marks a box on a target, and isSolved checks for it.
					k = boxCount;
					onTarget = true;
				}
			}
			if (onTarget) {
				boxes[j].setState(1);
			} else {
				boxes[j].setState(0);
			}
		}
	}

	public final String loadLabel(int index) {
		return (strings != null) && (index >= 0) && (index < strings.length) ? strings[index] : null;
	}

	/**
	 * Collects, in row-major order, each cell whose tile id passes isBox and holds no box, then
	 * picks one of them at random. The mask clears the sign bit so the remainder is never
	 * negative. At least one such cell must exist, because the remainder divides by openCellCount.
	 * Returns {column, row}.
	 */
	public final byte[] randomFreeCell() {
		int[] dims = { 2, mapColumns * mapRows };
		byte[][] openCells = (byte[][]) Array.newInstance(byte.class, dims);
		int openCellCount = 0;
		for (int j = 0; j < mapRows; j++) {
			for (int k = 0; k < mapColumns; k++) {
				if (isBox(tileAt(k, j))) {
					boolean occupied = false;
					for (int m = 0; m < boxCount; m++) {
						if (boxes[m].isAt(k, j)) {
							occupied = true;
							break;
						}
					}
					if (!occupied) {
						openCells[0][openCellCount] = (byte) k;
						openCells[1][openCellCount] = (byte) j;
						openCellCount++;
					}
				}
			}
		}
		int selected = (random.nextInt() & 2147483647) % openCellCount;
		return new byte[] { openCells[0][selected], openCells[1][selected] };
	}

	/**
	 * Returns the first free neighbour of the player, checked in the order left, right, up, down.
	 * A neighbour is free when no live box sits there and its tile is not blocking. Example: with
	 * a box to the left, a blocking tile to the right and an open cell above, the result is 2.
	 */
	public final byte suggestMove() {
		int col = board.getColumn();
		int row = board.getRow();
		boolean left = true;
		boolean right = true;
		boolean up = true;
		boolean down = true;
		for (int j = 0; j < boxCount; j++) {
			if ((left) && (boxes[j].isAt(col - 1, row))) {
				left = false;
			}
			if ((right) && (boxes[j].isAt(col + 1, row))) {
				right = false;
			}
			if ((up) && (boxes[j].isAt(col, row - 1))) {
				up = false;
			}
			if ((down) && (boxes[j].isAt(col, row + 1))) {
				down = false;
			}
		}
		if ((left) && (isBlocking(tileAt(col - 1, row)))) {
			left = false;
		}
		if ((right) && (isBlocking(tileAt(col + 1, row)))) {
			right = false;
		}
		if ((up) && (isBlocking(tileAt(col, row - 1)))) {
			up = false;
		}
		if ((down) && (isBlocking(tileAt(col, row + 1)))) {
			down = false;
		}
		// 0 left, 1 right, 2 up, 3 down, -1 none
		byte moveID = -1;
		if ((left) || (right) || (up) || (down)) {
			if (left) {
				moveID = 0;
			} else if (right) {
				moveID = 1;
			} else if (up) {
				moveID = 2;
			} else if (down) {
				moveID = 3;
			}
		}
		return moveID;
	}

	/**
	 * Reads the whole asset levels-full/<n+1>.map into memory first. On any read error the
	 * exception is printed, data stays null, and every level field keeps its old value except
	 * wallIndices, which stays null.
	 */
	public final void loadLevel(int newLevelNumber) {
		wallIndices = null;
		DataInputStream ptr = null;
		ByteArrayOutputStream ptr2 = null;
		byte[] data = null;
		try {
			ptr = new DataInputStream(openAsset("levels-full/" + (newLevelNumber + 1) + ".map"));
			ptr2 = new ByteArrayOutputStream(262);
			int numberRead;
			while ((numberRead = ptr.read()) != -1) {
				ptr2.write(numberRead);
			}
			data = ptr2.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				ptr.close();
			} catch (Exception exception) {
			}
			try {
				ptr2.close();
			} catch (Exception exception) {
			}
		}
		if (data != null) {
			// Header: time limit, three medal limits (16-bit little endian), player start, box count
			timeLimit = data[1] & 255 | data[2] << 8 & 65280;
			timeLeft = timeLimit;
			goldMoves = data[3] & 255 | data[4] << 8 & 65280;
			silverMoves = data[5] & 255 | data[6] << 8 & 65280;
			bronzeMoves = data[7] & 255 | data[8] << 8 & 65280;
			int startX = data[9] & 255;
			int startY = data[10] & 255;
			board.reset(startX, startY, tileWidth, tileHeight, viewWidth, viewHeight);
			// From byte 12 the file holds one column/row pair per box, then the column count, the
			// row count and one tile id per cell.
			int startOffset = 12;
			boxCount = (data[11] & 255);
			for (int i = 0; i < boxCount; i++) {
				int boxX = data[startOffset] & 255;
				startOffset++;
				int boxY = data[startOffset] & 255;
				startOffset++;
				Walker box = boxes[i];
				box.col = boxX;
				box.row = boxY;
				box.offsetX = 0;
				box.offsetY = 0;
				box.width = tileWidth;
				box.height = tileHeight;
				box.viewWidth = viewWidth;
				box.viewHeight = viewHeight;
				box.state = 0;
				box.moving = false;
				box.locked = false;
			}
			mapColumns = (data[startOffset] & 255);
			startOffset++;
			mapRows = (data[startOffset] & 255);
			int mapSize = mapColumns * mapRows;
			startOffset++;
			// Center a small map, or scroll a large one towards the player
			if (mapColumns * tileWidth > viewWidth) {
				offsetX = ((visibleCols >> 1) - startX) * tileWidth;
				if ((offsetX > 0) && (startX < visibleCols >> 1)) {
					offsetX = 0;
				}
				if ((offsetX < 0) && (mapColumns - startX < visibleCols >> 1)) {
					offsetX = viewWidth - mapColumns * tileWidth;
				}
				wideMap = true;
			} else {
				// The shift binds looser than the subtraction, so this halves the spare width:
				// viewWidth 320 with 8 columns of 32 px gives (320 - 256) >> 1 = 32.
				offsetX = viewWidth - mapColumns * tileWidth >> 1;
				wideMap = false;
			}
			if ((mapRows - 1) * tileHeight > viewHeight) {
				offsetY = ((visibleRows >> 1) - startY) * tileHeight;
				if ((offsetY > 0) && (startY < visibleRows >> 1)) {
					offsetY = 0;
				}
				if ((offsetY < 0) && (mapRows - startY < visibleRows >> 1)) {
					offsetY = viewHeight - mapRows * tileHeight;
				}
				tallMap = true;
			} else {
				// One tile height is taken off the view before centering, matching the tall test
				// above, which counts only mapRows - 1 rows.
				offsetY = viewHeight - tileHeight - mapRows * tileHeight >> 1;
				tallMap = false;
			}
			int targetIndex = 0;
			int xCell = 0;
			int yCell = 0;
			int wallCount = 0;
			for (int i = 0; i < mapSize; i++) {
				cells[i] = (byte) (data[startOffset] & 255);
				startOffset++;
				if (isWall(cells[i])) {
					wallCount++;
				}
				// Targets fill the pool in row-major order. xCell and yCell track the column and
				// row of cell i.
				if (isTarget(cells[i])) {
					Cell target = targets[targetIndex];
					target.column = xCell;
					target.row = yCell;
					targetIndex++;
				}
				xCell++;
				if (xCell >= mapColumns) {
					xCell = 0;
					yCell++;
				}
			}
			// This second pass is needed because the array size is known only after counting. Each
			// index is narrowed to a byte.
			wallIndices = new byte[wallCount];
			int j = 0;
			for (int k = 0; k < mapSize; k++) {
				if (isWall(cells[k])) {
					wallIndices[j] = (byte) k;
					j++;
				}
			}
		}
	}

	/**
	 * Depends on updateBoxStates having run since the last move. With no boxes it returns true.
	 */
	protected final boolean isSolved() {
		boolean solved = true;
		for (int j = 0; j < boxCount; j++) {
			if (boxes[j].state == 0) {
				solved = false;
			}
		}
		return solved;
	}

	/**
	 * The move count picks a medal bonus of 600, 350, 150 or 50 from the level's gold, silver and
	 * bronze move limits.
	 */
	public final int computeScore() {
		if (board.getMoves() <= goldMoves) {
			medalBonus = 600;
		} else if (board.getMoves() <= silverMoves) {
			medalBonus = 350;
		} else if (board.getMoves() <= bronzeMoves) {
			medalBonus = 150;
		} else {
			medalBonus = 50;
		}
		// 16.16 fixed-point arithmetic
		timeBonus = (int) (22937600L * (((long) (timeLeft << 16) << 16) / (timeLimit << 16)) >> 16 >> 16);
		// 655360 is 10 in 16.16 form, so the medal bonus is scaled by (selection + 1) / 10 and
		// timeBonus is added to it. Example: medal 600 at selection 4 gives 300 + 175 = 475, and
		// the returned total is 475 + 175 + 600 = 1250.
		movesBonus = (timeBonus + (int) ((medalBonus << 16)
				* (((long) (selection + 1 << 16) << 16) / 655360L) >> 16 >> 16));
		return movesBonus + timeBonus + medalBonus;
	}

	public final void loadGame() {
		FileInputStream ptr = null;
		try {
			ptr = openInternalFile("boxit2.ds");
			DataInputStream ptr2 = new DataInputStream(ptr);
			// Save layout: a flag byte (bit 0 sound effects, bit 1 music, bit 2 controls on the left), then
			// initialSelection, hintDialogs, savedValue, a progress count and that many progress bytes,
			// then title and author as modified UTF-8. Any exception stops reading and keeps the
			// fields already set.
			byte tempA = (byte) ptr2.read();
			sound.sfxEnabled = (tempA & 1) == 1 ? true : false;
			sound.musicEnabled = (tempA & 2) == 2 ? true : false;
			controlsLeft = (tempA & 4) == 4 ? true : false;
			initialSelection = ptr2.readByte();
			hintDialogs = ptr2.readByte();
			savedValue = ptr2.readByte();
			// A count above levelProgress.length throws while reading, which ends loading with the
			// fields before it already set.
			int tempY = ptr2.read();
			if (levelProgress != null) {
				for (int tempZ = 0; tempZ < tempY; tempZ++) {
					levelProgress[tempZ] = ptr2.readByte();
				}
			} else {
				// Skips the raw progress bytes on the underlying stream.
				ptr.skip(tempY);
			}
			String tempStringA = ptr2.readUTF();
			if (titleText != null) {
				clearBuffer(titleText);
				titleText.append(tempStringA);
			}
			String tempStringB = ptr2.readUTF();
			if (authorText != null) {
				clearBuffer(authorText);
				authorText.append(tempStringB);
			}
			ptr2.close();
			ptr.close();
		} catch (Exception e) {
		} finally {
			try {
				ptr.close();
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Runs a SaveTask at once on a new Timer thread, so this call returns before the save
	 * finishes.
	 */
	public final void saveState() {
		new Timer().schedule(new SaveTask(this), 0L);
	}

}
