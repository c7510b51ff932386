/*
 * Keeps the current site's identity, cached server hashes, menus, theme and navigation data in
 * static fields, and persists each item in a preference store named by the site ID. setBaseUrl,
 * reached through the constructor or switchApp, picks that store and clears every cached value
 * when the root URL changes. The hash setters compare the server's new hash with the cached one.
 * On a change they drop the stale saved copy and start a request (hello, menu, site config or push
 * registration) that refetches the data. The lazy getters and restoreState reload items from
 * storage, keeping a saved item only when the hash it was saved under still matches. Many branches
 * depend on KurogoSettings.usesLegacyNavigation(): when it is true the code uses the unprefixed
 * keys and siteConfigApiHash, otherwise the "Legacy"-prefixed keys and stateHash.
 */
package h.a.site;

import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import app.core.navigation.model.Menu;
import app.core.navigation.model.NavigationGroupLink;

import app.auth.HelloRequest;
import app.auth.HelloTask;
import app.auth.HttpClient;
import app.auth.MenuRequest;
import app.auth.PushRegistrationRequest;
import app.auth.SiteConfigRequest;
import app.auth.SitesRequest;
import app.kgo.url.KgoUrl;
import app.kgo.url.KgoUrlAlias;
import app.kgo.url.KgoUrlCreator;
import app.settings.KurogoSettings;
import app.util.MimeUtils;
import app.util.WebUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

import org.json.JSONObject;

/**
 * Holds on to information about the current site: home url, site name, site theme, current navigation menu, user
 * menu (if signed in). Contains methods for updating each data element, and triggers refresh of app data and UI elements
 * if API hashes sent by server indicate that data or the site itself has changed.
 */
public final class Site {
	private static final String LOGTAG = Site.class.getSimpleName();

	/**
	 * Name of the per-site preference store that getPreference, putPreference and removePreference
	 * open, so it must be set before any of them runs; setBaseUrl derives it with siteIdForUrl.
	 */
	public static volatile String siteId;
	
	/**
	 * The site's base URL without trailing slashes
	 */
	public static volatile String baseUrl;
	public static volatile String homeUrl;
	public static volatile String title = "";
	public static volatile String authority;
	public static volatile String authFailedUrl = "";
	public static volatile String siteHomeHasNavigation = null;
	/**
	 * Server-sent hashes: each setter compares its new value with the cached one and, when they
	 * differ, discards that data's saved copy and refetches. Saved menus, theme, links and
	 * home-navigation values are stored under the hash that was current when they were written.
	 */
	public static volatile String lastSiteHash;
	public static volatile String deployHash = null;
	public static volatile String stateHash = null;
	public static volatile String navigationMenuApiHash = null;
	public static volatile String userMenuApiHash = null;
	public static volatile String siteConfigApiHash = null;
	public static volatile String unreadMessageCount = null;
	public static volatile String messagingModuleId;

	/**
	 * Cached menus; the setters push them to every registered listener.
	 */
	public static volatile Menu navigationMenu = null;
	public static volatile Menu userMenu = null;
	public static volatile Theme siteTheme = null;
	/**
	 * Navigation group links by key, built by SiteConfigRequest.parseNavigationGroups from saved
	 * or fetched JSON.
	 */
	public static volatile Map<String, NavigationGroupLink> navigationGroupLinks;

	/**
	 * Receives menu updates from setNavigationMenu, setUserMenu and, once on registration, from
	 * addListener.
	 */
	public interface SiteListener {
		public void navigationMenuUpdate(Menu menu);
		public void userMenuUpdate(Menu menu);
	}

	public interface SiteTag { }
	public static final ArrayList<SiteTag> siteTags = new ArrayList<SiteTag>();
	/**
	 * Listeners stay registered until setBaseUrl clears them on an empty URL; addListener skips
	 * duplicates.
	 */
	public static final ArrayList<SiteListener> listeners = new ArrayList<SiteListener>();
	
	/**
	 * Builds no per-instance state: it runs for its side effects on the static fields, as
	 * switchApp does. A null URL returns at once and changes nothing.
	 */
	public Site(String url) throws MalformedURLException {
		if (url == null) {
			return;
		}
		setBaseUrl(url);
		String logMessage = "site constructor running " + url;
		// Reads only after setBaseUrl has set siteId, so this is the saved info of the new site,
		// not the previous one.
		String restoredSiteJSON = getPreference("SiteInfo", null);
		if (restoredSiteJSON != null) {
			try {
				JSONObject siteJSON = new JSONObject(restoredSiteJSON);
				title = siteJSON.getString("title");
				// saveSiteInfo omits homeURL when it was null, and org.json's put drops a key
				// given a null value, so the default site URL fills the gap. A missing "title"
				// makes getString throw; the catch below then leaves title and homeUrl as
				// setBaseUrl set them.
				if (siteJSON.has("homeURL")) {
					homeUrl = siteJSON.getString("homeURL");
				} else {
					Log.w(LOGTAG, "no home url in saved JSON");
					homeUrl = KurogoApplication.getDefaultSiteUrl();
				}
			} catch (Exception e) {
				Log.w(LOGTAG, "Error parsing saved site: " + e.toString());
			}
		}
	}
	
