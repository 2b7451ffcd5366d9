package channel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flutter engine's named method channel. The Dart side (the start and the tests)
 * finds a channel by name, calls its handler and sees the calls that Java sent back over it.
 */
public final class MethodChannel {
    /** The channels that the Dart side can reach, by name, as the engine's messenger holds them. */
    private static final Map<String, MethodChannel> channels = new HashMap<>();

    /** What Java sent to the Dart side, in order. */
    public final List<MethodCall> sent = new ArrayList<>();
    private MethodCallHandler handler;

    public MethodChannel(String name) {
        channels.put(name, this);
    }

    public static MethodChannel named(String name) {
        return channels.get(name);
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        this.handler = handler;
    }

    public void invokeMethod(String method, Object arguments) {
        // Only appends to sent, so nothing reaches Dart.
        sent.add(new MethodCall(method, arguments));
    }

    /** The Dart side's call: the handler answers through result. */
    public void call(String method, Map<String, Object> arguments, ResultCallback result) {
        // Throws NullPointerException when no handler is set, whereas the engine answers Dart as
        // not implemented.
        handler.onMethodCall(new MethodCall(method, arguments), result);
    }
}
