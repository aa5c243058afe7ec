package com.quarinex.scanner.gui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarinex.horsescanner.R;

import java.util.ArrayList;

import social.SocialUser;

/**
 * A card that teases a user's collection (breeds, achievements) in two rows of badges, with a title and a "more"
 * hint; a tap on the card opens the whole collection. It shows nothing until {@link #show} gives it a user.
 */
public abstract class BaseTeaser extends LinearLayout {
    /** Badges in both rows together. */
    protected int itemCount = 6;
    protected int iconSize;
    protected Activity activity;
    protected SocialUser user;
    protected TextView titleView;
    private final View moreIndicator;

    public BaseTeaser(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.teaser_base, this, true);
        titleView = findViewById(R.id.teaserTitle);
        moreIndicator = findViewById(R.id.teaserMore);
        iconSize = getResources().getDimensionPixelSize(R.dimen.badge_icon_basic_small_diameter);
        setOnClickListener(v -> onTeaserClick());
    }

    /** Fills the teaser with the items of [user]; badge taps open their details on [activity]. */
    public void show(Activity activity, SocialUser user) {
        this.activity = activity;
        this.user = user;
        setupTitle();
        ((LinearLayout) findViewById(R.id.teaserFirstRow)).removeAllViews();
        ((LinearLayout) findViewById(R.id.teaserSecondRow)).removeAllViews();
        moreIndicator.setVisibility(GONE);
        loadItems();
        fillRows();
    }

    protected void showMoreIndicator() {
        moreIndicator.setVisibility(VISIBLE);
    }

    protected void loadItems() {
        getAndProcessAllItems();
    }

    protected abstract void fillRows();

    protected abstract void onTeaserClick();

    protected abstract void setupTitle();

    protected abstract void getAndProcessAllItems();

    protected abstract ArrayList<?> getItemsToShow();
}
