/*
 * Draws a digital watch face on a canvas. Each frame reads shared preferences for the colour
 * scheme, bold font and 12/24-hour format, then paints the background, a pulsing triangle, the
 * centred time and an underline sized to the measured text. While the face is visible and not in
 * ambient mode, the handler invalidates about every 50 ms, which drives the triangle's fade; in
 * ambient mode only the system time tick redraws. A timezone receiver, registered only while
 * visible, resets the shared Time object.
 */
package com.minenia.lw.Samaritan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.util.TimeZone;

/**
 * Samaritan Digital Watchface
 */

public class DigitalWatchFaceService extends CanvasWatchFaceService {

    /**
     * Static and assigned in onCreate; colorToUse and getParametre read it on every frame, so they
     * depend on onCreate having run first.
     */
    public static SharedPreferences preferences;

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    private class Engine extends CanvasWatchFaceService.Engine {
        /**
         * The only message code the update handler reacts to.
         */
        static final int MSG_UPDATE_TIME = 0;

        /**
         * Guards registerReceiver and unregisterReceiver so neither runs twice; unregistering a
         * receiver that is not registered throws IllegalArgumentException.
         */
        boolean mRegisteredTimeZoneReceiver = false;

        /**
         * Filled from onPropertiesChanged; onAmbientModeChanged reads it to switch anti-aliasing.
         */
        boolean mLowBitAmbient;
        boolean mBurnInProtection;

        Paint mHourPaint;

        Paint paintTriangle;
        Paint LinePaint;

        Time mTime;

        /**
         * Triangle alpha, kept in 0..255; isFadingOut gives the direction of the next step.
         */
        private int currentFade = 0;
        private int compteur = 25;
        private boolean isFadingOut = false;

        /**
         * Both fonts are loaded from assets once per engine; getParametre chooses between them on
         * each frame.
         */
        Typeface tf_regular = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/samaritan-regular.ttf");
        Typeface tf_bold = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/samaritan-bold.ttf");

        /**
         * Recomputed by getParametre on every onDraw call.
         */
        int text_color;
        int bg_color;

        boolean isAmPm;


        /**
         * Scales by screen density and rounds half up by adding 0.5 before truncating, e.g. 2.8 dp
         * at density 2.0 gives 5.6 + 0.5 = 6.1, so 6 px.
         */
        public int dpToPixel(float convert){
            float px;
            Resources r = getResources();
            DisplayMetrics metrics = r.getDisplayMetrics();
            px = convert * metrics.density;
            return (int)(0.5f + px);
        }




        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            // The system clock is hidden because onDraw draws its own time.
            setWatchFaceStyle(new WatchFaceStyle.Builder( DigitalWatchFaceService.this )
                    .setCardPeekMode(1)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setViewProtection(WatchFaceStyle.PROTECT_STATUS_BAR)
                    .setShowSystemUiTime(false)
                    .build());

            // With readAgain false, the XML defaults are written only if they were never applied,
            // so the later getBoolean calls see them.
            PreferenceManager.setDefaultValues(DigitalWatchFaceService.this, R.xml.watchface_settings, false);

            preferences = PreferenceManager.getDefaultSharedPreferences(DigitalWatchFaceService.this);

            mHourPaint = new Paint();
            mHourPaint.setAntiAlias(true);
            mHourPaint.setTextAlign(Paint.Align.CENTER);
            // Overwritten on every frame by getParametre.
            mHourPaint.setColor(Color.WHITE);

            paintTriangle = new Paint();
            paintTriangle.setAntiAlias(true);
            paintTriangle.setStyle(Paint.Style.FILL_AND_STROKE);
            paintTriangle.setStrokeWidth(2);

            LinePaint = new Paint();
            // Its colour is set per frame in getParametre; anti-aliasing is never enabled on it.
            LinePaint.setStrokeWidth(dpToPixel(2.8f));

            mTime = new Time();
        }

        @Override
        public void onDestroy() {
            // Drops the pending redraw and the receiver before the engine is torn down, so neither
            // fires on a dead engine.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            unregisterReceiver();
            super.onDestroy();
        }


