package h.a.site;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The site's look, from the "theme" object of siteconfig.json: the colours of the toolbar, the
 * drawer rows and headings and the in-app browser buttons ("#RRGGBB"), the text size of the drawer
 * rows (sp) and the base spacing (dp, held here in pixels). A key that is missing or not readable
 * keeps its default. Activities that show the theme listen for a newly applied one.
 */
public class Theme {
	private static final String LOGTAG = Theme.class.getSimpleName();

	public interface ThemeChangeListener {
		/**
		 * Called on the main thread with the theme just applied.
		 */
		public void applyTheme(Theme theme);
	}

	/**
	 * Copy-on-write, so the loop in apply can remove cleared references while it walks the list,
	 * and listeners may be added from any thread.
	 */
	private static final List<WeakReference<ThemeChangeListener>> listeners = new CopyOnWriteArrayList<WeakReference<ThemeChangeListener>>();
	/**
	 * Bound to the main looper, so listeners run on the main thread whichever thread calls apply.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public String themeName = "";
	public int backgroundColor = Color.WHITE;
	public int titleTextColor = Color.BLACK;
	public int textColor = Color.BLACK;
	public int pressedTextColor = Color.GRAY;
	public int itemBackgroundColor = Color.WHITE;
	public int subtitleTextColor = Color.DKGRAY;
	public int sectionBackgroundColor = Color.LTGRAY;
	public int sectionTextColor = Color.BLACK;
	public int buttonColor = Color.BLACK;
	/**
	 * Text size of the drawer rows in sp.
	 */
	public float textSize = 16;
	/**
	 * The base spacing in pixels.
	 */
	public int baseSpacing = dpToPixels(8);

	public void parse(JsonNode themeNode) {
		// A missing or JSON-null theme keeps every default.
		if ((themeNode == null) || themeNode.isNull()) {
			return;
		}
		JsonNode nameNode = themeNode.get("themeName");
		if ((nameNode != null) && !nameNode.isNull()) {
			themeName = nameNode.asText();
		}
		backgroundColor = readColor(themeNode, "backgroundColor", backgroundColor);
		titleTextColor = readColor(themeNode, "titleTextColor", titleTextColor);
		textColor = readColor(themeNode, "textColor", textColor);
		pressedTextColor = readColor(themeNode, "pressedTextColor", pressedTextColor);
		itemBackgroundColor = readColor(themeNode, "itemBackgroundColor", itemBackgroundColor);
		subtitleTextColor = readColor(themeNode, "subtitleTextColor", subtitleTextColor);
		sectionBackgroundColor = readColor(themeNode, "sectionBackgroundColor", sectionBackgroundColor);
		sectionTextColor = readColor(themeNode, "sectionTextColor", sectionTextColor);
		buttonColor = readColor(themeNode, "buttonColor", buttonColor);
		JsonNode textSizeNode = themeNode.get("textSize");
		// Only a JSON number counts; a quoted "18" keeps the default.
		if ((textSizeNode != null) && textSizeNode.isNumber()) {
			textSize = textSizeNode.floatValue();
		}
		JsonNode spacingNode = themeNode.get("baseSpacing");
		// Given in dp: for example, 12 at density 2.0 becomes 24 pixels.
		if ((spacingNode != null) && spacingNode.isNumber()) {
			baseSpacing = dpToPixels(spacingNode.floatValue());
		}
	}

	/**
	 * Hands this theme to every listener, on the main thread.
	 */
	public void apply() {
		// The runnable holds this object, not a copy, so a parse between post and run shows in
		// what the listeners get.
		final Theme theme = this;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (WeakReference<ThemeChangeListener> reference : listeners) {
					ThemeChangeListener listener = reference.get();
					if (listener == null) {
						listeners.remove(reference);
					} else {
						listener.applyTheme(theme);
					}
				}
			}
		});
	}

	/**
	 * Adds a listener for applied themes; held weakly, so an activity is not kept alive by it, and
	 * added once however often it is passed.
	 */
	public static void addListener(ThemeChangeListener listener) {
		if (listener == null) {
			return;
		}
		for (WeakReference<ThemeChangeListener> reference : listeners) {
			// Compared by identity, so two distinct but equal listeners are both added.
			if (reference.get() == listener) {
				return;
			}
		}
		listeners.add(new WeakReference<ThemeChangeListener>(listener));
	}

	/**
	 * Sets up an activity for the site theme: one that shows it is told of every theme applied
	 * from now on.
	 */
	public static void init(Context context) {
		if (context instanceof ThemeChangeListener) {
			addListener((ThemeChangeListener) context);
		}
	}

	private static int readColor(JsonNode themeNode, String key, int defaultColor) {
		JsonNode colorNode = themeNode.get(key);
		if ((colorNode == null) || colorNode.isNull()) {
			return defaultColor;
		}
		try {
			// Color.parseColor throws IllegalArgumentException for text it cannot read, such as a
			// number read as text; the default is kept and a warning is logged.
			return Color.parseColor(colorNode.asText());
		} catch (IllegalArgumentException e) {
			Log.w(LOGTAG, "Unreadable theme color " + key + ": " + colorNode.asText());
			return defaultColor;
		}
	}

	private static int dpToPixels(float dp) {
		// Rounded to the nearest pixel: 8 dp at density 2.625 is 21.
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}
}
