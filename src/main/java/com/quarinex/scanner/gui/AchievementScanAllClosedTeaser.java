/*
 * Fills a two-row teaser grid with badges for the closed-world breed set, showing the breeds the
 * user has scanned, newest first, followed by a shuffled sample of the ones not yet scanned.
 * getAndProcessAllItems builds the two lists and caches them in fields. getItemsToShow loads them
 * on demand through ensureItemsLoaded and merges them into at most itemCount breeds, and fillRows
 * turns that list into badge views split across the rows. Tapping the teaser opens
 * AchievementScanAllClosedActivity for the same user.
 */
package com.quarinex.scanner.gui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.quarinex.horsescanner.R;
import com.quarinex.scanner.activities.AchievementScanAllClosedActivity;
import com.quarinex.scanner.ai.siwalu.BreedKeys;

import breeds.Breed;
import breeds.BreedRepository;
import data.ScannedBreedInfo;
import data.UserStats;
import util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class AchievementScanAllClosedTeaser extends BaseTeaser {
    public static String TAG = AchievementScanAllClosedTeaser.class.getSimpleName();

    protected int titleResId = R.string.catch_them_all;

    /**
     * Both lists stay null until loaded, and ensureItemsLoaded treats either one being null as not
     * loaded.
     */
    protected ArrayList<ScannedBreedInfo> scannedBreedInfos;
    protected ArrayList<String> unscannedBreedKeys;

    public AchievementScanAllClosedTeaser(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void fillRows() {
        LinearLayout firstRow = findViewById(R.id.teaserFirstRow);
        LinearLayout secondRow = findViewById(R.id.teaserSecondRow);
        // Must run before the size check below, because this call is what loads both lists.
        ArrayList<Breed> breedsToShow = getItemsToShow();
        if (scannedBreedInfos.size() + unscannedBreedKeys.size() > itemCount) {
            showMoreIndicator();
        }
        // Every slot gets a badge. Slots past the chosen breeds are made INVISIBLE rather than
        // left out, so they still take up space and keep both rows aligned.
        for (int i = 0; i < itemCount; i++) {
            BreedBadgeIcon badgeIcon = new BreedBadgeIcon(activity);
            badgeIcon.setLayoutParams(
                    new ConstraintLayout.LayoutParams(iconSize, iconSize));
            if (i < breedsToShow.size()) {
                badgeIcon.setBreedForUser(breedsToShow.get(i), user);
                badgeIcon.setOnUserClickListener(activity, user);
            } else {
                badgeIcon.setVisibility(View.INVISIBLE);
            }
            Space space = new Space(activity);
            space.setLayoutParams(
                    new LinearLayout.LayoutParams(0, 1, 1f));
            // The first itemCount / 2 slots go to the top row. For itemCount 8, slots 0 to 3 go on
            // top and 4 to 7 below.
            LinearLayout row = (i < itemCount / 2) ? firstRow : secondRow;
            // A weighted Space is added only between badges, never before the first badge of a
            // row, so the spare width is shared evenly between them.
            if (i != 0 && i != itemCount / 2) {
                row.addView(space);
            }
            row.addView(badgeIcon);
        }
    }

    @Override
    protected void onTeaserClick() {
        Logger.info(TAG, "User wants to see details about all scanned breeds.");
        Intent intent = new Intent(activity, AchievementScanAllClosedActivity.class);
        // The user travels in the intent as its resolvable form under this extra key.
        intent.putExtra("com.quarinex.horsescanner.EXTRA_USER", user.asResolvable());
        activity.startActivity(intent);
    }

    @Override
    protected void setupTitle() {
        titleView.setText(getResources().getString(titleResId));
    }

    @Override
    protected void getAndProcessAllItems() {
        // Get some info.
        UserStats s = user.getStats();

        java.util.List<String> scannableBreeds = BreedKeys.getClosedWorldBreedKeys();
        Collection<ScannedBreedInfo> scannedBreeds = s.getScannedBreedInfosClosedWorld().values();

        // Sort by first scan date.
        ArrayList<ScannedBreedInfo> scannedBreedsSorted = new ArrayList<>(scannedBreeds);
        // The comparator compares i2 to i1, so the most recently first-scanned breed comes first.
        Collections.sort(scannedBreedsSorted, (i1, i2) -> compareByFirstScanDate(i1, i2));

        // Get all unscanned breeds and shuffle them.
        ArrayList<String> unscannedBreeds = new ArrayList<>();
        for (String breedKey : scannableBreeds) {
            if (s.hasScanned(breedKey)) {
                continue;
            }
            unscannedBreeds.add(breedKey);
        }
        // Shuffled on every load, so each rebuild of the lists can show a different sample of
        // unscanned breeds.
        Collections.shuffle(unscannedBreeds);

        this.scannedBreedInfos = scannedBreedsSorted;
        this.unscannedBreedKeys = unscannedBreeds;
    }

    @Override
    protected ArrayList<Breed> getItemsToShow() {
        ensureItemsLoaded();
        ArrayList<Breed> itemsToShow = new ArrayList<>();

        int c = 0;
        // Scanned breeds fill the first half of the slots when there are enough. In the second
        // half, one is added only while the unscanned breeds could not fill the remaining slots.
        // With itemCount 8, six scanned and three unscanned: slots 0 to 4 take scanned breeds, at
        // i 5 the test 3 + 5 < 8 fails, c ends at 5, and the three unscanned breeds fill the rest.
        // With ten unscanned, the loop stops at i 4 and four unscanned breeds follow.
        for (int i = 0; i < this.itemCount; i++) {
            if (i >= scannedBreedInfos.size()) {
                break;
            }

            String breedKey = scannedBreedInfos.get(i).getBreedKey();
            Breed breed = BreedRepository.getInstance().getBreed(breedKey);
            if (i < this.itemCount / 2) {
                itemsToShow.add(breed);
            } else if (unscannedBreedKeys.size() + i < this.itemCount) {
                itemsToShow.add(breed);
            } else {
                break;
            }
            c++;
        }

        // Fills the slots left after c scanned breeds and stops early when the unscanned keys run
        // out, so the result can hold fewer than itemCount breeds.
        for (int i = 0; i < itemCount - c; i++) {
            if (i >= unscannedBreedKeys.size()) {
                break;
            }
            String breedKey = unscannedBreedKeys.get(i);
            Breed breed = BreedRepository.getInstance().getBreed(breedKey);
            itemsToShow.add(breed);
        }

        return itemsToShow;
    }

    protected void ensureItemsLoaded() {
        if (scannedBreedInfos == null || unscannedBreedKeys == null) {
            loadItems();
        }
    }

    private static int compareByFirstScanDate(ScannedBreedInfo i1, ScannedBreedInfo i2) {
        return i2.getFirstScanDateTime().compareTo(i1.getFirstScanDateTime());
    }
}
