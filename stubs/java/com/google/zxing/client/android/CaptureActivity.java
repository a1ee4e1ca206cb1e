// Stand-in for ZXing's Android scanner screen: previews camera 0 (android.hardware.Camera) on a SurfaceView, decodes
// each NV21 preview frame with com.google.zxing:core, and on the first code found broadcasts "com.evderen.getQrCode"
// with the text in extra "qrcode", releases the camera and finishes. Without a camera it just finishes.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    public static final String ACTION_QR_CODE = "com.evderen.getQrCode";

    private Camera camera;
    private SurfaceHolder holder;
    private int width, height;
    private boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView view = new SurfaceView(this);
        view.getHolder().addCallback(this);
        setContentView(view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open(0);
            Camera.Size size = camera.getParameters().getPreviewSize();
            width = size.width;
            height = size.height;
            camera.setPreviewCallback(this);
            if (holder != null) startPreview();
        } catch (RuntimeException e) {
            Log.w("CaptureActivity", "no camera", e);
            release();
        }
        // With no camera this stub just finishes; the library's scanner first shows an error
        // dialog.
        if (camera == null) finish();
    }

    @Override
    protected void onPause() {
        release();
        super.onPause();
    }

    private void release() {
        if (camera == null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Log.w("CaptureActivity", "preview failed", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder h) {
        holder = h;
        if (camera != null) startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder h, int format, int w, int hh) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder h) {
        holder = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (done || data == null) return;
        String text = decode(data, width, height);
        if (text == null) return;
        done = true;
        // The library returns the code through setResult (extra SCAN_RESULT); this stub sets no
        // result, only this broadcast.
        sendBroadcast(new Intent(ACTION_QR_CODE).putExtra("qrcode", text));
        release();
        finish();
    }

    /** The text of the code in an NV21 (or any Y-first) frame, or null when there is none. */
    public static String decode(byte[] data, int width, int height) {
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException | IllegalArgumentException e) {
            return null;
        }
    }
}
