/*
 * Holds two values, the second restricted to Serializable.
 */
package app.actions;

import java.io.Serializable;

public final class ValuePair {
	public ValuePair(Object first, Serializable second) {
		this.first = first;
		this.second = second;
	}

	public final Object first;
	public final Serializable second;
}
