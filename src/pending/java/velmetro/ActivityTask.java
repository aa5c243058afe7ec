/*
 * A runnable that, when run, passes this task's activity as a one-element list to
 * ReflectionTarget.dispatch, together with the renderer's target and the unit id, with both
 * boolean flags false.
 */
package velmetro;

import android.app.Activity;

import java.util.Collections;

public final class ActivityTask extends BaseTask
{
    public final VelmeTro renderer;
    public final String unitId;
    public final Activity activity;

    public ActivityTask(VelmeTro renderer, String unitId, Activity destination)
    {
        this.renderer = renderer;
        this.unitId = unitId;
        activity = destination;
    }

    @Override
    public final void run()
    {
        ReflectionTarget.dispatch(renderer.target, unitId, false, false, Collections.singletonList(activity));
    }
}
