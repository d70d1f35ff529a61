package com.pg.helper.utils;

/**
 * An immutable pair of two values.
 */
public final class Pair<A, B> {

	private final A first;

	private final B second;

	private Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public static <A, B> Pair<A, B> makePair(A first, B second) {
		return new Pair<A, B>(first, second);
	}

	/** The first value. */
	public A getLongVal() {
		return first;
	}

	/** The second value. */
	public B getStringVal() {
		return second;
	}
}
