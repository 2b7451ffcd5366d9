package h1;

import g1.MethodCall;
import g1.ResultCallback;

/** Stand-in for the Flutter engine's handler of calls that the Dart UI makes on a method channel. */
public interface MethodCallHandler {
    void onMethodCall(MethodCall methodCall, ResultCallback resultCallback);
}
