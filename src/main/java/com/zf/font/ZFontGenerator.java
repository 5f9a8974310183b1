package com.zf.font;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Draws registered letters into one bitmap per atlas column, each where the GlyphAtlas placed it. The engine
 * reads the columns' bitmaps and glyph rectangles (getColumnData) and finds a letter by column and index.
 */
public class ZFontGenerator implements RowRegenerator {
	private final ZFontConfigs.Config config;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint clearPaint = new Paint();
	private final GlyphAtlas atlas;
	private final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

	public ZFontGenerator(ZFontConfigs.Config config) {
		this.config = config;
		paint.setTextSize(config.textSize);
		paint.setTypeface(config.typeface);
		paint.setColor(Color.WHITE);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		atlas = new GlyphAtlas(config.rowCount, config.rowWidth, config.cellHeight, config.padding, this);
	}

	/**
	 * Each letter of the string is used once more: a new one is measured, placed and drawn, a known one acquired.
	 */
	public void registerLetters(String letters) {
		for (int i = 0; i < letters.length(); i++) {
			Character ch = letters.charAt(i);
			if (atlas.contains(ch))
				atlas.acquire(ch);
			else {
				atlas.allocate(ch, paint.measureText(String.valueOf(ch)));
				draw(ch);
			}
		}
	}

	/**
	 * The counterpart of registerLetters: slots whose letters are no longer used are dropped when their row is
	 * regenerated.
	 */
	public void releaseLetters(String letters) {
		for (int i = 0; i < letters.length(); i++)
			atlas.release(letters.charAt(i));
	}

	@Override
	public void regenerateRow(final GlyphRow row) {
		atlas.removeAll(row.removeUnused());

		ArrayList<Character> chars = new ArrayList<Character>(row.getSlots().keySet());
		Collections.sort(chars, new Comparator<Character>() {
			@Override
			public int compare(Character a, Character b) {
				return Float.compare(row.getX(a), row.getX(b));
			}
		});

		int column = atlas.columnOf(row);
		float top = atlas.rowOf(row) * config.cellHeight;
		new Canvas(bitmap(column)).drawRect(0, top, config.rowWidth, top + config.cellHeight, clearPaint);

		float cursor = 0;
		for (Character ch : chars) {
			row.setX(ch, cursor + config.padding);
			cursor += row.getWidth(ch);
			draw(ch);
		}
		row.setCursor(cursor);
	}

	private void draw(Character ch) {
		float top = atlas.getRow(ch) * config.cellHeight;
		new Canvas(bitmap(atlas.getColumn(ch))).drawText(String.valueOf(ch), atlas.getX(ch), top + config.padding - paint.ascent(), paint);
	}

	private Bitmap bitmap(int column) {
		while (bitmaps.size() <= column)
			bitmaps.add(Bitmap.createBitmap(config.rowWidth, (int)Math.ceil(config.rowCount * config.cellHeight), Bitmap.Config.ARGB_8888));
		return bitmaps.get(column);
	}

	public int getColumnCount() {
		return atlas.columnChars.size();
	}

	public float[] getColumnData(int column) {
		return atlas.getColumnData(column);
	}

	public Bitmap getColumnBitmap(int column) {
		return bitmap(column);
	}

	public int getColumn(char ch) {
		return atlas.getColumn(ch);
	}

	public int indexInColumn(char ch) {
		return atlas.indexInColumn(ch);
	}
}
