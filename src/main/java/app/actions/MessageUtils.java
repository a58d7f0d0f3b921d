package app.actions;

/** Shows a resource message in the view's snackbar. */
public abstract class MessageUtils {
    /**
     * args fill the placeholders of resource id through view.text.
     */
    public static void show(CalendarView view, int id, Object... args) {
        view.showSnackbar(view.text(id, args));
    }
}
