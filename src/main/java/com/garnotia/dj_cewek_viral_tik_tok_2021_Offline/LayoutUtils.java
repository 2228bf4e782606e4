/*
 * Reads the adaptive-columns preference, which is on when unset, and the grid reference width used
 * for the column grid.
 */
package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * The settings and dimensions ColumnGridLayoutManager reads.
 */
final class LayoutUtils {
    private LayoutUtils() {
    }

    /**
     * The adaptive-columns setting of the settings screen, on until it is turned off.
     */
    static boolean usesAdaptiveColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_adaptive_columns_key), true);
    }

    static int getGridReferenceWidth(Context context) {
        // getDimensionPixelSize rounds the dimension to whole pixels for the current screen
        // density.
        return context.getResources().getDimensionPixelSize(R.dimen.grid_reference_width);
    }
}
