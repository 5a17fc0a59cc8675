package unnamed;

/** Sends requests to the offers server through a TaskQueue and answers each one exactly once on the UI thread. */
public class RequestManager {
    /**
     * One shared instance, created when the class loads.
     */
    private static final RequestManager instance = new RequestManager();

    private final TaskQueue queue = new TaskQueue(2);

    public static RequestManager getInstance() {
        return instance;
    }

    public void send(final Request.Callback callback, final Request request) {
        queue.submit(new QueuedTask() {
            @Override
            protected Object doInBackground(Void... none) {
                // Network and parsing both run here, off the UI thread.
                String body = WebUtils.fetch(request.url);
                // No body is a failed response: the callback gets null.
                return body == null ? null : WebUtils.parseJson(body);
            }

            @Override
            protected void onPostExecute(Object response) {
                // The queue is told first, so the task is released even if the callback throws.
                super.onPostExecute(response);
                callback.onResponse(request, response);
            }
        });
    }
}
