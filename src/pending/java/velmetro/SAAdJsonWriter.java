/*
 * Returns the JSON form of the SAAd given as the first argument by calling its writeToJson.
 */
package velmetro;

import com.ironsource.adqualitysdk.sdk.i.u575;

import java.util.ArrayList;

import tv.superawesome.lib.samodelspace.saad.SAAd;

public final class SAAdJsonWriter implements u575 {

    public final SuperAwesomeRegistry owner;

    public SAAdJsonWriter(SuperAwesomeRegistry owner) {
        this.owner = owner;
    }

    @Override
    public final Object a(ArrayList args, CallChain chain) {
        return ((SAAd) args.get(0)).writeToJson();
    }
}
