package cn.jalritro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtil {
	/** The last reduced picture and its path, kept in memory so the file stays as it was. */
	private static String reducedPath;
	private static Bitmap reduced;

	/** Keeps the picture at path, at most maxWidth px wide, for getBitmap(path). */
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
		reducedPath = path;
		reduced = bitmap;
	}

	/** Copies a picked picture that has no file of its own into the cache; returns the copy's path. */
	public static String copy(Context context, Uri uri) {
		File file = new File(context.getCacheDir(), "picked.jpg");
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			in.close();
			out.close();
		} catch (Exception e) {
			file.delete();
			LogUtil.error("picture not read: " + uri);
		}
		return file.getPath();
	}

	public static Bitmap getBitmap(String path) {
		return path.equals(reducedPath) ? reduced : BitmapFactory.decodeFile(path);
	}
}
