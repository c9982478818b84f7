/*
 * Builds name search keys one character at a time with pinyin4j, in either full or initials-only
 * form.
 */
package com.meltetra.project.oem.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Search keys for names: the full pinyin ("zhangsan") and its initials ("zs"), lower case without
 * tones. Characters that are not Chinese are kept as they are, in lower case.
 */
public class PinYinFormatter {

	public static String formatToPinYin(String text) throws BadHanyuPinyinOutputFormatCombination {
		return format(text, false);
	}

	public static String formatAbbrToPinYin(String text) throws BadHanyuPinyinOutputFormatCombination {
		return format(text, true);
	}

	private static String format(String text, boolean initialsOnly) throws BadHanyuPinyinOutputFormatCombination {
		// Null text gives "", not an exception.
		if (text == null) {
			return "";
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as "v", e.g. 绿 gives "lv".
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder out = new StringBuilder();
		for (char c : text.toCharArray()) {
			// pinyin4j gives no readings for a non-Chinese character, which is then kept as its
			// lower-case form, e.g. "张A" gives "zhanga".
			String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
			if (readings == null || readings.length == 0) {
				out.append(Character.toLowerCase(c));
			} else {
				// For a character with several readings only the first is used. The initial is the
				// reading's first letter, so 张三 gives "zs", and zh/ch/sh shrink to one letter.
				out.append(initialsOnly ? readings[0].substring(0, 1) : readings[0]);
			}
		}
		return out.toString();
	}
}
