// Stand-in for the watch's system: the style a watch face hands its host. It keeps what each
// builder call set, keyed by the call, so that the host can read it back.
package android.support.wearable.watchface;

import android.app.Service;
import android.os.Bundle;

public class WatchFaceStyle {
    private final Bundle values;

    private WatchFaceStyle(Bundle values) {
        this.values = values;
    }

    public Bundle toBundle() {
        return new Bundle(values);
    }

    public static class Builder {
        private final Bundle values = new Bundle();

        /**
         * The service is ignored here, whereas the library's builder keeps its component in the
         * built style.
         */
        public Builder(Service service) {
        }

        private Builder put(String call, int value) {
            values.putInt(call, value);
            return this;
        }

        public Builder a(int value) { return put("a(int)", value); }
        public Builder b(int value) { return put("b(int)", value); }
        public Builder c(int value) { return put("c(int)", value); }
        public Builder d(int value) { return put("d(int)", value); }
        public Builder e(int value) { return put("e(int)", value); }
        public Builder f(int value) { return put("f(int)", value); }

        public Builder a(boolean value) {
            values.putBoolean("a(boolean)", value);
            return this;
        }

        public Builder b(boolean value) {
            values.putBoolean("b(boolean)", value);
            return this;
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle(new Bundle(values));
        }
    }
}
