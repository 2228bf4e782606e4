/*
 * Checks the settings screen and how the player's track grid picks its column count. The first
 * preference's title may wrap past one line. The span count is set at the grid's first layout and
 * survives a detach and reattach. After the adaptive-columns preference changes and the player
 * restarts, the count equals the adaptive count or the fixed GRID_COLUMNS.
 */
package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    @Test
    public void thePreferenceTitleIsNotHeldToOneLine() {
        var settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        var fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Row 0 of the preference list is expected to be the adaptive-columns preference, so its
        // title view is the one checked.
        TextView title = fragment.getListView().getChildAt(0).findViewById(android.R.id.title);
        assertEquals(settings.getString(R.string.pref_adaptive_columns_title), title.getText().toString());
        assertTrue(title.getMaxLines() > 1);
    }

    /**
     * At 1000 px with a base of 2 and a reference width of 600 px, the adaptive count is 3. The
     * grid is attached at width 0, so the first count comes from its first layout. Attached
     * again, it calculates from the same base and keeps that count.
     */
    @Test
    @Config(qualifiers = "w1000dp-h800dp-mdpi")
    public void theGridTakesItsCountAtItsFirstLayoutAndFollowsTheSettingWhenThePlayerComesBack() {
        // Created before the player so that its binder is already registered when the player binds
        // during setup. The constructor also clears the shared cache maps.
        new ServiceHost().service(AudioCacheService.class);
        ActivityController<Audioplayer_1623978803_d7c42d2e70> controller = Robolectric.buildActivity(Audioplayer_1623978803_d7c42d2e70.class).setup();
        var player = controller.get();
        assertEquals(3, player.gridLayout.getSpanCount());
        RecyclerView tracks = player.findViewById(R.id.tracks);
        ViewGroup content = (ViewGroup) tracks.getParent();
        // Removing and re-adding the list detaches and reattaches the grid. The count must not
        // change when this happens.
        content.removeView(tracks);
        content.addView(tracks);
        assertEquals(3, player.gridLayout.getSpanCount());

        shadowOf(player).clickMenuItem(R.id.settings);
        // Robolectric only records the started SettingsActivity and does not run it, so the test
        // writes the preference directly below.
        assertEquals(SettingsActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        for (boolean adaptive : new boolean[]{false, true}) {
            PreferenceManager.getDefaultSharedPreferences(player).edit()
                    .putBoolean(player.getString(R.string.pref_adaptive_columns_key), adaptive).commit();
            // Simulates returning from settings. false is tried first, so the count must move from
            // 3 to GRID_COLUMNS and then back to 3.
            controller.pause().stop().restart().start().resume();
            assertEquals(adaptive ? 3 : Audioplayer_1623978803_d7c42d2e70.GRID_COLUMNS, player.gridLayout.getSpanCount());
        }
    }
}
