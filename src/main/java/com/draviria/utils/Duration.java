/*
 * Parses a duration text into signed week, day, hour, minute and second counts and turns them into
 * milliseconds. Call parse before getMillis. parse resets every field first, so one object can be
 * reused.
 */
package com.draviria.utils;

/**
 * An RFC 2445 DURATION value, as the calendar provider stores it: [+|-]P[nW][nD][T[nH][nM][nS]],
 * e.g. "P1D", "PT1H30M", "P1W", "P3600S".
 */
public class Duration {

	public static class DateException extends Exception {
		public DateException(String message) {
			super(message);
		}
	}

	private int sign;
	private long weeks;
	private long days;
	private long hours;
	private long minutes;
	private long seconds;

	public void parse(String str) throws DateException {
		sign = 1;
		weeks = days = hours = minutes = seconds = 0;
		int index = 0;
		if (str.startsWith("-")) {
			sign = -1;
			index++;
		} else if (str.startsWith("+")) {
			index++;
		}
		if (index >= str.length() || str.charAt(index) != 'P') {
			throw new DateException(LangUtils.format("Duration.parse(%s): expected 'P' at %d", str, index));
		}
		long n = 0;
		// Digits build n; each unit letter stores n and resets it to 0. For "PT1H30M", hours
		// becomes 1 and then minutes becomes 30. 'T' only resets n, so 'M' counts minutes on
		// either side of T.
		for (index++; index < str.length(); index++) {
			char c = str.charAt(index);
			if (c >= '0' && c <= '9') {
				n = n * 10 + (c - '0');
				continue;
			}
			switch (c) {
			case 'W': weeks = n; break;
			case 'D': days = n; break;
			case 'H': hours = n; break;
			case 'M': minutes = n; break;
			case 'S': seconds = n; break;
			case 'T': break;
			default:
				throw new DateException(LangUtils.format("Duration.parse(%s): unexpected '%s' at %d", str, c, index));
			}
			n = 0;
		}
	}

	public long getMillis() {
		return sign * 1000L * (weeks * 7 * 24 * 3600 + days * 24 * 3600 + hours * 3600 + minutes * 60 + seconds);
	}
}
