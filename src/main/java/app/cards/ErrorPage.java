package app.cards;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer when it has no page to give, with an error code and message.
 */
public class ErrorPage extends ItemPage {

    private final int errorCode;
    private final String message;

    ErrorPage(JSONObject json) throws JSONException {
        super(json);
        errorCode = json.getInt("errorCode");
        message = json.optString("message");
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
