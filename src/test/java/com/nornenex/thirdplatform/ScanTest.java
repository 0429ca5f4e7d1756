/*
 * Checks the QR capture screen. setUp registers a back camera with Robolectric, and each test
 * starts CaptureActivity, either directly or through the book city's scan button after logging in.
 * surfaceAppears fires surfaceCreated on the preview's fake holder, so the activity opens its
 * camera, and then reads that camera back from a private field. The tests then call onPreviewFrame
 * themselves with frames built by frame, which draws a ZXing QR code into the luminance plane of
 * an NV21 buffer of the camera's preview size. Results are read from the activity that starts
 * next, the toasts and whether the capture screen is finishing.
 */
package com.nornenex.thirdplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.nornenex.account.R;
import com.nornenex.bookcity.BookCityTest;
import com.nornenex.javascript.WebEmptyContainerActivity;
import com.nornenex.login.LoginAccountActivity;
import com.nornenex.start.AppHost;
import com.nornenex.start.ServerRunner;
import com.nornenex.thirdplatform.scan.activity.CaptureActivity;
import com.nornenex.view.autolayout.XXSYWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The QR scanner the book city opens: the camera's preview frames are decoded with ZXing, a web
 * address opens in the app's web page, other text is shown; frames are made here with ZXing and
 * handed over as the camera hands them.
 */
@RunWith(ServerRunner.class)
public class ScanTest {

    @Before
    public void setUp() throws Exception {
        // Robolectric's camera reports only the cameras registered here, so without this one the
        // scanner would find no back camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // An orientation of 90 degrees is the usual mounting for a phone's back camera, so the
        // scanner has to rotate the preview.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
    }

    @Test
    public void aLoggedInUserScansTheCodeOfABookAndItsPageOpens() throws Exception {
        // Granting CAMERA up front skips the permission request, so the surface opens the camera
        // straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppHost host = new AppHost();
        Activity main = host.start(host.launcherIntent());
        BookCityTest.closeWelfareDialog();
        // A guest who taps scan gets the login screen instead of the scanner.
        Activity login = host.tap(main.findViewById(R.id.scan_layout));
        assertTrue(login instanceof LoginAccountActivity);
        // After logging in, the main screen is returned again, and the same button now opens the
        // capture screen.
        main = BookCityTest.logIn(host, login, "reader01", "read123456");
        CaptureActivity capture = (CaptureActivity) host.tap(main.findViewById(R.id.scan_layout));

        Camera camera = surfaceAppears(host, capture);
        // The address points at the test server, so the page can load in the web view.
        String address = ServerRunner.server().getAddress() + "/Info?bookid=1003";
        // The frame is handed over the same way the camera's preview callback would hand it.
        capture.onPreviewFrame(frame(address, camera), camera);
        Activity page = host.settle();

        // Once a code is decoded, the scanner finishes itself and opens the address in the app's
        // web container.
        assertTrue(capture.isFinishing());
        assertTrue(page instanceof WebEmptyContainerActivity);
        XXSYWebView web = (XXSYWebView) BookCityTest.find(page.getWindow().getDecorView(), XXSYWebView.class);
        assertEquals(address, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void framesWithoutACodeKeepScanningAndPlainTextIsShown() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppHost host = new AppHost();
        CaptureActivity capture = (CaptureActivity) host.start(
                new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class));
        // The toasts shown so far are counted, so later checks compare against this baseline
        // rather than against zero.
        int toasts = host.toasts().size();

        // Robolectric's camera sends no frame: the scanner just waits
        Camera camera = surfaceAppears(host, capture);
        // The preview is running even though no frame arrives, which shows the scanner is waiting
        // rather than failing.
        assertTrue(shadowOf(camera).isPreviewing());
        assertFalse(capture.isFinishing());
        assertEquals(toasts, host.toasts().size());

        // a frame with no code in it: the next one is awaited
        capture.onPreviewFrame(new byte[camera.getParameters().getPreviewSize().width
                * camera.getParameters().getPreviewSize().height * 3 / 2], camera);
        // An NV21 buffer full of zeros is a uniformly black image, which has no code to decode.
        host.settle();
        assertFalse(capture.isFinishing());
        assertEquals(toasts, host.toasts().size());

        // a code holding plain text: the text is shown and the scanner closes
        capture.onPreviewFrame(frame("墨香书友会 第三期", camera), camera);
        host.settle();
        // Text that is not an address is shown in a toast, word for word.
        assertEquals("墨香书友会 第三期", BookCityTest.last(host.toasts()));
        assertTrue(capture.isFinishing());
    }

    @Test
    public void withoutTheCameraPermissionItAsksAndLeavesWhenRefused() throws Exception {
        AppHost host = new AppHost();
        CaptureActivity capture = (CaptureActivity) host.start(
                new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class));
        // Starting without the permission makes the screen request CAMERA first.
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(capture).getLastRequestedPermission().requestedPermissions[0]);
        // Without the permission, the surface opens no camera, so the private field stays null.
        assertNull(surfaceAppears(host, capture));

        // The request is answered as denied, the same way the system would after the user refuses.
        capture.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();
        assertEquals("相机权限不足，无法扫描", BookCityTest.last(host.toasts()));
        assertTrue(capture.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    private static org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holderOf(Activity capture) {
        // The preview is found as the first SurfaceView in the capture screen's view tree.
        SurfaceView surface = (SurfaceView) BookCityTest.find(capture.getWindow().getDecorView(), SurfaceView.class);
        // Robolectric gives each SurfaceView a fake holder that records the callbacks the activity
        // adds.
        return shadowOf(surface).getFakeSurfaceHolder();
    }

    /** The preview surface is created, as the system does once the screen shows; the scanner's camera. */
    private static Camera surfaceAppears(AppHost host, Activity capture) throws Exception {
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = holderOf(capture);
        // The callbacks are copied first, because a callback may add or remove callbacks during
        // surfaceCreated, which would break iteration over the live list.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        host.settle();
        // the scanner's own camera, if it opened one
        java.lang.reflect.Field field = CaptureActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(capture);
    }

    /** A preview frame (NV21, the camera's preview size) showing the QR code of text. */
    static byte[] frame(String text, Camera camera) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is drawn as a square whose side is the preview's shorter edge, so it fits
        // whichever way round the preview is.
        int side = Math.min(size.width, size.height);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        // NV21 holds width×height luminance bytes followed by half as many interleaved chroma
        // bytes. For example, a 640×480 preview needs 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // A value of 128 is neutral chroma, so the chroma plane, which the loop never touches,
        // leaves the image grey-scale.
        java.util.Arrays.fill(frame, (byte) 128);
        // The square is centred. For a 640×480 preview, side is 480, left is 80 and top is 0.
        int left = (size.width - side) / 2;
        int top = (size.height - side) / 2;
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                boolean dark = x >= left && x < left + side && y >= top && y < top + side
                        && code.get(x - left, y - top);
                // Modules become 0 (black) and everything else becomes 255 (white), including the
                // bands outside the square, which serve as a quiet border around the code.
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }
}
