/*
 * Starts the game MIDlet headless in MicroEmulator for each test, then plays it by sending key
 * codes and commands to the display and reading Board's static fields and the rendered pixels.
 * After each input, sync queues a callSerially task and waits for it, so assertions only run once
 * the event thread has handled the input. solve plays the current level to the end: it learns the
 * solved links, restarts to the scrambled start, and fires on each cell until it matches. When the
 * alert appears, the next level has already started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Runs the MIDlet in MicroEmulator with no display and plays it through keys and commands. */
public class BoardMIDletTest {
	private static final String DEFAULT_DEVICE = "org/microemu/device/default/device.xml";

	private DisplayAccess display;
	private BoardCanvas canvas;

	@Before
	public void startGame() throws Exception {
		start(DEFAULT_DEVICE);
	}

	private void start(String device) throws Exception {
		// The system class loader is passed so that the Board statics read by these tests are the
		// same ones the running MIDlet changes.
		Headless.main(new String[] {"--appclassloader", "system", "-d", device, "BoardMIDlet"});
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// Lets the startup events finish before the current displayable is read and cast to the
		// game canvas.
		sync();
		canvas = (BoardCanvas) display.getCurrent();
	}

	/** Waits until the event thread has handled everything sent so far. */
	private void sync() throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		display.getDisplay().callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		// A timeout of ten seconds fails the test instead of letting it hang if the event thread
		// never runs the task.
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	private void key(int gameAction) throws InterruptedException {
		// getKeyCode turns a game action into a device key code, and keyPressed turns it back with
		// getGameAction.
		display.keyPressed(canvas.getKeyCode(gameAction));
		sync();
	}

