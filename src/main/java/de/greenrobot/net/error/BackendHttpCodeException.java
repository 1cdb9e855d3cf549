package de.greenrobot.net.error;

/** Any other HTTP code of 300 or more. */
public class BackendHttpCodeException extends BackendException {

    public BackendHttpCodeException(int httpCode, String reasonPhrase) {
        super("HTTP code " + httpCode + ": " + reasonPhrase);
    }
}
