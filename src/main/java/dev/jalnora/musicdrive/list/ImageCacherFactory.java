/*
 * Provides one shared ImageCacher and decodes cached image files downscaled for display.
 * decodeBitmap reads only the image bounds first, then picks a power-of-two sample size from the
 * smaller side and maxSize before the real decode.
 */
package dev.jalnora.musicdrive.list;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import dev.jalnora.musicdrive.audio.MetadataRetriever;

public class ImageCacherFactory {
	private static ImageCacher imageCacher;
	private static final int DEFAULT_CAPACITY = 128;
	/**
	 * Dividing a log10 difference by log10(2) turns it into a base-2 exponent.
	 */
	private static final double LOG2 = Math.log10(2.f);

	/**
	 * Singleton getter
	 * 
	 * @return instance of this singleton class object
	 */
	public static ImageCacher getImageCacher() {
		if (imageCacher == null) {
			imageCacher = new ImageCacher(DEFAULT_CAPACITY);
		}
		return imageCacher;
	}

	public final static Bitmap decodeBitmap(String key, int maxSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(MetadataRetriever.IMAGE_CACHE_PATH + "/" + key,
				options);
		// Example: a 1000x1200 image with maxSize 160 gives log10 1000 = 3 and log10 160 ≈ 2.204.
		// That is 0.796 / 0.301 ≈ 2.64, truncated to 2, so inSampleSize is 4.
		int inputSize = Math.min(options.outWidth, options.outHeight);
		// Sample size is the power of two nearest below inputSize / maxSize.
		try {
			options.inSampleSize = (int) Math.pow(2.f,
					(int) ((Math.log10(inputSize) - Math.log10(maxSize)) / LOG2));
		} catch (ArithmeticException e) {
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(MetadataRetriever.IMAGE_CACHE_PATH + "/" + key,
				options);
	}
}
