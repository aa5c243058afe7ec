package com.quarinex.scanner.gui;

import com.quarinex.horsescanner.R;

/**
 * The sections of the bottom navigation, in their order there: the item's view, the section's
 * title and theme, and the screen that shows it.
 */
public enum NavigationSection {
    MAIN_SCANNER(R.id.navigationScanner, R.string.navigation_scanner, R.style.AppTheme, "MainActivity"),
    HISTORY(R.id.navigationHistory, R.string.navigation_history, R.style.AppThemeGray, "HistoryActivity"),
    DATABASE(R.id.navigationDatabase, R.string.navigation_database, R.style.AppThemeGray, "DatabaseListActivity"),
    SOCIAL_FEED(R.id.navigationSocialFeed, R.string.navigation_social_feed, R.style.AppThemeWhite, "SocialFeedActivity"),
    PROFILE(R.id.navigationProfile, R.string.navigation_profile, R.style.AppThemeColorFlavor1, "CurrentlyLoggedInUserProfileActivity");

    public final int viewId;
    /** The id of the section's bottom navigation item (its view). */
    public final int itemId;
    public final int titleResId;
    public final int theme;
    /** The activity of the section, in com.quarinex.scanner.activities. */
    public final String activityClassName;

    NavigationSection(int viewId, int titleResId, int theme, String activityName) {
        this.viewId = viewId;
        this.itemId = viewId;
        this.titleResId = titleResId;
        this.theme = theme;
        this.activityClassName = "com.quarinex.scanner.activities." + activityName;
    }

    public static NavigationSection fromPosition(int position) {
        return values()[position];
    }
}
