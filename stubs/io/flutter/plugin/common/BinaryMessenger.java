/*
 * Stand-in for Flutter's BinaryMessenger (not served). It keeps each channel's handler so the
 * Flutter side's part (the start example, the tests) can send a MethodCall and get the reply, and
 * hands what native code invokes on a channel to the flutter handler.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {

    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    /** The Flutter side: hears each invokeMethod made on any channel. */
    public MethodChannel.MethodCallHandler flutter;

    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) reply.notImplemented(); else handler.onMethodCall(call, reply);
    }
}
