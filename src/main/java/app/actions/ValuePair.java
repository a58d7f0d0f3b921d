package app.actions;

import java.io.Serializable;

public final class ValuePair {
	/**
	 * Holds two values, the second of which must be Serializable.
	 */
	public ValuePair(Object a, Serializable b) {
		first = a;
		second = b;
	}

	public final Object first;
	public final Serializable second;
}
