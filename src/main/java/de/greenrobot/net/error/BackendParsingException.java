package de.greenrobot.net.error;

/** The answer was empty or no valid JSON. */
public class BackendParsingException extends BackendException {

    public BackendParsingException(String message) {
        super(message);
    }

    public BackendParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
