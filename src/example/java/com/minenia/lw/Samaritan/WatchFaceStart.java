/*
 * Boots DigitalWatchFaceService through Robolectric, creates its engine and hands it a proxy
 * SurfaceHolder whose canvas draws into a 320x320 bitmap. It then makes the engine visible and
 * runs the main looper for one simulated second so the engine can draw. The bitmap, holding the
 * last frame drawn, is saved as a PNG.
 */
package com.minenia.lw.Samaritan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

/**
 * Starts the watch face the way the Wear system does and writes one frame to target/watchface.png.
 * Run it with: mvn test -Dtest=WatchFaceStart
 */
@RunWith(RobolectricTestRunner.class)
public class WatchFaceStart {

    /** A SurfaceHolder whose canvas is the given one and whose frame is the given rectangle. */
    static SurfaceHolder holder(Canvas canvas, Rect frame) {
        // The proxy answers lockCanvas with the canvas and getSurfaceFrame with the frame, and
        // returns null for every other call; a proxied method with a primitive return type would
        // therefore throw NullPointerException on unboxing.
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) ->
                        method.getName().equals("lockCanvas") ? canvas
                                : method.getName().equals("getSurfaceFrame") ? frame : null);
    }

    @Test
    public void start() throws Exception {
        long now = System.currentTimeMillis();
        Bitmap bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        DigitalWatchFaceService service = Robolectric.setupService(DigitalWatchFaceService.class);
        CanvasWatchFaceService.Engine engine = service.onCreateEngine();
        engine.onCreate(holder(new Canvas(bitmap), new Rect(0, 0, 320, 320)));
        // Moves Robolectric's clock to the wall time read before setup, so the frame shows the
        // current time.
        SystemClock.setCurrentTimeMillis(now);
        engine.onVisibilityChanged(true);
        // Advances the paused main looper by one second so delayed frame callbacks posted by the
        // engine actually run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The relative path resolves against the working directory, so the target folder must
        // exist or the stream throws FileNotFoundException.
        File png = new File("target/watchface.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Watch face frame written to " + png.getAbsolutePath());
    }
}
