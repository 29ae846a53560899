/*
 * The start command (see README): MainActivity in its host, Robolectric, with the Flutter side's
 * part played from the file given by -Dcalls. Each line is a method name, optionally followed by
 * a JSON object of arguments; each reply, and each state MainActivity sends, is printed.
 */
package com.norvonex.norvonex;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Channel c = new Channel();
        c.messenger.flutter = (call, none) -> System.out.println("<- " + call.method + " " + call.arguments);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            if (line.isBlank()) continue;
            String[] parts = line.trim().split("\\s+", 2);
            Map<String, Object> args = null;
            if (parts.length > 1) {
                JSONObject json = new JSONObject(parts[1]);
                args = new java.util.HashMap<>();
                for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    args.put(key, json.get(key));
                }
            }
            Object reply = c.call(parts[0], args);
            System.out.println(parts[0] + " -> " + (reply == Channel.NONE ? "(no reply yet)" : reply));
        }
    }
}