        private void drawLittleLine(Canvas canvas, float dif) {
            float rajouterLigne = 0;
            if (dif == 0) {
                canvas.drawLine(canvas.getWidth() / 2 - dpToPixel( 30f + rajouterLigne),
                        canvas.getHeight() / 2 + dpToPixel(20.7f),
                        canvas.getWidth() / 2 + dpToPixel( 30f + rajouterLigne),
                        canvas.getHeight() / 2 + dpToPixel(20.7f),
                        LinePaint);
            } else {
                canvas.drawLine(canvas.getWidth() / 2 - (dif / 2) - dpToPixel( rajouterLigne ),
                        canvas.getHeight() / 2 + dpToPixel( 5f ),
                        (canvas.getWidth() / 2 + (dif / 2)) + dpToPixel( rajouterLigne ),
                        canvas.getHeight() / 2 + dpToPixel( 5f ),
                        LinePaint);
            }
        }

        private void drawTriangle(Canvas canvas) {
            Path path = new Path();

            int addForChin = 0;
            // The 30 is raw pixels, not passed through dpToPixel, and pushes the triangle further
            // down.
            if( Build.MODEL.equals( "Moto 360" ) ) addForChin = 30;
            // The tip sits 15 dp below centre and the base lies 21 dp lower and 20 dp wide, so the
            // triangle points up toward the text.
            Point pointe = new Point(canvas.getWidth() / 2, canvas.getHeight() / 2 + dpToPixel(15f) + addForChin);

            path.moveTo(pointe.x, pointe.y);
            path.lineTo(pointe.x + dpToPixel(10f), pointe.y + dpToPixel(21f));
            path.lineTo(pointe.x - dpToPixel(10f), pointe.y + dpToPixel(21f));
            path.close();

            if (!isInAmbientMode()) {
                paintTriangle.setColor(Color.RED);
                // The alpha is applied before stepping, so this frame shows the previous value.
                // Compound assignment truncates to int: rising goes 0, 20, 40 … 240, then 260 is
                // clamped to 255. Falling goes 255, 234, 213 … 3, then -17 is clamped to 0. That
                // is about 26 frames per cycle, roughly 1.3 s at 50 ms ticks.
                paintTriangle.setAlpha(currentFade);

                if (isFadingOut) currentFade -= 20.4;
                else currentFade += 20.4;

                if (currentFade >= 255) {
                    isFadingOut = true;
                    currentFade = 255;
                }
                if (currentFade <= 0) {
                    isFadingOut = false;
                    currentFade = 0;
                }
                canvas.drawPath(path, paintTriangle);
            } else {
                // setColor also resets alpha, so the ambient triangle is opaque white and the fade
                // state is left untouched.
                paintTriangle.setColor(Color.WHITE);
                canvas.drawPath(path, paintTriangle);

            }
        }

        private int colorToUse(int apartofface) {
            // le int pour choisir la couleur : 0 = FOND | 1 = TEXTE
            boolean iswhite = preferences.getBoolean("bgcolor", false);
            if (iswhite) {
                if (apartofface == 0) return Color.WHITE;
                if (apartofface == 1) return Color.BLACK;
            } else {
                if (apartofface == 0) return Color.BLACK;
                if (apartofface == 1) return Color.WHITE;
            }
            return Color.RED;
        }

        /**
         * Runs from onDraw on every frame, so preference changes show on the next frame without a
         * listener. Ambient mode forces white on black whatever the preference says.
         */
        public void getParametre()
        {
            if (!isInAmbientMode()) {
                bg_color = colorToUse(0);
                text_color = colorToUse(1);
                LinePaint.setColor(colorToUse(1));
            } else {
                bg_color = Color.BLACK;
                text_color = Color.WHITE;
                LinePaint.setColor(Color.WHITE);
            }
            boolean isBold = preferences.getBoolean("isBold", false);
            if (isBold) mHourPaint.setTypeface(tf_bold);
            else mHourPaint.setTypeface(tf_regular);

            isAmPm = preferences.getBoolean("isAmPm", false);
            // The smaller 12-hour size leaves room for the AM/PM suffix.
            if(isAmPm) mHourPaint.setTextSize( dpToPixel( 40f ) );
            else mHourPaint.setTextSize( dpToPixel( 51.5f ) );

            mHourPaint.setColor( text_color );
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // Both keys default to false when the bundle lacks them.
            mLowBitAmbient = properties.getBoolean(
                    WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, false);
            mBurnInProtection = properties.getBoolean(
                    WatchFaceService.PROPERTY_BURN_IN_PROTECTION, false);
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            // In ambient mode the 50 ms loop is stopped, so this per-minute tick is the only
            // redraw.
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);

