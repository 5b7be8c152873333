// Replaces RongCloud Push's RongException: raised when the app is not set up to receive pushes.
package io.rong.push.common;

public class RongException extends Exception {
    public RongException(String message) {
        super(message);
    }
}
