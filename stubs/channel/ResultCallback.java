package channel;

/** Stand-in for the Flutter engine's result of a method call: the answer handed back to Dart. */
public interface ResultCallback {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
