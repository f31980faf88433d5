// Stand-in for the watch's system: the Wear watch-face host API of the wearable support library,
// which no registry serves. Only the members that the project's code and the start call.
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class CanvasWatchFaceService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    public class Engine extends WallpaperService.Engine {
        public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";
        public static final String PROPERTY_BURN_IN_PROTECTION = "burn_in_protection";

        private WatchFaceStyle style;

        // The host reads the style that the face handed over last.
        public WatchFaceStyle getStyle() {
            return style;
        }

        public void setWatchFaceStyle(WatchFaceStyle style) {
            // Only stored here; the library sends it on to the system.
            this.style = style;
        }

        // Draws a frame when the surface can be locked; a host without a surface calls onDraw itself.
        public void invalidate() {
            // The library only schedules onDraw for later; this stub draws at once, on the calling
            // thread.
            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                onDraw(canvas, holder.getSurfaceFrame());
                holder.unlockCanvasAndPost(canvas);
            }
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }
    }
}
