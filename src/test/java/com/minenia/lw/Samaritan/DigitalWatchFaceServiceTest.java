/*
 * Robolectric tests of DigitalWatchFaceService at fixed UTC times, drawing onto Frame, a canvas
 * that records what was drawn instead of pixels. start sets the clock, creates the service and
 * engine and gives the engine a holder over Frame. draw moves the clock and calls invalidate,
 * which in the stub engine locks the holder's canvas and runs onDraw at once, so results can be
 * read right after. Preferences are written with set before or between frames, and the tests
 * expect the next frame to reflect them.
 */
package com.minenia.lw.Samaritan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DigitalWatchFaceServiceTest {
    /** 2026-12-17 00:00 UTC. */
    private static final long MIDNIGHT = 1797465600000L;

    /** Records what the frames draw. */
    static class Frame extends Canvas {
        /**
         * Counts drawColor calls, which the tests treat as one per frame.
         */
        int frames;
        int background;
        String text;
        Paint textPaint;
        float lineStart;
        float lineEnd;
        int lineColor;
        int triangleColor;
        float triangleTop;
        final List<Integer> triangleAlphas = new ArrayList<>();

        Frame() {
            super(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawColor(int color) {
            frames++;
            background = color;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            this.text = text;
            // A copy keeps the paint's state at draw time, because the engine may reuse and later
            // change the same Paint object.
            textPaint = new Paint(paint);
        }

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            lineStart = startX;
            lineEnd = stopX;
            lineColor = paint.getColor();
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            // Forcing full alpha lets the colour be compared apart from the fade, e.g. red at
            // alpha 20 (0x14FF0000) becomes 0xFFFF0000, which equals Color.RED; the alpha is kept
            // separately below.
            triangleColor = paint.getColor() | 0xFF000000;
            triangleAlphas.add(paint.getAlpha());
            RectF bounds = new RectF();
            // The exact bounds give the triangle's top edge, used to check vertical placement.
            path.computeBounds(bounds, true);
            triangleTop = bounds.top;
        }
    }

    private final Frame canvas = new Frame();
    private CanvasWatchFaceService.Engine engine;

    @Before
    public void utc() {
        // The default zone persists across tests in the same JVM, and the expected strings assume
        // times after MIDNIGHT read as UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    /** Starts the face as the Wear system does, at the given UTC time. */
    private void start(int hour, int minute) {
        at(hour, minute);
        DigitalWatchFaceService service = Robolectric.setupService(DigitalWatchFaceService.class);
        engine = service.onCreateEngine();
        engine.onCreate(WatchFaceStart.holder(canvas, new Rect(0, 0, 320, 320)));
    }

    private void at(int hour, int minute) {
        // For example, at(21, 45) gives 21 * 60 + 45 = 1305 minutes, that is 78,300,000 ms after
        // MIDNIGHT.
        SystemClock.setCurrentTimeMillis(MIDNIGHT + (hour * 60 + minute) * 60_000L);
    }

    private String draw(int hour, int minute) {
        at(hour, minute);
        engine.invalidate();
        return canvas.text;
    }

    private static void set(String key, boolean value) {
        // commit writes synchronously, so the value is stored before the next frame is drawn.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean(key, value).commit();
    }

    private static void run(long millis) {
        // Advances the paused looper clock and runs every task due within that time, such as
        // delayed animation frames.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void startWritesMissingDefaultsAndLoadsFonts() {
        set("isAmPm", true);
        start(9, 5);
        SharedPreferences preferences = DigitalWatchFaceService.preferences;
        // Start must add the missing keys as false and keep the preset isAmPm; map equality also
        // fails on any extra key.
        assertEquals(Map.of("bgcolor", false, "isBold", false, "isAmPm", true), preferences.getAll());

        engine.invalidate();
        assertNotNull(canvas.textPaint.getTypeface());
    }

    @Test
    public void timeIs24HourZeroPaddedWithLineAsWideAsText() {
        start(9, 5);
        assertEquals("09:05", draw(9, 5));
        // The underline must match the text's measured width within 0.01 px.
        assertEquals(canvas.textPaint.measureText("09:05"), canvas.lineEnd - canvas.lineStart, 0.01f);
        assertEquals("21:45", draw(21, 45));
    }

    @Test
    public void twelveHourOptionShowsUnpaddedHourWithSuffixInSmallerText() {
        start(0, 7);
        draw(0, 7);
        float size24 = canvas.textPaint.getTextSize();
        set("isAmPm", true);
        // The hour is unpadded and mapped from 24-hour time: 0 shows as 12 AM, 12 as 12 PM, 21 as
        // 9 PM.
        assertEquals("12:07 AM", draw(0, 7));
        // Frame keeps only the last drawText call, so this compares the size of the last text
        // drawn in the frame.
        assertTrue(canvas.textPaint.getTextSize() < size24);
        assertEquals("12:30 PM", draw(12, 30));
        assertEquals("9:05 PM", draw(21, 5));
    }

    @Test
    public void lightOptionSwapsBackgroundAndTextColours() {
        start(9, 5);
        engine.invalidate();
        assertEquals(Color.BLACK, canvas.background);
        assertEquals(Color.WHITE, canvas.textPaint.getColor());
        assertEquals(Color.WHITE, canvas.lineColor);

        set("bgcolor", true);
        engine.invalidate();
        assertEquals(Color.WHITE, canvas.background);
        assertEquals(Color.BLACK, canvas.textPaint.getColor());
        assertEquals(Color.BLACK, canvas.lineColor);
    }

    @Test
    public void boldOptionDrawsInTheBoldFont() {
        start(9, 5);
        engine.invalidate();
        Paint regular = canvas.textPaint;
        set("isBold", true);
        engine.invalidate();
        assertNotSame(regular.getTypeface(), canvas.textPaint.getTypeface());
        assertTrue(canvas.textPaint.measureText("09:05") > regular.measureText("09:05"));
    }

    @Test
    public void triangleFadesWhileVisibleAndStopsWhenHidden() {
        start(9, 5);
        engine.onVisibilityChanged(true);
        run(1000);
        // At least 20 frames in one simulated second means a frame interval of at most 50 ms.
        assertTrue(canvas.frames >= 20);
        assertEquals(Color.RED, canvas.triangleColor);
        // Alpha rises by 20 from 0 to 240, is clamped at 255, then falls by 21: 255 - 21 = 234,
        // 234 - 21 = 213.
        assertEquals(Arrays.asList(0, 20, 40, 60, 80, 100, 120, 140, 160, 180, 200, 220, 240, 255, 234, 213),
                canvas.triangleAlphas.subList(0, 16));

        engine.onVisibilityChanged(false);
        int frames = canvas.frames;
        run(1000);
        assertEquals(frames, canvas.frames);

        float top = canvas.triangleTop;
        ShadowBuild.setModel("Moto 360");
        // The stub draws directly on invalidate, so the frame is drawn while hidden; the test
        // expects this model to move the triangle down by 30 px.
        engine.invalidate();
        assertEquals(top + 30, canvas.triangleTop, 0.01f);
    }

    @Test
    public void ambientModeIsWhiteOnBlackAndRedrawsOnlyOnTimeTick() {
        set("bgcolor", true);
        start(9, 5);
        engine.onVisibilityChanged(true);
        engine.onAmbientModeChanged(true);
        // Ambient mode must show white on black even though the light option is set.
        assertEquals(Color.BLACK, canvas.background);
        assertEquals(Color.WHITE, canvas.textPaint.getColor());
        assertEquals(Color.WHITE, canvas.lineColor);
        assertEquals(Color.WHITE, canvas.triangleColor);

        int frames = canvas.frames;
        run(1000);
        assertEquals(frames, canvas.frames);
        engine.onTimeTick();
        // In ambient mode no looper-driven frames run, and each time tick draws exactly one frame.
        assertEquals(frames + 1, canvas.frames);
    }

    @Test
    public void lowBitAmbientTurnsAntiAliasOffOnlyInAmbientMode() {
        start(9, 5);
        engine.onPropertiesChanged(new Bundle());
        engine.onAmbientModeChanged(true);
        // An empty bundle means low-bit ambient is off, so anti-aliasing stays on in ambient mode.
        assertTrue(canvas.textPaint.isAntiAlias());

        Bundle lowBit = new Bundle();
        lowBit.putBoolean(WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, true);
        engine.onPropertiesChanged(lowBit);
        engine.onAmbientModeChanged(true);
        assertFalse(canvas.textPaint.isAntiAlias());
        engine.onAmbientModeChanged(false);
        assertTrue(canvas.textPaint.isAntiAlias());
    }

    @Test
    public void timeZoneBroadcastIsFollowedOnlyWhileVisible() {
        start(9, 5);
        engine.onVisibilityChanged(true);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Tokyo"));
        // Running zero time still delivers the pending broadcast; Tokyo is UTC+9, so 09:05 UTC
        // reads 18:05.
        run(0);
        assertEquals("18:05", draw(9, 5));

        engine.onVisibilityChanged(false);
        // Hiding twice must not fail, and the receiver must be gone after the first hide.
        engine.onVisibilityChanged(false);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent(Intent.ACTION_TIMEZONE_CHANGED)));
        engine.onVisibilityChanged(true);
        // On becoming visible again the face is expected to show UTC once more, not the zone from
        // the earlier broadcast.
        assertEquals("09:05", draw(9, 5));

        engine.onDestroy();
        int frames = canvas.frames;
        run(1000);
        // After destroy, no further frames may be drawn and no time zone receiver may remain.
        assertEquals(frames, canvas.frames);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent(Intent.ACTION_TIMEZONE_CHANGED)));
    }
}
