/*
 * WebViewClient subclass with no overrides, so every callback keeps the platform default.
 */
package velmetro;

import android.webkit.WebViewClient;

public final class SimpleWebViewClient extends WebViewClient {

}
