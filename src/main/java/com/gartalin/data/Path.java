package com.gartalin.data;

/**
 * Names a media set or item. Two paths are equal when their strings are, and the string is what
 * DataManager.getMediaSet takes back.
 */
public class Path {
	private final String mString;

	Path(String string) {
		mString = string;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Path && mString.equals(((Path) o).mString);
	}

	@Override
	public int hashCode() {
		return mString.hashCode();
	}

	@Override
	public String toString() {
		return mString;
	}
}
