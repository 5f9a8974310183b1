package com.zf.font;

import static org.junit.Assert.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/**
 * The host measures every letter 1 wide, so with padding 2 each slot is 5 wide; a FONT_SMALL row (256)
 * holds 51 slots and a column (8 rows) 408.
 */
@RunWith(RobolectricTestRunner.class)
public class ZFontGeneratorTest {
	ZFontGenerator small;

	@Before
	public void start() {
		small = new ZFontGeneratorFactory().getFontGenerator(0, "FONT_SMALL");
	}

	/** The letter's column, then its cell's left edge, top, width and height. */
	float[] cell(char ch) {
		float[] data = small.getColumnData(small.getColumn(ch));
		int i = small.indexInColumn(ch) * 4;
		return new float[] { small.getColumn(ch), data[i], data[i + 1], data[i + 2], data[i + 3] };
	}

	/** Letter i of a range that has none of the tests' other letters. */
	static char letter(int i) {
		return (char) (0x4e00 + i);
	}

	static String letters(int from, int to) {
		String s = "";
		for (int i = from; i < to; i++)
			s += letter(i);
		return s;
	}

	@Test
	public void lettersAreRegisteredPlacedAndReused() {
		small.registerLetters("ab");
		small.registerLetters("a");
		assertArrayEquals(new float[] { 0, 0, 0, 5, 34 }, cell('.'), 0);
		assertArrayEquals(new float[] { 0, 10, 0, 5, 34 }, cell('b'), 0);
		assertEquals(3, small.getColumnData(0).length / 4);
	}

	@Test
	public void fontsByIdEachWithTheirSizes() {
		String sizes = "";
		for (String id : new String[] { "FONT_BIG", "FONT_SMALL", "FONT_OTHER" }) {
			ZFontGenerator font = new ZFontGeneratorFactory().getFontGenerator(1, id);
			sizes += font.getColumnBitmap(0).getWidth() + " " + font.getColumnData(0)[3] + " ";
		}
		assertEquals("512 62.0 256 34.0 512 44.0 ", sizes);
	}

	@Test
	public void fullRowsAreRegeneratedWithTheFreedWidthThenANewColumnIsAdded() {
		small.registerLetters(letters(1, 408));
		assertArrayEquals(new float[] { 0, 0, 34, 5, 34 }, cell(letter(51)), 0);
		assertEquals(1, small.getColumnCount());
		small.releaseLetters(letters(1, 3));
		small.registerLetters(letters(408, 409));
		assertArrayEquals(new float[] { 0, 5, 0, 5, 34 }, cell(letter(3)), 0);
		assertArrayEquals(new float[] { 0, 245, 0, 5, 34 }, cell(letter(408)), 0);
		small.registerLetters("" + letter(1) + letter(409));
		assertArrayEquals(new float[] { 0, 250, 0, 5, 34 }, cell(letter(1)), 0);
		assertArrayEquals(new float[] { 1, 0, 0, 5, 34 }, cell(letter(409)), 0);
		assertEquals(2, small.getColumnCount());
	}
}
