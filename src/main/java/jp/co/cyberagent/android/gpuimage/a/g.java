package jp.co.cyberagent.android.gpuimage.a;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.Surface;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class g extends b {
    private Surface b;
    private boolean c;

    public g(a core, Surface surface, boolean releaseSurface) {
        super(core);

        this.a(surface);
        this.b = surface;
        this.c = releaseSurface;
    }

    public void d() {
        this.a();

        if (b != null) {
            // The surface is only released when this object was given ownership of it
            if (c) {
                b.release();
            }
            // Clearing the field makes any later call to d() skip the release.
            b = null;
        }
    }
}
