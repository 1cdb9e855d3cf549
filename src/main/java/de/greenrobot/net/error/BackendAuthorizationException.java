package de.greenrobot.net.error;

/** HTTP 401: the request lacked valid credentials. */
public class BackendAuthorizationException extends BackendException {

    public BackendAuthorizationException(String message) {
        super(message);
    }
}
