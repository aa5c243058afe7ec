/*
 * Shows a breed as a badge. Its picture is loaded through GlideImageLoader into the centered image
 * view; when a user is given and has not scanned the breed yet, a plain profile-colored fill is
 * shown instead. The stored breed drives both tap handlers: one opens the breed's popup directly,
 * and the other opens it only if the bound user has scanned the breed. clearBreed drops the breed
 * and shows the placeholder, after which taps only log an error.
 */
package com.quarinex.scanner.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.quarinex.horsescanner.R;

import breeds.Breed;
import social.SocialUser;
import util.ColorUtils;
import util.Logger;

public class BreedBadgeIcon extends BaseBadgeIcon {
    protected static final String TAG = BreedBadgeIcon.class.getSimpleName();

    private Breed breed;

    public BreedBadgeIcon(Context context) {
        super(context);
    }

    public BreedBadgeIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.badge_icon_basic;
    }

    @Override
    protected int getPlaceholderResource() {
        return R.drawable.breed_placeholder;
    }

    private void showBreedPopup(Activity activity, View v) {
        Logger.info(TAG, "User tapped on an breed badge icon.");
        if (breed != null) {
            breed.showPopup(activity);
        } else {
            Logger.error(TAG, "Could not show pop up because breed was null.");
        }
    }

    private void showBreedPopupForUser(SocialUser user, Activity activity, View v) {
        Logger.info(TAG, "User tapped on an breed badge icon.");
        if (breed != null) {
            // A tap on a breed the user has not scanned does nothing and logs nothing.
            if (user.getStats().hasScanned(breed)) {
                breed.showPopup(activity);
            }
        } else {
            Logger.error(TAG, "Could not show pop up because breed was null.");
        }
    }

    public void setOnUserClickListener(Activity activity, SocialUser user) {
        this.setOnClickListener((view) -> showBreedPopupForUser(user, activity, view));
    }

    /**
     * Stores the breed for the tap handlers, then loads its image with the given cache policy.
     */
    public void loadBreed(Breed breed, ImageCachePolicy cachePolicy) {
        this.breed = breed;
        GlideImageLoader.loadBreedImage(this.getCenteredImageView(), breed, this.getGlideRequestBuilder(),
                cachePolicy, true);
    }

    public void setBreed(Breed breed) {
        loadBreed(breed, ImageCachePolicy.NEVER);
    }

    public void setBreedForUser(Breed breed, SocialUser user) {
        this.breed = breed;

        // The border color follows the same scanned flag, so an unscanned breed gets both the flat
        // fill and the matching border color.
        boolean scanned = user.getStats().hasScanned(breed);
        if (scanned) {
            setBreed(breed);
        } else {
            int color = ColorUtils.getThemeColor(getContext(), R.attr.colorProfile);
            this.setBadgeDrawable(new ColorDrawable(color));
        }
        setProgressBorderColor(scanned);
    }

    public void clearBreed() {
        breed = null;
        getGlideRequestBuilder().load(R.drawable.breed_placeholder).into(this.getCenteredImageView());
    }

    @Override
    public void setOnClickListener(Activity activity) {
        this.setOnClickListener((view) -> showBreedPopup(activity, view));
    }
}
