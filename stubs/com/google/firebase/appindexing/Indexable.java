// Stands in for Firebase App Indexing's Indexable (library not served by Maven Central): a page entry for on-device search.
package com.google.firebase.appindexing;

import java.util.Arrays;
import java.util.List;

public final class Indexable {
    /**
     * These are public fields here, but the library's Indexable is an interface that exposes none
     * of them.
     */
    public final String name, url, description, image;
    public final List<String> keywords;

    private Indexable(Builder b) {
        name = b.name; url = b.url; description = b.description; image = b.image; keywords = b.keywords;
    }

    public static class Builder {
        private String name, url, description, image;
        private List<String> keywords = Arrays.asList();

        public Builder setName(String v) { name = v; return this; }
        public Builder setUrl(String v) { url = v; return this; }
        public Builder setDescription(String v) { description = v; return this; }
        public Builder setImage(String v) { image = v; return this; }
        public Builder setKeywords(String... v) { keywords = Arrays.asList(v); return this; }
        public Indexable build() {
            if (name == null || url == null) throw new IllegalStateException("Indexable needs a name and a url");
            return new Indexable(this);
        }
    }
}
