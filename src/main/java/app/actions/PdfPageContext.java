package app.actions;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

/**
 * Tracks one PDF page; y is the mutable vertical drawing position on its canvas.
 */
public final class PdfPageContext {
	public final PdfDocument.Page page;
	public final Canvas canvas;
	public final int pageNumber;
	public float y;

	public PdfPageContext(PdfDocument.Page page, Canvas canvas, int pageNumber, float y) {
		this.page = page;
		this.canvas = canvas;
		this.pageNumber = pageNumber;
		this.y = y;
	}
}
