/* Stand-in for the Flutter engine's synthetic lambda class (not served); m$1 does nothing. */
package io.flutter.embedding.engine;

public final class FlutterJNI$$ExternalSyntheticLambda0 {

    public static void m$1() {
    }
}
