package unnamed;

/**
 * Receives the text of a response from HttpClient.
 */
public interface HttpListener {

    void onResponse(String text);

    /** Called when loading ends, on every path. */
    void onComplete();
}
