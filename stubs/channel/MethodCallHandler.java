package channel;

/** Stand-in for the Flutter engine's handler of calls that the Dart UI makes on a method channel. */
public interface MethodCallHandler {
    void onMethodCall(MethodCall methodCall, ResultCallback resultCallback);
}
