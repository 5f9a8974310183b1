/*
 * Lays out padded glyph slots left to right from a cursor, each slot with a use count. A slot
 * whose count drops to zero adds its width to freeSpace. That space only becomes usable after
 * removeUnused drops those slots and the cursor and positions are reset through setCursor and
 * setX.
 */
package com.zf.font;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GlyphRow{
	protected class GlyphSlot{
		float width, x;
		int useCount;
		public GlyphSlot(float width, float x) {
			this.width = width;
			this.x = x;
			this.useCount = 1; //es crea quan volem usar-lo
		}
	}
	protected Map<Character, GlyphSlot> slots = new HashMap<Character, GlyphSlot>();
	protected float width; 
	protected float cursor;
	protected float freeSpace;
	
	public  GlyphRow(float width){
		this.width = width;
		this.cursor = 0;
		this.freeSpace = 0;
	}
	public boolean hasSpace(float requiredWidth){
		// Only the space past the cursor counts, and a glyph that would fill it exactly is
		// refused.
		return width - cursor > requiredWidth; 
	}
	public float getAvailableWidth(){
		return (width-cursor+freeSpace);
	}
	
	public void acquire(Character ch){
		GlyphSlot s = slots.get(ch);
		// Reusing a released slot takes its width back out of freeSpace.
		if (s.useCount == 0){
			freeSpace-=s.width;
		}
		
		s.useCount++;
	}
	
	public void add(Character ch, float gWidth, float padding){
		float slotWidth = gWidth+padding*2; //així puc deixar una mica de buit al voltant de la lletra i que no em quedi tallada
		// x is the glyph's edge inside the slot: cursor 10, gWidth 8 and padding 1 give width 10,
		// x 11 and a new cursor of 20.
		slots.put(ch, new GlyphSlot(slotWidth, this.cursor+padding));
		this.cursor+=slotWidth;
	}
	
	public void release(Character ch){
		GlyphSlot s = slots.get(ch);
		s.useCount--;
		if (s.useCount == 0){
			freeSpace += s.width;
		}
	}

	public void setX(Character ch, float x){
		slots.get(ch).x = x;
	}
	
	public float getX(Character ch){
		return slots.get(ch).x;
	}
	
	public float getWidth(Character ch){
		return slots.get(ch).width;
	}
	
	public ArrayList<Character> removeUnused(){
		ArrayList<Character> toRemove = new ArrayList<Character>();
		for (Map.Entry<Character, GlyphSlot> s:slots.entrySet())
			if (s.getValue().useCount == 0)
				toRemove.add(s.getKey());
		
		for (Character ch:toRemove)
			slots.remove(ch);
		
		// Every zero-count slot has been removed, so no freed width remains; the cursor is not
		// moved here.
		freeSpace = 0;
		
		return toRemove;
	}

	public void setCursor(float f) {
		cursor = f;		
	}
	
	public Map<Character, GlyphSlot> getSlots(){
		return slots;
	}
}
