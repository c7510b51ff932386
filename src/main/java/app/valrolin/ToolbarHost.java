package app.valrolin;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.R;
import app.core.navigation.model.Menu;
import app.kgo.url.KgoUrlAlias;
import app.kgo.url.KgoUrlCreator;
import app.navigation.NavMenuAdapter;
import h.a.site.Site;
import h.a.site.Theme;

import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.views.BottomBarLoader;

/**
 * Base class of the app's activity: sets the layout with the toolbar as the action bar, owns the
 * side drawer with the site's navigation and user menus, and the bottom loading indicator.
 */
public abstract class ToolbarHost extends NetworkAwareActivity implements Site.SiteListener, Theme.ThemeChangeListener {

    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    /**
     * The drawer panel that opens and closes.
     */
    public View drawerView;
    /**
     * The drawer list: a title header, the user menu as a second header, the navigation menu rows.
     */
    public ListView listView;
    /**
     * The user menu header; removed and rebuilt with the menus.
     */
    public View headerView;
    /**
     * A footer of the drawer list; removed when the menus are rebuilt.
     */
    public View footerView;
    /**
     * One loader per activity. Its loading flag is what isLoadingNow reports.
     */
    public final BottomLoader loader = new BottomLoader();
    /**
     * Set while the page's toolbar waits for both menus; cleared when they have arrived.
     */
    public boolean navigationPending = false;
    /**
     * The starting intent's extras, or null when it had none.
     */
    public Bundle intentExtras;

    private ActionBarDrawerToggle drawerToggle;
    private TextView drawerTitle;
    private boolean navigationBackPressed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they find nothing.
        setContentView(R.layout.activity_module);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerView = findViewById(R.id.left_drawer);
        listView = findViewById(R.id.left_drawer_list);
        // Closed until a page shows, as while the splash shows.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // The first header stays for the activity's life; menus come and go below it.
        drawerTitle = new TextView(this);
        drawerTitle.setText(R.string.app_name);
        drawerTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // A 16dp padding is converted to pixels. For example, a density of 2.0 gives 32 px on each
        // side.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        drawerTitle.setPadding(padding, padding, padding, padding);
        // Not selectable, so taps on the title are ignored. It is added before any adapter is set,
        // because before API 19 ListView accepts headers only then.
        listView.addHeaderView(drawerTitle, null, false);

        intentExtras = getIntent().getExtras();