            // On low-bit ambient screens, anti-aliasing is turned off while ambient and back on
            // when interactive.
            if (mLowBitAmbient) {
                boolean antiAlias = !inAmbientMode;
                mHourPaint.setAntiAlias(antiAlias);
                paintTriangle.setAntiAlias(antiAlias);
            }

            invalidate();

            // Starts or stops the 50 ms loop to match the new mode.
            updateTimer();
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {

            mTime.setToNow();
            // Must run before any drawing, because it sets bg_color, the paint colours and the
            // text size used below.
            this.getParametre();

            canvas.drawColor(bg_color);

            int width = bounds.width();
            int height = bounds.height();

            float centerX = width / 2f;
            float centerY = height / 2f;

            // Drawn before the text, so the time is painted over it.
            drawTriangle( canvas );

            String timeString;
            String Hours = "", Minutes = "";

            if( isAmPm )
            {
                String ind = "";
                // Midnight shows as 12 AM, noon as 12 PM and hour 13 as 1 PM. Hours are not
                // zero-padded here ("9:05 AM"), unlike the 24-hour branch ("09:05").
                if( mTime.hour < 12 && mTime.hour >= 0 )
                {
                    if( mTime.hour == 0 ) Hours = Integer.toString( 12 );
                    else Hours = Integer.toString( mTime.hour );
                    ind = "AM";
                }
                else if( mTime.hour >= 12 )
                {
                    if( mTime.hour == 12 ) Hours = Integer.toString( 12 );
                    else Hours = Integer.toString( mTime.hour - 12 );
                    ind = "PM";
                }
                if( mTime.minute < 10 && mTime.minute >= 0 ) Minutes = "0" + mTime.minute;
                else Minutes = Integer.toString( mTime.minute );
                timeString = Hours + ":" + Minutes + " " + ind;
            }
            else
            {
                if( mTime.hour < 10 && mTime.hour >= 0 ) Hours = "0" + mTime.hour;
                else Hours = Integer.toString( mTime.hour );

                if( mTime.minute < 10 && mTime.minute >= 0 ) Minutes = "0" + mTime.minute;
                else Minutes = Integer.toString( mTime.minute );
                timeString = Hours + ":" + Minutes;
            }

            // The y argument is the text baseline, so the digits sit above centre and the
            // underline goes below it.
            canvas.drawText(timeString, centerX, centerY, mHourPaint);
            // The measured width sets the underline's length.
            float largeur = mHourPaint.measureText(timeString);

            drawLittleLine(canvas, largeur);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            if (visible) {
                registerReceiver();

                // Reloads the default zone, because zone changes are missed while the receiver is
                // unregistered.
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();
            } else {
                unregisterReceiver();
            }


            updateTimer();
        }

        private void updateTimer() {
            // Clearing first keeps at most one update message queued.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        private boolean shouldTimerBeRunning() {
            return isVisible() && !isInAmbientMode();
        }

        private void registerReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                // already registered
                return;
            }

            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter( Intent.ACTION_TIMEZONE_CHANGED);
            DigitalWatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                // already unregistered
                return;
            }

            mRegisteredTimeZoneReceiver = false;
            DigitalWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
        }

        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        invalidate();

                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            // Aligns the next tick to the next 50 ms wall-clock boundary, e.g. at
                            // 1234567 ms the remainder 17 gives a 33 ms delay, firing at 1234600.
                            long delayMs = 50 - (timeMs % 50);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }

                        break;
                }
            }
        };


        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // ACTION_TIMEZONE_CHANGED carries the new zone ID in its "time-zone" extra;
                // setToNow then refills the fields in that zone.
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };
    }
}
