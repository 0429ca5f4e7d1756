/*
 * Shows a back-camera preview and decodes its frames with ZXing, one frame at a time, until a QR
 * code yields text, then acts on that text and closes. The camera opens only once both the surface
 * exists (hasSurface, set in surfaceCreated) and the camera permission is held, so startCamera is
 * tried from onResume, from surfaceCreated and from the permission result. Each frame is asked for
 * with a one-shot callback and decoded on decodeThread, and the answer is posted back to the main
 * thread, which either stops and handles the text or asks for the next frame; done ends the loop.
 */
package com.nornenex.thirdplatform.scan.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.nornenex.account.ActivityTransition;
import com.nornenex.account.Logger;
import com.nornenex.account.PermissionUtils;
import com.nornenex.account.ToastUtil;
import com.nornenex.javascript.WebEmptyContainerActivity;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * The QR scanner screen: previews the back camera and decodes its frames with ZXing until a QR
 * code is read, then opens what it holds: a web address in the app's web page, any other text as
 * a message. Without the camera permission it asks for it (the book city opens this screen
 * without asking first).
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final Logger.LogConfig LOG = new Logger.LogConfig() {
        @Override
        public String tag() {
            return CaptureActivity.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    /**
     * Request code matched in onRequestPermissionsResult to tell this request from others.
     */
    private static final int REQUEST_CAMERA = 1;

    private SurfaceView surfaceView;
    /**
     * Whether the holder currently has a surface; startCamera needs one because setPreviewDisplay
     * draws onto it.
     */
    private boolean hasSurface;
    private Camera camera;
    /**
     * True between startPreview and stopPreview, so stopCamera stops only a running preview and
     * frames are asked for only while it runs.
     */
    private boolean previewing;
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One reader reused for every frame; decode uses it only on the decode thread and resets it
     * after each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    /** Set once a code is read; later frames are ignored. */
    private volatile boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        surfaceView = new SurfaceView(this);
        root.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        TextView hint = new TextView(this);
        hint.setText("将二维码放入取景框内，即可自动扫描");
        hint.setTextColor(Color.WHITE);
        hint.setGravity(Gravity.CENTER);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        hint.setPadding(padding, padding, padding, padding);
        root.addView(hint, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);

        // Restricting to QR codes narrows what the reader tries on each frame, and the charset
        // hint reads the code's bytes as UTF-8.
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        reader.setHints(hints);

        // Only asks; the camera is started later from onRequestPermissionsResult or surfaceCreated
        // once the grant is in place.
        if (!PermissionUtils.hasPermission(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new decode thread on every resume, because onPause quits the old one and clears
        // decodeHandler.
        decodeThread = new HandlerThread("CaptureDecode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
        SurfaceHolder holder = surfaceView.getHolder();
        // If the surface survived the pause the camera restarts now; otherwise surfaceCreated will
        // start it.
        if (hasSurface) {
            startCamera(holder);
        } else {
            holder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        // The camera is released on every pause and reopened by onResume.
        stopCamera();
        // While a surface exists the callback stays registered, so surfaceDestroyed can still
        // clear hasSurface; onResume then skips adding it again.
        if (!hasSurface) {
            surfaceView.getHolder().removeCallback(this);
        }
        if (decodeThread != null) {
            decodeThread.quit();
            decodeThread = null;
            decodeHandler = null;
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        // An empty grantResults, as when the request is interrupted, counts as a refusal and
        // closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Without a surface yet, surfaceCreated starts the camera instead.
            if (hasSurface) {
                startCamera(surfaceView.getHolder());
            }
        } else {
            ToastUtil.show("相机权限不足，无法扫描");
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Keeps a repeated surfaceCreated for a surface already counted from starting the camera
        // twice.
        if (!hasSurface) {
            hasSurface = true;
            startCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    private void startCamera(SurfaceHolder holder) {
        // Nothing to do if a camera is already open, a code was already read, or the permission is
        // missing; a later callback tries again.
        if (camera != null || done || !PermissionUtils.hasPermission(this, Manifest.permission.CAMERA)) {
            return;
        }
        try {
            camera = Camera.open();
            if (camera == null) {
                // No back camera on this device.
                ToastUtil.show("无法打开相机");
                finish();
                return;
            }
            camera.setDisplayOrientation(getDisplayOrientation());
            Camera.Parameters parameters = camera.getParameters();
            // Continuous picture focus is set only where the camera lists it; other cameras keep
            // their default mode.
            if (parameters != null && parameters.getSupportedFocusModes() != null
                    && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            previewing = true;
            // One-shot: the callback must be re-armed for every frame, which the main thread does
            // after a failed decode, so at most one frame waits for decoding.
            camera.setOneShotPreviewCallback(this);
        } catch (Exception e) {
            Logger.e(LOG, "open camera failed: " + e);
            stopCamera();
            ToastUtil.show("无法打开相机");
            finish();
        }
    }

    private void stopCamera() {
        if (camera != null) {
            // Cleared first so no frame callback arrives for a camera being released.
            camera.setOneShotPreviewCallback(null);
            if (previewing) {
                camera.stopPreview();
                previewing = false;
            }
            camera.release();
            camera = null;
        }
    }

    /**
     * Degrees to turn the back camera's picture so it stands upright on the screen.
     */
    private int getDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        // Sensor orientation minus display rotation, kept within 0 to 359: sensor 90 gives 90 at
        // ROTATION_0, 0 at ROTATION_90 and (90 - 270 + 360) % 360 = 180 at ROTATION_270.
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * One preview frame (NV21): its luminance plane goes to ZXing on the decode thread; with no
     * code in it, the next frame is asked for.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        final Handler handler = decodeHandler;
        if (done || data == null || handler == null || cam == null) {
            return;
        }
        // The preview size is read here on the main thread, while the camera is open, before the
        // frame goes to the decode thread.
        final Camera.Size size = cam.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        handler.post(new Runnable() {
            @Override
            public void run() {
                final String text = decode(data, width, height);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An answer can arrive after a code was handled or after finish; it is
                        // then ignored.
                        if (done || isFinishing()) {
                            return;
                        }
                        if (text != null) {
                            // done is set before stopCamera and handleResult so frames already
                            // queued are dropped by the checks in onPreviewFrame and above.
                            done = true;
                            stopCamera();
                            handleResult(text);
                        } else if (camera != null && previewing) {
                            camera.setOneShotPreviewCallback(CaptureActivity.this);
                        }
                    }
                });
            }
        });
    }

    private String decode(byte[] data, int width, int height) {
        try {
            // The whole frame is used with no crop, and only its first width * height bytes, the
            // luminance plane of NV21, are read.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
                    width, height, false);
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException e) {
            return null;
        } catch (RuntimeException e) {
            Logger.e(LOG, "decode failed: " + e);
            return null;
        } finally {
            // Reset after every attempt so state kept by decodeWithState does not carry into the
            // next frame.
            reader.reset();
        }
    }

    /**
     * A web address opens in the app's web page; any other text is shown as a message.
     */
    private void handleResult(String result) {
        Logger.d(LOG, "scan result: " + result);
        if (!TextUtils.isEmpty(result)) {
            String lower = result.trim().toLowerCase();
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                Intent intent = new Intent(this, WebEmptyContainerActivity.class);
                intent.putExtra("web_activity_url", result.trim());
                intent.putExtra("use_txt_close", true);
                intent.putExtra("web_is_set_title", true);
                intent.putExtra("refreshEnable", true);
                startActivity(intent);
                ActivityTransition.slideInFromRight(this);
            } else {
                ToastUtil.show(result);
            }
        }
        // Finishes in every case, empty text included, so any read code closes the scanner.
        finish();
    }
}
