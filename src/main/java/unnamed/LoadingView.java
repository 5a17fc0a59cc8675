package unnamed;

import android.content.Context;
import android.widget.ProgressBar;

/** The busy spinner shown while a list page loads; its parent centres it. */
public class LoadingView extends ProgressBar {
    /**
     * Default indeterminate style. No size or position is set here.
     */
    public LoadingView(Context context) {
        super(context);
    }
}
