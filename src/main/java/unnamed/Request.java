package unnamed;

/** One call to the offers server: its URL relative to Defaults.baseUrl. */
public class Request {
    public interface Callback {
        /** On the UI thread; response is the parsed JSONObject, or null when nothing came back. */
        void onResponse(Request request, Object response);
    }

    public final String url;

    /**
     * The manager fetches exactly this string.
     */
    public Request(String url) {
        this.url = url;
    }
}
