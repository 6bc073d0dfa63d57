/*
 * Thin static wrappers over platform graphics calls for creating ImageReaders, configuring an
 * overlay SurfaceControl and the transactions that layer, show and hide it, and building bottom
 * window insets. The builder and transaction helpers only change the object passed in. The caller
 * still has to call build() on the SurfaceControl.Builder and apply() on the Transaction before
 * anything takes effect.
 */
package app.remote2;

import android.graphics.ImageFormat;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.hardware.HardwareBuffer;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceControl;
import android.view.WindowInsets;

import androidx.annotation.NonNull;

public abstract class SurfaceHelper {
    @NonNull
    public static ImageReader newPrivateImageReader(int width, int height) {
        // A PRIVATE-format reader that holds up to 7 images whose buffers the GPU can sample; the
        // CPU cannot read their pixels.
        return ImageReader.newInstance(
                width,
                height,
                ImageFormat.PRIVATE,
                7,
                HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE
        );
    }

    @NonNull
    public static ImageReader newImageReader(int width, int height) {
        // An RGBA_8888 reader with at most 3 images whose buffers the GPU can both render into and
        // sample.
        return ImageReader.newInstance(
                width,
                height,
                PixelFormat.RGBA_8888,
                3,
                HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE | HardwareBuffer.USAGE_GPU_COLOR_OUTPUT
        );
    }

    @NonNull
    public static Surface surfaceFor(@NonNull SurfaceControl control) {
        return new Surface(control);
    }

    @NonNull
    public static SurfaceControl.Builder newSurfaceBuilder() {
        return new SurfaceControl.Builder();
    }

    public static void setOverlayName(@NonNull SurfaceControl.Builder builder) {
        builder.setName("Flutter Overlay Surface");
    }

    public static void applyBufferSize(@NonNull SurfaceControl.Builder builder, int width, int height) {
        builder.setBufferSize(width, height);
    }

    public static void setRgbaFormat(@NonNull SurfaceControl.Builder builder) {
        builder.setFormat(PixelFormat.RGBA_8888);
    }

    public static void clearOpaque(@NonNull SurfaceControl.Builder builder) {
        // Marks the surface as possibly transparent, so content beneath it can show through.
        builder.setOpaque(false);
    }

    @NonNull
    public static SurfaceControl.Transaction newTransaction() {
        return new SurfaceControl.Transaction();
    }

    public static void setOverlayLayer(@NonNull SurfaceControl.Transaction transaction, @NonNull SurfaceControl surfaceControl) {
        // Layer 1000 puts the overlay above sibling layers with lower values under the same
        // parent.
        transaction.setLayer(surfaceControl, 1000);
    }

    public static void showSurface(@NonNull SurfaceControl.Transaction transaction, @NonNull SurfaceControl surfaceControl) {
        transaction.setVisibility(surfaceControl, true);
    }

    public static void hideSurface(@NonNull SurfaceControl.Transaction transaction, @NonNull SurfaceControl surfaceControl) {
        transaction.setVisibility(surfaceControl, false);
    }

    @NonNull
    public static Insets bottomInsets(int bottom) {
        // Only the bottom edge is set; left, top and right stay zero.
        return Insets.of(0, 0, 0, bottom);
    }

    public static void setSystemInsets(@NonNull WindowInsets.Builder builder, @NonNull Insets insets) {
        builder.setSystemWindowInsets(insets);
    }

    public static void noop() {
        // Intentionally empty.
    }
}
