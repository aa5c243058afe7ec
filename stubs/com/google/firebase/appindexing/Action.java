// Stands in for Firebase App Indexing's Action (library not served by Maven Central): a user action on a page.
package com.google.firebase.appindexing;

public final class Action {
    public final String type, name, url;

    public Action(String type, String name, String url) { this.type = type; this.name = name; this.url = url; }
}
