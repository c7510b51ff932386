/*
 * List adapter for the navigation drawer that flattens menu sections into one list of
 * section-heading rows and item rows. The constructor assigns each row a position, with headings
 * in sectionHeadings and items in menuItems, both keyed by that position. getItem, getItemViewType
 * and getView then look a position up in those two maps. Styling comes from the site theme, which
 * is read once for the text color list and again on each getView call.
 */
package app.navigation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import app.R;
import app.kgo.url.KgoUrl;
import app.core.navigation.model.Menu;
import app.menu.NavMenuItem;
import app.menu.NavMenuSection;
import h.a.site.Site;
import h.a.site.Theme;

import java.util.List;

public class NavMenuAdapter extends BaseAdapter {
    public static final String TAG = NavMenuAdapter.class.getSimpleName();

    /**
     * Total rows, headings included; also the next free position while the constructor fills the
     * maps.
     */
    public int itemCount = 0;
    /**
     * Position to heading text; an empty string marks a heading row drawn as a blank spacer.
     */
    public SparseArray<String> sectionHeadings = new SparseArray<String>();
    /**
     * Position to menu item; a position is in exactly one of the two maps.
     */
    public SparseArray<NavMenuItem> menuItems = new SparseArray<NavMenuItem>();
    /**
     * Null when the site had no theme at construction; item titles then keep their layout color.
     */
    public ColorStateList textColors;
    /**
     * Decides how getView tags item rows: with the left_drawer_list key when true, otherwise with
     * the view's plain tag.
     */
    public final boolean leftDrawer;

