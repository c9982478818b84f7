/*
 * Stand-in for android-gif-drawable's GifImageView (pl.droidsonroids.gif): the real library's decoder is
 * native code that can't load on this host. A plain ImageView, which shows a GIF's first frame.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
