import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Board state is static, so this canvas and the tests read and change the same fields.
 */
public final class BoardCanvas extends Canvas implements CommandListener {
	private final BoardMIDlet midlet;
	private final Command restartCommand = new Command("Restart", Command.SCREEN, 1);
	private final Command barsCommand = new Command("Scroll bars", Command.SCREEN, 2);
	private final Command tilesCommand = new Command("Tiles", Command.SCREEN, 3);
	private final Command exitCommand = new Command("Exit", Command.EXIT, 4);

	// off-screen image that Board.draw paints into; its Graphics keeps the full clip
	final Image buffer;
	private final Graphics bufferGraphics;

	int level;
	int cursorCol;
	int cursorRow;

	/**
	 * The buffer is sized once, from the canvas size at construction.
	 */
	BoardCanvas(BoardMIDlet midlet) {
		this.midlet = midlet;
		buffer = Image.createImage(getWidth(), getHeight());
		bufferGraphics = buffer.getGraphics();
		addCommand(restartCommand);
		addCommand(barsCommand);
		addCommand(tilesCommand);
		addCommand(exitCommand);
		setCommandListener(this);
	}

	/** Loads level n (or generates it when no file holds it), fits it to the screen and scrambles it. */
	void startLevel(int n) {
		level = n;
		if (!Board.loadLevel(n, getClass()))
			Board.generateLevel(n);
		Board.assignCellValues(n);
		// the board's long side lies across the screen's long side
		if ((Board.cols - Board.rows) * (getWidth() - getHeight()) < 0)
			Board.rotateGrid();
		Board.scramble();
		// Saved after scrambling, so Restart returns to the scrambled start and not to the solved
		// layout.
		Board.saveCellStates();
		setTitle(new StringBuffer().append("Level ").append(Integer.toString(n)).toString());
		// The cursor is reset before layout, because follow() scrolls to keep the cursor in view.
		cursorCol = 0;
		cursorRow = 0;
		layout();
	}

	/** Sizes the view to the tiles of the current style and centres it on the canvas. */
	private void layout() {
		// One tile is left as margin, e.g. width 240 with 16-pixel tiles gives 240/16 - 1 = 14
		// columns and originX (240 - 224) / 2 = 8.
		Board.viewCols = getWidth() / Board.tileWidth - 1;
		Board.viewRows = getHeight() / Board.tileHeight - 1;
		Board.originX = (getWidth() - Board.viewCols * Board.tileWidth) / 2;
		Board.originY = (getHeight() - Board.viewRows * Board.tileHeight) / 2;
		follow();
		redraw();
	}

	/** Scrolls so that the cursor stays in view; returns true when the view moved. */
	private boolean follow() {
		int col = Board.scrollCol;
		int row = Board.scrollRow;
		Board.scrollCol = scroll(Board.scrollCol, cursorCol, Board.cols, Board.viewCols);
		Board.scrollRow = scroll(Board.scrollRow, cursorRow, Board.rows, Board.viewRows);
		return col != Board.scrollCol || row != Board.scrollRow;
	}

	// a board that fits is centred; a larger one keeps a cell around the cursor, from -1 to size - view + 1
	private static int scroll(int scroll, int cursor, int size, int view) {
		if (size <= view)
			return (size - view) / 2;
		if (scroll > cursor - 1)
			scroll = cursor - 1;
		if (scroll < cursor - view + 2)
			scroll = cursor - view + 2;
		// The board-range clamps come after the cursor clamps, so they win when both cannot hold.
		if (scroll > size - view + 1)
			scroll = size - view + 1;
		if (scroll < -1)
			scroll = -1;
		return scroll;
	}

	private void redraw() {
		bufferGraphics.setColor(0x0);
		bufferGraphics.fillRect(0, 0, getWidth(), getHeight());
		// The buffer was cleared to black first.
		Board.draw(bufferGraphics, true);
		repaint();
	}

	protected void paint(Graphics g) {
		// The cursor is drawn only on screen, never into the buffer, so moving it needs a repaint
		// but no redraw.
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xFF0000);
		g.drawRect(Board.originX + (cursorCol - Board.scrollCol) * Board.tileWidth,
				Board.originY + (cursorRow - Board.scrollRow) * Board.tileHeight,
				Board.tileWidth - 1, Board.tileHeight - 1);
	}

	protected void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		// KEY_NUM1 turns the cell by -1 and FIRE by +1.
		if (keyCode == KEY_NUM1 || action == FIRE) {
			Board.rotateCell(cursorCol, cursorRow, keyCode == KEY_NUM1 ? -1 : 1);
			// Drawn over the current buffer without clearing it first.
			Board.draw(bufferGraphics, false);
			if (Board.isSolved()) {
				// The alert returns to this canvas, which by then already shows the next level.
				Display.getDisplay(midlet).setCurrent(new Alert(null,
						new StringBuffer().append("Level ").append(Integer.toString(level))
								.append(" solved!").toString(), null, AlertType.INFO), this);
				startLevel(level + 1);
			}
		} else {
			if (action == UP && cursorRow > 0)
				cursorRow--;
			if (action == DOWN && cursorRow < Board.rows - 1)
				cursorRow++;
			if (action == LEFT && cursorCol > 0)
				cursorCol--;
			if (action == RIGHT && cursorCol < Board.cols - 1)
				cursorCol++;
			if (follow())
				redraw();
		}
		repaint();
	}

	public void commandAction(Command c, Displayable d) {
		if (c == exitCommand) {
			midlet.notifyDestroyed();
			return;
		}
		if (c == restartCommand) {
			Board.restoreCellStates();
			// Power is recomputed for the restored rotations.
			Board.recomputePower();
		}
		if (c == barsCommand)
			Board.showScrollBars = 1 - Board.showScrollBars;
		if (c == tilesCommand) {
			// Switches between styles 1 and 2; tile size changes, so layout() resizes the view and
			// redraws itself.
			Board.loadFieldSprites(Board.style == 1 ? 2 : 1, getClass());
			layout();
			return;
		}
		redraw();
	}
}
