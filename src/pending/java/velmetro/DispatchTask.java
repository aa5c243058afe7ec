/*
 * Defers one dispatch call: when run, it passes the key and value of the stored DispatchInfo, plus
 * the captured data list, to the Dispatcher.
 */
package velmetro;

import java.util.ArrayList;

public final class DispatchTask extends BaseTask {
    public DispatchTask(DispatchInfo dispatchInfo, Dispatcher dispatcher, ArrayList dataList) {
        this.dispatchInfo = dispatchInfo;
        this.dispatcher = dispatcher;
        this.dataList = dataList;
    }

    @Override
    public final void a() {
        Dispatcher dispatcher = this.dispatcher;
        DispatchInfo info = this.dispatchInfo;
        // Key and value are read when the task runs, not when it is built, and the list is the
        // same reference given to the constructor.
        dispatcher.dispatch(info.key, info.value, this.dataList);
    }

    public final DispatchInfo dispatchInfo;
    public final Dispatcher dispatcher;
    public final ArrayList dataList;
}
