/*
 * Follows the first start. The welcome screen's button opens MainActivity and finishes the welcome
 * activity. The notice shown on the first launch is then dismissed with menu(17) and stays
 * dismissed after a restart, so the dismissal is read back from storage.
 */
package app.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.k2040.escaagnellis.MainActivity;
import com.k2040.escaagnellis.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {
    @Test
    public void launcherOpensMainAndNoticeStaysAcknowledged() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewGroup content = welcome.findViewById(android.R.id.content);
        // The start button is the second child of the content's first LinearLayout.
        Button start = (Button) ((LinearLayout) content.getChildAt(0)).getChildAt(1);
        start.performClick();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        launch();
        assertTrue(view.showNotice);
        tap(menu(17));
        assertFalse(view.showNotice);
        controller.pause().stop().destroy();
        launch();
        assertFalse(view.showNotice);
        assertFalse(shows(menu(17)));
    }
}
