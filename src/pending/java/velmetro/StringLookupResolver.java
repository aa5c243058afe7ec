/*
 * Implements u575 by looking up the first argument, cast to String, in the registry with the flag
 * false and returning whatever lookup gives.
 */
package velmetro;

import com.ironsource.adqualitysdk.sdk.i.u575;

import java.util.ArrayList;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class StringLookupResolver implements u575 {

    public StringLookupResolver(BaseRegistry registry) {
        this.registry = registry;
    }

    @Override
    public final Object a(ArrayList args, CallChain context) {
        // A non-String first argument throws ClassCastException; the context is not used.
        return this.registry.lookup((String) args.get(0), false);
    }

    public final BaseRegistry registry;
}
