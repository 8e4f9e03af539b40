package com.nordeno.android.sdk.helpers;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.util.Pair;

import com.nordeno.android.sdk.models.Frame;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Helper class for drawing and saving frame bitmaps
 */
public class SaveBitmapsHelper {

	private Bitmap bitmapDrawing;
	private Bitmap backgroundBitmap;

	private BitmapFactory.Options bitmapOptions;

	public SaveBitmapsHelper() {
		bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inJustDecodeBounds = false;
		bitmapOptions.inScaled = false;
		bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
	}

	public void drawBackground(String filePath, Canvas cv, int resolution) {
		File file = new File(FilesHelper.getTempFrameFile(0));
		file.delete();

		Bitmap backgroundBitmap = BitmapFactory.decodeFile(filePath);
		if (backgroundBitmap != null)
			drawBackground(backgroundBitmap, cv);
	}

	/**
	 * Both overloads delete temp frame file 0 first; saveCustom writes the overlay there
	 * afterwards.
	 */
	public void drawBackground(String filePath, Canvas cv) {
		File file = new File(FilesHelper.getTempFrameFile(0));
		file.delete();

		Bitmap backgroundBitmap = BitmapFactory.decodeFile(filePath);
		if (backgroundBitmap != null)
			drawBackground(backgroundBitmap, cv);
	}

	/**
	 * dst is built only from the offsets and is symmetric, so a bitmap larger in both dimensions
	 * is drawn at its own size and centred. Bitmap 2000x3000 on a 1000x1000 canvas gives dst
	 * (-500,-1000,1500,2000), which crops the edges.
	 */
	public void drawBackground(Bitmap backgroundBitmap, Canvas cv) {
		Rect src = new Rect(0, 0, cv.getWidth(), cv.getHeight());
		Rect dst = new Rect();

		src.left = 0; // area to take from the original image
		src.top = 0;
		src.right = backgroundBitmap.getWidth();
		src.bottom = backgroundBitmap.getHeight();

		int dst_left = (int) ((cv.getWidth() - backgroundBitmap.getWidth()) / 2.0f);
		int dst_top = (int) ((cv.getHeight() - backgroundBitmap.getHeight()) / 2.0f);

		int newDrawingWidth = 0;
		int newDrawingHeight = 0;

		if (backgroundBitmap.getWidth() < cv.getWidth()) {
			// is narrower than the canvas, scale it to fill
			if (backgroundBitmap.getWidth() < backgroundBitmap.getHeight()) {
				// Use the size of the width and scale the height to keep the ratio
				newDrawingWidth = cv.getWidth();
				newDrawingHeight = (int) (backgroundBitmap.getHeight() * ((float) newDrawingWidth / backgroundBitmap
						.getWidth()));
				dst_top = (int) ((cv.getHeight() - newDrawingHeight) / 2.0f);
				dst_left = 0;
			} else { // is a landscape
				// Use the size of the original height and the normalized size of the
				// width for the rest of the calculations
				newDrawingHeight = cv.getHeight();
				newDrawingWidth = (int) (backgroundBitmap.getWidth() * ((float) newDrawingHeight / backgroundBitmap
						.getHeight()));
				dst_left = (int) ((cv.getWidth() - newDrawingWidth) / 2.0f);
				dst_top = 0;
			}
		} else { // the width is bigger
			// Wide enough but too short: fit the height and centre horizontally, so the sides may
			// be cropped.
			if (backgroundBitmap.getHeight() < cv.getHeight()) {
				// Use the size of the original height and the normalized size of the
				// width for the rest of the calculations
				newDrawingHeight = cv.getHeight();
				newDrawingWidth = (int) (backgroundBitmap.getWidth() * ((float) newDrawingHeight / backgroundBitmap
						.getHeight()));
				dst_left = (int) ((cv.getWidth() - newDrawingWidth) / 2.0f);
				dst_top = 0;
			}
		}

		dst.left = dst_left;
		dst.top = dst_top; // area in the destination
		dst.right = cv.getWidth() - dst_left;
		dst.bottom = cv.getHeight() - dst_top;

		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setFilterBitmap(true);
		cv.drawBitmap(backgroundBitmap, src, dst, p);
	}

	/**
	 * Recycled bitmaps cannot be drawn again; call this only once nothing uses them.
	 */
	public void clean() {
		if (bitmapDrawing != null) {
			bitmapDrawing.recycle();
			bitmapDrawing = null;
		}
		if (backgroundBitmap != null) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
		System.gc();
	}

	/**
	 * Returns (background path, overlay PNG path). A photo gets a JPEG at resultFile with the
	 * drawing composited; a video keeps the frame's own path.
	 */
	public Pair<String, String> saveCustom(Frame frame, String resultFile, int width, int height, Bitmap bitmapDrawing, int currentWidth) throws FileNotFoundException {
		File file;
		String backgroundPath = null;

		// width 1080 over currentWidth 720 gives 1.5, so a 720x1280 drawing becomes 1080x1920.
		// currentWidth must be non-zero.
		float scale = (float)width / currentWidth;
		if (scale != 1)
			bitmapDrawing = Bitmap.createScaledBitmap(bitmapDrawing, (int)(bitmapDrawing.getWidth() * scale), (int)(bitmapDrawing.getHeight() * scale), true);

		if (!frame.isVideo()) { // just draw the bitmap
			backgroundPath = resultFile;
			// Kept in a field so clean() can recycle it.
			backgroundBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			Canvas backBitmapCanvas = new Canvas(backgroundBitmap);
			backBitmapCanvas.drawColor(Color.WHITE);
			// draw initial frame image
			drawBackground(frame.getPath(), backBitmapCanvas, width);
			// draw the photo
			backBitmapCanvas.drawBitmap(bitmapDrawing, 0, 0, new Paint());
			// Save frame image
			FileOutputStream background = new FileOutputStream(resultFile);
			backgroundBitmap.compress(CompressFormat.JPEG, 100, background);
			FilesHelper.close(background);
		} else { // Saves just the overlay
			backgroundPath = frame.getPath();
		}
		// Always temp frame file 0, replacing whatever overlay was written there before.
		file = new File(FilesHelper.getTempFrameFile(0));
		FileOutputStream overlay = new FileOutputStream(file);
		bitmapDrawing.compress(CompressFormat.PNG, 100, overlay);
		FilesHelper.close(overlay);
		return new Pair<String, String>(backgroundPath, file.getAbsolutePath());
	}
}
