import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** The rules under the game's jobs, on boards laid out by hand. */
public class BoardRulesTest {
	@Before
	public void emptyBoard() {
		// 26 by 26 matches the largest grid the other tests assume; only 3 by 5 is in play.
		Board.grid = new Rotor[26][26];
		for (int col = 0; col < 26; col++) {
			for (int row = 0; row < 26; row++)
				Board.grid[col][row] = new Rotor();
		}
		Board.cols = 3;
		Board.rows = 5;
	}

	/** Lays a cell of the given type, linked up (U), right (R), down (D) and left (L) as named. */
	private static Rotor cell(int col, int row, int type, String links) {
		Rotor cell = Board.grid[col][row];
		cell.type = (byte) type;
		cell.linkUp = links.indexOf('U') >= 0;
		cell.linkRight = links.indexOf('R') >= 0;
		cell.linkDown = links.indexOf('D') >= 0;
		cell.linkLeft = links.indexOf('L') >= 0;
		return cell;
	}

	@Test
	public void powerFlowsFromSourcesThroughLinkedConductorsToLinkedEndCells() {
		cell(0, 0, 1, "R");
		Rotor first = cell(1, 0, 2, "LD");
		Rotor second = cell(1, 1, 2, "UR");
		Rotor end = cell(2, 1, 3, "L");
		Rotor below = cell(0, 1, 3, "U");
		Board.recomputePower();
		assertTrue(first.powered && second.powered && end.powered);
		assertFalse(below.powered);
		// Not solved while the end cell below the source has no power.
		assertFalse(Board.isSolved());
		assertFalse(Board.noActiveTerminals());

		cell(0, 0, 1, "RD");
		Board.recomputePower();
		assertTrue(below.powered);
		assertTrue(Board.isSolved());

		// Facing down and right breaks the link with the first conductor above, so it and the end
		// cell lose power.
		cell(1, 1, 2, "DR");
		Board.recomputePower();
		assertFalse(second.powered || end.powered);
		assertTrue(first.powered && below.powered);

		// A source with no links at all counts as no active terminal.
		cell(0, 0, 1, "");
		Board.recomputePower();
		assertTrue(Board.noActiveTerminals());
	}

	@Test
	public void settleCellUpdatesPowerForEachKindOfCell() {
		cell(0, 0, 1, "U");
		Rotor end = cell(1, 0, 3, "L");
		cell(0, 2, 1, "U");
		Rotor wire = cell(1, 2, 2, "LR");
		Rotor wireEnd = cell(2, 2, 3, "L");
		cell(0, 4, 1, "R");
		Rotor turned = cell(1, 4, 2, "UD");
		Rotor turnedEnd = cell(2, 4, 3, "L");
		Board.recomputePower();
		// No source faces its neighbour yet, so nothing is powered.
		assertFalse(end.powered || wire.powered || wireEnd.powered || turned.powered || turnedEnd.powered);

		// a source turned towards an end cell powers it
		Board.rotateCell(0, 0, 1);
		assertTrue(end.powered);
		// an end cell turned away from its source loses power
		Board.rotateCell(1, 0, 1);
		assertFalse(end.powered);
		// a source turned towards a conductor powers all behind it
		Board.rotateCell(0, 2, 1);
		assertTrue(wire.powered && wireEnd.powered);
		// an empty cell changes nothing, not even a stale power state
		turnedEnd.powered = true;
		Board.settleCell(2, 0);
		assertTrue(turnedEnd.powered);
		// a conductor turned beside a powered cell carries power on
		Board.rotateCell(1, 4, 1);
		assertTrue(turned.powered && turnedEnd.powered);
	}

	@Test
	public void isqrtRoundsWithinItsBoundsAndRefusesOutside() {
		assertEquals(0, Board.isqrt(0));
		// Rounds to nearest: the root of 6 is about 2.45 and gives 2, the root of 7 about 2.65 and
		// gives 3.
		assertEquals(2, Board.isqrt(6));
		assertEquals(3, Board.isqrt(7));
		assertEquals(1024, Board.isqrt(1048576));
		// Accepted range is 0 to 1048576, which is 1024 squared.
		int[] outside = {-1, 1048577};
		for (int i = 0; i < outside.length; i++) {
			try {
				Board.isqrt(outside[i]);
				fail("isqrt(" + outside[i] + ")");
			} catch (NumberFormatException expected) {
			}
		}
	}

	@Test
	public void seededRandomFollowsJavaUtilRandom() {
		// A negative seed is included; each seed must give the same five values as
		// java.util.Random.
		long[] seeds = {0, 333, -7};
		for (int i = 0; i < seeds.length; i++) {
			Random expected = new Random(seeds[i]);
			SeededRandom actual = new SeededRandom(seeds[i]);
			for (int n = 0; n < 5; n++)
				assertEquals(expected.nextInt(), actual.nextInt());
		}
	}

	@Test
	public void loadLevelRefusesAMissingFileAWrongNumberAndABadByte() {
		// Each of these level files must make loadLevel return false.
		assertFalse(Board.loadLevel(97, Board.class));
		assertFalse(Board.loadLevel(98, Board.class));
		assertFalse(Board.loadLevel(99, Board.class));
	}
}
