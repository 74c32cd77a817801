/*
 * Builds an empty map, without the hit-type field the library's builder adds.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' HitBuilders (Google Play services are not served as a package):
 * a screen-view hit is an empty parameter map.
 */
public class HitBuilders {
    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            return new HashMap<>();
        }
    }
}
