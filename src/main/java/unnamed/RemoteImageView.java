package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.util.Objects;

/** An ImageView that downloads its picture off the UI thread; a null URL clears it. */
public class RemoteImageView extends ImageView {
    private String url;

    public RemoteImageView(Context context) {
        super(context);
    }

    public void setImageUrl(final String imageUrl) {
        // The same URL again, including null twice, keeps the current picture and starts no
        // download.
        if (Objects.equals(imageUrl, url)) {
            return;
        }
        url = imageUrl;
        // Clears the old picture at once, so a reused view never shows the previous image while
        // the new one loads.
        setImageDrawable(null);
        if (imageUrl == null) {
            return;
        }
        // The thread pool lets several icons download in parallel instead of one after another.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... none) {
                return WebUtils.downloadBitmap(WebUtils.resolveUrl(imageUrl, Defaults.baseUrl));
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A recycled row may have been given another URL meanwhile.
                if (imageUrl.equals(url)) {
                    setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
