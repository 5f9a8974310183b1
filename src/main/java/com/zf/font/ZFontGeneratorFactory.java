/*
 * Builds a ZFontGenerator for a language and a font id, translating the id through a fixed table
 * of FONT values and registering the required characters on each new generator.
 */
package com.zf.font;

import com.zf.font.ZFontConfigs.FONT;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ZFontGeneratorFactory {
	//Lista de caracters que s'haurien de poder crear quan es crea el font generator
	private static final String charsRequired = ".";
	private static final Map<String, FONT> fontAssoc;
	static
	{
		Map<String, FONT> aMap = new HashMap<String, ZFontConfigs.FONT>();
		aMap.put("FONT_BIG", FONT.BIG);
		aMap.put("FONT_SMALL", FONT.SMALL);
		fontAssoc = Collections.unmodifiableMap(aMap);
	}

	public ZFontGenerator getFontGenerator(int language, String fontId){
		ZFontGenerator gen = new ZFontGenerator(ZFontConfigs.getConfig(fontAssoc.get(fontId), language));
		gen.registerLetters(charsRequired);
		
		return gen;
	}
}
