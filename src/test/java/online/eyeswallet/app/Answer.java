/*
 * Test helper that plays the Dart side. call builds the argument map, hands it to the named
 * channel and returns the Answer, which collects whatever reply comes.
 */
package online.eyeswallet.app;

import channel.MethodChannel;
import channel.ResultCallback;

import java.util.HashMap;
import java.util.Map;

/** What the Dart side gets back from one call on a channel. */
final class Answer implements ResultCallback {
    /**
     * Counts every reply, so tests can check that a call was answered exactly once.
     */
    int count;
    Object value;
    String code;
    String message;
    boolean notImplemented;

    /** Calls method on the named channel as the Dart UI does, with keys and values as arguments. */
    static Answer call(String channel, String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments come as key, value pairs. An odd count throws ArrayIndexOutOfBoundsException,
        // and a key that is not a String throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Answer answer = new Answer();
        MethodChannel.named(channel).call(method, arguments, answer);
        return answer;
    }

    @Override
    public void success(Object result) {
        count++;
        value = result;
    }

    @Override
    public void error(String code, String message, Object details) {
        count++;
        this.code = code;
        this.message = message;
    }

    @Override
    public void notImplemented() {
        count++;
        notImplemented = true;
    }

    @Override
    public String toString() {
        // Reads as notImplemented first, then code: message for an error, then the value, which
        // shows null as null.
        return notImplemented ? "notImplemented" : code != null ? code + ": " + message : String.valueOf(value);
    }
}
