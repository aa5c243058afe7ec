/*
 * Records one ad network's initialization failure on the AdQualityManager. It submits a FAILED
 * state update, stores a status JSON and a failure message under the network key, notifies the
 * init listener when the network SDK requires a newer Ad Quality SDK, and logs the message.
 * Nothing happens if the key is already in failureMessages or if stateTracker is null.
 */
package velmetro;

import com.ironsource.adqualitysdk.sdk.ISAdQualityInitError;
import com.ironsource.adqualitysdk.sdk.ISAdQualityInitListener;
import com.ironsource.adqualitysdk.sdk.StringFog;

import org.json.JSONException;
import org.json.JSONObject;

public final class InitFailureTask extends BaseTask {

    public final NetworkInitState state;

    public InitFailureTask(NetworkInitState state) {
        this.state = state;
    }

    @Override
    public final void execute() {
        // failureMessages works as a once-only guard, because the key is added further down on the
        // first run.
        if (!AdQualityManager.failureMessages(this.state.manager).containsKey(this.state.network.descriptor.key)) {
            NetworkStateTracker parent = this.state.manager.stateTracker;
            if (parent != null) {
                String sdkKey = this.state.network.descriptor.key;
                NetworkState stateFailed = NetworkState.FAILED;
                Dispatcher.submit(new StateUpdateTask(parent, sdkKey, stateFailed));
                JSONObject sdkStatus = AdQualityManager.buildSdkStatus(this.state.manager, this.state.network);
                try {
                    sdkStatus.put(StringFog.decrypt("", ""), false);
                } catch (JSONException e) {
                }
                // The status built for this network is overwritten with the flag set to false
                // before it is stored under the network key.
                AdQualityManager.sdkStatuses(this.state.manager).put(this.state.network.descriptor.key, sdkStatus);
                MessageLogger sdkAdapter = parent.getMessageLogger(this.state.network.descriptor.key);
                // msg is null when the tracker has no MessageLogger for this key, and it is stored
                // and logged as null.
                String msg = sdkAdapter != null ? sdkAdapter.formatStateMessage(sdkAdapter.errorType) : null;
                AdQualityManager.failureMessages(this.state.manager).put(this.state.network.descriptor.key, msg);
                boolean internalSdkRequiresNewerAdQualitySdk;
                AdNetworkInfo network = this.state.network;
                // The compatibility check is read while holding the network object's lock.
                synchronized (network) {
                    internalSdkRequiresNewerAdQualitySdk = network.compatibility.requiresNewerAdQualitySdk();
                }
                if (internalSdkRequiresNewerAdQualitySdk) {
                    ISAdQualityInitListener initListener = this.state.manager.getInitListener();
                    ISAdQualityInitError initError = ISAdQualityInitError.AD_NETWORK_SDK_REQUIRES_NEWER_AD_QUALITY_SDK;
                    String message = MessageFormatter.format("", "",
                            new StringBuilder().append(this.state.network.descriptor.displayName)
                            .append(StringFog.decrypt("", ""))
                            .append(this.state.network.compatibility.getVersionLabel())
                            .append(StringFog.decrypt("", ""))
                            .append(this.state.network.getSupportedVersionLabel()));
                    ((InitListenerProxy) initListener).adQualitySdkInitFailed(initError, message);
                }
                // printLog true with a null throwable prints msg once as info, then forwards it to
                // the listener with showMessageDialog set.
                AdLogger.logExceptionWithOptions(StringFog.decrypt("", ""), msg, null, true, true, false);
            }
        }
    }
}
