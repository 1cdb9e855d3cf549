package de.greenrobot.net.error;

/** HTTP 403: the server refused the request. */
public class BackendAuthenticationException extends BackendException {

    public BackendAuthenticationException(String message) {
        super(message);
    }
}
