package app.cards;

/**
 * Receives the outcome of a request; every method does nothing unless overridden.
 */
public class ResponseListener {

    public void onResponse(HttpResponse response) {
    }

    public void onSuccess(HttpResponse response) {
    }

    public void onFailure(HttpResponse response) {
    }

    public void onError(Exception e) {
    }
}
