/*
 * Bitmap transform that resizes an input to fit a target width and height while keeping its aspect
 * ratio. With cropToFill set, it instead crops the centre to the target ratio and draws it at
 * exactly the target size. When no resize applies, the input comes back unchanged; otherwise the
 * input is recycled and a new ARGB_8888 bitmap is returned.
 */
package lorrevel.megaplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import lorrevel.corelib.BitmapTransform;

public class ImageScaler implements BitmapTransform {
	final Context context;
	final int width;
	final int height;

	boolean cropToFill = false;
	
	public ImageScaler(Context context, int width, int height) {
		this.context = context;
		this.width = width;
		this.height = height;
	}

	@Override
	public Bitmap transform(Bitmap input) {
		int srcw = input.getWidth();
		int srch = input.getHeight();
		
		float srcAspectRatio = (float) srcw / srch;
		float bmpAspectRatio = (float) width / height;
		
		int dstw = srcw;
		int dsth = srch;
		
		// bitmap wins on width and needs a height padding
		if (srcAspectRatio <= bmpAspectRatio) {
			
			if (srcw != width) {
				dstw = width;
				dsth = (int) (dstw / srcAspectRatio);
			}			
		}
		
		// display wins on height and needs width padding
		else {
			if (srch != height) {
				dsth = height;
				dstw = (int) (dsth * srcAspectRatio);
			}
		}

		Bitmap output = null;
		Rect destRect = null;
		Rect srcRect = null;
		
		// if crop mode
		if (cropToFill) {
			int cropw, croph;
			int cropx = 0;
			int cropy = 0;
			float ratio = (float) width / height;
			// When dstw equals the target width, a full-width band of srcw / ratio rows is centred
			// vertically; otherwise a full-height band is centred horizontally.
			if (dstw == width) {
				cropw = srcw;
				croph = (int) (srcw / ratio);
				cropy = (srch - croph) / 2;
			} else {
				cropw = (int) (srch * ratio);
				croph = srch;
				cropx = (srcw - cropw) / 2;
			}
			
			output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			destRect = new Rect(0, 0, width, height);
			srcRect = new Rect(cropx, cropy, cropx + cropw, cropy + croph);
		}
		
		else if (dstw > srcw || dsth > srch || dstw <= 0 || dsth <= 0) {
			
		} else {
			output = Bitmap.createBitmap(dstw, dsth, Bitmap.Config.ARGB_8888);
			destRect = new Rect(0, 0, dstw, dsth);
		}
		
		if (output != null) {
			// draw
			Canvas surface = new Canvas(output);
			Paint paint = new Paint();
			paint.setFilterBitmap(true);
			paint.setAntiAlias(true);
	        surface.drawBitmap(input, srcRect, destRect, paint);
	        input.recycle();
	        input = output;			
		}
		
		return input;
	}

	public void setCropToFill(boolean cropToFill) {
		this.cropToFill = cropToFill;
	}

}
