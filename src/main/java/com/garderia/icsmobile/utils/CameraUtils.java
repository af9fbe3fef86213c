/*
 * Finds the first usable front and back cameras and, for each, picks one capture size plus the
 * crop that brings it to the 640x480 aspect ratio. On Lollipop and later the constructor walks
 * cameras through camera2, below it through the legacy Camera API. Both paths sort each camera's
 * sizes with Resolution's ordering and pass them to calculateResolution, then store the result in
 * a map keyed by camera id. A camera id is kept only when that entry was stored. The public
 * getters read the map by id and fall back to 640x480, vertical crop and zero crop for any id
 * without an entry.
 */
package com.garderia.icsmobile.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CameraUtils {
    private static final String TAG = "CameraUtils";
    private static final int TARGET_WIDTH = 640;
    private static final int TARGET_HEIGHT = 480;
    /**
     * 640 / 480 = 1.333…; sizes wider than this are cropped left and right, narrower ones top and
     * bottom.
     */
    private static final double TARGET_ASPECT_RATIO = (double)TARGET_WIDTH / TARGET_HEIGHT;
    /**
     * Heights at or below this limit are ranked first by the Resolution sort, and taller ones
     * last.
     */
    private static final int ARBITRARY_MAX_HEIGHT = 480;

    /**
     * Filled only for cameras whose sizes loaded and yielded a choice; the getters rely on it.
     */
    private HashMap<String, VideoConversionInfo> videoConversionInfoMap;
    /**
     * An empty string means no camera of that facing was found; the constructor fills both before
     * it returns.
     */
    private String frontCamId;
    private String backCamId;
    private Context context;

    public CameraUtils(final Context context) {
        this.context = context;

        videoConversionInfoMap = new HashMap<>();
        frontCamId = "";
        backCamId = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            loadCamIdsLollipop();
        } else {
            loadCamIdsLegacy();
        }

        // The getters called here read the entries the load step just stored.
        if (!frontCamId.isEmpty()) {
            Log.d(TAG, "Front cam ID: " + frontCamId + " | Requested res: " + getRequestedWidth(frontCamId) + "," + getRequestedHeight(frontCamId) + " | Crop: " + (isVerticalCrop(frontCamId) ? "vertical" : "horizontal") + " by " + getCropAmount(frontCamId));
        } else {
            Log.d(TAG, "Front cam not found");
        }

        if (!backCamId.isEmpty()) {
            Log.d(TAG, "Back cam ID: " + backCamId + " | Requested res: " + getRequestedWidth(backCamId) + "," + getRequestedHeight(backCamId) + " | Crop: " + (isVerticalCrop(backCamId) ? "vertical" : "horizontal") + " by " + getCropAmount(backCamId));
        } else {
            Log.d(TAG, "Back cam not found");
        }
    }

    public String getFrontCamId() {
        return frontCamId;
    }
    public String getBackCamId() {
        return backCamId;
    }

    public int getRequestedWidth(String cameraId) {
        VideoConversionInfo info = videoConversionInfoMap.get(cameraId);
        // Unknown ids, including the empty id of a missing camera, get the 640 target.
        return info != null ? info.getRequestedWidth() : TARGET_WIDTH;
    }

    public int getRequestedHeight(String cameraId) {
        VideoConversionInfo info = videoConversionInfoMap.get(cameraId);
        return info != null ? info.getRequestedHeight() : TARGET_HEIGHT;
    }

    public boolean isVerticalCrop(String cameraId) {
        VideoConversionInfo info = videoConversionInfoMap.get(cameraId);
        // A missing entry counts as vertical crop, paired with the zero amount from getCropAmount.
        return info == null || info.isVerticalCrop();
    }

    public int getCropAmount(String cameraId) {
        VideoConversionInfo info = videoConversionInfoMap.get(cameraId);
        return info != null ? info.getCropAmount() : 0;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void loadCamIdsLollipop() {
        CameraManager manager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);

        try {
            // The order of this list decides which camera wins when several face the same way.
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics cc = manager.getCameraCharacteristics(cameraId);
                Integer facing = cc.get(CameraCharacteristics.LENS_FACING);

                // Cameras with no facing value are skipped, and facings other than front and back
                // match neither branch.
                if (facing != null) {
                    // Capture the first front-facing camera
                    if (frontCamId.isEmpty() && facing.equals(CameraCharacteristics.LENS_FACING_FRONT)) {
                        if (loadCameraPropertiesLollipop(cameraId)) {
                            frontCamId = cameraId;
                        }
                    }
                    // Capture the first back-facing camera
                    else if (backCamId.isEmpty() && facing.equals(CameraCharacteristics.LENS_FACING_BACK)) {
                        if (loadCameraPropertiesLollipop(cameraId)) {
                            backCamId = cameraId;
                        }
                    }

                    // If we found both cams, we're done
                    if (!frontCamId.isEmpty() && !backCamId.isEmpty()) {
                        break;
                    }
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void loadCamIdsLegacy() {
        // Legacy ids are the camera index as a decimal string, which loadCameraPropertiesLegacy
        // parses back with Integer.valueOf.
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            String cameraId = String.valueOf(i);
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfo);

            // Capture the first front-facing camera
            if (frontCamId.isEmpty() && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                if (loadCameraPropertiesLegacy(cameraId)) {
                    frontCamId = cameraId;
                }
            }
            // Capture the first back-facing camera
            else if (backCamId.isEmpty() && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                if (loadCameraPropertiesLegacy(cameraId)) {
                    backCamId = cameraId;
                }
            }

            // If we found both cams, we're done
            if (!frontCamId.isEmpty() && !backCamId.isEmpty()) {
                break;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean loadCameraPropertiesLollipop(String cameraId) {
        boolean ret = false;
        CameraManager manager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);

        try {
            CameraCharacteristics cc = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map != null) {
                // Sizes are the ones camera2 can deliver in YUV_420_888.
                Size[] supportedSizes = map.getOutputSizes(ImageFormat.YUV_420_888);
                ArrayList<Resolution> supportedResolutions = new ArrayList<>(supportedSizes.length);
                for (Size supportedSize : supportedSizes) {
                    supportedResolutions.add(new Resolution(supportedSize.getWidth(), supportedSize.getHeight()));
                }
                // After sorting, index 0 is the tallest size no higher than 480 if one exists,
                // otherwise the shortest taller size.
                Collections.sort(supportedResolutions);
                Log.d(TAG, "Supported res [camId=" + cameraId + "]: " + supportedResolutions.toString());

                // A null result means the camera reported no sizes, so it is neither stored nor
                // reported as found.
                VideoConversionInfo recommendedInfo = calculateResolution(supportedResolutions);
                if (recommendedInfo != null) {
                    videoConversionInfoMap.put(cameraId, recommendedInfo);
                    ret = true;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        return ret;
    }

    private boolean loadCameraPropertiesLegacy(String cameraId) {
        boolean ret = false;
        Camera cam;
        try {
            cam = Camera.open(Integer.valueOf(cameraId));
        } catch (RuntimeException e) {
            // Another app holds the camera
            e.printStackTrace();
            return false;
        }

        // Every path after a successful open reaches the finally block, which releases the camera
        // so later opens are not blocked.
        try {
            // Log supported preview resolutions
            Camera.Parameters params = cam.getParameters();
            // On the legacy path, preview sizes stand in for the camera2 output sizes.
            List<Camera.Size> supportedSizes = params.getSupportedPreviewSizes();
            ArrayList<Resolution> supportedResolutions = new ArrayList<>(supportedSizes.size());
            for (Camera.Size supportedSize : supportedSizes) {
                supportedResolutions.add(new Resolution(supportedSize.width, supportedSize.height));
            }
            Collections.sort(supportedResolutions);
            Log.d(TAG, "Supported res [camId=" + cameraId + "]: " + supportedResolutions.toString());

            // Calculate the optimal resolution and crop amount
            VideoConversionInfo recommendedInfo = calculateResolution(supportedResolutions);

            if (recommendedInfo != null) {
                videoConversionInfoMap.put(cameraId, recommendedInfo);
                ret = true;
            }
        } catch (RuntimeException e) {
            // The camera failed while its properties were read
            e.printStackTrace();
        } finally {
            cam.release();
        }

        return ret;
    }

    /**
     * Takes the first entry of an already sorted list and returns its size with the crop direction
     * and pixel amount needed to reach 4:3, or null for an empty list.
     */
    private VideoConversionInfo calculateResolution(ArrayList<Resolution> supportedResolutions) {
        if (supportedResolutions.size() <= 0) {
            return null;
        }

        // Assume the first resolution is the one we want
        Resolution bestResolution = supportedResolutions.get(0);

        int resultWidth = bestResolution.getWidth();
        int resultHeight = bestResolution.getHeight();

        double ratio = (double)resultWidth / resultHeight;

        // Example: 480x480 has ratio 1.0, below 1.333, so it crops vertically by (480 -
        // 480/640*480)/2 = (480 - 360)/2 = 60. 640x360 has ratio 1.78, so it crops horizontally by
        // (640 - 360/480*640)/2 = (640 - 480)/2 = 80. The int cast truncates fractions.
        if (ratio < TARGET_ASPECT_RATIO) {
            // Trim top and bottom
            // Vertical crop mode. Amount is in pixels.
            int cropAmount = (int)((resultHeight - resultWidth / (double)TARGET_WIDTH * TARGET_HEIGHT) / 2);

            return new VideoConversionInfo(resultWidth, resultHeight, true, cropAmount);
        } else if (ratio > TARGET_ASPECT_RATIO) {
            // Trim left and right
            // Horizontal crop mode. Amount is in pixels.
            int cropAmount = (int)((resultWidth - resultHeight / (double)TARGET_HEIGHT * TARGET_WIDTH) / 2);

            return new VideoConversionInfo(resultWidth, resultHeight, false, cropAmount);
        }

        // Info does not require cropping
        return new VideoConversionInfo(resultWidth, resultHeight, true, 0);
    }

    /**
     * Orders sizes so the preferred one sorts first. For example, [320x240, 1920x1080, 640x480,
     * 1280x720] sorts to [640x480, 320x240, 1280x720, 1920x1080]. The comparison returns 0 only
     * for equal width and height.
     */
    private class Resolution implements Comparable<Resolution> {
        private int width;
        private int height;

        Resolution(int width, int height) {
            this.width = width;
            this.height = height;
        }

        int getWidth() { return width; }
        int getHeight() { return height; }

        @Override
        public int compareTo(@NonNull Resolution rhs) {
            // Resolutions are prioritized as follows:
            //  - Those that fit inside the max dimensions, ordered highest to lowest
            //  - Those that don't fit inside the max dimensions, ordered lowest to highest
            if (this.height <= ARBITRARY_MAX_HEIGHT) {
                if (rhs.getHeight() <= ARBITRARY_MAX_HEIGHT) {
                    return compareBelowArbitraryMax(rhs);
                } else {
                    // this < rhs
                    return -1;
                }
            } else {
                if (rhs.getHeight() > ARBITRARY_MAX_HEIGHT) {
                    return compareAboveArbitraryMax(rhs);
                } else {
                    // this > rhs
                    return 1;
                }
            }
        }

        /**
         * Among sizes within the limit, the taller one comes first; at equal height the narrower
         * one does, so 640x480 precedes 720x480.
         */
        private int compareBelowArbitraryMax(@NonNull  Resolution rhs) {
            if (this.height > rhs.getHeight()) {
                return -1;
            } else if (this.height < rhs.getHeight()) {
                return  1;
            } else {
                if (this.width > rhs.getWidth()) {
                    return  1;
                } else if (this.width < rhs.getWidth()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        }

        /**
         * Among sizes above the limit, the shorter one comes first, then the narrower one.
         */
        private int compareAboveArbitraryMax(@NonNull  Resolution rhs) {
            if (this.height > rhs.getHeight()) {
                return 1;
            } else if (this.height < rhs.getHeight()) {
                return -1;
            } else {
                if (this.width > rhs.getWidth()) {
                    return  1;
                } else if (this.width < rhs.getWidth()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        }

        @Override
        public String toString() {
            return width + "," + height;
        }
    }

    /**
     * Holds the chosen size, whether rows (true) or columns (false) are trimmed, and the pixel
     * amount from calculateResolution.
     */
    private class VideoConversionInfo {
        private int width;
        private int height;
        private boolean isVerticalCrop;
        private int cropAmount;

        VideoConversionInfo(int requestedWidth, int requestedHeight, boolean isVerticalCrop, int cropAmount) {
            this.width = requestedWidth;
            this.height = requestedHeight;
            this.isVerticalCrop = isVerticalCrop;
            this.cropAmount = cropAmount;
        }

        int getRequestedWidth() { return width; }
        int getRequestedHeight() { return height; }
        boolean isVerticalCrop() { return isVerticalCrop; }
        int getCropAmount() { return cropAmount; }
    }
}
