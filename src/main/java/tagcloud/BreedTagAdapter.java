/*
 * Feeds the tag cloud one TextView per breed, in the order of the list. getPopularity gives 4 for
 * closed-world breeds and 1 for the others, and getView turns that number into the text size.
 */
package tagcloud;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.moxun.tagcloudlib.view.TagsAdapter;

import java.util.ArrayList;

import breeds.Breed;

/** Shows breed names in the tag cloud; closed-world breeds (the ones the scanner tells apart) larger. */
public class BreedTagAdapter extends TagsAdapter {
    private final ArrayList<Breed> breeds;

    /**
     * The list is kept as passed, so changes the caller makes to it change what the count and
     * positions refer to.
     */
    public BreedTagAdapter(ArrayList<Breed> breeds) {
        this.breeds = breeds;
    }

    @Override
    public int getCount() {
        return breeds.size();
    }

    @Override
    public View getView(Context context, int position, ViewGroup parent) {
        TextView view = new TextView(context);
        view.setText(breeds.get(position).getName());
        // Text size follows the popularity: 10 + 2 × 4 = 18 for a closed-world breed, 10 + 2 × 1 =
        // 12 otherwise.
        view.setTextSize(10 + 2 * getPopularity(position));
        return view;
    }

    @Override
    public Object getItem(int position) {
        return breeds.get(position);
    }

    @Override
    public int getPopularity(int position) {
        return breeds.get(position).isClosedWorldClass() ? 4 : 1;
    }

    @Override
    public void onThemeColorChanged(View view, int themeColor) {
        ((TextView) view).setTextColor(themeColor);
    }
}
