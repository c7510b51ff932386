package androidx.databinding;

import android.view.View;

import app.R;
import app.databinding.ScrollPositionBinding;

/**
 * Written by hand in place of the class the data-binding compiler generates for an app (that
 * compiler does not run in this build); DataBindingUtil loads it by this name. The app's
 * data-binding layouts are those of the web fragments (BaseWebFragment.getLayoutId()); each is
 * bound by ScrollPositionBinding, given the id of the layout's web view. The layouts are plain
 * layouts (no layout tag, no binding tags on their views).
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    DataBinderMapperImpl() {
    }

    /**
     * The web view of a data-binding layout, or 0 for any other layout.
     */
    static int scrollingViewId(int layoutId) {
        // Two layouts share one web view id. A new data-binding layout needs its own branch here,
        // or getDataBinder gives it no binding.
        if (layoutId == R.layout.fragment_kgo || layoutId == R.layout.fragment_browser_no_nav) {
            return R.id.boringWebViewWV;
        } else if (layoutId == R.layout.fragment_browser) {
            return R.id.urla_WebView;
        } else if (layoutId == R.layout.fragment_login) {
            return R.id.login_wview;
        }
        return 0;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        int scrollingViewId = scrollingViewId(layoutId);
        // 0 marks a layout that is not a data-binding layout. Every layout not listed in
        // scrollingViewId gets null here.
        if (scrollingViewId == 0) {
            return null;
        }
        return new ScrollPositionBinding(component, view, scrollingViewId);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // no data-binding layout has a merge root
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // no view carries a binding layout tag
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        switch (localId) {
            // Id 0 is the runtime's "_all", the change of every property. Any id not listed maps
            // to null.
            case 0:
                return "_all";
            // The one property id ScrollPositionBinding notifies; the name must stay
            // "scrollPosition".
            case ScrollPositionBinding.BR_SCROLL_POSITION:
                return "scrollPosition";
            default:
                return null;
        }
    }
}
