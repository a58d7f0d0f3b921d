package app.actions;

/** Holds a reference to the owning CalendarView. */
public final class CalendarRef {
    public final CalendarView view;
    /**
     * Keeps one fixed reference to the view.
     */
    public CalendarRef(CalendarView view) { this.view = view; }
}
