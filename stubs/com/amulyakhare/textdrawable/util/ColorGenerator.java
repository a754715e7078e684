/*
 * Stand-in for com.amulyakhare.textdrawable.util.ColorGenerator (TextDrawable library, not served
 * by Maven Central). Picks a colour from a fixed palette by the key's hash, so one key always gets
 * the same colour.
 */
package com.amulyakhare.textdrawable.util;

import java.util.Objects;

public class ColorGenerator {

    /** Material design 500 tones. */
    public static final ColorGenerator MATERIAL = new ColorGenerator(
            0xfff44336, 0xffe91e63, 0xff9c27b0, 0xff673ab7, 0xff3f51b5, 0xff2196f3,
            0xff03a9f4, 0xff00bcd4, 0xff009688, 0xff4caf50, 0xff8bc34a, 0xffcddc39,
            0xffffc107, 0xffff9800, 0xffff5722, 0xff795548, 0xff607d8b);

    private final int[] colors;

    private ColorGenerator(int... colors) {
        this.colors = colors;
    }

    public int getColor(Object key) {
        return colors[Math.floorMod(Objects.hashCode(key), colors.length)];
    }
}