	private void command(String label) {
		// Commands are found by label among those the current screen shows, so "OK" on the alert
		// is found the same way as the canvas commands.
		Vector commands = display.getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			CommandUI command = (CommandUI) commands.elementAt(i);
			if (command.getCommand().getLabel().equals(label)) {
				display.commandAction(command.getCommand(), display.getCurrent());
				return;
			}
		}
		fail("no command " + label);
	}

	private static boolean[][][] links() {
		// Each cell's links are in the order up, right, down, left, which is the order that one
		// clockwise turn shifts by one place.
		boolean[][][] links = new boolean[Board.cols][Board.rows][];
		for (int col = 0; col < Board.cols; col++) {
			for (int row = 0; row < Board.rows; row++)
				links[col][row] = links(Board.grid[col][row]);
		}
		return links;
	}

	private static boolean[] links(Rotor cell) {
		return new boolean[] {cell.linkUp, cell.linkRight, cell.linkDown, cell.linkLeft};
	}

	private static boolean[] power() {
		boolean[] power = new boolean[Board.cols * Board.rows];
		for (int col = 0; col < Board.cols; col++) {
			for (int row = 0; row < Board.rows; row++)
				power[col * Board.rows + row] = Board.grid[col][row].powered;
		}
		return power;
	}

	private static int[] typesAndSteps() {
		int[] cells = new int[Board.cols * Board.rows];
		for (int col = 0; col < Board.cols; col++) {
			for (int row = 0; row < Board.rows; row++)
				cells[col * Board.rows + row] = Board.grid[col][row].type * 10 + Board.grid[col][row].step;
		}
		return cells;
	}

	private void moveTo(int col, int row) throws InterruptedException {
		// Each axis gets at most 26 presses, so a cursor that cannot reach the target ends at the
		// asserts instead of looping.
		for (int i = 0; i < 26 && canvas.cursorCol != col; i++)
			key(canvas.cursorCol < col ? Canvas.RIGHT : Canvas.LEFT);
		for (int i = 0; i < 26 && canvas.cursorRow != row; i++)
			key(canvas.cursorRow < row ? Canvas.DOWN : Canvas.UP);
		assertEquals(col, canvas.cursorCol);
		assertEquals(row, canvas.cursorRow);
	}

	/**
	 * Learns the level's solved links by loading it once more, goes back to its
	 * scrambled start with Restart, then turns each cell with FIRE until it matches.
	 */
	private void solve() throws InterruptedException {
		int level = canvas.level;
		// This overwrites the grid with the solved layout, choosing file or generator the same way
		// startLevel does. The links are copied before Restart restores the saved scrambled
		// states.
		if (!Board.loadLevel(level, BoardMIDlet.class))
			Board.generateLevel(level);
		boolean[][][] solved = links();
		command("Restart");
		for (int row = 0; row < Board.rows; row++) {
			for (int col = 0; col < Board.cols; col++) {
				moveTo(col, row);
				// A cell gets at most three turns, because a fourth quarter turn brings it back to
				// where it began.
				for (int turn = 0; turn < 3 && !Arrays.equals(solved[col][row], links(Board.grid[col][row])); turn++) {
					key(Canvas.FIRE);
					// An Alert means isSolved was true and startLevel has already moved on. OK
					// then closes the alert.
					if (display.getCurrent() instanceof Alert) {
						assertEquals(level + 1, canvas.level);
						command("OK");
						sync();
						return;
					}
				}
			}
		}
		// Reaching here means every cell matched without the level being announced.
		fail("level " + level + " not solved");
	}

	private int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The alpha byte is masked off so the value compares with plain RGB constants.
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void startShowsLevelOneScrambledWithACursor() throws Exception {
		assertEquals("Level 1", canvas.getTitle());
		assertEquals(2, Board.style);
		assertEquals(16, Board.tileWidth);
		assertTrue(Board.hasAnimFrames);
		boolean[][][] scrambled = links();
		assertTrue(Board.loadLevel(1, BoardMIDlet.class));
		assertFalse(Arrays.deepEquals(scrambled, links()));
		command("Restart");
		Image shown = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(shown.getGraphics());
		// This is the top-left pixel of cell (0, 0), where startLevel put the cursor. The red
		// outline starts there, the tile's centre lies 8 pixels in, and the cleared background
		// lies 8 pixels out.
		int x = Board.originX - Board.scrollCol * Board.tileWidth;
		int y = Board.originY - Board.scrollRow * Board.tileHeight;
		assertEquals(0xFF0000, pixel(shown, x, y));
		assertEquals(0xFFFFFF, pixel(shown, x + 8, y + 8));
		assertEquals(0x000000, pixel(shown, x - 8, y - 8));
	}

	@Test
	public void levelOneComesFromItsFile() throws Exception {
		int[] shown = typesAndSteps();
		assertTrue(Board.loadLevel(1, BoardMIDlet.class));
		assertTrue(Board.isSolved());
		Board.assignCellValues(1);
		assertTrue(Arrays.equals(shown, typesAndSteps()));
	}

	@Test
	public void levelWithoutAFileIsGenerated() throws Exception {
		solve();
		solve();
		solve();
		assertEquals("Level 4", canvas.getTitle());
		int[] shown = typesAndSteps();
		Board.generateLevel(4);
		Board.assignCellValues(4);
		assertTrue(Arrays.equals(shown, typesAndSteps()));
	}

	@Test
	public void wideBoardIsTurnedOnATallScreen() throws Exception {
		start("org/microemu/device/default/portrait.xml");
		assertTrue(canvas.getHeight() > canvas.getWidth());
		solve();
		assertEquals("Level 2", canvas.getTitle());
		assertEquals(5, Board.cols);
		assertEquals(8, Board.rows);
	}

	@Test
	public void cursorStaysOnTheBoardAndInView() throws Exception {
		// Level one is narrower than the view, so scroll centres it with (size - view) / 2, a
		// negative value.
		assertEquals(-2, Board.scrollCol);
		for (int i = 0; i < 6; i++) {
			key(Canvas.RIGHT);
			key(Canvas.DOWN);
		}
		// Six presses stop at 4 on both axes, so level one has 5 columns and 5 rows.
		assertEquals(4, canvas.cursorCol);
		assertEquals(4, canvas.cursorRow);
		key(Canvas.LEFT);
		key(Canvas.UP);
		assertEquals(3, canvas.cursorCol);
		assertEquals(3, canvas.cursorRow);
		solve();
		solve();
		assertEquals(12, Board.cols);
		assertEquals(14, Board.rows);
		// With the cursor at 0 on a board larger than the view, scroll is clamped to its lower
		// bound of -1.
		assertEquals(-1, Board.scrollCol);
		assertEquals(-1, Board.scrollRow);
		moveTo(11, 13);
		// With the cursor at 11 on 12 columns, cursor - view + 2 gives 13 - view. That is the
		// upper bound size - view + 1, which leaves one blank cell past the edge.
		assertEquals(Board.cols - Board.viewCols + 1, Board.scrollCol);
		assertEquals(Board.rows - Board.viewRows + 1, Board.scrollRow);
		moveTo(5, 6);
		// In mid-board the cursor keeps at least one cell of margin inside each side of the view.
		assertTrue(Board.scrollCol < 5 && 5 < Board.scrollCol + Board.viewCols - 1);
		assertTrue(Board.scrollRow < 6 && 6 < Board.scrollRow + Board.viewRows - 1);
		// The pixel is read from the off-screen buffer, which never holds the red cursor because
		// paint draws that only on the screen.
		assertEquals(0xFFFFFF, pixel(canvas.buffer, Board.originX + (5 - Board.scrollCol) * 16 + 8,
				Board.originY + (6 - Board.scrollRow) * 16 + 8));
	}

	@Test
	public void fireTurnsClockwiseAndKeyOneBack() throws Exception {
		boolean[] before = links()[0][0];
		key(Canvas.FIRE);
		Rotor cell = Board.grid[0][0];
		// A clockwise turn moves each link one place on, so the old up link becomes right.
		assertEquals(before[0], cell.linkRight);
		assertEquals(before[1], cell.linkDown);
		assertEquals(before[2], cell.linkLeft);
		assertEquals(before[3], cell.linkUp);
		assertFalse(cell.changed);
		boolean[] power = power();
		// Recomputing power from scratch gives the same result, so the update made during the turn
		// agrees with a full pass.
		Board.recomputePower();
		assertTrue(Arrays.equals(power, power()));
		// KEY_NUM1 is sent as a raw key code because it has no game action. It turns the cell back
		// one step.
		display.keyPressed(Canvas.KEY_NUM1);
		sync();
		assertTrue(Arrays.equals(before, links()[0][0]));
	}

	@Test
	public void solvedLevelIsAnnouncedAndTheNextStarts() throws Exception {
		solve();
		assertEquals(2, canvas.level);
		assertEquals("Level 2", canvas.getTitle());
		assertFalse(Board.isSolved());
	}

	@Test
	public void restartReturnsToTheScrambledStart() throws Exception {
		boolean[][][] start = links();
		boolean[] power = power();
		key(Canvas.FIRE);
		key(Canvas.RIGHT);
		key(Canvas.FIRE);
		// Reloading leaves the solved layout in the grid, so a match afterwards shows that Restart
		// uses the saved scrambled states.
		assertTrue(Board.loadLevel(1, BoardMIDlet.class));
		command("Restart");
		assertTrue(Arrays.deepEquals(start, links()));
		assertTrue(Arrays.equals(power, power()));
	}

	@Test
	public void scrollBarsAreShownAndHidden() throws Exception {
		command("Scroll bars");
		assertEquals(1, Board.showScrollBars);
		// redraw clears the buffer to black before drawing, so this pixel near the top edge shows
		// the bar colour only while bars are on.
		assertEquals(0xFF9600, pixel(canvas.buffer, 10, 1));
		command("Scroll bars");
		assertEquals(0, Board.showScrollBars);
		assertEquals(0x000000, pixel(canvas.buffer, 10, 1));
	}

	@Test
	public void tilesSwitchBetweenBigAndSmall() throws Exception {
		command("Tiles");
		assertEquals(1, Board.style);
		assertEquals(24, Board.tileWidth);
		// layout works out the view again from the new tile width, so 24-pixel tiles give width /
		// 24 - 1 columns.
		assertEquals(canvas.getWidth() / 24 - 1, Board.viewCols);
		command("Tiles");
		assertEquals(2, Board.style);
		assertEquals(16, Board.tileWidth);
		assertEquals(canvas.getWidth() / 16 - 1, Board.viewCols);
	}

	@Test
	public void exitEndsTheMIDlet() throws Exception {
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof BoardMIDlet);
		command("Exit");
		// Exit calls notifyDestroyed, after which the emulator no longer reports this MIDlet as
		// current.
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof BoardMIDlet);
	}

	@Test
	public void imageLoaderUndoesTheShift() {
		Image tile = ImageLoader.loadImage(BoardMIDlet.class, "CB1.DAT");
		assertNotNull(tile);
		assertEquals(24, tile.getWidth());
		assertEquals(24, tile.getHeight());
		// A resource name that cannot be loaded gives null rather than an exception.
		assertNull(ImageLoader.loadImage(BoardMIDlet.class, "CX1.DAT"));
	}
}