    /**
     * Example: sections (null title, 2 items), ("More", 1 item), (null title, 2 items) give items
     * at 0 and 1, heading "More" at 2, item at 3, blank heading "" at 4 and items at 5 and 6, so
     * itemCount is 7.
     */
    public NavMenuAdapter(Menu menuList, boolean leftDrawer) {
        SparseBooleanArray hasBottomBorder = new SparseBooleanArray(); // use as a set

        if (menuList != null) {
            List<NavMenuSection> sections = menuList.getSections();
            if (sections != null) {
                for (NavMenuSection section : sections) {
                    String sectionHeading = section.title;
                    List<NavMenuItem> sectionItems = section.items;
                    // A section with no items adds neither a heading nor rows.
                    if (sectionItems.size() > 0) {
                        // An untitled section gets no heading only when it comes first; after
                        // earlier rows it gets a blank heading that separates it from them.
                        if ((sectionHeading != null) || (itemCount > 0)) { // at least the default menu group so this is a section header view
                            if (sectionHeading == null) {
                                sectionHeading = "";
                            }
                            sectionHeadings.put(itemCount, sectionHeading);
                            itemCount++;
                        }

                        for (int ii = 0; ii < sectionItems.size(); ii++) {
                            menuItems.put(itemCount, sectionItems.get(ii));
                            itemCount++;
                        }
                        // Marks the last row of the section.
                        hasBottomBorder.put(itemCount - 1, true);
                    }
                }
            }
        }

        Theme theme = Site.getSiteTheme();
        if (theme == null) {
            Log.w(TAG, "menu adapter got null theme");
            textColors = null;
        } else {
            // ColorStateList uses the first state set that matches; the empty set matches every
            // state, so it must stay last or the pressed color would never apply.
            textColors = new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_pressed},
                            new int[]{}
                    },
                    new int[]{
                            theme.pressedTextColor,
                            theme.textColor
                    }
            );
        }
        this.leftDrawer = leftDrawer;
    }

    @Override
    public int getCount() {
        return itemCount;
    }

    @Override
    public Object getItem(int position) {
        // Positions that are neither heading nor item, such as those past itemCount, return null
        // from both maps.
        String sectionTitle = sectionHeadings.get(position);
        if (sectionTitle != null) {
            return sectionTitle;
        } else {
            return menuItems.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        // 1 is a heading row and 0 an item row, the two types that getViewTypeCount declares.
        if (sectionHeadings.get(position) != null) {
            return 1;
        }

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        Theme theme = Site.getSiteTheme();
        Context context = parent.getContext();
        switch (viewType) {
            case 0: { //menu item
                // A recycled view is reused only if it has the item title view; anything else is
                // inflated again.
                if ((convertView == null) || (convertView.findViewById(R.id.navmenuItemTitle) == null)) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.navmenu_item, null);
                    // Theme colors and sizes are applied only when a view is inflated; recycled
                    // item views keep the styling they got then.
                    TextView textView = convertView.findViewById(R.id.navmenuItemTitle);
                    if (textColors != null) {
                        textView.setTextColor(textColors);
                    }
                    if (theme != null) {
                        textView.setTextSize(theme.textSize);
                        convertView.setBackgroundColor(theme.itemBackgroundColor);
                        textView = convertView.findViewById(R.id.navmenuItemSubtitle);
                        textView.setTextColor(theme.subtitleTextColor);
                        // The subtitle is three quarters of the title size, so a textSize of 16
                        // gives 12.
                        textView.setTextSize(Math.round(theme.textSize * 0.75));
                    }
                }

                // Safe to cast because view type 0 is only returned for positions in menuItems.
                NavMenuItem item = (NavMenuItem) getItem(position);
                ImageView imageView = convertView.findViewById(R.id.navmenuItemIcon);
                KgoUrl iconUrl = item.icon;
                View textContainer = convertView.findViewById(R.id.navMenuTextContainer);
                if (iconUrl != null) {
                    Picasso.get().load(iconUrl.getTargetUrl()).into(imageView, null);
                    imageView.setVisibility(ImageView.VISIBLE);
                    if (item.getContentDescription() != null) {
                        imageView.setContentDescription(item.getContentDescription());
                    }

                    // With an icon, the left padding is set to the current right padding, making
                    // the text inset symmetric after the icon.
                    int paddingRight = textContainer.getPaddingRight();
                    int paddingTop = textContainer.getPaddingTop();
                    int paddingBottom = textContainer.getPaddingBottom();
                    textContainer.setPadding(paddingRight, paddingTop, paddingRight, paddingBottom);

                } else {
                    // Both branches reset the left padding and the icon's visibility, so a
                    // recycled row never keeps the previous item's layout.
                    int paddingTop = textContainer.getPaddingTop();
                    int paddingBottom = textContainer.getPaddingBottom();
                    int leftPadding = (int) context.getResources().getDimension(R.dimen.navListItemTextHorizontalPadding);
                    textContainer.setPadding(leftPadding, paddingTop, textContainer.getPaddingRight(), paddingBottom);

                    imageView.setVisibility(ImageView.GONE);
                }

                TextView textView = convertView.findViewById(R.id.navmenuItemTitle);
                textView.setText(item.title);

                textView = convertView.findViewById(R.id.navmenuItemSubtitle);
                String subtitle = item.subtitle;
                // Null and empty subtitles both hide the subtitle row.
                if (!TextUtils.isEmpty(subtitle)) {
                    textView.setText(subtitle);
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }

                if (leftDrawer) {
                    convertView.setTag(R.id.left_drawer_list, item.tag);
                } else {
                    convertView.setTag(item.tag);
                }

            }
            break;
            case 1: { // header item

                // Heading rows ignore convertView and are always inflated fresh, using the spacer
                // layout for blank headings and the text layout otherwise.
                if (TextUtils.isEmpty((String) getItem(position))) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.navmenu_section_empty, null);
                    // A blank spacer is not focusable, while a titled heading is made focusable
                    // below.
                    convertView.setFocusable(false);
                    convertView.setFocusableInTouchMode(false);

                    if (theme != null) {
                        // The spacer is at least three base spacing units high, so a baseSpacing
                        // of 8 gives 24.
                        convertView.setMinimumHeight(theme.baseSpacing * 3);
                        convertView.setBackgroundColor(theme.sectionBackgroundColor);
                    }
                } else {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.navmenu_section_heading, null);

                    // The standard horizontal padding is also used as the bottom padding, and the
                    // top padding is three base spacing units.
                    int paddingIntValue = (int)context.getResources().getDimension(R.dimen.navListItemTextHorizontalPadding);
                    if (theme != null) {
                        ((TextView)convertView).setTextColor(theme.sectionTextColor);
                        convertView.setBackgroundColor(theme.sectionBackgroundColor);

                        convertView.setPadding(
                                paddingIntValue, theme.baseSpacing * 3,
                                paddingIntValue, paddingIntValue);
                    }
                    ((TextView)convertView).setText((String)getItem(position));
                    convertView.setFocusable(true);
                    convertView.setFocusableInTouchMode(true);
                }
            }
            break;
            default:
                // A position of another view type gets no view.
                Log.e(TAG, "Problem in drawer adapter - view type out of bounds");
                return null;
        }

        return (convertView);
    }
}
