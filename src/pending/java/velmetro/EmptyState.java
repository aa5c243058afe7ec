/*
 * Shared, stateless BaseState whose response to any request and options is a Response wrapping
 * null.
 */
package velmetro;

import com.ironsource.adqualitysdk.sdk.StringFog;

public final class EmptyState extends BaseState {
    /**
     * One instance serves every caller, since the class holds no per-use data.
     */
    public static final EmptyState INSTANCE = new EmptyState();

    @Override
    public final Response createResponse(Request request, Options options) {

        return new Response(null);
    }

    @Override
    public final String toString() {
        return StringFog.decrypt("", "");
    }
}
