package app.actions;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

/**
 * Tracks the open PDF page; y is the mutable vertical drawing position on its canvas.
 */
public final class PdfPageContext {
	public PdfDocument.Page page;
	public Canvas canvas;
	public int pageNumber;
	public float y;

	public PdfPageContext(PdfDocument.Page page, Canvas canvas, int pageNumber, float y) {
		this.page = page;
		this.canvas = canvas;
		this.pageNumber = pageNumber;
		this.y = y;
	}

	/** Moves to the next page in place, so a caller holding this context still sees the open page. */
	public void moveTo(PdfPageContext next) {
		page = next.page;
		canvas = next.canvas;
		pageNumber = next.pageNumber;
		y = next.y;
	}
}