	public static boolean isCurrentSite(String url) {
		if (!TextUtils.isEmpty(homeUrl) && !TextUtils.isEmpty(url)) {
			String normalizedHomeURL = MimeUtils.stripQuery(homeUrl);
			
			String normalizedUrl = MimeUtils.stripQuery(url);
			if (normalizedUrl.equals(normalizedHomeURL)) {
				return true;
			}
			
			// Falls back to comparing path segments, which Uri returns without slashes.
			List<String> homeUrlPaths = Uri.parse(homeUrl).getPathSegments();
			List<String> urlPaths = Uri.parse(url).getPathSegments();
				
			// Requires a non-empty home path so that get(0) is valid; a site root URL with no path
			// never matches here.
			return urlPaths.size() == 1 && !homeUrlPaths.isEmpty() && urlPaths.get(0).equals(homeUrlPaths.get(0));
		}
		
		return false;
	}

	/**
	 * A null menu is logged and ignored, leaving the previous user menu and not notifying
	 * listeners.
	 */
	public static void setUserMenu(Menu menu) {
		if (menu != null) {
			userMenu = menu;
			if (!listeners.isEmpty()) {
				for (SiteListener listener : listeners) {
					if (listener != null) {
						listener.userMenuUpdate(userMenu);
					}
				}
			} else {
				Log.w(LOGTAG, "User menu data updated - no listeners");
			}
		} else {
			Log.w(LOGTAG, "null user menu data passed to site");
		}
	}

	/**
	 * Callers include the constructor, so any exception here propagates out of new Site(...) and
	 * makes switchApp return false.
	 */
	public static void setBaseUrl(String newBaseUrl) throws MalformedURLException {
		String baseUrlMessage = "Set mBaseURL to: " + (newBaseUrl == null ? "" : newBaseUrl);
		// For an empty or null URL, every cached value is wiped and all listeners are dropped
		// before the URL check below throws.
		if (TextUtils.isEmpty(newBaseUrl)) {
			siteId = null;
			baseUrl = null;
			homeUrl = null;
			deployHash = null;
			Site.stateHash = null;
			Site.siteConfigApiHash = null;
			Site.userMenuApiHash = null;
			Site.navigationMenuApiHash = null;
			Site.unreadMessageCount = null;
			Site.title = null;
			Site.navigationMenu = null;
			Site.siteTheme = null;
			Site.siteHomeHasNavigation = null;
			navigationGroupLinks = null;
			Site.userMenu = null;
			Site.authority = null;
			Site.authFailedUrl = "";
			Site.lastSiteHash = null;
			listeners.clear();
			Log.e(LOGTAG, "Empty base URL cleared site state");
		}

		// throws MalformedURLException for an invalid or empty URL
		new URL(newBaseUrl);
		// newBaseUrl is known non-null and well formed from here on.
		if (newBaseUrl != null) {
			String normalizedUrl = WebUtils.trimTrailingChars(newBaseUrl, "/");
			if (!normalizedUrl.equals(baseUrl)) {
				KurogoSettings.setRootServer(normalizedUrl);	
				baseUrl = normalizedUrl;

				// Changing siteId here redirects every later preference read and write to the new
				// site's store.
				Site.siteId = siteIdForUrl(normalizedUrl);
				
				String siteIdMessage = "Site ID has changed to: " + Site.siteId;

				// Cached data belongs to the old site; nulling it makes the lazy getters and hash
				// setters reload or refetch for the new one.
				Site.messagingModuleId = null;
				Site.stateHash = null;
				Site.deployHash = null;
				Site.siteConfigApiHash = null;
				Site.userMenuApiHash = null;
				Site.navigationMenuApiHash = null;
				Site.unreadMessageCount = null;
				Site.siteHomeHasNavigation = null;
				siteTheme = null;
				Site.userMenu = null; 
				Site.navigationMenu = null;
				Site.navigationGroupLinks = null;
				// the previous site's title, home URL and authority go too: the constructor
				// restores the new site's saved ones, and its hello sets them
				Site.title = "";
				Site.homeUrl = null;
				Site.authority = null;
				Site.authFailedUrl = "";
			}
		}
	}

	/**
	 * The site ID (the name of the site's preference store) that setBaseUrl gives a site root URL,
	 * e.g. "example.com-8080_-campus" for "http://example.com:8080/campus/"; null for no URL.
	 */
	public static String siteIdForUrl(String url) {
		// Trailing slashes are trimmed first, and any remaining ones in the path become dashes, so
		// "/a/b/" yields "_a-b".
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		Uri siteUri = Uri.parse(WebUtils.trimTrailingChars(url, "/"));
		StringBuilder builder = new StringBuilder();
		// The colon of a port becomes a dash, e.g. "example.com:8080" gives "example.com-8080".
		builder.append(MimeUtils.getHostWithPort(siteUri).replace(':','-'));
		String path = siteUri.getPath();
		if (path != null && !TextUtils.isEmpty(path)) {
			builder.append("_");
			builder.append(WebUtils.trimTrailingChars(path, "/").replace("/","-"));
		}
		return builder.toString();
	}

	public static void setDeployHash(String newDeployHash) {
		// Fires when the hash differs or when no deploy hash is cached yet, so the first call
		// always fires, even with null.
		if (deployHash == null || ((deployHash != null) && !(deployHash.equals(newDeployHash)))) {
			String logMessage = "Deploy hash has changed from " + deployHash + " to " + newDeployHash;
			deployHash = newDeployHash;

			if (KurogoSettings.usesLegacyNavigation()) {
				putPreference("LastKnownDeployHash", deployHash);
			}

			// Resets the HTTP client before the hello and sites requests below so that they run on
			// the reset client.
			HttpClient.reset(KurogoApplication.instance);

			// helloInFlight keeps a second hello from starting while one is already running.
			if (!HelloRequest.helloInFlight) {
				new HelloTask(KurogoApplication.instance.getCurrentActivity()).execute();
			}

			if (KurogoSettings.usesLegacyNavigation()) {
				new SitesRequest().execute();
			}
		}
	}

