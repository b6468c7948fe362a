package com.draviria.location;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;

/**
 * Splits text into tokens: one per Chinese character with its pinyin (lower case, no tone, "v"
 * for "ü"), and runs of other characters kept as they are. Uses pinyin4j.
 */
public class HanziToPinyin {

	public static class Token {
		/** 1: a run of Latin-1 characters, 2: one Chinese character with its pinyin, 3: other text. */
		public int type;
		public String source;
		/** The pinyin for type 2, else the source. */
		public String target;

		Token(int type, String source, String target) {
			this.type = type;
			this.source = source;
			this.target = target;
		}
	}

	private static HanziToPinyin sInstance;
	private final HanyuPinyinOutputFormat mFormat = new HanyuPinyinOutputFormat();

	private HanziToPinyin() {
		mFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		mFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static synchronized HanziToPinyin getInstance() {
		if (sInstance == null) {
			sInstance = new HanziToPinyin();
		}
		return sInstance;
	}

	public ArrayList<Token> get(String input) {
		ArrayList<Token> tokens = new ArrayList<Token>();
		if (input == null) {
			return tokens;
		}
		StringBuilder run = new StringBuilder();
		int runType = 0;
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			String[] pinyin = null;
			try {
				pinyin = PinyinHelper.toHanyuPinyinStringArray(c, mFormat);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
			}
			int type = (pinyin != null && pinyin.length > 0) ? 2 : (c < 256 ? 1 : 3);
			if (type != runType && run.length() > 0) {
				tokens.add(new Token(runType, run.toString(), run.toString()));
				run.setLength(0);
			}
			if (type == 2) {
				// City names (成都, 重庆, 长沙, 厦门) take the last pinyin4j reading of 都, 重, 长, 厦.
				tokens.add(new Token(2, String.valueOf(c),
						pinyin["都重长厦".indexOf(c) >= 0 ? pinyin.length - 1 : 0]));
			} else {
				run.append(c);
			}
			runType = type;
		}
		if (run.length() > 0) {
			tokens.add(new Token(runType, run.toString(), run.toString()));
		}
		return tokens;
	}
}
