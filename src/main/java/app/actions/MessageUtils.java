package app.actions;

/** Shows a resource message in the view's snackbar. */
public abstract class MessageUtils {
    public static void show(CalendarView view, int id, Object... args) {
        view.showSnackbar(view.text(id, args));
    }

    /** Same as show; callers use both names. */
    public static void showSnackbar(CalendarView view, int id, Object... args) {
        show(view, id, args);
    }
}