	/**
	 * A non-empty URL is replaced by the target URL of the object KgoUrlCreator builds. If
	 * creation returns null, homeUrl keeps its old value; only an empty input clears it.
	 */
	public static void setHomeUrl(String newHomeUrl) {
		if (!(TextUtils.isEmpty(newHomeUrl))) {
			final KgoUrl alias = KgoUrlCreator.INSTANCE.create(newHomeUrl);
			if (alias != null) {
				Site.homeUrl = alias.getTargetUrl();
			}
		} else {
			Site.homeUrl = null;
		}
	}

	/**
	 * In legacy-navigation mode, a null state hash is lazily restored from "LastKnownStateHash".
	 * The other mode returns only what is in memory, because setStateHash does not persist it
	 * there.
	 */
	public static String getStateHash() {
		if (KurogoSettings.usesLegacyNavigation()) {
			if (Site.stateHash == null) {
				String persistedStateHash = getPreference("LastKnownStateHash", null);
				if (persistedStateHash != null) {
					Site.stateHash = persistedStateHash;
				}
			}
		}
		return Site.stateHash;
	}

	public static void setNavigationMenuApiHash(String newNavigationMenuApiHash) {
		if (KurogoSettings.usesLegacyNavigation()) {
			if ((Site.navigationMenuApiHash == null) || ((Site.navigationMenuApiHash != null) && !(Site.navigationMenuApiHash.equals(newNavigationMenuApiHash)))) {
				String logMessage = "Navigation Menu API Hash has changed from '" + Site.navigationMenuApiHash + "' to '" + newNavigationMenuApiHash + "'";
				Site.navigationMenuApiHash = newNavigationMenuApiHash;
				// The saved menu is removed only when a menu is loaded in memory; the new
				// MenuRequest is expected to supply the replacement.
				if (Site.navigationMenu != null) {
					removePreference("NavigationMenu");
				}
				new MenuRequest("navigation").execute();
			}
		}
	}

	/**
	 * A null hash is ignored. Otherwise a change is persisted first, so the theme, home-navigation
	 * value and group links saved afterwards are stored under the new hash.
	 */
	public static void setSiteConfigApiHash(String newSiteConfigApiHash) {
		if (KurogoSettings.usesLegacyNavigation()) {
			if (newSiteConfigApiHash != null) {
				if ((Site.siteConfigApiHash == null) || ((Site.siteConfigApiHash != null) && !(newSiteConfigApiHash.equals(Site.siteConfigApiHash)))) {
					String logMessage = "Site Config API State Hash has changed from '" + Site.siteConfigApiHash + "' to '" + newSiteConfigApiHash + "'";
					Site.siteConfigApiHash = newSiteConfigApiHash;
					putPreference("LastKnownSiteConfigAPIHash", Site.siteConfigApiHash);
					// Drops saved values that were written under the old hash before
					// SiteConfigRequest fetches fresh ones.
					if (Site.siteTheme != null) {
						removePreference("SiteTheme");
					}
					if (Site.siteHomeHasNavigation != null) {
						removePreference("LastKnownSiteHomeHasNavigation");
					}
					new SiteConfigRequest().execute();
				}
			}
		}
	}

	/**
	 * In legacy-navigation mode, a missing menu or hash triggers a reload from "UserMenu", saved
	 * as a one-field object {hash: menu}. Only the first field is read. An empty object makes
	 * iter.next() throw NoSuchElementException, which the catch below logs, leaving userMenu
	 * unchanged.
	 */
	public static Menu getUserMenu() {
		if (KurogoSettings.usesLegacyNavigation()) {
			if ((Site.userMenuApiHash == null) || Site.userMenu == null) {
				String menuJson = getPreference("UserMenu", null);
				if (menuJson != null) {
					Menu loadedMenu = null;
					try {
						JsonFactory jsonFactory = new JsonFactory();
						jsonFactory.setCodec(new ObjectMapper(jsonFactory));
						JsonParser jp = jsonFactory.createParser(menuJson);
						JsonNode menuRoot = jp.readValueAsTree();
						if ((menuRoot != null) && !menuRoot.isNull()) {
							Iterator<String> iter = menuRoot.fieldNames();
							String apiHash = iter.next();
							if (apiHash != null) {
								JsonNode menuNode = menuRoot.get(apiHash);
								if ((menuNode != null) && !menuNode.isNull()) {
									loadedMenu = Menu.fromJson(menuNode);
									// Hash and menu are set together, and only when Menu.fromJson
									// returns a menu, so a parse that yields null keeps the
									// previous pair.
									if (loadedMenu != null) {
										Site.userMenuApiHash = apiHash;
										Site.userMenu = loadedMenu;
									}
								}
							}
						}
					} catch (Exception e) {
						Log.e(LOGTAG, "Error loading user menu data from persistent storage: " + e.toString() + " | " + Arrays.toString(e.getStackTrace()));
					}
				}
			}
		}
		return Site.userMenu;
	}

	/**
	 * Forgets the saved root server in the app-wide preferences, then switches to the configured
	 * default site URL.
	 */
	public static void resetToDefaultSite() {
		final SharedPreferences settings = KurogoSettings.getAppPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.remove("LastRootServer");
			editor.apply();
		}

