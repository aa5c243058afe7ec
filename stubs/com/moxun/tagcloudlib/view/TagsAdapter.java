// Stand-in for com.moxun:tagcloudlib (TagsAdapter), which Maven Central does not serve: only the members the app uses.
package com.moxun.tagcloudlib.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Supplies the tag views of a {@link TagCloudView}. */
public abstract class TagsAdapter {
    public abstract int getCount();

    public abstract View getView(Context context, int position, ViewGroup parent);

    public abstract Object getItem(int position);

    public abstract int getPopularity(int position);

    public abstract void onThemeColorChanged(View view, int themeColor);
}
