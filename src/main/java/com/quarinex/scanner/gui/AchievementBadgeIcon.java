/*
 * Shows one achievement as a badge: a solid theme-colored background with the achievement's icon
 * tinted on top, whose colors and progress border depend on whether it counts as unlocked. Callers
 * either pass a definition to show it as unlocked, or pass it with a SocialUser, directly or by
 * id, so that the user's own record decides the state. A tap opens AchievementPopupActivity with
 * the stored achievement's key, and with the user if one was bound.
 */
package com.quarinex.scanner.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.quarinex.horsescanner.R;
import com.quarinex.scanner.activities.AchievementPopupActivity;

import androidx.core.content.ContextCompat;

import data.Achievement;
import social.SocialUser;
import util.ColorUtils;
import util.Logger;

public class AchievementBadgeIcon extends BaseBadgeIcon {
    protected static final String TAG = AchievementBadgeIcon.class.getSimpleName();

    /**
     * Definition shown by this badge. The per-user record type is the imported data.Achievement,
     * hence the qualified name here. It stays null until a setter runs, and until then a tap only
     * logs an error.
     */
    private achievements.Achievement achievement;

    public AchievementBadgeIcon(Context context) {
        super(context);
    }

    public AchievementBadgeIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.badge_icon_basic;
    }

    @Override
    protected int getPlaceholderResource() {
        return R.drawable.achievement_default_badge_icon;
    }

    /**
     * Falls back to the placeholder drawable when the achievement has no icon. Unlocked badges use
     * the dark profile background with the decor tint, and locked ones swap both shades, so the
     * two states invert in contrast.
     */
    private LayerDrawable createBadgeDrawable(achievements.Achievement achievement, boolean unlocked) {
        int foregroundResource = (achievement.getIconResource() != null)
                ? achievement.getIconResource()
                : getPlaceholderResource();
        int backgroundColor;
        int foregroundColor;
        if (unlocked) {
            backgroundColor = ColorUtils.getThemeColor(getContext(), R.attr.colorProfileDark);
            foregroundColor = ColorUtils.getThemeColor(getContext(), R.attr.colorDecor);
        } else {
            backgroundColor = ColorUtils.getThemeColor(getContext(), R.attr.colorProfile);
            foregroundColor = ColorUtils.getThemeColor(getContext(), R.attr.colorDecorDark);
        }
        ColorDrawable background = new ColorDrawable(backgroundColor);
        Drawable foreground = ContextCompat.getDrawable(getContext(), foregroundResource);
        foreground.setTint(foregroundColor);
        // The background comes first so the LayerDrawable paints it beneath the icon.
        Drawable drawables[] = {background, foreground};
        return new LayerDrawable(drawables);
    }

    private void showPopup(Activity activity, View v) {
        Logger.info(TAG, "User tapped on an achievement badge icon.");
        if (achievement != null) {
            AchievementPopupActivity.Companion.start(activity, achievement.getKey());
        } else {
            Logger.error(TAG, "Could not show pop up because achievement was null.");
        }
    }

    private void showPopupForUser(Activity activity, SocialUser u, View v) {
        Logger.info(TAG, "User tapped on an achievement badge icon.");
        if (achievement != null) {
            AchievementPopupActivity.Companion.startWithUser(activity, achievement.getKey(), u);
        } else {
            Logger.error(TAG, "Could not show pop up because achievement was null.");
        }
    }

    public void setOnUserClickListener(Activity a, SocialUser u) {
        this.setOnClickListener((value) -> showPopupForUser(a, u, value));
    }

    /**
     * Treats the achievement as unlocked without consulting any user.
     */
    public void setAchievement(achievements.Achievement achievement) {
        this.achievement = achievement;
        this.setBadgeDrawable(createBadgeDrawable(achievement, true));
        setProgressBorderColor(true);
    }

    /**
     * The id is expected to be a key of achievements.Achievement.byId.
     */
    public void setAchievementById(String achievementId, SocialUser u) {
        // An id missing from byId yields null, and setAchievementForUser then calls getKey() on
        // it, so callers must pass a known id.
        achievements.Achievement achievement = achievements.Achievement.byId.get(achievementId);
        setAchievementForUser(achievement, u);
    }

    public void setAchievementForUser(achievements.Achievement achievement, SocialUser u) {
        this.achievement = achievement;

        // The user's record is looked up by the definition's key, so the user's achievement map
        // must contain that key before isUnlocked() is called.
        Achievement a = u.getGamingProfile().getAllAchievement().get(achievement.getKey());
        boolean unlocked = a.isUnlocked();

        this.setBadgeDrawable(createBadgeDrawable(achievement, unlocked));
        setProgressBorderColor(unlocked);
    }

    @Override
    public void setOnClickListener(Activity a) {
        // Replaces any listener from setOnUserClickListener, so the popup then opens without a
        // user.
        this.setOnClickListener((value) -> showPopup(a, value));
    }
}
