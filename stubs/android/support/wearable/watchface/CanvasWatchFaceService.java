/*
 * Stand-in for the Wear support library's CanvasWatchFaceService, which no reachable registry
 * serves. Its engine draws each frame through onDraw on the canvas of the host's SurfaceHolder.
 */
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

public abstract class CanvasWatchFaceService extends WatchFaceService {

    public class Engine extends WatchFaceService.Engine {
        private SurfaceHolder holder;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            this.holder = holder;
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        public void invalidate() {
            Canvas canvas = holder.lockCanvas();
            onDraw(canvas, holder.getSurfaceFrame());
            holder.unlockCanvasAndPost(canvas);
        }
    }
}
