package com.zf.font;

import android.graphics.Typeface;

/**
 * Sizes of the glyph atlases. Every language uses the system typeface, so language picks nothing yet.
 */
public class ZFontConfigs {
	public enum FONT { BIG, SMALL }

	public static class Config {
		public final float textSize, cellHeight, padding;
		public final int rowCount, rowWidth;
		public final Typeface typeface;

		public Config(float textSize, int rowCount, int rowWidth, float cellHeight, float padding, Typeface typeface) {
			this.textSize = textSize;
			this.rowCount = rowCount;
			this.rowWidth = rowWidth;
			this.cellHeight = cellHeight;
			this.padding = padding;
			this.typeface = typeface;
		}
	}

	/**
	 * A cell is about 1.2 text sizes high plus the padding above and below, enough for ascent and descent.
	 */
	public static Config getConfig(FONT font, int language) {
		if (font == FONT.BIG)
			return new Config(48, 8, 512, 62, 2, Typeface.DEFAULT);
		if (font == FONT.SMALL)
			return new Config(24, 8, 256, 34, 2, Typeface.DEFAULT);
		return new Config(32, 8, 512, 44, 2, Typeface.DEFAULT);
	}
}
