package com.quarinex.scanner.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

/** A round badge: a centred picture (loaded with Glide, placeholder until then) inside a border showing a state. */
public abstract class BaseBadgeIcon extends FrameLayout {
    private ImageView centeredImageView, border;

    public BaseBadgeIcon(Context context) {
        super(context);
        setupViews(context);
    }

    public BaseBadgeIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    protected abstract int getLayoutResource();

    protected abstract int getPlaceholderResource();

    /** Taps open the badge's details in the given activity; a badge without details ignores taps. */
    public void setOnClickListener(Activity activity) { }

    protected void setupViews(Context context) {
        LayoutInflater.from(context).inflate(getLayoutResource(), this, true);
        centeredImageView = findViewById(com.quarinex.horsescanner.R.id.centeredImage);
        border = findViewById(com.quarinex.horsescanner.R.id.border);
        centeredImageView.setImageResource(getPlaceholderResource());
        // The picture is round like the border around it.
        centeredImageView.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override
            public void getOutline(android.view.View view, android.graphics.Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        centeredImageView.setClipToOutline(true);
    }

    public ImageView getCenteredImageView() { return centeredImageView; }

    public RequestBuilder<Drawable> getGlideRequestBuilder() {
        return Glide.with(centeredImageView).asDrawable().placeholder(getPlaceholderResource());
    }

    public void setBadgeDrawable(Drawable drawable) {
        Glide.with(centeredImageView).clear(centeredImageView);
        centeredImageView.setImageDrawable(drawable);
    }

    /** A coloured border for an achieved state, a grey one otherwise. */
    public void setProgressBorderColor(boolean achieved) {
        border.setImageResource(achieved ? com.quarinex.horsescanner.R.drawable.badge_border_achieved
                : com.quarinex.horsescanner.R.drawable.badge_border);
    }

    /** Removes the shown picture (and any load still running into it). */
    public void clearImage() {
        Glide.with(centeredImageView).clear(centeredImageView);
        centeredImageView.setImageDrawable(null);
    }

    /** Loads the picture at [uri], with the placeholder until it is there. */
    public void setImageUri(Uri uri) { getGlideRequestBuilder().load(uri).into(centeredImageView); }
}
