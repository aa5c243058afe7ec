/*
 * Keeps a point count and an optional achievement until create builds an OK-only alert on a given
 * activity, whose strings and theme it uses.
 */
package com.quarinex.scanner.gui;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.quarinex.horsescanner.R;

import data.Achievement;

/** Tells the user about points earned by a scan and, if given, the achievement that came with them. */
public class AchievementUnlockedDialog {
    private final Achievement achievement;
    private final int points;

    public AchievementUnlockedDialog(Achievement achievement, int points) {
        this.achievement = achievement;
        this.points = points;
    }

    AlertDialog create(Activity activity) {
        String message = activity.getString(R.string.reward_points_earned, points);
        // An achievement that is null or still locked leaves only the points line under the app
        // name; an unlocked one adds its title above that line.
        if (achievement != null && achievement.isUnlocked()) message = achievement.getType().getTitle() + "\n" + message;
        return new AlertDialog.Builder(activity)
                .setTitle(achievement != null && achievement.isUnlocked() ? R.string.reward_achievement_unlocked : R.string.app_name)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
