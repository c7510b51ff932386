package app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;
import app.browser.ScrollPosition;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every layout the code inflates inflates, in the way the code inflates it, with the app's theme. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    @Test
    public void eachLayoutTheCodeInflatesInflates() {
        // Theme attributes used by the layouts resolve against AppTheme.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        FrameLayout parent = new FrameLayout(context);
        int[] plain = {R.layout.activity_error, R.layout.basic_auth_form, R.layout.fragment_simple_dialog,
                R.layout.navmenu_item, R.layout.navmenu_section_empty, R.layout.navmenu_section_heading};
        for (int layout : plain) {
            // With attachToRoot false the layout's own root comes back, and nothing is added to
            // parent.
            assertNotNull(inflater.inflate(layout, parent, false));
        }
        // the loaders' views merge into the loader view itself
        for (int layout : new int[] {R.layout.bottom_bar_loader, R.layout.full_screen_loader}) {
            // LayoutInflater throws on a merge root unless it has a root to attach to. Each layout
            // gets a new parent, so one does not land inside the other.
            assertNotNull(inflater.inflate(layout, new FrameLayout(context), true));
        }
        // the web fragments' layouts go through data binding and take the scroll position (variable 5)
        int[] bound = {R.layout.fragment_kgo, R.layout.fragment_browser, R.layout.fragment_browser_no_nav,
                R.layout.fragment_login};
        for (int layout : bound) {
            ViewDataBinding binding = DataBindingUtil.inflate(inflater, layout, parent, false);
            // setVariable returns false when the layout declares no variable with that id, so a
            // layout that lacks it fails here.
            assertTrue(binding.setVariable(5, new ScrollPosition()));
        }
        // the notification's views are applied by the system, which allows only RemoteViews' view types
        for (int layout : new int[] {R.layout.notification_big_picture_and_text_compact,
                R.layout.notification_big_picture_and_text_expanded}) {
            assertNotNull(new RemoteViews(context.getPackageName(), layout).apply(context, parent));
        }
        // the activity's and the splash's views are cast as ToolbarHost and SplashFragment cast them
        View activity = inflater.inflate(R.layout.activity_module, parent, false);
        // instanceof is false for null, so a missing id fails here as well as a wrong type.
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertTrue(activity.findViewById(R.id.toolbar) instanceof Toolbar);
        assertTrue(activity.findViewById(R.id.left_drawer_list) instanceof ListView);
        assertNotNull(activity.findViewById(R.id.content_frame));
        assertNotNull(activity.findViewById(R.id.anchor));
        View splash = inflater.inflate(R.layout.splash, parent, false);
        // A null background fails here too.
        assertTrue(splash.findViewById(R.id.splashBusyBox).getBackground() instanceof AnimationDrawable);
        assertNotNull(splash.findViewById(R.id.splashBackground));
    }
}
