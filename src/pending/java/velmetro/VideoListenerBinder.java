/*
 * Implements u575 to set a Yandex VideoEventListener on a VideoController, taken as the first and
 * second arguments, and returns null.
 */
package velmetro;

import com.ironsource.adqualitysdk.sdk.i.u575;
import com.yandex.mobile.ads.common.VideoController;
import com.yandex.mobile.ads.common.VideoEventListener;

import java.util.ArrayList;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class VideoListenerBinder implements u575 {

    public VideoListenerBinder(VideoAdOwner owner) {
        this.owner = owner;
    }

    @Override
    public final Object a(ArrayList args, CallContext context) {
        VideoController controller = (VideoController) args.get(0);
        // Both casts run before the owner null check, so a wrong argument type fails first.
        VideoEventListener listener = (VideoEventListener) args.get(1);
        VideoAdOwner owner = this.owner;
        owner.getClass();
        controller.setVideoEventListener(listener);
        return null;
    }

    public final VideoAdOwner owner;
}
