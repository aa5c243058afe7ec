/*
 * Wraps a MediaPlayer seek-complete listener so that each callback first goes to the seek handler
 * and then to the original listener.
 */
package velmetro;

import android.media.MediaPlayer;

import com.ironsource.adqualitysdk.sdk.StringFog;
import com.ironsource.adqualitysdk.sdk.i.u1d17;

public final class SeekCompleteForwarder extends ListenerWrapper implements MediaPlayer.OnSeekCompleteListener
{
    public static final String logTag = StringFog.decrypt("", "");

    public final u1d17 seekHandler;

    public SeekCompleteForwarder(MediaPlayer.OnSeekCompleteListener wrapped, u1d17 act)
    {
        super(wrapped);
        seekHandler = act;
    }

    @Override
    public final void onSeekComplete(MediaPlayer mediaPlayer)
    {
        try
        {
            // Handler failures of any Throwable type are logged and not rethrown, so a failing
            // handler cannot stop the callback chain.
            seekHandler.a(this, mediaPlayer);
        }
        catch (Throwable t)
        {
            AdLogger.error(logTag, StringFog.decrypt("", ""), t, false);
        }
        // The wrapped listener still runs after a handler failure; a null wrapped listener is
        // simply skipped.
        MediaPlayer.OnSeekCompleteListener wrapped = (MediaPlayer.OnSeekCompleteListener) listener;
        if (wrapped != null)
        {
            wrapped.onSeekComplete(mediaPlayer);
        }
    }
}
