/*
 * Records camera-related capabilities of the device into a stage object and grades them once the
 * stage is done. probeCapabilities fills the fields: it checks the USB host feature, picks a
 * camera source and opens it through the legacy Camera API to read flash, focus and zoom
 * parameters. evaluate later turns those fields into a status.
 */
package com.lanmezo.extras.qos;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import java.util.List;

import net.midanex.sdk.AudioControl;

class CameraCheck extends AuditStage {

    boolean hasCamera;
    boolean hasTorch;
    boolean hasAutoFocus;
    boolean hasUsbHost;
    double maxZoom;

    @Override
    AuditSession.MetricStatus evaluate() {
        switch (getState()) {
            case DONE:
                if (!hasCamera) {
                    // Without a camera, only USB host support decides the result: WARNING with it,
                    // FAILURE without. Torch, focus and zoom are not consulted.
                    return hasUsbHost ? AuditSession.MetricStatus.WARNING : AuditSession.MetricStatus.FAILURE;
                }
                return AuditSession.MetricStatus.SUCCESS;

            case ABORTED:
                return AuditSession.MetricStatus.FAILURE;

            default:
                return AuditSession.MetricStatus.UNDEFINED;
        }
    }

    @SuppressWarnings("deprecation")
    static void probeCapabilities(Context context, CameraCheck target) {
        AudioControl.CameraSource device;
        Camera camera;

        target.hasUsbHost = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);

        // Takes the rear camera first and falls back to the front one. If both are null, the camera stays unopened and only
        // hasUsbHost is set.
        if ((device = AudioControl.CameraSource.BACK) == null && (device = AudioControl.CameraSource.FRONT) == null) {
            target.hasCamera = false;
            return;
        }

        // This is set before the camera is opened. If Camera.open or a parameter read throws, the
        // catch prints the trace and hasCamera stays true, while torch, focus and zoom keep their
        // defaults of false and 0.0.
        target.hasCamera = true;

        try {

            camera = Camera.open(device.cameraId);
            Camera.Parameters params = camera.getParameters();

            target.hasTorch = supportsMode(params.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_TORCH);
            List<String> focusModes = params.getSupportedFocusModes();
            // Continuous video, continuous picture or plain auto focus each count as autofocus.
            target.hasAutoFocus = supportsMode(focusModes, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) ||
                    supportsMode(focusModes, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) ||
                    supportsMode(focusModes, Camera.Parameters.FOCUS_MODE_AUTO);

            if (params.isZoomSupported()) {
                final List<Integer> ratios = params.getZoomRatios();
                // Zoom ratios are listed in hundredths in ascending order, so the last entry is
                // the maximum: a last entry of 400 becomes 4.0.
                target.maxZoom = ratios.get(ratios.size() - 1) / 100.0;
            }

            camera.release();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean supportsMode(List<String> list, String mode) {
        // A null list from the camera parameters counts as unsupported.
        return list != null && list.contains(mode);
    }
}
