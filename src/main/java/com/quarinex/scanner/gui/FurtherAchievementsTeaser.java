/*
 * Fills a two-row teaser grid with badges for the user's achievements other than scanAllClosed.
 * Unlocked ones come first, earliest unlock first, followed by a shuffled sample of locked ones.
 * getAndProcessAllItems splits the user's achievement map into the two lists. getItemsToShow loads
 * them on demand and merges them into at most itemCount items, and fillRows builds one
 * AchievementBadgeIcon per slot. Tapping the teaser opens AllAchievementsActivity for the user.
 */
package com.quarinex.scanner.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.quarinex.horsescanner.R;
import com.quarinex.scanner.activities.AllAchievementsActivity;

import data.Achievement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class FurtherAchievementsTeaser extends BaseTeaser {
    public static String TAG = FurtherAchievementsTeaser.class.getSimpleName();

    protected int titleResId = R.string.further_achievements;

    /**
     * Null until loaded; ensureItemsLoaded reloads when either list is null.
     */
    protected ArrayList<Achievement> unlockedAchievements;
    protected ArrayList<Achievement> lockedAchievements;


    public FurtherAchievementsTeaser(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void fillRows() {
        LinearLayout firstRow = findViewById(R.id.teaserFirstRow);
        LinearLayout secondRow = findViewById(R.id.teaserSecondRow);
        // Called before the size check below because it triggers the loading of both lists.
        ArrayList<Achievement> achievementsToShow = getItemsToShow();
        if (unlockedAchievements.size() + lockedAchievements.size() > itemCount) {
            showMoreIndicator();
        }
        for (int i = 0; i < itemCount; i++) {
            AchievementBadgeIcon badgeIcon = new AchievementBadgeIcon(activity);
            badgeIcon.setLayoutParams(
                    new ConstraintLayout.LayoutParams(iconSize, iconSize));
            if (i < achievementsToShow.size()) {
                // The record's id is used as a key into achievements.Achievement.byId, so every id
                // in the user's profile must exist there.
                badgeIcon.setAchievementById(achievementsToShow.get(i).getId(), user);
                badgeIcon.setOnUserClickListener(activity, user);
            } else {
                badgeIcon.setVisibility(View.INVISIBLE);
            }
            Space space = new Space(activity);
            space.setLayoutParams(
                    new LinearLayout.LayoutParams(0, 1, 1f));
            // The first itemCount / 2 slots fill the top row. Spaces go only between badges, and
            // unused slots stay INVISIBLE so both rows keep the same spacing.
            LinearLayout row = (i < itemCount / 2) ? firstRow : secondRow;
            if (i != 0 && i != itemCount / 2) {
                row.addView(space);
            }
            row.addView(badgeIcon);
        }
    }

    @Override
    protected void setupTitle() {
        titleView.setText(getResources().getString(titleResId));
    }

    @Override
    protected void getAndProcessAllItems() {
        // Get some info.
        Map<String, Achievement> allAchievements = user.getGamingProfile().getAllAchievement();

        ArrayList<Achievement> unlockedAchievements = new ArrayList<>();
        ArrayList<Achievement> lockedAchievements = new ArrayList<>();

        for (Map.Entry<String, Achievement> set : allAchievements.entrySet()) {
            Achievement a = set.getValue();

            // This achievement is left out whether locked or not, so it never appears in the grid
            // and does not count toward the more indicator.
            if (a.getId().equals("scanAllClosed")) {
                continue;
            }

            if (a.isUnlocked()) {
                unlockedAchievements.add(a);
            } else {
                lockedAchievements.add(a);
            }
        }

        // Ascending by unlock date, so the earliest unlocked achievement comes first. Every
        // unlocked achievement needs a non-null unlock date for this comparison.
        Collections.sort(unlockedAchievements, (i1, i2) -> compareByUnlockDate(i1, i2));
        // Locked achievements are shuffled on every load, so the sample can change between
        // rebuilds.
        Collections.shuffle(lockedAchievements);

        this.unlockedAchievements = unlockedAchievements;
        this.lockedAchievements = lockedAchievements;
    }

    @Override
    protected ArrayList<Achievement> getItemsToShow() {
        ensureItemsLoaded();
        ArrayList<Achievement> itemsToShow = new ArrayList<>();

        int c = 0;
        // Uses the same split as the breed teaser: unlocked items fill the first half, and they
        // fill the second half only while the locked ones cannot fill the rest. For itemCount 6
        // with five unlocked and one locked: i 0 to 2 are added, i 3 and 4 pass because 1 + 4 < 6,
        // the list ends at i 5, c is 5, and one locked item fills the last slot.
        for (int i = 0; i < this.itemCount; i++) {
            if (i >= unlockedAchievements.size()) {
                break;
            }
            if (i < this.itemCount / 2) {
                itemsToShow.add(unlockedAchievements.get(i));
            } else if (lockedAchievements.size() + i < this.itemCount) {
                itemsToShow.add(unlockedAchievements.get(i));
            } else {
                break;
            }
            c++;
        }

        // Takes locked items for the remaining itemCount - c slots, or fewer when they run out.
        for (int i = 0; i < itemCount - c; i++) {
            if (i >= lockedAchievements.size()) {
                break;
            }
            itemsToShow.add(lockedAchievements.get(i));
        }

        return itemsToShow;
    }

    protected void ensureItemsLoaded() {
        if (unlockedAchievements == null || lockedAchievements == null) {
            loadItems();
        }
    }

    private static int compareByUnlockDate(Achievement first, Achievement second) {
        return first.getUnlockedDateTime().compareTo(second.getUnlockedDateTime());
    }

    @Override
    protected void onTeaserClick() {
        AllAchievementsActivity.Companion.start(activity, this.user);
    }
}