		/*
		 * change our starting point to default base url from app config
		 */
		final KgoUrlAlias alias = KgoUrlCreator.INSTANCE.create(KurogoApplication.getDefaultSiteUrl());
		// switchApp's boolean result is not used here; a null alias leaves the current site in
		// place.
		if (alias != null) {
			switchApp(alias);
		}
	}

	/**
	 * Only non-negative integers are accepted: "abc" stays at -1 after the parse failure and "-2"
	 * is negative, so both are dropped. A value equal to the cached string, e.g. "3" after "3",
	 * changes nothing.
	 */
	public static void setUnreadMessageCount(String updatedUnreadMessageCount) {
		if (KurogoSettings.usesLegacyNavigation()) {
			if ((updatedUnreadMessageCount != null) && !(updatedUnreadMessageCount.isEmpty())) {
				int unreadCount = -1;
				try {
					unreadCount = Integer.parseInt(updatedUnreadMessageCount);
				} catch(Exception e) {
					String logMessage = "Exception in setUnreadMessageCount: " + e;
				}
				if (unreadCount >= 0) {
					if (!(updatedUnreadMessageCount.equals(Site.unreadMessageCount))) {
						String logMessage = "Unread message count change (" + Site.unreadMessageCount + " to " + updatedUnreadMessageCount + ") triggering User Menu update";
						// The user menu is refetched when the count changes, and the new count is
						// then cached and persisted.
						new MenuRequest("user").execute();
						Site.unreadMessageCount = updatedUnreadMessageCount;
						putPreference("LastKnownUnreadMessageCount", Site.unreadMessageCount);
					}
				}
			}
		}
	}

	/**
	 * Written to the current siteId's store, so the constructor can restore title and home URL
	 * when the site is opened again. Nulls are dropped by org.json, so absent keys mean null.
	 */
	public static void saveSiteInfo() {
		try {
			JSONObject siteInfo = new JSONObject();
			siteInfo.put("baseURL", baseUrl);
			siteInfo.put("title", title);
			siteInfo.put("homeURL", homeUrl);
			siteInfo.put("authority", authority);
			siteInfo.put("authfailedURL", authFailedUrl);
			if (deployHash != null) {
				siteInfo.put("deployHash", deployHash);
			}
			putPreference("SiteInfo", siteInfo.toString());
		} catch (Exception e) {
			Log.w(LOGTAG, "Error saving site info: " + e.getMessage());
		}
	}
		
	/**
	 * Shows the shared static base URL, so all instances print the same prefix.
	 */
	@Override
	public String toString() {
		String base = (baseUrl!=null ? baseUrl : "NO BASE URL");
		return base + " (" + super.toString() + ")";
	}
	
	/**
	 * Reads {hash: value} from the mode's key. The value is kept only when its hash matches the
	 * current siteConfigApiHash (legacy navigation) or stateHash (otherwise), or when that current
	 * hash is still null. On a match, a ModuleActivity in front refreshes its fragment. A mismatch
	 * leaves the field null without removing the stored entry.
	 */
	public static String getSiteHomeHasNavigation() {
		if (Site.siteHomeHasNavigation == null) {
			try {
				JsonFactory jsonFactory = new JsonFactory();
				jsonFactory.setCodec(new ObjectMapper(jsonFactory));

				String sitePropertyJson;
				if (KurogoSettings.usesLegacyNavigation()) {
					sitePropertyJson = getPreference("LastKnownSiteHomeHasNavigation", null);
				} else {
					sitePropertyJson = getPreference("LastKnownLegacySiteHomeHasNavigation", null);
				}
				if (sitePropertyJson != null) {
					JsonParser jp = jsonFactory.createParser(sitePropertyJson);
					JsonNode sitePropertyRoot = jp.readValueAsTree();
					if ((sitePropertyRoot != null) && !sitePropertyRoot.isNull()) {
						Iterator<String> iter = sitePropertyRoot.fieldNames();
						String apiHash = iter.next();
						if (apiHash != null) {
							JsonNode sitePropertyNode = sitePropertyRoot.get(apiHash);
							if ((sitePropertyNode != null) && !sitePropertyNode.isNull()) {
								if (KurogoSettings.usesLegacyNavigation()) {
									if ((Site.siteConfigApiHash == null) ||
										((Site.siteConfigApiHash != null) && Site.siteConfigApiHash.equals(apiHash))) {
										Site.siteHomeHasNavigation = sitePropertyNode.asText();
										String logMessage = "Successfully restored SiteHomeHasNavigation " +
												"from persistent storage, value: " + Site.siteHomeHasNavigation;

										if (KurogoApplication.instance.getCurrentActivity() instanceof ModuleActivity) {
											((ModuleActivity) KurogoApplication.instance.getCurrentActivity()).refreshCurrentFragment();
										}

									}
								} else {
									if ((Site.stateHash == null) ||
											((Site.stateHash != null) && Site.stateHash.equals(apiHash))) {
										Site.siteHomeHasNavigation = sitePropertyNode.asText();
										String logMessage = "Successfully restored SiteHomeHasNavigation " +
												"from persistent storage, value: " + Site.siteHomeHasNavigation;

										if (KurogoApplication.instance.getCurrentActivity() instanceof ModuleActivity) {
											((ModuleActivity) KurogoApplication.instance.getCurrentActivity()).refreshCurrentFragment();
										}

									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				Log.e(LOGTAG, "Error loading SiteHomeHasNavigation from persistent storage: " + e.toString() + " | " + Arrays.toString(e.getStackTrace()));
			}
		}

		return Site.siteHomeHasNavigation;
	}

	/**
	 * A null ID is ignored; a new ID is cached and persisted under "MessagingModuleId".
	 */
	public static void setMessagingModuleId(String updatedMessagingModuleId) {
		if ((updatedMessagingModuleId != null)) {
			if ((Site.messagingModuleId == null) ||
					((Site.messagingModuleId != null) && !(updatedMessagingModuleId.equals(Site.messagingModuleId)))) {
				String logMessage = "Messaging Module ID has changed from '" + Site.messagingModuleId + "' to '" + updatedMessagingModuleId + "'";
				Site.messagingModuleId = updatedMessagingModuleId;
				putPreference("MessagingModuleId", Site.messagingModuleId);
			}
		}
	}

	/**
	 * Wraps the theme JSON as {hash: theme} under the mode's current hash. With no hash available,
	 * nothing is saved, because getSiteTheme could not validate an entry without one.
	 */
	public static void saveSiteTheme(JsonNode themeNode) {
		if ((themeNode != null) && !themeNode.isNull()) {
			try {
				JsonFactory jsonFactory = new JsonFactory();
				ObjectMapper objectMapper = new ObjectMapper(jsonFactory);
				ObjectNode rootNode = objectMapper.createObjectNode();
				if (KurogoSettings.usesLegacyNavigation()) {
					if (getSiteConfigApiHash() != null) {
						rootNode.set(getSiteConfigApiHash(), themeNode);
						putPreference("SiteTheme", rootNode.toString());
					}
				} else {
					if (getStateHash() != null) {
						rootNode.set(getStateHash(), themeNode);
						putPreference("LegacySiteTheme", rootNode.toString());
					}
				}
			} catch (Exception e) {
				Log.e(LOGTAG, "Error saving theme data: " + e.toString());
			}
		}
	}

	/**
	 * Any change is cached. In legacy-navigation mode it is also persisted and starts push
	 * registration; in the other mode it starts a hello instead. Both requests are skipped while a
	 * hello is in flight.
	 */
	public static void setStateHash(String newStateHash) {
		if ((Site.stateHash == null) || ((Site.stateHash != null) && !(Site.stateHash.equals(newStateHash)))) {
			if (KurogoSettings.usesLegacyNavigation()) {
				String logMessage = "State hash has changed from " + Site.stateHash + " to " + newStateHash;
				Site.stateHash = newStateHash;
				putPreference("LastKnownStateHash", Site.stateHash);
				if (!HelloRequest.helloInFlight) {
					new PushRegistrationRequest(KurogoApplication.instance, "register").execute();
				}
			} else {
				String logMessage = "Legacy State hash has changed from " + Site.stateHash + " to " + newStateHash;
				Site.stateHash = newStateHash;
				if (!HelloRequest.helloInFlight) {
					new HelloTask(KurogoApplication.instance.getCurrentActivity()).execute();
				}
			}
		}
	}

	/**
	 * The target URL loses its query and trailing slashes, or the default site URL is used when
	 * there is none. Constructing Site switches the base URL and restores saved info; saveSiteInfo
	 * writes the result back. Returns false if either step throws, e.g. on a malformed URL.
	 */
	public static boolean switchApp(KgoUrlAlias alias) {
		String url = null;
		if (alias.getTargetUrl() != null) {
            url = WebUtils.trimTrailingChars(MimeUtils.stripQuery(alias.getTargetUrl()), "/");
		} else {
			url = KurogoApplication.getDefaultSiteUrl();
		}
        String switchMessage = "Switching app URL to: " + url;
		try {
			new Site(url);
			saveSiteInfo();
			return true;
		} catch (Exception e) {
			String logMessage = "Exception switching apps: " + e;
		}
		return false;
	}

	/**
	 * Restores the theme from the mode's key when none is cached. The stored hash must match the
	 * current siteConfigApiHash or stateHash, or that hash must be null. A mismatch deletes the
	 * stored theme; a match parses it, caches it, re-saves it under the current hash and applies
	 * it.
	 */
	public static Theme getSiteTheme() {
		if (Site.siteTheme == null) {
			if (KurogoSettings.usesLegacyNavigation()) {
				String themeJsonString = getPreference("SiteTheme", null);
				if (themeJsonString != null) {
					try {
						Theme theme = new Theme();
						JsonFactory jsonFactory = new JsonFactory();
						jsonFactory.setCodec(new ObjectMapper(jsonFactory));
						JsonParser jp = jsonFactory.createParser(themeJsonString);
						JsonNode themeRoot = jp.readValueAsTree();
						if ((themeRoot != null) && !themeRoot.isNull()) {
							Iterator<String> iterator = themeRoot.fieldNames();
							String themeApiHash = iterator.next();
							// Example: stored {"h1": {...}} with siteConfigApiHash "h2" deletes
							// the entry; with "h1" or null it is loaded.
							if ((themeApiHash != null) && ((siteConfigApiHash == null) || ((siteConfigApiHash != null) && siteConfigApiHash.equals(themeApiHash)))) {
								JsonNode themeNode = themeRoot.get(themeApiHash);
								if ((themeNode != null) && !themeNode.isNull()) {
									theme.parse(themeNode);
									Site.siteTheme = theme;
									// Re-saving stores the theme under the hash
									// getSiteConfigApiHash returns now, which may have been lazily
									// loaded inside that call.
									saveSiteTheme(themeNode);
									theme.apply();
								}
							} else {
								removePreference("SiteTheme");
							}
						}
					} catch (Exception e) {
						Log.e(LOGTAG, "Error loading theme data from persistent storage: " + e.toString() + " | " + Arrays.toString(e.getStackTrace()));
					}
				}
			} else {
				String themeJsonString = getPreference("LegacySiteTheme", null);
				if (themeJsonString != null) {
					try {
						Theme theme = new Theme();
						JsonFactory jsonFactory = new JsonFactory();
						jsonFactory.setCodec(new ObjectMapper(jsonFactory));
						JsonParser jp = jsonFactory.createParser(themeJsonString);
						JsonNode themeRoot = jp.readValueAsTree();
						if ((themeRoot != null) && !themeRoot.isNull()) {
							Iterator<String> iterator = themeRoot.fieldNames();
							String themeApiHash = iterator.next();
							if ((themeApiHash != null) && ((stateHash == null) || ((stateHash != null) && stateHash.equals(themeApiHash)))) {
								JsonNode themeNode = themeRoot.get(themeApiHash);
								if ((themeNode != null) && !themeNode.isNull()) {
									theme.parse(themeNode);
									Site.siteTheme = theme;
									saveSiteTheme(themeNode);
									theme.apply();
								}
							} else {
								removePreference("LegacySiteTheme");
							}
						}
					} catch (Exception e) {
						Log.e(LOGTAG, "Error loading theme data from persistent storage: " + e.toString() + " | " + Arrays.toString(e.getStackTrace()));
					}
				}
			}
		}
		return Site.siteTheme;
	}
	
	/**
	 * Order matters in legacy-navigation mode: the site config hash is restored before the theme,
	 * home-navigation value and group links, because their loaders compare stored hashes against
	 * it. A non-null field is skipped, so values already in memory are kept.
	 */
	public static void restoreState() {
		if (KurogoSettings.usesLegacyNavigation()) {
			if (Site.deployHash == null) {
				if (KurogoSettings.usesLegacyNavigation()) {
					if (Site.deployHash == null) {
						String deployHash = getPreference("LastKnownDeployHash", null);
						if (deployHash != null) {
							Site.deployHash = deployHash;
						}
					}
				}
				if (Site.deployHash != null) {
					String logMessage = "Restored Deploy Hash to: " + Site.deployHash;
				}
			}

			if (Site.stateHash == null) {
				getStateHash();
				if (Site.stateHash != null) {
					String logMessage = "Restored State Hash to: " + Site.stateHash;
				}
			}

			// These three restores run only when the config hash was still null on entry.
			if (Site.siteConfigApiHash == null) {
				getSiteConfigApiHash();
				getSiteTheme();
				getSiteHomeHasNavigation();
				getNavigationGroupLinks();
				if (Site.siteConfigApiHash != null) {
					String logMessage = "Restored Site Config API Hash to: " + Site.siteConfigApiHash;
				}
			}

			if (Site.navigationMenu == null) {
				getNavigationMenu();
				if (Site.navigationMenuApiHash != null) {
					if (Site.navigationMenu != null) {
						String logMessage = "Restored Navigation Menu API Hash to: " + Site.navigationMenuApiHash;
					}
				}
			}

			if (Site.userMenu == null) {
				getUserMenu();
				if (Site.userMenuApiHash != null) {
					if (Site.userMenu != null) {
						String logMessage = "Restored User Menu API Hash to: " + Site.userMenuApiHash;
					}
				}
			}

			if (Site.unreadMessageCount == null) {
				getUnreadMessageCount();
				if (Site.unreadMessageCount != null) {
					String logMessage = "Restored Unread Message Count to: " + Site.unreadMessageCount;
				}
			}

			if (Site.messagingModuleId == null) {
				getMessagingModuleId();
				if (Site.messagingModuleId != null) {
					String logMessage = "Restored Messaging Module Id to: " + Site.messagingModuleId;
				}
			}
		} else {
			// In the other mode, only theme, home-navigation value and links are restored, each
			// validated against stateHash.
			if (Site.siteTheme == null) {
				getSiteTheme();
			}

			if (Site.siteHomeHasNavigation == null) {
				getSiteHomeHasNavigation();
			}

			if (Site.navigationGroupLinks == null) {
				getNavigationGroupLinks();
			}
		}
	}

	/**
	 * Returns -1 when the count is unknown, unparseable, or when not in legacy-navigation mode;
	 * otherwise it returns the cached or persisted count.
	 */
	public static int getUnreadMessageCount() {
		if (KurogoSettings.usesLegacyNavigation()) {
			if ((Site.unreadMessageCount == null)) {
				String messageCount = getPreference("LastKnownUnreadMessageCount", null);
				if (messageCount != null) {
					Site.unreadMessageCount = messageCount;
				}
			}
			if (Site.unreadMessageCount != null) {
				try {
					return Integer.parseInt(Site.unreadMessageCount);
				} catch(Exception e) {
					String logMessage = "Exception in setUnreadMessageCount: " + e;
				}
			}
			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * Works like setNavigationMenuApiHash, but for the user menu and its "UserMenu" entry.
	 */
	public static void setUserMenuApiHash(String newUserMenuApiHash) {
		if (KurogoSettings.usesLegacyNavigation()) {
			if ((Site.userMenuApiHash == null) || ((Site.userMenuApiHash != null) && !(Site.userMenuApiHash.equals(newUserMenuApiHash)))) {
				String logMessage = "User Menu API Hash has changed from '" + Site.userMenuApiHash + "' to '" + newUserMenuApiHash + "'";
				Site.userMenuApiHash = newUserMenuApiHash;
				if (Site.userMenu != null) {
					removePreference("UserMenu");
				}
				new MenuRequest("user").execute();
			}
		}
	}

	/**
	 * Unlike most getters, this one is not gated by the navigation mode: it always falls back to
	 * "LastKnownSiteConfigAPIHash".
	 */
	public static String getSiteConfigApiHash() {
		if (Site.siteConfigApiHash == null) {
			String persistedSiteConfigApiHash = getPreference("LastKnownSiteConfigAPIHash", null);
			if (persistedSiteConfigApiHash != null) {
				Site.siteConfigApiHash = persistedSiteConfigApiHash;
			}
		}
		return Site.siteConfigApiHash;
	}

	/*
	 * adds a listener to the site for navigation and user menu updates
	 */

	public static void addListener(SiteListener listener) {
		// New listeners get the current menus at once (possibly null, and loaded lazily from
		// storage), so they need not wait for the next update.
		if ((listener != null) && !listeners.contains(listener)) {
			listeners.add(listener);
			listener.navigationMenuUpdate(getNavigationMenu());
			listener.userMenuUpdate(getUserMenu());
		}
	}

	/*
	 * Notifies listeners of site navigation updates
	 */

	public static void setNavigationMenu(Menu menu) {
		// A null menu is logged and ignored, keeping the previous menu without notifying
		// listeners.
		if (menu != null) {
			Site.navigationMenu = menu;
			if (!listeners.isEmpty()) {
				for (SiteListener listener : listeners) {
					if (listener != null) {
						listener.navigationMenuUpdate(Site.navigationMenu);
					}
				}
			} else {
				Log.w(LOGTAG, "Navigation menu data updated - no listeners");
			}
		} else {
			Log.w(LOGTAG, "null navigation menu data passed to site");
		}
	}

	/**
	 * A null value or an unchanged one does nothing. A new value is cached, saved as {hash: value}
	 * under the mode's current hash, and the front ModuleActivity refreshes its fragment.
	 */
	public static void setSiteHomeHasNavigation(String updatedSiteHomeHasNavigation) {
		if ((updatedSiteHomeHasNavigation != null)) {
			if ((Site.siteHomeHasNavigation == null) ||
					((Site.siteHomeHasNavigation != null) && !(updatedSiteHomeHasNavigation.equals(Site.siteHomeHasNavigation)))) {
				String logMessage = "SiteHasHomeNavigation has changed from '" + Site.siteHomeHasNavigation + "' to '" + updatedSiteHomeHasNavigation + "'";
				Site.siteHomeHasNavigation = updatedSiteHomeHasNavigation;
				try {
					JsonFactory jsonFactory = new JsonFactory();
					ObjectMapper objectMapper = new ObjectMapper(jsonFactory);
					ObjectNode rootNode = objectMapper.createObjectNode();
					if (KurogoSettings.usesLegacyNavigation()) {
						rootNode.put(getSiteConfigApiHash(), Site.siteHomeHasNavigation);
						putPreference("LastKnownSiteHomeHasNavigation", rootNode.toString());
					} else {
						rootNode.put(getStateHash(), Site.siteHomeHasNavigation);
						putPreference("LastKnownLegacySiteHomeHasNavigation", rootNode.toString());
					}
				} catch (Exception e) {
					Log.e(LOGTAG, "Error saving SiteHomeHasNavigation: " + e.toString());
				}

				if (KurogoApplication.instance.getCurrentActivity() instanceof ModuleActivity) {
					((ModuleActivity) KurogoApplication.instance.getCurrentActivity()).refreshCurrentFragment();
				}

			}
		}
	}

	/**
	 * Follows the same restore rules as getSiteTheme: a matching or not-yet-known hash loads the
	 * links, and a mismatching one deletes the stored entry.
	 */
	public static Map<String, NavigationGroupLink> getNavigationGroupLinks() {
		if (Site.navigationGroupLinks == null) {
			if (KurogoSettings.usesLegacyNavigation()) {
				String linksJsonString = getPreference("NavigationGroupLinks", null);
				if (linksJsonString != null) {
					try {
						JsonFactory jsonFactory = new JsonFactory();
						jsonFactory.setCodec(new ObjectMapper(jsonFactory));
						JsonParser jp = jsonFactory.createParser(linksJsonString);
						JsonNode linksRoot = jp.readValueAsTree();
						if ((linksRoot != null) && !linksRoot.isNull()) {
							Iterator<String> iterator = linksRoot.fieldNames();
							String linksApiHash = iterator.next();
							if ((linksApiHash != null) && ((siteConfigApiHash == null) || ((siteConfigApiHash != null) && siteConfigApiHash.equals(linksApiHash)))) {
								JsonNode linksNode = linksRoot.get(linksApiHash);
								if ((linksNode != null) && !linksNode.isNull()) {
									// The links are assigned even if the parser yields null, so a
									// later call retries the load.
									Site.navigationGroupLinks = SiteConfigRequest.parseNavigationGroups(linksNode);
									String logMessage = "Successfully restored navigation group links with " + navigationGroupLinks.size() + " items in KurogoSite";
								}
							} else {
								removePreference("NavigationGroupLinks");
							}
						}
					} catch (Exception e) {
						Log.e(LOGTAG, "Error loading navigation group links from persistent storage: " + e.toString() + " | " + Arrays.toString(e.getStackTrace()));
					}
				}
			} else {
				String linksJsonString = getPreference("LegacyNavigationGroupLinks", null);
				if (linksJsonString != null) {
					try {
						JsonFactory jsonFactory = new JsonFactory();
						jsonFactory.setCodec(new ObjectMapper(jsonFactory));
						JsonParser jp = jsonFactory.createParser(linksJsonString);
						JsonNode linksRoot = jp.readValueAsTree();
						if ((linksRoot != null) && !linksRoot.isNull()) {
							Iterator<String> iterator = linksRoot.fieldNames();
							String linksApiHash = iterator.next();
							if ((linksApiHash != null) && ((stateHash == null) || ((stateHash != null) && stateHash.equals(linksApiHash)))) {
								JsonNode linksNode = linksRoot.get(linksApiHash);
								if ((linksNode != null) && !linksNode.isNull()) {
									Site.navigationGroupLinks = SiteConfigRequest.parseNavigationGroups(linksNode);
									String logMessage = "Successfully restored legacy navigation group links with " + navigationGroupLinks.size() + " items in KurogoSite";
								}
							} else {
								removePreference("LegacyNavigationGroupLinks");
							}
						}
					} catch (Exception e) {
						Log.e(LOGTAG, "Error loading legacy navigation group links from persistent storage: " + e.toString() + " | " + Arrays.toString(e.getStackTrace()));
					}
				}
			}
		}
		return Site.navigationGroupLinks;
	}

	/**
	 * Sets only the in-memory theme; persisting goes through saveSiteTheme and applying it through
	 * Theme.apply.
	 */
	public static void setSiteTheme(Theme updatedSiteTheme) {
		KurogoSettings.usesLegacyNavigation();

		Site.siteTheme = updatedSiteTheme;
	}

	/**
	 * Mirrors saveSiteTheme: the links are stored as {hash: links} and skipped when no hash is
	 * known.
	 */
	public static void saveNavigationGroupLinks(JsonNode navigationGroupLinksNode) {
		if ((navigationGroupLinksNode != null) && !navigationGroupLinksNode.isNull()) {
			try {
				JsonFactory jsonFactory = new JsonFactory();
				ObjectMapper objectMapper = new ObjectMapper(jsonFactory);
				ObjectNode rootNode = objectMapper.createObjectNode();
				if (KurogoSettings.usesLegacyNavigation()) {
					if (getSiteConfigApiHash() != null) {
						rootNode.set(getSiteConfigApiHash(), navigationGroupLinksNode);
						putPreference("NavigationGroupLinks", rootNode.toString());
					}
				} else {
					if (getStateHash() != null) {
						rootNode.set(getStateHash(), navigationGroupLinksNode);
						putPreference("LegacyNavigationGroupLinks", rootNode.toString());
					}
				}
			} catch (Exception e) {
				Log.e(LOGTAG, "Error saving navigation group links: " + e.toString());
			}
		}
	}

	/**
	 * The map must be non-null: its size is read before it is stored. The method only assigns the
	 * field and does not persist it.
	 */
	public static void setNavigationGroupLinks(Map<String, NavigationGroupLink> updatedNavigationGroupLinks) {
	    if (KurogoSettings.usesLegacyNavigation()) {
            String logMessage = "Set navigation group links with " + updatedNavigationGroupLinks.size() + " items in KurogoSite";
        } else {
            String logMessage = "Set legacy navigation group links with " + updatedNavigationGroupLinks.size() + " items in KurogoSite";
        }
		Site.navigationGroupLinks = updatedNavigationGroupLinks;
	}

    /**
     * Returns defaultValue when the store for siteId is unavailable.
     */
    public static String getPreference(String key, String defaultValue) {
		String value = defaultValue;
		SharedPreferences settings = KurogoSettings.getSitePrefs(siteId);
		if (settings != null) {
			value = settings.getString(key, defaultValue);
		}
		return value;
	}

	public static String getMessagingModuleId() {
		if ((Site.messagingModuleId == null)) {
			String persistedMessagingModuleId = getPreference("MessagingModuleId", null);
			if (persistedMessagingModuleId != null) {
				Site.messagingModuleId = persistedMessagingModuleId;
			}
		}
		return Site.messagingModuleId;
	}

	/**
	 * Follows the same {hash: menu} loading as getUserMenu, except that the hash and menu are
	 * assigned even when Menu.fromJson returns null.
	 */
	public static Menu getNavigationMenu() {
		if (KurogoSettings.usesLegacyNavigation()) {
			if ((Site.navigationMenuApiHash == null) || Site.navigationMenu == null) {
				String menuJson = getPreference("NavigationMenu", null);
				if (menuJson != null) {
					Menu loadedMenu = null;
					try {
						JsonFactory jsonFactory = new JsonFactory();
						jsonFactory.setCodec(new ObjectMapper(jsonFactory));
						JsonParser jp = jsonFactory.createParser(menuJson);
						JsonNode menuRoot = jp.readValueAsTree();
						if ((menuRoot != null) && !menuRoot.isNull()) {
							Iterator<String> iter = menuRoot.fieldNames();
							String apiHash = iter.next();
							if (apiHash != null) {
								JsonNode menuNode = menuRoot.get(apiHash);
								if ((menuNode != null) && !menuNode.isNull()) {
									loadedMenu = Menu.fromJson(menuNode);
									Site.navigationMenuApiHash = apiHash;
									Site.navigationMenu = loadedMenu;
								}
							}
						}
					} catch (Exception e) {
						Log.e(LOGTAG, "Error loading navigation menu data from persistent storage: " + e.toString() + " | " + Arrays.toString(e.getStackTrace()));
					}
				}
			}
		}
		return Site.navigationMenu;
	}

    /**
     * apply() updates the in-memory store at once and writes to disk in the background. If the
     * store for siteId is unavailable, the value is silently dropped.
     */
    public static void putPreference(String key, String value) {
		SharedPreferences settings = KurogoSettings.getSitePrefs(siteId);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(key, value);
			editor.apply();
			String logMessage = "Saved to persistent storage for site ID: " + siteId + " | Key: " + key + " | Value: " + value;
		}
	}

	/**
	 * Removal is likewise asynchronous via apply() and does nothing when the store is unavailable.
	 */
	public static void removePreference(String key) {
		SharedPreferences settings = KurogoSettings.getSitePrefs(siteId);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.remove(key);
			editor.apply();
			String logMessage = "Removed preference '" + key + "' from persistent storage for site ID: " + siteId;
		}
	}
}
