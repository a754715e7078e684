/*
 * Exposes the textdrawable library's material ColorGenerator as a single shared static field.
 */
package com.zentania.newsflash.common.consts;

import com.amulyakhare.textdrawable.util.ColorGenerator;

public final class Colors {
    public static final ColorGenerator generator = ColorGenerator.MATERIAL;
}
