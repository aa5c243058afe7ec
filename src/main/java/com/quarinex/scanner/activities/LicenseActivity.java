/*
 * Shows the source and license details of one breed image passed as a parcelable extra. onCreate
 * loads the image into the header, then fills one text row per field: each key such as "Artist" is
 * looked up as a TextView "txtArtist" and its LinearLayout "containerArtist". A row's container is
 * made visible only when the value is non-null and not blank after trimming, so empty fields keep
 * whatever visibility the layout gives them. A row whose views are not found is logged and
 * skipped, and the other rows are still filled.
 */
package com.quarinex.scanner.activities;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarinex.horsescanner.R;

import base.BaseActivity;
import breeds.BreedImageLoader;
import breeds.LicenseInfo;
import util.Logger;

/**
 * This activity shows information provided by {@link LicenseInfo} to an image.
 */
public class LicenseActivity extends BaseActivity {

    public static String TAG = "LicenseActivity";

    protected ImageView imageView;

    public LicenseActivity() {
        super(R.layout.activity_inner_license);
    }

    @Override
    public boolean showsBackButton() {
        return true;
    }

    @Override
    public boolean hidesBottomNavigation() {
        return true;
    }

    private void bindImage(BreedImageLoader image) {
        if (image == null) {
            throw new IllegalArgumentException("Given image must not be null.");
        }
        // onLicenseShown is called right after the image load call, before any text row is filled.
        image.loadInto(imageView, this, null);
        onLicenseShown();


        bindText("TimestampDownloaded", image.getTimestampDownloaded());

        String userName = image.getUserName();
        Integer userId = image.getUserId();

        // The user row is the name alone when there is no id, the optional name followed by "("
        // plus the id label, ": ", the id and ")" when an id exists, and null, which leaves the
        // row unshown, when both are missing. Example: a null name and id 42 give "(" + label + ":
        // 42)".
        String txt = userName;
        if (userId != null) {
            txt = "";
            if (userName != null) {
                txt += userName + " ";
            }
            txt += "(" + getString(R.string.id) + ": " + userId + ")";
        }
        bindText("User", txt);

        bindText("Url", image.getImageUrl());
    }

    private void bindLicense(LicenseInfo license) {
        if (license == null) {
            throw new IllegalArgumentException("Given license must not be null.");
        }

        bindText("Artist", license.getArtist());
        bindText("Attribution", license.getAttribution());
        bindBoolean("AttributionRequired", license.getAttributionRequired());
        bindBoolean("Copyrighted", license.getCopyrighted());
        bindText("Credit", license.getCredit());
        bindText("DateTime", license.getDateTime());
        bindText("DateTimeOriginal", license.getDateTimeOriginal());
        bindText("LicenseName", license.getLicenseName());
        bindText("LicenseShortName", license.getLicenseShortName());
        bindText("LicenseUrl", license.getLicenseUrl());
        bindText("Permission", license.getPermission());
        bindText("Restrictions", license.getRestrictions());
        bindText("UsageTerms", license.getUsageTerms());

    }

    private void bindBoolean(String key, Boolean bool) {
        if (bool != null) {
            // A null Boolean leaves the row unshown, while true and false become the localized yes
            // and no strings.
            bindText(key, getString(bool ? R.string.yes : R.string.no));
        }
    }

    private void bindText(String key, String value) {


        try {

            // getIdentifier returns 0 for an unknown name, and findViewById gives null for it,
            // which the check below turns into a logged error.
            final TextView view = findViewById(getResources().getIdentifier("txt" + key, "id", getBaseContext().getPackageName()));

            if (view == null) {
                throw new IllegalArgumentException("Could not show " + key + " (" + value + "), because " +
                        "the required TextView does not exist.");
            }

            final LinearLayout container = findViewById(getResources().getIdentifier("container" + key, "id", getBaseContext().getPackageName()));

            if (container == null) {
                throw new IllegalArgumentException("Could not show " + key + " (" + value + "), because " +
                        "the required container does not exist.");
            }

            // Only the visibility of the container is changed, not the one of the textview.

            if (value != null) {
                // A value that is blank after trimming is treated like null and the row is not
                // shown.
                value = value.trim();
                if (!value.equals("")) {
                    // Only the "Url" and "LicenseUrl" keys are wrapped in an anchor, with the same
                    // text as both target and label.
                    if (key.equals("LicenseUrl")
                            || key.equals("Url")) {
                        // wrap URLs in a link
                        value = "<a href=\"" + value + "\">" + value + "</a>";
                    }

                    view.setMovementMethod(LinkMovementMethod.getInstance());
                    // Every value is parsed as HTML, not only URLs, and the link movement method
                    // makes any anchor in it clickable.
                    view.setText(Html.fromHtml(value));
                    container.setVisibility(View.VISIBLE);
                }
            }
        } catch (IllegalArgumentException e) {
            // Missing views only log an error, so one absent row does not stop the other fields
            // from being bound.
            Logger.error(TAG, e.getMessage());
            Logger.logException(e);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageView = findViewById(R.id.headerBreedImageView);

        // The intent must carry this extra; without it bindImage throws IllegalArgumentException,
        // and a null license makes bindLicense throw the same.
        BreedImageLoader image = getIntent().getParcelableExtra("com.quarinex.horsescanner.EXTRA_IMAGE");
        bindImage(image);
        bindLicense(image.getLicense());
    }


    @Override
    public Integer getThemeStyle() {
        return R.style.AppThemeBlack;
    }

    @Override
    protected int getOuterLayoutResId() {
        return R.layout.activity_outer_base_rd2020;
    }


    /**
     * Called after the image has been bound to the header view.
     */
    protected void onLicenseShown() {

    }

}
