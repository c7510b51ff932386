/*
 * Keeps app-wide settings in static fields, backed by SharedPreferences files whose names start
 * with the package name: one global file, one per app ID and one per site ID. Most getters load a
 * value from preferences on first use and cache it in a volatile field, and the setters update the
 * field and persist it. The app ID is derived from the app URL, so the app-level file in use
 * depends on getAppUrl. Values read and written by loadAppString and saveAppString therefore
 * follow whichever app URL is current.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import app.R;

import app.util.MimeUtils;
import app.util.WebUtils;

import welbemex.kurogo.application.KurogoApplication;

import org.json.JSONObject;

/**
 * Hold and share basic values across the app
 */
public class KurogoSettings {

    /**
     * Cached values, where null means not yet loaded; the getters fill them from preferences, or
     * compute them, on first call.
     */
    public static volatile String appUrl;
    public static volatile String lastRootServer;
    public static volatile String userAgent;
    public static volatile String packageName;
    public static volatile String useLegacyNavigation;
    public static volatile String appVersion;
    public static volatile String supportsExternalLinkAnalytics;
    public static volatile String siteIdsJson;

    /**
     * Set once, on the first getUserAgent call, to small or large.
     */
    public static String deviceSize;

    public static String loadAppString(String key, String defaultValue) {
        // Opens the file for the current app ID, so which file is read changes when the app URL,
        // and with it the ID, changes.
        String name = getPackageName() + ".AppPrefs." + getAppId();
        SharedPreferences prefs = KurogoApplication.instance.getSharedPreferences(name, Context.MODE_PRIVATE);

        if (prefs != null) {
            String loaded = prefs.getString(key, defaultValue);
            String message = "Load from persistent app-wide storage: | Key: " + key + " | Value: " + loaded;

            return loaded;
        }
        return defaultValue;
    }

