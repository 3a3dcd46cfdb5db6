import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Board {
	static private byte[] levelBytes;
	static private SeededRandom rng;

	// Board dimensions
	public static int cols;
	public static int rows;
	public static Rotor[][] grid;
	
	public static Image[] tileImages;
	public static int tileWidth;
	public static int tileHeight;
	public static Image fieldImages[];
	public static int viewCols;
	public static int viewRows;
	public static int originX;
	public static int originY;
	public static int scrollCol;
	public static int scrollRow;
	public static int showScrollBars;
	public static int style;
	public static boolean initialized;
	public static boolean hasAnimFrames;
	static int lastCol, lastRow;
	
	static {
		levelBytes = new byte[728];
		rng = new SeededRandom();
		tileImages = new Image[66];
		viewCols = 5; viewRows = 5;
		scrollCol = 0; scrollRow = 0;
		showScrollBars = 0;
		// Any style other than 1 selects the "S" resources.
		style = 2;
		initialized = false;
		hasAnimFrames = true;
	}

	// ================================================================== grid reset

	/**
	 * Erases every cell in the working grid down to an empty state (no segment, no
	 * links, no power). Call this before loading a new level or generating
	 * one procedurally.
	 */
	public static final void clearCells()
	{
		// Clears the whole 26 by 26 array, not just cols by rows, so nothing is left over from a
		// larger earlier board. changed, step and the saved fields are left as they are.
		for (int ci = 0; ci < 26; ci++) {
			for (int ri = 0; ri < 26; ri++) {
				grid[ci][ri].type = 0;
				grid[ci][ri].linkUp = false;
				grid[ci][ri].linkDown = false;
				grid[ci][ri].linkLeft = false;
				grid[ci][ri].linkRight = false;
				grid[ci][ri].powered = false;
			}
		}
	}

	// ================================================================== sprite loading

	/**
	 * Cuts a sprite sheet into individual frames, row by row, and writes them
	 * into the target array.
	 *
	 * @param sheetName  path to the sprite-sheet resource
	 * @param tileW      width of each frame
	 * @param tileH      height of each frame
	 * @param outputIdx  write position in the output image array
	 * @param out        target image array
	 * @return           the write position after the last frame
	 */
	private static final int loadSpriteStrip(String sheetName, int tileW, int tileH,
		int outputIdx, Image[] out, Class caller) throws Exception
	{
		int sheetX;
		int sheetY;
		Image stripImage = ImageLoader.loadImage(caller, sheetName);
		if (stripImage == null) {
			new Exception("Error1!");
		}
		sheetX = 0;
		sheetY = 0;
		try {
			do {
				out[outputIdx] = Image.createImage(tileW, tileH);
				Graphics g = out[outputIdx].getGraphics();
				g.setClip(0, 0, tileW, tileH);
				g.drawImage(stripImage, -sheetX, -sheetY, Graphics.TOP | Graphics.LEFT);
				sheetX += tileW;
				// A frame that would run past the right edge is skipped, and cutting moves on to
				// the next row. Rows are cut while their top edge lies inside the image.
				if (sheetX + tileW > stripImage.getWidth()) {
					sheetX = 0;
					sheetY += tileH;
				}
				outputIdx++;
			} while (sheetY < stripImage.getHeight());
		}
		catch (Exception e) {
			new Exception("Error2!");
		}
		// This is the next free index. A write past the array end ends the loop through the catch,
		// with the index equal to the array length.
		return outputIdx;
	}

	// ================================================================== sprite assembly

	/**
	 * Loads the field images and cuts the tile frames from the sprite sheets
	 * of the chosen art variant.
	 *
	 * @param variant  1 = "B" resources, other = "S" resources
	 */
	public static final void loadFieldSprites(int variant, Class caller)
	{
		String prefix = "S";
		if (variant == 1)
			prefix = "B";
		for (int si = 0; si < 4; ) {
			fieldImages[si] = ImageLoader.loadImage(
				caller,
				new StringBuffer().append("C").append(prefix)
					.append(Integer.toString(si + 1)).append(".DAT")
					.toString()
			);
			if (fieldImages[si] == null) {
				new Exception("Error creating field sprite!");
			}
			si++;
		}
		// The tile size comes from the first field image, so every sheet is cut at that size.
		tileWidth = fieldImages[0].getWidth();
		tileHeight = fieldImages[0].getHeight();
		try {
			int off = loadSpriteStrip(
				new StringBuffer().append("/RES").append(prefix)
					.append("1.DAT").toString(),
				tileWidth, tileHeight, 0, tileImages, caller
			);
			// The second sheet continues at the index where the first ended. Fewer than 66 frames
			// in total disables the end-cell animation frames.
			if ((off = loadSpriteStrip(
				new StringBuffer().append("/RES").append(prefix)
					.append("2.DAT").toString(),
				tileWidth, tileHeight, off, tileImages, caller
			)) < 66)
				hasAnimFrames = false;
			else
				hasAnimFrames = true;
		}
		catch (Exception e) {
			new Exception("Error creating field sprite!");
		}
		style = variant;
	}

	/**
	 * Allocates the grid array and loads the sprites of the current style.
	 *
	 * @param caller  class used for resource loading
	 */
	public static final void initBoard(Class caller)
	{
		// Every other method indexes grid, so this must run first. 26 is the largest side the
		// arrays allow.
		grid = new Rotor[26][26];
		for (int ci = 0; ci < 26; ci++) {
			for (int ri = 0; ri < 26; ri++)
				grid[ci][ri] = new Rotor();
		}
		fieldImages = new Image[4];
		// fieldImages must be allocated before this call.
		loadFieldSprites(style, caller);
		initialized = true;
	}

	// ================================================================== level file I/O

	/**
	 * Reads a .DAT level file, decodes it, and populates the grid.
	 * The first two ASCII digits of the decoded data must match the level
	 * number; the grid follows after the first line feed, one byte per cell.
	 *
	 * @return {@code true} if loading succeeded
	 */
	public static final boolean loadLevel(int levelNum, Class caller)
	{
		clearCells();
		// The header must give the level as two ASCII digits, so level 7 needs "07".
		int totalRead = 0;
		try {
			InputStream in = caller.getResourceAsStream(
				new StringBuffer().append("/L").append(Integer.toString(levelNum))
					.append(".DAT").toString());
			int n;
			// Reading past the 728-byte buffer makes read() throw IndexOutOfBoundsException, so a
			// file must be shorter than 728 bytes. A missing resource gives a null stream. Both
			// cases end in the "Error open" branch.
			while ((n = in.read(levelBytes, totalRead, 1)) > 0)
				totalRead += n;
		}
		catch (Exception e) {
			System.out.println(
				new StringBuffer().append("Error open level #")
					.append(Integer.toString(levelNum)).toString());
			return false;
		}

		// Decrypt level data
		for (int ci = 0; ci < totalRead; ci++) {
			// The sum is at least 1122, so % 256 is never negative and the result lies in
			// -127..128 before the byte cast. Example: byte 0 at index 0 for level 5 gives 1255 %
			// 256 - 127 = 104.
			int b = levelBytes[ci] + 127 + ci * 17 + 1123 + levelNum;
			levelBytes[ci] = (byte)(b % 256 - 127);
		}

		// First two bytes = level number, must match the requested one
		if ((levelBytes[0] - 48) * 10 + (levelBytes[1] - 48) != levelNum) {
			System.out.println(
				new StringBuffer().append("Invalid level #")
					.append(Integer.toString(levelNum)).append("!").toString());
			return false;
		}

		// Skip header line (terminated by LF)
		int pos = 0;
		while (levelBytes[pos++] != '\n');

		// Parse grid
		int ci = 0;
		int ri = 0;
		rows = cols = 0;
		while (pos < totalRead) {
			// Every parsed cell is marked for redraw, including CR and NUL positions that do not
			// advance the column.
			grid[ci][ri].changed = true;
			switch (levelBytes[pos]) {
			case -77:
					grid[ci][ri].type = 2;
					grid[ci][ri].linkUp = true;
					grid[ci][ri].linkDown = true;
					grid[ci][ri].linkLeft = false;
					grid[ci][ri].linkRight = false;
					ci++;
				break;
			case -76:
					grid[ci][ri].type = 2;
					grid[ci][ri].linkUp = true;
					grid[ci][ri].linkDown = true;
					grid[ci][ri].linkLeft = true;
					grid[ci][ri].linkRight = false;
					ci++;
				break;
			case -75:
					grid[ci][ri].type = 1;
					grid[ci][ri].linkUp = false;
					grid[ci][ri].linkDown = false;
					grid[ci][ri].linkLeft = true;
					grid[ci][ri].linkRight = false;
					ci++;
				break;
			case -74:
					grid[ci][ri].type = 3;
					grid[ci][ri].linkUp = false;
					grid[ci][ri].linkDown = false;
					grid[ci][ri].linkLeft = true;
					grid[ci][ri].linkRight = false;
					ci++;
				break;
			case -71:
					grid[ci][ri].type = 1;
					grid[ci][ri].linkUp = true;
					grid[ci][ri].linkDown = true;
					grid[ci][ri].linkLeft = true;
					grid[ci][ri].linkRight = false;
					ci++;
				break;
			case -70:
					grid[ci][ri].type = 1;
					grid[ci][ri].linkUp = true;
					grid[ci][ri].linkDown = true;
					grid[ci][ri].linkLeft = false;
					grid[ci][ri].linkRight = false;
					ci++;
				break;
			case -69:
					grid[ci][ri].type = 1;
					grid[ci][ri].linkUp = false;
					grid[ci][ri].linkDown = true;
					grid[ci][ri].linkLeft = true;
					grid[ci][ri].linkRight = false;
					ci++;
				break;
			case -68:
					grid[ci][ri].type = 1;
					grid[ci][ri].linkUp = true;
					grid[ci][ri].linkDown = false;
					grid[ci][ri].linkLeft = true;
					grid[ci][ri].linkRight = false;
					ci++;
				break;
			case -65:
					grid[ci][ri].type = 2;
					grid[ci][ri].linkUp = false;
					grid[ci][ri].linkDown = true;
					grid[ci][ri].linkLeft = true;
					grid[ci][ri].linkRight = false;
					ci++;
				break;
			case -64:
					grid[ci][ri].type = 2;
					grid[ci][ri].linkUp = true;
					grid[ci][ri].linkDown = false;
					grid[ci][ri].linkLeft = false;
					grid[ci][ri].linkRight = true;
					ci++;
				break;
			case -63:
					grid[ci][ri].type = 2;
					grid[ci][ri].linkUp = true;
					grid[ci][ri].linkDown = false;
					grid[ci][ri].linkLeft = true;
					grid[ci][ri].linkRight = true;
					ci++;
				break;
			case -62:
					grid[ci][ri].type = 2;
					grid[ci][ri].linkUp = false;
					grid[ci][ri].linkDown = true;
					grid[ci][ri].linkLeft = true;
					grid[ci][ri].linkRight = true;
					ci++;
				break;
			case -61:
					grid[ci][ri].type = 2;
					grid[ci][ri].linkUp = true;
					grid[ci][ri].linkDown = true;
					grid[ci][ri].linkLeft = false;
					grid[ci][ri].linkRight = true;
					ci++;
				break;
			case -60:
					grid[ci][ri].type = 2;
					grid[ci][ri].linkUp = false;
					grid[ci][ri].linkDown = false;
					grid[ci][ri].linkLeft = true;
					grid[ci][ri].linkRight = true;
					ci++;
				break;
			case -59:
					grid[ci][ri].type = 2;
					grid[ci][ri].linkUp = true;
					grid[ci][ri].linkDown = true;
					grid[ci][ri].linkLeft = true;
					grid[ci][ri].linkRight = true;
					ci++;
				break;
			case -58:
					grid[ci][ri].type = 1;
					grid[ci][ri].linkUp = false;
					grid[ci][ri].linkDown = false;
					grid[ci][ri].linkLeft = false;
					grid[ci][ri].linkRight = true;
					ci++;
				break;
			case -57:
					grid[ci][ri].type = 3;
					grid[ci][ri].linkUp = false;
					grid[ci][ri].linkDown = false;
					grid[ci][ri].linkLeft = false;
					grid[ci][ri].linkRight = true;
					ci++;
				break;
			case -56:
					grid[ci][ri].type = 1;
					grid[ci][ri].linkUp = true;
					grid[ci][ri].linkDown = false;
					grid[ci][ri].linkLeft = false;
					grid[ci][ri].linkRight = true;
					ci++;
				break;
			case -55:
					grid[ci][ri].type = 1;
					grid[ci][ri].linkUp = false;
					grid[ci][ri].linkDown = true;
					grid[ci][ri].linkLeft = false;
					grid[ci][ri].linkRight = true;
					ci++;
				break;
			case -54:
					grid[ci][ri].type = 1;
					grid[ci][ri].linkUp = true;
					grid[ci][ri].linkDown = false;
					grid[ci][ri].linkLeft = true;
					grid[ci][ri].linkRight = true;
					ci++;
				break;
			case -53:
					grid[ci][ri].type = 1;
					grid[ci][ri].linkUp = false;
					grid[ci][ri].linkDown = true;
					grid[ci][ri].linkLeft = true;
					grid[ci][ri].linkRight = true;
					ci++;
				break;
			case -52:
					grid[ci][ri].type = 1;
					grid[ci][ri].linkUp = true;
					grid[ci][ri].linkDown = true;
					grid[ci][ri].linkLeft = false;
					grid[ci][ri].linkRight = true;
					ci++;
				break;
			case -51:
					grid[ci][ri].type = 1;
					grid[ci][ri].linkUp = false;
					grid[ci][ri].linkDown = false;
					grid[ci][ri].linkLeft = true;
					grid[ci][ri].linkRight = true;
					ci++;
				break;
			case -50:
					grid[ci][ri].type = 1;
					grid[ci][ri].linkUp = true;
					grid[ci][ri].linkDown = true;
					grid[ci][ri].linkLeft = true;
					grid[ci][ri].linkRight = true;
					ci++;
				break;
			case -49:
					grid[ci][ri].type = 3;
					grid[ci][ri].linkUp = true;
					grid[ci][ri].linkDown = false;
					grid[ci][ri].linkLeft = false;
					grid[ci][ri].linkRight = false;
					ci++;
				break;
			case -48:
					grid[ci][ri].type = 1;
					grid[ci][ri].linkUp = true;
					grid[ci][ri].linkDown = false;
					grid[ci][ri].linkLeft = false;
					grid[ci][ri].linkRight = false;
					ci++;
				break;
			case -47:
					grid[ci][ri].type = 3;
					grid[ci][ri].linkUp = false;
					grid[ci][ri].linkDown = true;
					grid[ci][ri].linkLeft = false;
					grid[ci][ri].linkRight = false;
					ci++;
				break;
			case -46:
					grid[ci][ri].type = 1;
					grid[ci][ri].linkUp = false;
					grid[ci][ri].linkDown = true;
					grid[ci][ri].linkLeft = false;
					grid[ci][ri].linkRight = false;
					ci++;
				break;
			case -39:
					grid[ci][ri].type = 2;
					grid[ci][ri].linkUp = true;
					grid[ci][ri].linkDown = false;
					grid[ci][ri].linkLeft = true;
					grid[ci][ri].linkRight = false;
					ci++;
				break;
			case -38:
					grid[ci][ri].type = 2;
					grid[ci][ri].linkUp = false;
					grid[ci][ri].linkDown = true;
					grid[ci][ri].linkLeft = false;
					grid[ci][ri].linkRight = true;
					ci++;
				break;
			case ' ':   // empty cell
					grid[ci][ri].type = 0;
					grid[ci][ri].linkUp = false;
					grid[ci][ri].linkDown = false;
					grid[ci][ri].linkLeft = false;
					grid[ci][ri].linkRight = false;
					ci++;
				break;
			case '\n':  // LF = row separator
					ri++;
					// rows becomes the line index plus one after each LF, so a trailing LF adds an
					// empty last row. cols is the widest line seen.
					rows = ri + 1;
					if (ci > cols)
						cols = ci;
					ci = 0;
				break;
			case '\r':  // CR = ignored (Windows line ending)
				break;
			case '\0':  // NUL = ignored
				break;
			default:
					System.out.println(
						new StringBuffer().append("Bad level #")
							.append(Integer.toString(levelNum)).toString());
					return false;
			}
			pos++;
		}
		if (ci > cols)
			cols = ci;

		// Propagate initial power from all sources
		recomputePower();
		return true;
	}

	// ================================================================== power propagation

	/**
	 * Marks a cell as powered and spreads the power over matching links:
	 * into linked conductor cells (type 2) recursively, and onto linked
	 * end cells (type 3) directly.
	 */
	private static final void propagatePower(int ci, int ri) {
		// Conductors are entered only while unpowered, which ends the recursion. End cells are
		// powered but never entered, and sources are never entered from a neighbour. Both sides of
		// a boundary must link towards each other.
		grid[ci][ri].powered = true;
		// Linked conductor above → spread into it
		if (grid[ci][ri].linkUp && ri>0 && grid[ci][ri-1].powered==false && grid[ci][ri-1].linkDown
				&& grid[ci][ri-1].type==2)
			propagatePower(ci, ri - 1);
		// Linked end cell above → power it
		if (grid[ci][ri].linkUp && ri>0 && grid[ci][ri-1].linkDown
				&& grid[ci][ri-1].type==3)
			grid[ci][ri-1].powered = true;
		// Linked conductor below → spread into it
		if (grid[ci][ri].linkDown && ri<rows-1 && grid[ci][ri+1].powered==false && grid[ci][ri+1].linkUp
				&& grid[ci][ri+1].type==2)
			propagatePower(ci, ri + 1);
		// Linked end cell below → power it
		if (grid[ci][ri].linkDown && ri<rows-1 && grid[ci][ri+1].linkUp
				&& grid[ci][ri+1].type==3)
			grid[ci][ri+1].powered = true;
		// Linked conductor to the left → spread into it
		if (grid[ci][ri].linkLeft && ci>0 && grid[ci-1][ri].powered==false && grid[ci-1][ri].linkRight
				&& grid[ci-1][ri].type==2)
			propagatePower(ci - 1, ri);
		// Linked end cell to the left → power it
		if (grid[ci][ri].linkLeft && ci>0 && grid[ci-1][ri].linkRight
				&& grid[ci-1][ri].type==3)
			grid[ci-1][ri].powered = true;
		// Linked conductor to the right → spread into it
		if (grid[ci][ri].linkRight && ci<cols-1 && grid[ci+1][ri].powered==false && grid[ci+1][ri].linkLeft
				&& grid[ci+1][ri].type==2)
			propagatePower(ci + 1, ri);
		// Linked end cell to the right → power it
		if (grid[ci][ri].linkRight && ci<cols-1 && grid[ci+1][ri].linkLeft
				&& grid[ci+1][ri].type==3)
			grid[ci+1][ri].powered = true;
	}

	/**
	 * Recomputes the "powered" state for every cell in the grid.
	 * (1) Save current powered states (for render change detection)
	 * (2) Zero out powered on all non-source cells
	 * (3) Propagate from every source via flood-fill
	 */
	public static final void recomputePower()
	{
		// Snapshot old powered state so changed cells can be marked for redraw.
		for (int ci = 0; ci < cols; ci++) {
			for (int ri = 0; ri < rows; ri++)
				grid[ci][ri].savedPowered = grid[ci][ri].powered;
		}
		// Clear powered on all cells except sources (they're the propagation seeds)
		for (int ci = 0; ci < cols; ci++) {
			// Sources stay powered because they are the seeds of the fill below.
			for (int ri = 0; ri < rows; ri++) {
				if (grid[ci][ri].type != 1)
					grid[ci][ri].powered = false;
			}
		}
		// Flood-fill from each source
		for (int ci = 0; ci < cols; ci++) {
			for (int ri = 0; ri < rows; ri++) {
				if (grid[ci][ri].type == 1)
					propagatePower(ci, ri);
			}
		}
		// Mark changed cells so draw() redraws only those
		for (int ci = 0; ci < cols; ci++) {
			for (int ri = 0; ri < rows; ri++) {
				if (grid[ci][ri].savedPowered != grid[ci][ri].powered)
					grid[ci][ri].changed = true;
			}
		}
	}

	// ================================================================== connectivity

	/**
	 * Updates the power state after the cell at (ci, ri) changed and marks
	 * it for redraw.
	 */
	public static final void settleCell(int ci, int ri)
	{
		grid[ci][ri].changed = true;
		switch (grid[ci][ri].type) {
			case 0:
				return;
			case 1: {
				// Source: re-settle neighbouring end cells that link towards it,
				// recompute everything when a neighbouring conductor links towards it.
				int recompute = 0;
				// End cells next to a source are settled one by one, because settling an end cell
				// does not recurse. A conductor linking towards the source needs the full flood
				// fill.
				if (ri>0 && grid[ci][ri-1].type==3 && grid[ci][ri-1].linkDown) {
					settleCell(ci, ri - 1);
				}
				if (ri>0 && grid[ci][ri-1].type==2 && grid[ci][ri-1].linkDown) {
					recompute = 1;
				}
				if (ri<rows-1 && grid[ci][ri+1].type==3 && grid[ci][ri+1].linkUp) {
					settleCell(ci, ri + 1);
				}
				if (ri<rows-1 && grid[ci][ri+1].type==2 && grid[ci][ri+1].linkUp) {
					recompute = 1;
				}
				if (ci>0 && grid[ci-1][ri].type==3 && grid[ci-1][ri].linkRight) {
					settleCell(ci - 1, ri);
				}
				if (ci>0 && grid[ci-1][ri].type==2 && grid[ci-1][ri].linkRight) {
					recompute = 1;
				}
				if (ci<cols-1 && grid[ci+1][ri].type==3 && grid[ci+1][ri].linkLeft) {
					settleCell(ci + 1, ri);
				}
				if (ci<cols-1 && grid[ci+1][ri].type==2 && grid[ci+1][ri].linkLeft) {
					recompute = 1;
				}
				if (recompute != 0) {
					recomputePower();
					return;
				}
					break;
				}
			case 2: {
				// Conductor: recompute when any neighbour is powered
				int recompute = 0;
				// Any powered neighbour triggers a recompute whether or not it links here, so a
				// rotation away from power also clears stale power.
				if (ri>0 && grid[ci][ri-1].powered)
					recompute = 1;
				if (ri<rows-1 && grid[ci][ri+1].powered)
					recompute = 1;
				if (ci>0 && grid[ci-1][ri].powered)
					recompute = 1;
				if (ci<cols-1 && grid[ci+1][ri].powered)
					recompute = 1;
				if (recompute != 0)
					recomputePower();
					break;
			}
			case 3: {
				// End cell: powered when a linked neighbour is powered
				// and links back towards it.
				boolean flag = false;
				if (grid[ci][ri].linkUp && ri>0 && grid[ci][ri-1].powered && grid[ci][ri-1].linkDown)
					flag = true;
				if (grid[ci][ri].linkDown && ri<rows-1 && grid[ci][ri+1].powered && grid[ci][ri+1].linkUp)
					flag = true;
				if (grid[ci][ri].linkLeft && ci>0 && grid[ci-1][ri].powered && grid[ci-1][ri].linkRight)
					flag = true;
				if (grid[ci][ri].linkRight && ci<cols-1 && grid[ci+1][ri].powered && grid[ci+1][ri].linkLeft)
					flag = true;
				// An end cell never passes power on, so only its own state changes.
				grid[ci][ri].powered = flag;
				grid[ci][ri].changed = true;
				return;
			}
		}
	}

	// ================================================================== win check

	/**
	 * Returns {@code true} only when every end cell (type 3) is powered.
	 */
	public static final boolean isSolved()
	{
		// A board with no end cells counts as solved.
		boolean allPowered = true;
		for (int ci = 0; ci < cols; ci++) {
			for (int ri = 0; ri < rows; ri++) {
				if (grid[ci][ri].type == 3 && !grid[ci][ri].powered)
					allPowered = false;
			}
		}
		return allPowered;
	}

	/** Returns true if no end cell or conductor is powered. */
	public static final boolean noActiveTerminals()
	{
		// Sources are not counted.
		boolean isEmpty = true;
		for (int ci = 0; ci < cols; ci++) {
			for (int ri = 0; ri < rows; ri++) {
				if ((grid[ci][ri].type == 3 || grid[ci][ri].type == 2)
						&& grid[ci][ri].powered)
					isEmpty = false;
			}
		}
		return isEmpty;
	}

	// ================================================================== save / restore

	/**
	 * Snapshots all mutable per-cell attributes (type, links, power,
	 * animation step).
	 */
	public static final void saveCellStates()
	{
		// Only the cols by rows area is saved.
		for (int ci = 0; ci < cols; ci++) {
			for (int ri = 0; ri < rows; ri++) {
				grid[ci][ri].savedType = grid[ci][ri].type;
				grid[ci][ri].savedLeft = grid[ci][ri].linkLeft;
				grid[ci][ri].savedRight = grid[ci][ri].linkRight;
				grid[ci][ri].savedUp = grid[ci][ri].linkUp;
				grid[ci][ri].savedDown = grid[ci][ri].linkDown;
				grid[ci][ri].savedPowered = grid[ci][ri].powered;
				grid[ci][ri].savedStep = grid[ci][ri].step;
			}
		}
	}

	/**
	 * Restores the snapshot taken by saveCellStates().
	 * All mutable attributes are loaded from the snapshot fields back into
	 * the active cell state.
	 */
	public static final void restoreCellStates()
	{
		for (int ci = 0; ci < cols; ci++) {
			for (int ri = 0; ri < rows; ri++) {
				grid[ci][ri].type = grid[ci][ri].savedType;
				grid[ci][ri].linkLeft = grid[ci][ri].savedLeft;
				grid[ci][ri].linkRight = grid[ci][ri].savedRight;
				grid[ci][ri].linkUp = grid[ci][ri].savedUp;
				grid[ci][ri].linkDown = grid[ci][ri].savedDown;
				grid[ci][ri].powered = grid[ci][ri].savedPowered;
				grid[ci][ri].step = grid[ci][ri].savedStep;
			}
		}
	}

	// ================================================================== rotation + scramble

	/**
	 * Rotates one cell by the given number of steps and updates the power
	 * state around it.
	 */
	public static final void rotateCell(int x, int y, int steps)
	{
		grid[x][y].shift(steps);
		// Only this cell and its neighbours are settled; no full recompute happens unless
		// settleCell() asks for one.
		settleCell(x, y);
	}

	/**
	 * Scrambles the board: every cell is rotated 0–2 steps from its
	 * current orientation, then power is recomputed.
	 */
	public static final void scramble()
	{
		for (int ci = 0; ci < cols; ci++) {
			for (int ri = 0; ri < rows; ri++)
				grid[ci][ri].shift(Math.abs(rng.nextInt()) % 3);
		}
		recomputePower();
	}

	// ================================================================== render

	/**
	 * Renders the visible tiles plus a one-cell margin around the view.
	 * When {@code showScrollBars == 1}, scroll bars are drawn along the screen
	 * edges after a full redraw or when a tile near the view edge was drawn.
	 *
	 * @param g    Graphics context to draw into
	 * @param all  true = redraw everything;
	 *             false = incremental redraw of changed cells only
	 */
	public static final void draw(Graphics g, boolean all)
	{
		boolean edgeDrawn = false;
		// Loops from -1 through viewCols, so a one-cell margin on each side is drawn. At vx = -1
		// the tile lands one tile width left of originX.
		for (int vx = -1; vx < viewCols + 1; vx++) {
			for (int vy = -1; vy < viewRows + 1; vy++) {
				int gx = scrollCol + vx;
				int gy = scrollRow + vy;
				if (gx >= 0 && gy >= 0 && gx < cols && gy < rows
						&& (grid[gx][gy].changed || all)) {
					grid[gx][gy].changed = false;
					// Empty cells and any link combination not listed below draw frame 0.
					int tile = 0;
					boolean up = grid[gx][gy].linkUp;
					boolean down = grid[gx][gy].linkDown;
					boolean left = grid[gx][gy].linkLeft;
					boolean right = grid[gx][gy].linkRight;
					boolean powered = grid[gx][gy].powered;
					switch (grid[gx][gy].type) {
					case 1:
						if (up && !down && !left && !right)
							tile = 23;
						if (!up && !down && !left && right)
							tile = 24;
						if (!up && down && !left && !right)
							tile = 25;
						if (!up && !down && left && !right)
							tile = 26;
						if (up && !down && !left && right)
							tile = 27;
						if (!up && down && !left && right)
							tile = 28;
						if (!up && down && left && !right)
							tile = 29;
						if (up && !down && left && !right)
							tile = 30;
						if (up && !down && left && right)
							tile = 31;
						if (up && down && !left && right)
							tile = 32;
						if (!up && down && left && right)
							tile = 33;
						if (up && down && left && !right)
							tile = 34;
						if (up && down && !left && !right)
							tile = 35;
						if (!up && !down && left && right)
							tile = 36;
						if (up && down && left && right)
							tile = 37;
						break;
					case 2:
						if (!powered && up && !down && !left && right)
							tile = 1;
						if (!powered && !up && down && !left && right)
							tile = 2;
						if (!powered && !up && down && left && !right)
							tile = 3;
						if (!powered && up && !down && left && !right)
							tile = 4;
						if (!powered && up && !down && left && right)
							tile = 5;
						if (!powered && up && down && !left && right)
							tile = 6;
						if (!powered && !up && down && left && right)
							tile = 7;
						if (!powered && up && down && left && !right)
							tile = 8;
						if (!powered && up && down && !left && !right)
							tile = 9;
						if (!powered && !up && !down && left && right)
							tile = 10;
						if (!powered && up && down && left && right)
							tile = 11;
						if (powered && up && !down && !left && right)
							tile = 12;
						if (powered && !up && down && !left && right)
							tile = 13;
						if (powered && !up && down && left && !right)
							tile = 14;
						if (powered && up && !down && left && !right)
							tile = 15;
						if (powered && up && !down && left && right)
							tile = 16;
						if (powered && up && down && !left && right)
							tile = 17;
						if (powered && !up && down && left && right)
							tile = 18;
						if (powered && up && down && left && !right)
							tile = 19;
						if (powered && up && down && !left && !right)
							tile = 20;
						if (powered && !up && !down && left && right)
							tile = 21;
						if (powered && up && down && left && right)
							tile = 22;
						break;
					case 3:
						if (!powered && up && !down && !left && !right)
							tile = 38;
						if (!powered && !up && !down && !left && right)
							tile = 39;
						if (!powered && !up && down && !left && !right)
							tile = 40;
						if (!powered && !up && !down && left && !right)
							tile = 41;
						if (powered && up && !down && !left && !right)
							tile = 42;
						if (powered && !up && !down && !left && right)
							tile = 43;
						if (powered && !up && down && !left && !right)
							tile = 44;
						if (powered && !up && !down && left && !right)
							tile = 45;
						// Steps 2..6 select animation frames 4 apart. Example: a powered end cell
						// linked right at step 6 uses 43 + 20 = 63. The highest index, 65, is the
						// last of the 66 frames.
						if (hasAnimFrames && powered) {
							if (grid[gx][gy].step == 2)
								tile += 4;
							if (grid[gx][gy].step == 3)
								tile += 8;
							if (grid[gx][gy].step == 4)
								tile += 12;
							if (grid[gx][gy].step == 5)
								tile += 16;
							if (grid[gx][gy].step == 6)
								tile += 20;
						}
						break;
					}
					g.drawImage(tileImages[tile], originX + vx * tileWidth,
							originY + vy * tileHeight, Graphics.TOP | Graphics.LEFT);
					// Tiles within two cells of the view edge may overlap the 4-pixel bars, so the
					// bars are redrawn after them.
					if (vx <= 1 || vy <= 1 || vx >= viewCols - 1 || vy >= viewRows - 1)
						edgeDrawn = true;
				}
			}
		}
		if (all || edgeDrawn) {
			if (showScrollBars == 1) {
				/* scroll bars along the screen edges */
				int cw = g.getClipWidth();
				int ch = g.getClipHeight();
				int barW = cw - 8;
				int barH = ch - 8;
				g.setColor(0x0);
				g.fillRect(0, 0, cw, 4);
				g.fillRect(0, ch - 4, g.getClipWidth(), 4);
				g.fillRect(0, 0, 4, ch);
				g.fillRect(g.getClipWidth() - 4, 0, 4, ch);
				int colsVisible = g.getClipWidth() / tileWidth - 1;
				int rowsVisible = g.getClipHeight() / tileHeight - 1;
				int thumbX;
				int thumbW;
				int totalCols;
				if (cols <= colsVisible) {
					thumbX = 0;
					thumbW = barW;
				} else {
					totalCols = cols + 2;
					// Scaling by 1000 keeps the fraction in integer math. Example: viewCols 5,
					// cols 10 (totalCols 12) and barW 168 give thumbW 416 * 168 / 1000 = 69.
					thumbW = viewCols * 1000 / totalCols * barW / 1000;
					int colSteps = totalCols - viewCols + 1;
					int colStep = (barW - thumbW) / (colSteps - 1);
					int colOff = barW - thumbW - colStep * (colSteps - 1);
					// scrollCol runs from -1, so scrollCol + 1 is the step index. Continuing the
					// example: colSteps 8, colStep 14 and colOff 1 put the thumb at 14 for
					// scrollCol 0 and at 99 = barW - thumbW for scrollCol 6, flush with the bar
					// end.
					thumbX = colStep * (scrollCol + 1) + colOff * (scrollCol + 2) / colSteps;
				}
				int thumbY;
				int thumbH;
				int totalRows;
				if (rows <= rowsVisible) {
					thumbY = 0;
					thumbH = barH;
				} else {
					totalRows = rows + 2;
					thumbH = viewRows * 1000 / totalRows * barH / 1000;
					int rowSteps = totalRows - viewRows + 1;
					int rowStep = (barH - thumbH) / (rowSteps - 1);
					int rowOff = barH - thumbH - rowStep * (rowSteps - 1);
					thumbY = rowStep * (scrollRow + 1) + rowOff * (scrollRow + 2) / rowSteps;
				}
				g.setColor(0xFF9600);
				g.fillRect(4 + thumbX, 0, thumbW, 4);
				g.fillRect(4 + thumbX, g.getClipHeight() - 4, thumbW, 4);
				g.fillRect(0, 4 + thumbY, 4, thumbH);
				g.fillRect(g.getClipWidth() - 4, 4 + thumbY, 4, thumbH);
				g.setColor(0x0);
				g.drawRect(4 + thumbX, 0, thumbW - 1, 3);
				g.drawRect(4 + thumbX, g.getClipHeight() - 4, thumbW - 1, 3);
				g.drawRect(0, 4 + thumbY, 3, thumbH - 1);
				g.drawRect(g.getClipWidth() - 4, 4 + thumbY, 3, thumbH - 1);
			}
		}
	}

	// ================================================================== grid transform

	/**
	 * Rotates the entire grid 90°.  Walks each cell and writes it into the
	 * snapshot fields at rotated coordinates (newX = oldRows − oldY − 1,
	 * newY = oldX), swaps the dimensions and restores the snapshot.
	 */
	static final void rotateGrid()
	{
		int ci;
		int ri;
		ci = 0;
		ri = 0;
		while (ci < cols) {
			while (ri < rows) {
				// The target is written to the saved* fields while the source is read from the
				// live fields, so no source cell is overwritten before it is read. Example: with 3
				// cols and 2 rows, (0,0) goes to (1,0) and (2,1) goes to (0,2).
				grid[rows - ri - 1][ci].savedType = grid[ci][ri].type;
				// Links turn with the cell as a quarter turn clockwise on screen (row index grows
				// downward): old left becomes up, up becomes right, right becomes down, down
				// becomes left.
				grid[rows - ri - 1][ci].savedUp = grid[ci][ri].linkLeft;
				grid[rows - ri - 1][ci].savedDown = grid[ci][ri].linkRight;
				grid[rows - ri - 1][ci].savedLeft = grid[ci][ri].linkDown;
				grid[rows - ri - 1][ci].savedRight = grid[ci][ri].linkUp;
				grid[rows - ri - 1][ci].savedPowered = grid[ci][ri].powered;
				grid[rows - ri - 1][ci].savedStep = grid[ci][ri].step;
				ri++;
			}
			ci++;
			ri = 0;
		}
		// Swaps cols and rows without a temporary. Example: 3 and 2 become 5 and 3, then 2 and 3.
		cols += rows;
		rows = cols - rows;
		cols -= rows;
		// This must run after the swap so that the restore loop covers the rotated extent. It also
		// discards any snapshot taken earlier by saveCellStates().
		restoreCellStates();
	}

	// ================================================================== procedural generation

	/** Random depth-first walk that links empty cells into conductors (type 2). */
	private static final void carvePath(int ci, int ri, SeededRandom rand)
	{
		// The type is set before any neighbour is tried, so this cell is no longer empty and the
		// walk never re-enters it. The links therefore form a tree, and recursion depth can reach
		// cols*rows.
		grid[ci][ri].type = 2;
		for (int i = 0; i < 5; i++) {
			int direction;
			// Direction codes here are 0 left, 1 up, 2 right, 3 down. The bounds use lastCol and
			// lastRow, which generateLevel() sets before calling.
			if ((direction = Math.abs(rand.nextInt() % 4)) == 0 && ci > 0 && grid[ci - 1][ri].type == 0) {
				grid[ci][ri].linkLeft     = true;
				grid[ci - 1][ri].linkRight = true;
				carvePath(ci - 1, ri, rand);
			}
			if (direction == 1 && ri > 0 && grid[ci][ri - 1].type == 0) {
				grid[ci][ri].linkUp     = true;
				grid[ci][ri - 1].linkDown = true;
				carvePath(ci, ri - 1, rand);
			}
			if (direction == 2 && ci < lastCol && grid[ci + 1][ri].type == 0) {
				grid[ci][ri].linkRight     = true;
				grid[ci + 1][ri].linkLeft = true;
				carvePath(ci + 1, ri, rand);
			}
			if (direction == 3 && ri < lastRow && grid[ci][ri + 1].type == 0) {
				grid[ci][ri].linkDown     = true;
				grid[ci][ri + 1].linkUp = true;
				carvePath(ci, ri + 1, rand);
			}
		}
	}

	/**
	 * Integer square root — binary radix algorithm.  Extracts one bit of
	 * the result from the most-significant pair of input bits per iteration,
	 * testing whether the running prefix squared does not exceed the input.
	 * Used by generateLevel() to pick the board dimensions.
	 *
	 * @param arg  value to take the square root of (must be 0–1048576)
	 * @return     the square root, rounded to the nearest integer
	 */
	public static final int isqrt(int arg) throws NumberFormatException {
		if (arg < 0 || arg > 1048576)
			throw new NumberFormatException(
				new StringBuffer().append("Illegal sqrt argument. Value: ")
					.append(arg).toString());
		int root = 0;
		// 1048576 is 4^10, the highest power of four the accepted range allows.
		int bit = 1048576;
		do {
			int trial = root + bit;
			if (trial <= arg) {
				arg -= trial;
				root = trial + bit;
			}
			root >>>= 1;
		} while ((bit >>>= 2) != 0);
		// Rounds to nearest. Example: isqrt(30) leaves remainder 5, not above root 5, so it
		// returns 5; isqrt(31) leaves remainder 6 and returns 6.
		if (arg > root)
			root++;
		return root;
	}

	/**
	 * Generates a random board from the level number, which also seeds the
	 * generator.  The cell count grows with the level; levels above 25 fill
	 * empty cells with extra conductors and levels above 40 add extra links.
	 *
	 * @param levelNum  current level number (drives difficulty + RNG seed)
	 */
	public static final void generateLevel(int levelNum) {
		SeededRandom rand = new SeededRandom(levelNum * 111);
		int cellCount = levelNum * 6;
		// From level 113 on (cellCount at least 676) the board is fixed at 25 by 25.
		if (cellCount < 676) {
			int side = isqrt(cellCount);
			// Grows side until side / (cellCount / side) exceeds 3. Example: at level 10,
			// cellCount is 60 and isqrt(60) is 8; the loop stops at 16, giving maxCols 15.
			do {
				side++;
			} while (side / (cellCount / side) <= 3);
			int maxCols = side - 1;
			// Shrinks side until cellCount / side / side exceeds 3. For cellCount 60 it stops at
			// 3, giving minCols 4, so cols is drawn from 4..14 before the clamp.
			do {
				side--;
			} while (cellCount / side / side <= 3);
			int minCols = side + 1;
			cols = Math.abs(rand.nextInt() % (maxCols - minCols)) + minCols;
			if (cols < 5)
				cols = 5;
			if (cols >= 26)
				cols = 25;
			rows = cellCount / cols;
			if (rows < 5)
				rows = 5;
			if (rows >= 26)
				rows = 25;
		} else {
			cols = 25;
			rows = 25;
		}
		lastCol = cols - 1;
		lastRow = rows - 1;
		clearCells();
		// Picks from 0..lastCol-1 and 0..lastRow-1, so the start is never in the last column or
		// row.
		int startCol = Math.abs(rand.nextInt() % lastCol);
		int startRow = Math.abs(rand.nextInt() % lastRow);
		carvePath(startCol, startRow, rand);
		// The carved start cell becomes the single initial source, overwriting the conductor type
		// set by carvePath().
		grid[startCol][startRow].type = 1;
		grid[startCol][startRow].powered = true;
		// Every conductor with exactly one link is a leaf of the carved tree and becomes an end
		// cell.
		for (int ci = 0; ci < cols; ci++) {
			for (int ri = 0; ri < rows; ri++) {
				int links = 0;
				if (grid[ci][ri].linkLeft)
					links++;
				if (grid[ci][ri].linkRight)
					links++;
				if (grid[ci][ri].linkUp)
					links++;
				if (grid[ci][ri].linkDown)
					links++;
				if (links == 1 && grid[ci][ri].type == 2)
					grid[ci][ri].type = 3;
			}
		}
		for (int n = 0; n < lastCol * lastRow / 50; n++) {
			int col = Math.abs(rand.nextInt() % lastCol);
			int row = Math.abs(rand.nextInt() % lastRow);
			if (grid[col][row].type == 2) {
				// The candidate is briefly emptied so that the recompute shows only what other
				// sources still power. Links to neighbours that stay powered are then cut, so the
				// new source never joins a region fed by another source. This recompute also
				// overwrites savedPowered.
				grid[col][row].type = 0;
				recomputePower();
				grid[col][row].type = 1;
				if (grid[col][row].linkLeft && col > 0 && grid[col - 1][row].linkRight
						&& grid[col - 1][row].powered) {
					grid[col][row].linkLeft = false;
					grid[col - 1][row].linkRight = false;
				}
				if (grid[col][row].linkRight && col < lastCol && grid[col + 1][row].linkLeft
						&& grid[col + 1][row].powered) {
					grid[col][row].linkRight = false;
					grid[col + 1][row].linkLeft = false;
				}
				if (grid[col][row].linkUp && row > 0 && grid[col][row - 1].linkDown
						&& grid[col][row - 1].powered) {
					grid[col][row].linkUp = false;
					grid[col][row - 1].linkDown = false;
				}
				if (grid[col][row].linkDown && row < lastRow && grid[col][row + 1].linkUp
						&& grid[col][row + 1].powered) {
					grid[col][row].linkDown = false;
					grid[col][row + 1].linkUp = false;
				}
			}
		}
		// Cutting links above can leave conductors with a single link, so end cells are detected a
		// second time.
		for (int ci = 0; ci < cols; ci++) {
			for (int ri = 0; ri < rows; ri++) {
				int links = 0;
				if (grid[ci][ri].linkLeft)
					links++;
				if (grid[ci][ri].linkRight)
					links++;
				if (grid[ci][ri].linkUp)
					links++;
				if (grid[ci][ri].linkDown)
					links++;
				if (links == 1 && grid[ci][ri].type == 2)
					grid[ci][ri].type = 3;
			}
		}
		if (levelNum > 25) {
			for (int ci = 0; ci < cols; ci++) {
				for (int ri = 0; ri < rows; ri++) {
					if (grid[ci][ri].type == 0) {
						int dirA = 0;
						int dirB = 0;
						int dirC = 0;
						// dirA and dirB must differ and dirC may repeat one of them, so each
						// filler cell gets two or three links. Codes here are 0 left, 1 right, 2
						// up, 3 down.
						do {
							dirA = Math.abs(rand.nextInt() % 4);
							dirB = Math.abs(rand.nextInt() % 4);
							dirC = Math.abs(rand.nextInt() % 4);
						} while (dirA == dirB);
						grid[ci][ri].type = 2;
						if (dirA == 0 || dirB == 0 || dirC == 0)
							grid[ci][ri].linkLeft = true;
						if (dirA == 1 || dirB == 1 || dirC == 1)
							grid[ci][ri].linkRight = true;
						if (dirA == 2 || dirB == 2 || dirC == 2)
							grid[ci][ri].linkUp = true;
						if (dirA == 3 || dirB == 3 || dirC == 3)
							grid[ci][ri].linkDown = true;
					}
				}
			}
		}
		if (levelNum > 40) {
			// Example: level 44 adds 3 extra one-sided links, and the cap of 20 is reached at
			// level 110. A link may land on a cell of any type.
			int extraLinks = (levelNum - 30) / 4;
			if (extraLinks > 20)
				extraLinks = 20;
			for (int n = 0; n < extraLinks; n++) {
				int dir = Math.abs(rand.nextInt() % 4);
				int col = Math.abs(rand.nextInt() % lastCol);
				int row = Math.abs(rand.nextInt() % lastRow);
				if (dir == 0)
					grid[col][row].linkLeft = true;
				if (dir == 1)
					grid[col][row].linkRight = true;
				if (dir == 2)
					grid[col][row].linkUp = true;
				if (dir == 3)
					grid[col][row].linkDown = true;
			}
		}
		recomputePower();
	}

	// ================================================================== generation

	/**
	 * Assigns an animation step to every end cell (type 3).  A seeded roll
	 * picks the mode: one fixed value for all cells, random values, or a
	 * sequence that advances by a fixed jump and wraps after 6 steps.
	 */
	public static final void assignCellValues(int levelNum)
	{
		SeededRandom rand = new SeededRandom(levelNum * 3);
		// Rolls 0..5 give one fixed step for all end cells (6 in 16), rolls 6..9 give random
		// steps, and rolls 10..15 give a stepped sequence.
		int roll = Math.abs(rand.nextInt() % 16);
		int jumpWidth = rand.nextInt() % 20 + 1;
		int randPos = 0;
			// Scans the full 26 by 26 grid row by row, not only cols by rows.
			for (int y = 0; y < 26; y++) {
				for (int x = 0; x < 26; x++) {
					if (grid[x][y].type == 3) {
						if (roll < 6)
							grid[x][y].step = roll + 1;
						if (roll >= 6 && roll <= 9)
							grid[x][y].step = Math.abs(rand.nextInt() % 6) + 1;
						if (roll >= 10 && roll <= 15)
							grid[x][y].step = randPos % 6 + 1;
						// randPos advances for every end cell in every mode, so the sequence
						// continues across the scan.
						randPos += jumpWidth;
					}
				}
			}
	}
}
