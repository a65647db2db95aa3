/*
 * Builds a four-entry ColorStateList on first use, caches it in tintList, and passes it to b_2.c
 * when useMaterialThemeColors is turned on, or passes null when it is turned off.
 * onAttachedToWindow applies the list again when the flag is set but b_2.a returns null for this
 * view.
 */
package app.ui2;

import E1.b_2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import o.D_2;

public final class ThemedCheckBox extends D_2 {
    /**
     * Rows are tried in order and the first row whose states all hold wins. An enabled, unchecked
     * box fails row 0, which needs checked, and matches row 1.
     */
    public static final int[][] CHECKED_STATES = {new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}};
    public ColorStateList tintList;
    public boolean useMaterialThemeColors;

    public ThemedCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The list is built only while tintList is null, so later calls return the same list.
     * colors[i] pairs with CHECKED_STATES[i] by index, and j5.a_2.I gets 1 as its first argument
     * for enabled checked, 0.54 for enabled unchecked and 0.38 for both disabled rows.
     */
    private ColorStateList getMaterialThemeColorsTintList() {
        if (tintList == null) {
            int[] colors = new int[CHECKED_STATES.length];
            int colorControlActivated = j5.a_2.r(this, 2130903275);
            int colorOnSurface = j5.a_2.r(this, 2130903294);
            int colorSurface = j5.a_2.r(this, 2130903317);
            colors[0] = j5.a_2.I(1F, colorSurface, colorControlActivated);
            colors[1] = j5.a_2.I(0.54F, colorSurface, colorOnSurface);
            colors[2] = j5.a_2.I(0.38F, colorSurface, colorOnSurface);
            colors[3] = j5.a_2.I(0.38F, colorSurface, colorOnSurface);
            tintList = new ColorStateList(CHECKED_STATES, colors);
        }
        return tintList;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (useMaterialThemeColors && b_2.a(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            b_2.c(this, getMaterialThemeColorsTintList());
        } else {
            b_2.c(this, null);
        }
    }
}
