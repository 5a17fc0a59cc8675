package incremental.gbounce;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes drawables at their stored pixel size, whatever the screen density, so texture sizes stay
 * powers of two.
 */
class UnscaledBitmapLoader
{
	public static Bitmap loadFromResource(Resources resources, int resId, BitmapFactory.Options options)
	{
		// A caller's options object is changed in place and keeps inScaled false afterwards.
		if (options == null)
			options = new BitmapFactory.Options();
		// Without this, decodeResource scales by density, for example to 1.5 times the size on a
		// high-density screen.
		options.inScaled = false;
		return BitmapFactory.decodeResource(resources, resId, options);
	}
};
