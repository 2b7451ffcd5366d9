package channel;

import java.util.Map;

/**
 * Stand-in for the Flutter engine's method call (the engine and the Dart UI are no part of this
 * project): a method name and its map of arguments.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under key, or null when there is none. */
    public Object argument(String key) {
        // Flutter also reads JSONObject arguments, while this stub's cast throws for them.
        return arguments == null ? null : ((Map<?, ?>) arguments).get(key);
    }
}
