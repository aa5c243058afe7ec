/*
 * Task that stores a payload and a callback, and on execute passes the payload to the callback's b
 * method.
 */
package velmetro;

import com.ironsource.adqualitysdk.sdk.i.u1606;

public final class CallbackDispatchTask extends BaseTask {

    public final u1606 callback;
    public final EventPayload target;

    public CallbackDispatchTask(EventPayload target, u1606 callback) {
        this.callback = callback;
        this.target = target;
    }

    @Override
    public final void execute() {
        this.callback.b(this.target);
    }
}
