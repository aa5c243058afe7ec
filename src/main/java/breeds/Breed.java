/*
 * Holds one breed entry, either parsed from a JSON object by BreedRepository or built as an
 * unknown placeholder from a typed name. Several getters return the same field under different
 * names. Parent, siblings and children are not stored; each call works them out again by scanning
 * the repository's breeds for matching parentKey values. Equality and hash depend only on the key,
 * so an unknown entry whose name equals a known key counts as that breed.
 */
package breeds;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;


/** One breed (or open-world class) of the breed data shipped in assets/breeds.json. */
public class Breed implements Serializable, BreedDetails {

    /** Another name of a breed; text and name are the same value. */
    public static class Alias implements Serializable {
        private final String text;
        public Alias(String text) { this.text = text; }
        public String getText() { return text; }
        public String getName() { return text; }
    }

    /**
     * The str() helper fills these strings, so any of them except key and name may be null; name
     * falls back to key when the JSON has no "name".
     */
    private final String key, name, parentKey, summary, wikiLanguage, wikiTitle, imageName, standard;
    /**
     * known is true only for entries parsed from the data; the unknown-name constructor sets every
     * flag to false.
     */
    private final boolean known, group, commonOpenWorld, human, nothing, closedWorld, supported, official, extinct, notActualBreed;
    private final double accuracy;
    private final List<Alias> aliases = new ArrayList<>();
    private final Map<String, String> wikiTitles = new HashMap<>();

    /**
     * optBoolean reads a missing flag as false, so the data only needs to list the flags that are
     * true.
     */
    Breed(JSONObject o) {
        key = o.optString("key");
        name = o.optString("name", key);
        parentKey = str(o, "parent");
        summary = str(o, "summary");
        wikiLanguage = str(o, "wikiLanguage");
        wikiTitle = str(o, "wikiTitle");
        imageName = str(o, "image");
        standard = str(o, "standard");
        known = true;
        // -1 marks a missing accuracy, as opposed to a real share of 0.
        accuracy = o.optDouble("accuracy", -1);
        group = o.optBoolean("group");
        commonOpenWorld = o.optBoolean("commonOpenWorld");
        human = o.optBoolean("human");
        nothing = o.optBoolean("nothing");
        closedWorld = o.optBoolean("closedWorld");
        supported = o.optBoolean("supported");
        official = o.optBoolean("official");
        extinct = o.optBoolean("extinct");
        notActualBreed = o.optBoolean("notActualBreed");
        JSONArray a = o.optJSONArray("aliases");
        // A missing "aliases" array leaves the list empty; each element is read as a string with
        // optString.
        for (int i = 0; a != null && i < a.length(); i++) aliases.add(new Alias(a.optString(i)));
        JSONObject t = o.optJSONObject("wikiTitles");
        // Maps a language code to an article title, for example "de" to the German title; these
        // titles come after the primary wikiLanguage/wikiTitle pair.
        if (t != null) for (Iterator<String> it = t.keys(); it.hasNext(); ) { String l = it.next(); wikiTitles.put(l, t.optString(l)); }
    }

    /** An entry for a breed the data does not know (e.g. a name typed into a search). */
    public Breed(String unknownName) {
        // Key and name are both the typed text, so equals() compares that text against known keys.
        key = unknownName; name = unknownName;
        parentKey = summary = wikiLanguage = wikiTitle = imageName = standard = null;
        accuracy = -1;
        known = group = commonOpenWorld = human = nothing = closedWorld = supported = official = extinct = notActualBreed = false;
    }

    /**
     * Returns null both when the key is absent and when its value is JSON null, so neither case is
     * read as a string.
     */
    private static String str(JSONObject o, String k) { return o.has(k) && !o.isNull(k) ? o.optString(k) : null; }

