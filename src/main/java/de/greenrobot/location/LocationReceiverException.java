package de.greenrobot.location;

/** The receiver could not start, for example because no location provider is enabled. */
public class LocationReceiverException extends Exception {

    public LocationReceiverException(String message) {
        super(message);
    }
}
