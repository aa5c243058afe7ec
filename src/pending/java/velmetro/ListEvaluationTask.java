/*
 * Task that runs a block through the BlockRunner with the stored context, scope and list.
 */
package velmetro;

import java.util.List;

public final class ListEvaluationTask extends BaseTask {

    public final List items;
    public final BlockRunner processor;
    public final ExecutionContext input;
    public final Scope context;

    public ListEvaluationTask(List items, BlockRunner processor, ExecutionContext input, Scope context) {
        this.items = items;
        this.processor = processor;
        this.input = input;
        this.context = context;
    }

    @Override
    public final void execute() {
        // The task sits at index 0 only while runBlock runs. If runBlock throws, the removal is
        // skipped and the task stays at the head of the list.
        this.items.add(0, this);
        this.processor.runBlock(this.input, this.context, this.items);
        this.items.remove(0);
    }
}
