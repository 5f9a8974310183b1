/*
 * Packs characters into fixed-width GlyphRow strips, grouped into columns of rowCount rows that
 * sit one after another in a single list, so a row's list index gives both its column and its row.
 * allocate tries rows first-fit, then asks the RowRegenerator to compact the row with the most
 * reclaimable width, and otherwise appends a column and retries. charRows maps each placed
 * character to its row, and columnChars keeps each column's characters in placement order.
 * acquire, release and the getters expect the character to have been allocated first.
 */
package com.zf.font;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GlyphAtlas {
	ArrayList<GlyphRow> rows;
	Map<Character, GlyphRow> charRows;
	ArrayList<ArrayList<Character>> columnChars;
	protected int rowCount, rowWidth;
	protected float cellHeight, padding;
	RowRegenerator regenerator;
	
	public GlyphAtlas(int rowCount, int rowWidth, float cellHeight, float padding, RowRegenerator regenerator){
		rows = new ArrayList<GlyphRow>();
		charRows = new HashMap<Character,GlyphRow>();
		columnChars = new ArrayList<ArrayList<Character>>();
		this.rowCount = rowCount;
		this.rowWidth = rowWidth;
		this.cellHeight = cellHeight;
		this.padding = padding;
		
		// Creates the first column, so column 0 exists before anything is allocated.
		addColumn();
		
		this.regenerator = regenerator;
	}

	public void addColumn(){
		columnChars.add(new ArrayList<Character>());
		for (int i = 0; i<rowCount; i++)
			rows.add(new GlyphRow(rowWidth));
	}
	
	public void acquire(Character ch){
		charRows.get(ch).acquire(ch);
	}
	
	public void allocate(Character ch, float gWidth){
		// Padding goes on both sides, so gWidth 8 with padding 1 needs 10.
		float requiredWidth = gWidth+padding*2;
		
		float biggestRowAvailableSpace = 0;
		GlyphRow bestRow = null;

		for (GlyphRow r:rows){
			if (r.hasSpace(requiredWidth)){
				placeInRow(r, ch, gWidth);
				return;
			}
			
			float rowAvailSpace = r.getAvailableWidth(); 
			if (biggestRowAvailableSpace < rowAvailSpace){
				biggestRowAvailableSpace = rowAvailSpace;
				bestRow = r;
			}
		}
		
		//No cap fila amb espai prou, hem de mirar si ens val la millor
		if (biggestRowAvailableSpace > requiredWidth && bestRow != null){
			regenerator.regenerateRow(bestRow);
			if (bestRow.hasSpace(requiredWidth)){
				placeInRow(bestRow, ch, gWidth);
				return;
			}
		}
		
		//Si no hi ha cap espai creem una nova columna i provem de nou
		addColumn();
		allocate(ch, gWidth);
	}

	public void placeInRow(GlyphRow row, Character ch, float gWidth) {
		row.add(ch, gWidth, padding);
		charRows.put(ch, row);
		
		int column = getColumn(ch);
		columnChars.get(column).add(ch);
	}
	
	public void release(Character ch){
		charRows.get(ch).release(ch);
	}
	
	public boolean contains(Character ch){
		return charRows.containsKey(ch);
	}
	
	
	public int getColumn(Character ch){
		return columnOf(charRows.get(ch));
	}
	
	public int columnOf(GlyphRow row){
		// With rowCount 4, list index 9 is column 2 here and row 1 in rowOf.
		return rows.indexOf(row)/rowCount;
	}
	
	public int getRow(Character ch){
		return rowOf(charRows.get(ch));
	}
	
	public int rowOf(GlyphRow row){
		return rows.indexOf(row)%rowCount;
	}
	
	public float getX(Character ch){
		return charRows.get(ch).getX(ch);
	}
	
	public float getWidth(Character ch){
		return charRows.get(ch).getWidth(ch);
	}

	public void removeAll(ArrayList<Character> removed) {
		for (Character ch:removed){
			// The column lookup runs before the map entry is removed, since getColumn needs that
			// entry.
			this.columnChars.get(getColumn(ch)).remove(ch);
			charRows.remove(ch);
		}
	}

	public int countInColumn(int column){
		return columnChars.get(column).size();
	}
	
	public float[] getColumnData(int column){
		float[] r = new float[countInColumn(column)*4];
		
		int i = 0;
		for (Character ch:columnChars.get(column)){
			GlyphRow row = charRows.get(ch);

			// Each character yields four floats: the slot's left edge (x minus padding), the row
			// top, the slot width including padding, and the cell height.
			r[i+0] = row.getX(ch)-padding;
			r[i+1] = rowOf(row)*cellHeight;
			r[i+2] = row.getWidth(ch);
			r[i+3] = cellHeight;
			
			i+=4;
		}
		
		return r;
	}

	public int indexInColumn(Character ch) {
		return columnChars.get(getColumn(ch)).indexOf(ch);
	}
}
