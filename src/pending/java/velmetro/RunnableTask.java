/*
 * Task that runs the stored ScheduledAction when executed.
 */
package velmetro;

public final class RunnableTask extends BaseTask {

    public final ScheduledAction task;

    public RunnableTask(ScheduledAction task) {
        this.task = task;
    }

    @Override
    public final void execute() {
        this.task.run();
    }
}
