/* Stand-in for Play services' Logger (not rebuilt): a tag and prefixes. */
package com.google.android.gms.common.logging;

public class Logger {

    public Logger(String tag, String[] prefixes) {
    }
}
