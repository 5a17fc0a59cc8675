/*
 * Limits how many QueuedTasks execute at once, keeping the rest in a FIFO pending list. submit
 * hands each task a reference back to this queue, then either starts it or parks it. remove and
 * complete take a task out and start the oldest pending one. The class also holds static helpers
 * that write warnings and errors to the Android log under one tag.
 */
package unnamed;

import android.util.Log;

import java.util.ArrayList;

public class TaskQueue
{
    int maxConcurrent;
    ArrayList running;
    ArrayList pending;

    @SuppressWarnings("unused")
	private TaskQueue() {}

    /**
     * maxNum becomes the slot limit. With 0, submit never starts a task and every submission goes
     * to pending.
     */
    public TaskQueue(int maxNum)
    {
        maxConcurrent = 1;
        maxConcurrent = maxNum;
        running = new ArrayList(maxConcurrent);
        pending = new ArrayList(10);
    }

    /**
     * Appends the throwable's stack trace to the text; a null throwable adds nothing. If logging
     * itself throws, a plain error line is written instead.
     */
    private static void printLog(int priority, String text, Throwable throwable) {
        try {
            String buffer = text + Log.getStackTraceString(throwable);
            Log.println(priority, "PPY Offers", buffer);
        }
        catch (Exception e) {
            Log.e("PPY Offers", "Failed to log: " + e.getMessage());
        }
    }

    /**
     * Formatting happens only when values are given, so text with no arguments is logged exactly
     * as written.
     */
    public static void logWarning(String text, Object... values) {
        try {
            if (values == null || values.length == 0) {
                printLog(Log.WARN, text, null);
            } else {
                printLog(Log.WARN, Strings.format(text, values), null);
            }
        }
        catch(Exception e) {
            Log.e("PPY Offers", "Failed to w: " + e.getMessage());
        }
    }

    public static void logError(String text, Object... values) {
        try {
            if (values == null || values.length == 0) {
                printLog(Log.ERROR, text, null);
            } else {
                printLog(Log.ERROR, Strings.format(text, values), null);
            }
        }
        catch(Exception e) {
            Log.e("PPY Offers", "Failed to e: " + e.getMessage());
        }
    }

    /**
     * Only running tasks are cancelled, and only when the flag is set. Pending tasks are simply
     * dropped. After clearing, a complete or remove call from a dropped task logs a not-found
     * warning.
     */
    public void cancelAll(boolean mayInterruptIfRunning)
    {
        if (mayInterruptIfRunning)
        {
            for (Object task : running)
            {
                ((QueuedTask) task).cancel(true);
            }
        }
        running.clear();
        pending.clear();
    }

    public boolean submit(QueuedTask pendingTask)
    {
        boolean started;
        // The queue reference is set before execute so the task can report back through remove or
        // complete.
        pendingTask.setQueue( this );

        if (running.size() < maxConcurrent) {
            started = true;
            running.add(pendingTask);
            pendingTask.execute();
        } else {
            started = false;
            pending.add(pendingTask);
        }
        return started;
    }

    public void remove(QueuedTask task)
    {
        // The short-circuit searches pending only when the task was not running.
        boolean removed = running.remove( task );
        removed = removed || pending.remove( task );
        if (!removed)
        {
            logWarning( "task %s not found in pending or queue, size %d", task, pending.size() );
        }

        // Starts at most one pending task, and only if a slot is free under maxConcurrent.
        if (running.size() < maxConcurrent && pending.size() > 0)
        {
            task = (QueuedTask) pending.remove( 0 );
            running.add( task );
            task.execute();
        }
    }

    public void complete(QueuedTask task)
    {
        boolean removed = running.remove( task );
        if(!removed)
        {
            logWarning( "task %s not found in pending, %d", task, running.size() );
        }

        // This path starts the oldest pending task whenever one exists, without comparing
        // running.size() to maxConcurrent.
        if (!pending.isEmpty())
        {
            task = (QueuedTask) pending.remove( 0 );
            running.add( task );
            task.execute();
        }
    }
}
