/*
 * Stand-in for android-gif-drawable's GifDrawable (pl.droidsonroids.gif): the real library decodes with
 * native code built for Android devices, which can't load on this host. This one shows the GIF's first
 * frame, decoded by the platform's BitmapFactory; a file that doesn't decode throws an IOException, as the
 * real one does. The loop count does nothing, since a single frame doesn't play.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.IOException;

public class GifDrawable extends BitmapDrawable {
    public GifDrawable(String path) throws IOException {
        super((Resources) null, firstFrame(BitmapFactory.decodeFile(path), path));
    }

    public GifDrawable(File file) throws IOException {
        this(file.getPath());
    }

    private GifDrawable(Resources res, Bitmap frame) {
        super(res, frame);
    }

    /** Returns null when the resource is missing or doesn't decode. */
    public static GifDrawable createFromResource(Resources res, int id) {
        try {
            Bitmap frame = BitmapFactory.decodeResource(res, id);
            return frame == null ? null : new GifDrawable(res, frame);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private static Bitmap firstFrame(Bitmap frame, String source) throws IOException {
        if (frame == null) throw new IOException("not a picture: " + source);
        return frame;
    }

    public void setLoopCount(int loopCount) {
    }
}
