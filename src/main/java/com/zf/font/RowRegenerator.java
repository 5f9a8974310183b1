/*
 * Hook the atlas calls to compact a row before reusing its released space.
 */
package com.zf.font;

public interface RowRegenerator {
	public void regenerateRow(GlyphRow row);
}
