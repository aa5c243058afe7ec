/*
 * WebChromeClient subclass with no overrides, so every callback keeps the platform default.
 */
package velmetro;

import android.webkit.WebChromeClient;

public final class AdWebChromeClient extends WebChromeClient {

}
