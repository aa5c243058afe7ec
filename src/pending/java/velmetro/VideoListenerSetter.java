/*
 * Sets the second argument as the video listener on the TJPlacement passed as the first argument,
 * then returns null.
 */
package velmetro;

import com.ironsource.adqualitysdk.sdk.i.u575;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementVideoListener;

import java.util.ArrayList;

public final class VideoListenerSetter implements u575 {

    public final TapjoyRegistry owner;

    public VideoListenerSetter(TapjoyRegistry owner) {
        this.owner = owner;
    }

    @Override
    public final Object a(ArrayList args, CallChain callback) {
        ((TJPlacement) args.get(0)).setVideoListener((TJPlacementVideoListener) args.get(1));
        return null;
    }
}
