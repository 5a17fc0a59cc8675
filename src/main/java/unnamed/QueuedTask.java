package unnamed;

import android.os.AsyncTask;

/**
 * A task run by a TaskQueue: execute() starts it off the UI thread and returns; when it is done the
 * queue hears of it once, on the UI thread (complete, or remove when cancelled).
 */
public abstract class QueuedTask extends AsyncTask<Void, Void, Object> {
    private TaskQueue queue;

    /**
     * Must be set before execute(), or completing or cancelling throws.
     */
    public void setQueue(TaskQueue queue) {
        this.queue = queue;
    }

    @Override
    protected void onPostExecute(Object result) {
        queue.complete(this);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls onCancelled instead of onPostExecute, so the queue hears of a task just
        // once.
        queue.remove(this);
    }
}
