package cn.jalritro.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {
	/** Rewrites the picture at path as a JPEG at most maxWidth px wide. */
	public static void compress(String path, int maxWidth) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// Decode at the smallest power-of-two step that is still at least maxWidth wide.
		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= maxWidth)
			options.inSampleSize *= 2;
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			LogUtil.error("not a picture: " + path);
			return;
		}
		if (bitmap.getWidth() > maxWidth) {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, maxWidth,
					bitmap.getHeight() * maxWidth / bitmap.getWidth(), true);
			bitmap.recycle();
			bitmap = scaled;
		}
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} catch (IOException e) {
			LogUtil.error("compress " + path + ": " + e.getMessage());
		}
		bitmap.recycle();
	}

	public static Bitmap getBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}
}
