/*
 * Stand-in for the engine's static settings (part of the downloaded core): records the fonts
 * the project hands over.
 */
package com.solvetra.jsview.core;

import android.graphics.Typeface;

import java.util.LinkedHashMap;
import java.util.Map;

public final class JsViewStaticSetting {
    public static final Map<String, Typeface> fonts = new LinkedHashMap<>();
    public static Typeface emojiFont;

    public static void addFont(String name, Typeface font) {
        fonts.put(name, font);
    }

    public static void applyEmojiFont(Typeface font) {
        emojiFont = font;
    }
}