    public static void saveAppString(String key, String value) {
        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString(key, value);
            prefsEditor.apply();

            String message = "Saved to persistent app-wide storage: | Key: " + key + " | Value: " + value;
        }
    }

    /**
     * Reading with a null default and then testing for null still returns defaultValue for a
     * missing key.
     */
    public static String loadGlobalString(String key, String defaultValue) {
        SharedPreferences prefs = getGlobalPrefs();

        if (prefs != null) {
            String loaded = prefs.getString(key, null);
            if (loaded != null) {
                String message = "Load from persistent global storage: | Key: " + key + " | Value: " + loaded;
                return loaded;
            }
        }
        return defaultValue;
    }

    /**
     * apply writes to disk in the background but updates the in-memory preferences at once, so a
     * following loadGlobalString sees the value.
     */
    public static void saveGlobalString(String key, String value) {
        SharedPreferences prefs = getGlobalPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString(key, value);
            prefsEditor.apply();

            String message = "Saved to persistent global storage: | Key: " + key + " | Value: " + value;
        }
    }

    public static boolean loadGlobalBoolean(String key, boolean defaultValue) {
        SharedPreferences prefs = getGlobalPrefs();

        if (prefs != null) {
            boolean loaded = prefs.getBoolean(key, defaultValue);
            String message = "Load from persistent global storage: | Key: " + key + " | Value: " + loaded;
            return loaded;
        }
        return defaultValue;
    }

    public static void saveGlobalBoolean(String key, boolean value) {
        SharedPreferences prefs = getGlobalPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean(key, value);
            prefsEditor.apply();

            String message = "Saved to persistent global storage: | Key: " + key + " | Value: " + value;
        }
    }

    public static String getUserAgent() {
        // Built once and cached; later changes to the version or device size aren't reflected in
        // it.
        if (userAgent == null) {
            StringBuilder sb = new StringBuilder();
            KurogoApplication app = KurogoApplication.instance;
            // Only the first call sets deviceSize, and only large switches the device type text
            // below to the tablet form.
            if (deviceSize == null) {
                // A large or extra large screen layout size marks a tablet
                DeviceType type = (app.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE ? DeviceType.TABLET : DeviceType.HANDSET;
                switch (type) {
                    case HANDSET:
                        deviceSize = "small";
                        break;
                    case TABLET:
                        deviceSize = "large";
                        break;
                }
            }
            String deviceType = "Kurogo Android";
            if ("large".equals(deviceSize)) {
                deviceType = "Kurogo Android Tablet";
            }

            String appVersionNum;
            PackageManager pm = KurogoApplication.instance.getPackageManager();
            try {
                appVersionNum = pm.getPackageInfo(KurogoApplication.instance.getPackageName(), 0).versionName;

            } catch (PackageManager.NameNotFoundException e) {
                // A failed package lookup leaves the version as Unknown instead of aborting the
                // whole string.
                appVersionNum = "Unknown";
            }

            // Layout: the base user agent, a fixed framework version with the device type in
            // parentheses, the Android release, the app's versionName, and the package name in
            // parentheses.
            sb.append(app.getBaseUserAgent())
                    .append(" KurogoVersion/").append("2.11").append(" (").append(deviceType).append(")")
                    .append(" KurogoOSVersion/").append(Build.VERSION.RELEASE)
                    .append(" KurogoAppVersion/").append(appVersionNum)
                    .append(" (").append(KurogoSettings.getPackageName()).append(")");

            userAgent = sb.toString();
        }
        return userAgent;
    }

    /**
     * Returns null when no app ID can be derived, so callers such as saveAppString and
     * SitesRequest check for null before writing.
     */
    public static SharedPreferences getAppPrefs() {
        if (getAppId() != null) {
            String key = getPackageName() + ".AppPrefs." + getAppId();
            return KurogoApplication.instance.getSharedPreferences(key, Context.MODE_PRIVATE);
        }
        return null;
    }

    public static SharedPreferences getGlobalPrefs() {
        String key = getPackageName() + ".GlobalPrefs";
        return KurogoApplication.instance.getSharedPreferences(key, Context.MODE_PRIVATE);
    }

    /**
     * One file per site ID, with the ID appended exactly as given.
     */
    public static SharedPreferences getSitePrefs(String siteId) {
        String key = getPackageName() + ".SitePrefs." + siteId;
        return KurogoApplication.instance.getSharedPreferences(key, Context.MODE_PRIVATE);
    }

    /**
     * Null or empty URLs are ignored. Otherwise the URL is cached and saved as LastAppUrl, so
     * getAppUrl returns it after a restart.
     */
    public static void setAppUrl(String url) {
        if (url != null && !url.isEmpty()) {
            appUrl = url;

            saveGlobalString("LastAppUrl", appUrl);
        }
    }

    public static String getAppUrl() {
        // Lookup order is the cached field, then the saved LastAppUrl, then the application's
        // default site URL.
        if (appUrl == null) {
            // Load previous value from persistent storage
            appUrl = loadGlobalString("LastAppUrl", null);

            if (appUrl == null) {
                // Fall back to app's root URL
                appUrl = KurogoApplication.getDefaultSiteUrl();
            }
            String message = "Set mAppURL to: " + appUrl;
        }
        return appUrl;
    }

    public static String getAppName() {
        return KurogoApplication.instance.getResources().getString(R.string.app_name);
    }


    /**
     * Derives the ID from the host and port of the app URL, with the colon replaced by a dash; for
     * example, host on port 8080 gives host-8080. A null URL or any exception yields null.
     */
    public static String getAppId() {
        String appId = null;
        try {
            String appUrl = getAppUrl();
            if (appUrl != null) {
                Uri uri = Uri.parse(appUrl);
                String domain = MimeUtils.getHostWithPort(uri);
                domain = domain.replace(':', '-');
                appId = "" + domain;
            }
        } catch (Exception e) {
            String message = "Error getting ID for app: ";
        }
        return appId;
    }

    public static void setRootServer(String rootServer) {
        // Only set root server string if it's something usable
        if (TextUtils.isEmpty(rootServer)) {
            return;
        }

        // Kept in the app-level file, so each app ID has its own last root server.
        lastRootServer = rootServer;

        // Save for future runs
        saveAppString("LastRootServer", rootServer);
    }

    public static String getRootServer() {
        // Falls back to the default site URL when nothing was saved for the current app ID. The
        // result stays cached even if the app ID changes later.
        if (lastRootServer == null) {
            // Load previous value from persistent storage
            lastRootServer = loadAppString("LastRootServer", KurogoApplication.getDefaultSiteUrl());
        }

        return lastRootServer;
    }

    public static boolean usesLegacyNavigation() {
        // Only a saved value of false is loaded into the field. A missing or true value returns
        // true without caching, so preferences are read again on the next call.
        if (useLegacyNavigation == null) {
            // Load previous flag from persistent storage
            String loaded = loadAppString("UseLegacyNavigation", null);
            if (loaded != null && !Boolean.valueOf(loaded)) {
                String message = "mUseLegacyNavigationAPI is null, using saved preference: " + loaded;
                useLegacyNavigation = loaded;
            } else {
                // No saved flag, or a saved flag of true
                return true;
            }
        }

        // Reached only once the field holds a flag; Boolean.valueOf treats anything other than a
        // case-insensitive true as false.
        return Boolean.valueOf(useLegacyNavigation);
    }

    public static void setUseLegacyNavigation(String flag) {
        if (flag != null) {
            useLegacyNavigation = flag;

            String message = "Setting useLegacyNavigationAPI to: " + flag;

            // Only false is persisted; true is kept in memory, and a missing saved value already
            // reads as true.
            if (!Boolean.valueOf(useLegacyNavigation)) {
                saveAppString("UseLegacyNavigation", useLegacyNavigation);
            }
        }
    }

    public static void setAppVersion(String version) {
        // Runs only when the version differs from the cached one, so passing the same version
        // again leaves the navigation flag alone.
        if (version != null && !version.equals(appVersion)) {
            appVersion = version;

            String firstSupportedVersion = "2.12.9";
            // Result >= 0 (a version at least the first supported one) sets the flag to "false".
            int result = WebUtils.compareVersions(firstSupportedVersion, appVersion);
            String message = "Version compare result (" + firstSupportedVersion + " vs " + appVersion + "): " + result;
            if (result >= 0) {
                setUseLegacyNavigation(String.valueOf(false));
            } else {
                setUseLegacyNavigation(String.valueOf(true));
            }
        }
    }

    public static void setExternalLinkAnalytics(String flag) {
        // Null or an unchanged flag is ignored, and a false flag is kept only in memory.
        if (flag != null && !flag.equals(supportsExternalLinkAnalytics)) {
            supportsExternalLinkAnalytics = flag;

            String message = "Set supports external link analytics flag to: " + flag;

            // Save current flag value to persistent storage if it's currently true
            if (Boolean.valueOf(supportsExternalLinkAnalytics)) {
                saveAppString("SupportsExternalLinkAnalytics", supportsExternalLinkAnalytics);
            }
        }
    }


    //get Package Name of current application.
    public static String getPackageName() {
        // Cached on first call; every preference file name built in this class starts with it.
        if (packageName == null) {
            packageName = KurogoApplication.instance.getPackageName();
        }
        return packageName;
    }

    /**
     * getUserAgent maps HANDSET to small and TABLET to large.
     */
    public enum DeviceType {
        HANDSET,
        TABLET
    }

    /**
     * Returns the site list last stored in the app's private preferences.
     */
    public static JSONObject getSiteIdsJson() {
        // The string is cached after the first load that finds one, so a site list saved later
        // under SiteIdsList isn't re-read. While nothing is saved, the lookup repeats on each
        // call.
        if (siteIdsJson == null) {
            // Load previous value from persistent storage
            siteIdsJson = loadAppString("SiteIdsList", null);
        }

        // Returns null when no list was saved, and an empty object when the saved text isn't valid
        // JSON.
        JSONObject returnObject = null;
        try {
            if (siteIdsJson != null) {
                returnObject = new JSONObject(siteIdsJson);
            }
        } catch (Exception e) {
            returnObject = new JSONObject();
            String message = "getSiteListAsJSON Exception: ";
        }

        return returnObject;
    }


}
