/*
 * Holds five preallocated int arrays: three of length three and two of length eight.
 */
package app.actions;

public final class ColorScratch {
	public final int[] primaryColors = new int[3];
	public final int[] secondaryColors = new int[3];
	public final int[] chartPoints = new int[8];
	public final int[] chartLabels = new int[8];
	public final int[] tintColors = new int[3];
}
