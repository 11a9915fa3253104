/*
 * Stand-in for the Wear support library's WatchFaceStyle, which no reachable registry serves.
 * The style and its Builder keep the values they are given.
 */
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;
    public static final int PROTECT_STATUS_BAR = 1;

    public final int cardPeekMode;
    public final int backgroundVisibility;
    public final int viewProtection;
    public final boolean showSystemUiTime;

    WatchFaceStyle(Builder builder) {
        cardPeekMode = builder.cardPeekMode;
        backgroundVisibility = builder.backgroundVisibility;
        viewProtection = builder.viewProtection;
        showSystemUiTime = builder.showSystemUiTime;
    }

    public static class Builder {
        private int cardPeekMode;
        private int backgroundVisibility;
        private int viewProtection;
        private boolean showSystemUiTime = true;

        /**
         * The service argument is ignored in this stub, whereas the library's builder records the
         * service's component in the style.
         */
        public Builder(Service service) {
        }

        public Builder setCardPeekMode(int mode) {
            cardPeekMode = mode;
            return this;
        }

        public Builder setBackgroundVisibility(int visibility) {
            backgroundVisibility = visibility;
            return this;
        }

        public Builder setViewProtection(int protection) {
            viewProtection = protection;
            return this;
        }

        public Builder setShowSystemUiTime(boolean show) {
            showSystemUiTime = show;
            return this;
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle(this);
        }
    }
}
