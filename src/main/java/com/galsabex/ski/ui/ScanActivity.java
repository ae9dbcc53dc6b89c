package com.galsabex.ski.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.galsabex.ski.R;
import com.galsabex.ski.twodimcode.view.ViewfinderView;

import java.io.IOException;

/**
 * 【扫描二维码】
 * Camera preview; each NV21 frame is decoded as a QR code on the main thread, and the text goes
 * back to the caller as the "result" extra.
 */
public class ScanActivity extends TwodimcodeActivity implements SurfaceHolder.Callback,
        Camera.PreviewCallback {

    private SurfaceView previewSv;
    private ViewfinderView viewfinderView;
    private ImageView backIv;

    private Camera camera;
    private Handler handler = new Handler();
    private QRCodeReader reader = new QRCodeReader();

    /**
     * The surface outlives a pause, so onResume reopens the camera only while it exists.
     */
    private boolean hasSurface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        initView();
        initListener();
    }

    private void initView() {
        previewSv = findViewById(R.id.surfaceView_preview);
        viewfinderView = findViewById(R.id.viewfinderView);
        backIv = findViewById(R.id.imageView_back);
    }

    private void initListener() {
        previewSv.getHolder().addCallback(this);
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasSurface && camera == null) {
            openCamera(previewSv.getHolder());
        }
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        openCamera(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        releaseCamera();
    }

    /**
     * 打开相机并开始预览；打不开时关闭页面
     */
    private void openCamera(SurfaceHolder holder) {
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        // open() also returns null when the device has no back camera.
        if (camera == null) {
            finish();
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            releaseCamera();
            finish();
            return;
        }
        camera.startPreview();
        requestFrame();
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * 请求下一帧
     */
    private void requestFrame() {
        camera.setOneShotPreviewCallback(this);
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                decode(data);
            }
        });
    }

    /**
     * Decodes the whole NV21 frame (its luminance plane) as a QR code; when none is
     * found, asks for the next frame.
     */
    private void decode(byte[] data) {
        // The camera may have been released between the frame and this run.
        if (camera == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            Result result = reader.decode(bitmap);
            handleDecode(result, null);
        } catch (ReaderException e) {
            // NotFoundException, or a code that could not be read: try the next frame.
            requestFrame();
        } finally {
            reader.reset();
        }
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    /**
     * 扫描成功，返回结果
     */
    @Override
    public void handleDecode(Result result, Bitmap barcode) {
        Intent intent = new Intent();
        intent.putExtra("result", result.getText());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }
}
