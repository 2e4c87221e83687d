package sk.talberel.messenger.helpers;

import android.hardware.Camera;

import java.util.List;

/**
 * Camera lookups for recording video messages.
 */
public class CameraUtils {
    /**
     * Aspect ratios closer than this count as matching.
     */
    private static final double ASPECT_TOLERANCE = 0.1;

    /**
     * @return the id of the first front-facing camera, or 0 (the default camera) when there is none
     */
    public static int getFrontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Returns the lowest-numbered front camera.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        // Also returned when the device has no camera at all.
        return 0;
    }

    /**
     * Picks the size whose aspect ratio matches the view (sizes are landscape, so the longer view
     * side is compared with the width) and whose shorter side is nearest the view's; when no
     * ratio matches, only the nearest shorter side counts.
     *
     * @return the chosen size, or null when there are no sizes
     */
    public static Camera.Size getOptimalSize(List<Camera.Size> sizes, int width, int height) {
        // Zero or negative view sides give null, the same as no sizes.
        if (sizes == null || sizes.isEmpty() || width <= 0 || height <= 0) {
            return null;
        }

        // For a 1080x1920 view, the ratio is about 1.78 and the target side is 1080. Among
        // 1280x720, 1920x1080 and 640x480, 640x480 (1.33) is skipped, and 1920x1080 wins with a
        // diff of 0 over 720's 360.
        double targetRatio = (double) Math.max(width, height) / Math.min(width, height);
        int targetSide = Math.min(width, height);
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        for (Camera.Size size : sizes) {
            double ratio = (double) Math.max(size.width, size.height) / Math.min(size.width, size.height);
            // With a tolerance of 0.1, 16:9 (1.78) and 5:3 (1.67) differ by 0.11 and do not match.
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            int diff = Math.abs(Math.min(size.width, size.height) - targetSide);
            // Strict less-than, so on a tie the earlier size in the list is kept.
            if (diff < minDiff) {
                optimalSize = size;
                minDiff = diff;
            }
        }

        // minDiff is still Double.MAX_VALUE here, so the first size always qualifies and the
        // nearest shorter side wins.
        if (optimalSize == null) {
            for (Camera.Size size : sizes) {
                int diff = Math.abs(Math.min(size.width, size.height) - targetSide);
                if (diff < minDiff) {
                    optimalSize = size;
                    minDiff = diff;
                }
            }
        }

        return optimalSize;
    }
}
