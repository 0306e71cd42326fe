/*
 * Scanning screen that reads a QR code or barcode from live camera frames and returns its text to
 * the caller in the extra "result". The camera is opened in onResume and released in onPause, and
 * the preview starts only once the SurfaceView's surface exists. Each preview frame goes to a
 * ZXing MultiFormatReader, and the first frame that decodes finishes the screen with RESULT_OK.
 */
package cn.jalritro.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.jalritro.R;
import cn.jalritro.util.LogUtil;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

/**
 * 扫描：从相机预览帧中识别二维码或条码，文本以 "result" 返回
 */
@SuppressWarnings("deprecation")
public class MipcaActivityCapture extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	/**
	 * Bound by BaseActivity.setContentView through the id surfaceView.
	 */
	private SurfaceView surfaceView;
	private Camera camera;
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		setTitleMessage("扫描");
		setBackButton();
		// The preview cannot be shown before the surface exists, so surfaceCreated attaches the
		// camera to it.
		surfaceView.getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		camera.setPreviewCallback(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The callback is removed before release, so no frame arrives for a camera that has been
		// freed.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			LogUtil.error("preview: " + e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Preview frames default to NV21, whose first width×height bytes are the luminance plane
		// PlanarYUVLuminanceSource reads. The crop here is the whole frame, and false means no
		// mirroring.
		Camera.Size size = camera.getParameters().getPreviewSize();
		try {
			String text = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(data, size.width,
					size.height, 0, 0, size.width, size.height, false)))).getText();
			setResult(RESULT_OK, new Intent().putExtra("result", text));
			finish();
		} catch (ReaderException e) {
			// 本帧没有码，等下一帧
		}
	}
}
