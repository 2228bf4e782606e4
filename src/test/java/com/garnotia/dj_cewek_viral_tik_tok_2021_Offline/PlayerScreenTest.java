package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    @Test
    public void firstStartExpandsAndListsTheTracks() {
        ServiceHost host = new ServiceHost();
        host.service(AudioCacheService.class);
        Audioplayer_1623978803_d7c42d2e70 activity = Robolectric.buildActivity(Audioplayer_1623978803_d7c42d2e70.class).setup().get();
        host.runUntil(() -> activity.adapter.getItemCount() == 3);
        assertEquals("Morning Tone", activity.adapter.items.get(0).title);
    }
}
