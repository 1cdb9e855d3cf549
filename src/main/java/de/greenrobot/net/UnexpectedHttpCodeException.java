package de.greenrobot.net;

import java.io.IOException;

/** The server answered with another HTTP code than 200. */
public class UnexpectedHttpCodeException extends IOException {

    public UnexpectedHttpCodeException(int httpCode) {
        super("Unexpected HTTP code: " + httpCode);
    }
}