        setupNavigation();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Synced after onPostCreate, so the indicator matches a drawer state restored with the
        // instance state.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle rebuilds its indicator for the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Ties the drawer to the toolbar's navigation button and the drawer rows to menuClick.
     */
    public void setupNavigation() {
        // The old toggle is removed first, so repeated calls leave only one drawer listener.
        if (drawerToggle != null) {
            drawerLayout.removeDrawerListener(drawerToggle);
        }
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // With the drawer indicator off the button is an up arrow, and a press is a back press.
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationBackPressed = true;
                onBackPressed();
            }
        });
        drawerToggle.syncState();

        // Headings and the title header carry no tag and are not clickable.
        listView.setOnItemClickListener((parent, view, position, id) -> drawerItemClick(view));
    }

    /**
     * True once for a back press that came from the toolbar's up button.
     */
    public boolean isNavigationBackPressed() {
        // Reading clears the flag, so a later hardware back press is not mistaken for the up
        // button.
        boolean pressed = navigationBackPressed;
        navigationBackPressed = false;
        return pressed;
    }

    private void drawerItemClick(View view) {
        // Rows without a tag are headings. A tap on one leaves the drawer open and opens nothing.
        if (view.getTag(R.id.left_drawer_list) != null) {
            drawerLayout.closeDrawer(drawerView);
            menuClick(view);
        }
    }

    /**
     * Opens the item of a tapped drawer row.
     */
    public abstract void menuClick(View view);

    /**
     * Opens the given search URL.
     */
    public abstract void runSearch(KgoUrlAlias searchUrl);

    /**
     * Updates the toolbar for the page shown now.
     */
    public abstract void refreshCurrentFragment();

    /**
     * The URL a drawer row carries, as NavMenuAdapter tagged it.
     */
    public KgoUrlAlias getMenuTagKgoUrl(View view) {
        Object tag = view.getTag(R.id.left_drawer_list);
        if (tag instanceof KgoUrlAlias) {
            return (KgoUrlAlias) tag;
        }
        // A tag of any other type is read from its string form. A row with no tag gives null.
        return tag == null ? null : KgoUrlCreator.INSTANCE.create(tag.toString());
    }

    public void applyTheme(Theme theme) {
        toolbar.setBackgroundColor(theme.backgroundColor);
        toolbar.setTitleTextColor(theme.titleTextColor);
        // The drawer arrow takes the title text colour, so the toolbar button matches the title.
        drawerToggle.getDrawerArrowDrawable().setColor(theme.titleTextColor);
        drawerView.setBackgroundColor(theme.itemBackgroundColor);
        drawerTitle.setTextColor(theme.textColor);
    }

    public void showBottomLoader() {
        loader.show();
    }

    public void hideBottomLoader() {
        loader.hide();
    }

    public boolean isLoadingNow() {
        return loader.loading;
    }

    /**
     * Site listener: may be called from any thread.
     */
    @Override
    public void navigationMenuUpdate(final Menu menu) {
        // Views may only be touched on the UI thread, so the update is moved there.
        runOnUiThread(() -> showNavigationMenu(menu));
    }

    @Override
    public void userMenuUpdate(final Menu menu) {
        runOnUiThread(() -> showUserMenu(menu));
    }

    /**
     * Fills the drawer list with the navigation menu. The menu shown is kept as the drawer's
     * tag, so the same menu is not rebuilt; clearing the tag forces a rebuild.
     */
    private void showNavigationMenu(Menu menu) {
        // The check is by identity. A new but equal Menu object still rebuilds the list.
        if (menu == null || menu == drawerLayout.getTag(R.id.drawer_layout)) {
            return;
        }
        drawerLayout.setTag(R.id.drawer_layout, menu);
        if (!TextUtils.isEmpty(Site.title)) {
            drawerTitle.setText(Site.title);
        }
        // A new adapter replaces the navigation rows, while the header views stay in place.
        listView.setAdapter(new NavMenuAdapter(menu, true));
        menusArrived();
    }

    /**
     * Shows the user menu's rows as the list's second header. The menu shown is kept as the
     * anchor's tag.
     */
    private void showUserMenu(Menu menu) {
        View anchor = findViewById(R.id.anchor);
        if (menu == null || menu == anchor.getTag()) {
            return;
        }
        anchor.setTag(menu);
        if (headerView != null) {
            // The previous user header is removed first, so only one user header stays below the
            // title.
            listView.removeHeaderView(headerView);
        }
        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        NavMenuAdapter adapter = new NavMenuAdapter(menu, true);
        for (int position = 0; position < adapter.getCount(); position++) {
            // The header is a single view, so the adapter's rows are laid into it by hand. The
            // list's item click never reaches them, so each tagged row gets its own listener.
            View row = adapter.getView(position, null, rows);
            if (row.getTag(R.id.left_drawer_list) != null) {
                row.setOnClickListener(this::drawerItemClick);
            }
            rows.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        headerView = rows;
        listView.addHeaderView(headerView, null, false);
        menusArrived();
    }

    // A page that waited for the menus gets its toolbar now.
    private void menusArrived() {
        // Both menus must be present. Whichever arrives first leaves navigationPending set until
        // the other comes.
        if (navigationPending && Site.navigationMenu != null && Site.userMenu != null) {
            navigationPending = false;
            refreshCurrentFragment();
        }
    }

    /**
     * Loads the stored navigation menu off the UI thread, then shows it in the drawer.
     */
    public class NavigationMenuTask extends AsyncTask<Void, Void, Menu> {
        @Override
        public Menu doInBackground(Void... params) {
            return Site.getNavigationMenu();
        }

        @Override
        public void onPostExecute(Menu menu) {
            // The task can finish after the activity started closing. Its result is then dropped.
            if (!isFinishing()) {
                showNavigationMenu(menu);
            }
        }
    }

    /**
     * Loads the stored user menu off the UI thread, then shows it in the drawer.
     */
    public class UserMenuTask extends AsyncTask<Void, Void, Menu> {
        @Override
        public Menu doInBackground(Void... params) {
            return Site.getUserMenu();
        }

        @Override
        public void onPostExecute(Menu menu) {
            // The result is dropped if the activity is finishing, as for the navigation menu.
            if (!isFinishing()) {
                showUserMenu(menu);
            }
        }
    }

    /**
     * The loading indicator: the loading mode of the page's bottom bar, the bar that the
     * application holds for the page shown last. An offline alert on that bar is left as it is.
     */
    public class BottomLoader {
        /**
         * Volatile because show and hide set it at once on the calling thread, while the bar
         * changes later on the UI thread.
         */
        public volatile boolean loading = false;

        public void show() {
            loading = true;
            runOnUiThread(() -> {
                BottomBarLoader bar = KurogoApplication.instance.getBottomBarLoader();
                // A bar that is already visible is left alone, so an offline alert showing on it
                // is not turned into the loader.
                if (bar != null && bar.getVisibility() != View.VISIBLE) {
                    bar.setIndicatorMode(BottomBarLoader.IndicatorMode.Loading);
                    bar.setVisibility(View.VISIBLE);
                }
            });
        }

        public void hide() {
            loading = false;
            runOnUiThread(() -> {
                BottomBarLoader bar = KurogoApplication.instance.getBottomBarLoader();
                // Only a bar in loading mode is hidden, so an offline alert stays up.
                if (bar != null && bar.getIndicatorMode() == BottomBarLoader.IndicatorMode.Loading) {
                    bar.setVisibility(View.GONE);
                }
            });
        }

        /**
         * Back to not loading, as after the activity was reset.
         */
        public void reset() {
            hide();
        }
    }
}