    public String getKey() { return key; }
    public String key() { return key; }
    public String getName() { return name; }
    public String name() { return name; }
    public String getTitle() { return name; }
    public String getDisplayName() { return name; }
    public String getDatabaseRepresentation() { return key; }
    public boolean isKnown() { return known; }
    public List<Alias> getAliases() { return Collections.unmodifiableList(aliases); }
    public String getSummary() { return summary; }
    public String getShortDescription() { return summary; }
    /** Share of test images the classifier recognises correctly (0..1), or -1 when unknown. */
    public double getAccuracy() { return accuracy; }
    public String getStandard() { return standard; }
    public String getWikiLanguage() { return wikiLanguage; }
    public String getFavoritePageTitle() { return wikiTitle; }
    /** The known article title in the given language, or null. */
    public String getWikiTitle(String language) {
        // The primary language wins: with wikiLanguage "en", asking for "en" returns wikiTitle
        // even if wikiTitles also has an "en" entry.
        if (language.equals(wikiLanguage)) return wikiTitle;
        return wikiTitles.get(language);
    }
    /**
     * Gives no URL for unknown entries or for entries flagged as nothing or human.
     */
    public String getUrlForBreedDetailPage() { return known && !nothing && !human ? util.Urls.deepLinkUrlForBreed(key) : null; }
    /**
     * Returns null without an image name; otherwise it builds a new loader on every call.
     */
    public BreedImageLoader getImage() { return imageName == null ? null : BreedImageLoader.forBreed(imageName, name); }

    public boolean isGroup() { return group; }
    public boolean isHuman() { return human; }
    public boolean isNothing() { return nothing; }
    public boolean isCommonOpenWorldClassForRealBreeds() { return commonOpenWorld; }
    public boolean isClosedWorldClass() { return closedWorld; }
    /**
     * Open world is defined as the exact complement of the closedWorld flag.
     */
    public boolean isOpenWorldClass() { return !closedWorld; }
    public boolean isSupported() { return supported; }
    public boolean isOfficial() { return official; }
    public boolean isExtinct() { return extinct; }
    public boolean isNotActualBreed() { return notActualBreed; }

    /**
     * True for any parent key, even one the repository cannot resolve; hasParentBreed() also
     * requires the lookup to succeed.
     */
    public boolean hasParentBreedKey() { return parentKey != null; }
    public Breed getParentBreed() { return parentKey == null ? null : BreedRepository.getInstance().findBreed(parentKey); }
    public boolean hasParentBreed() { return getParentBreed() != null; }
    /**
     * Siblings are the other breeds with the same parent key, excluding this breed by key; the
     * list is empty when there is no parent key.
     */
    public List<Breed> getSiblings() {
        List<Breed> list = new ArrayList<>();
        if (parentKey != null)
            for (Breed b : BreedRepository.getInstance().getAllBreeds())
                if (parentKey.equals(b.parentKey) && !b.key.equals(key)) list.add(b);
        return list;
    }
    public boolean hasSiblings() { return !getSiblings().isEmpty(); }
    /**
     * Children are the breeds whose parent key equals this key; every call scans all breeds.
     */
    public List<Breed> getChildren() {
        List<Breed> list = new ArrayList<>();
        for (Breed b : BreedRepository.getInstance().getAllBreeds())
            if (key.equals(b.parentKey)) list.add(b);
        return list;
    }
    public boolean hasChildren() { return !getChildren().isEmpty(); }
    /**
     * Uses the parent key rather than a resolved parent, so a key that points to no breed still
     * counts as a relative.
     */
    public boolean hasRelatives() { return hasParentBreedKey() || hasSiblings() || hasChildren(); }

    /** True when the name or an alias contains the text (case-insensitive). */
    public boolean matches(String text) {
        // Only the query is trimmed. For example, " ara " becomes "ara" and matches a name
        // containing "Arab". A blank query becomes "", which every name contains.
        String t = text.trim().toLowerCase();
        if (name.toLowerCase().contains(t)) return true;
        for (Alias a : aliases) if (a.getText().toLowerCase().contains(t)) return true;
        return false;
    }

    /** Opens the small breed popup (BreedPopupActivity) for this breed. */
    public void showPopup(Activity activity) {
        // The target activity is named by string, and only the key is passed as an extra for the
        // popup to look up.
        activity.startActivity(new Intent().setClassName(activity, "com.quarinex.scanner.activities.BreedPopupActivity")
                .putExtra("com.quarinex.horsescanner.EXTRA_BREED_KEY", key));
    }

    /**
     * Compares only keys, and hashCode uses the key too, so two entries with the same key are
     * equal even if their other data differs.
     */
    @Override public boolean equals(Object o) { return o instanceof Breed && ((Breed) o).key.equals(key); }
    @Override public int hashCode() { return key.hashCode(); }
    @Override public String toString() { return name; }
}
