/*
 * Builds the player activity under Robolectric with native graphics, lets ServiceHost run the
 * cache service until the track list and cache are set, then prints each track's cache status and
 * draws the decor view into a PNG.
 */
package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The app's start here, run by start.sh and not by the test run: Robolectric hosts the player
 * screen, ServiceHost runs the services it starts. Prints the tracks the screen lists and writes
 * target/player.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        ServiceHost host = new ServiceHost();
        host.service(AudioCacheService.class);
        Audioplayer_1623978803_d7c42d2e70 activity =
                Robolectric.buildActivity(Audioplayer_1623978803_d7c42d2e70.class).setup().visible().get();
        // Both conditions are needed because the print loop below reads activity.cache for every
        // adapter item.
        host.runUntil(() -> activity.adapter.getItemCount() > 0 && activity.cache != null);
        // Runs work still posted to the main looper so the drawn screen matches the loaded list.
        ShadowLooper.idleMainLooper();
        for (AudioItem item : activity.adapter.items) {
            System.out.println(item.title + "  [" + activity.cache.getCacheItem(item.url).status + "]  " + item.url);
        }
        View screen = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws for a zero width or height, so the decor view must already be
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist there.
        try (FileOutputStream out = new FileOutputStream("target/player.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/player.png");
    }
}
