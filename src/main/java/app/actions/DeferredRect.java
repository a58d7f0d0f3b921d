/*
 * Pairs a RectF with a Runnable. The rect is copied, so later changes to the caller's rect do not
 * move these bounds.
 */
package app.actions;

import android.graphics.RectF;

public final class DeferredRect {
	public final RectF bounds;
	public final Runnable action;

	public DeferredRect(RectF bounds, Runnable action) {
		this.bounds = new RectF(bounds);
		this.action = action;
	}
}
