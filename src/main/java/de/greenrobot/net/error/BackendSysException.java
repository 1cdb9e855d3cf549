package de.greenrobot.net.error;

/** The request could not be sent or its answer not read, for example without a network. */
public class BackendSysException extends BackendException {

    public BackendSysException(String message, Throwable cause) {
        super(message, cause);
    }

    public BackendSysException(Throwable cause) {
        super(cause);
    }
}
