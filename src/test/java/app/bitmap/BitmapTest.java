/*
 * Tests photo drawing and decoding on a synthetic picture whose left half is red and right half
 * blue, so a turn or mirror shows in two sampled pixels. One test saves the picture as a JPEG with
 * an EXIF orientation and polls ScaledImageDrawer until it draws, then checks colours and the
 * scaled sizes of three fit modes. The other tests call BitmapUtils directly for sample sizes,
 * fitted decoding and rotation.
 */
package app.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;

import app.files.FileTransfer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BitmapTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A bitmap whose left half is red and right half blue. */
    private static Bitmap halves(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The whole bitmap is filled blue first; the clip then limits the red fill to the left
        // half.
        bitmap.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(0, 0, width / 2, height);
        canvas.drawColor(Color.RED);
        return bitmap;
    }

    /** The halves as a JPEG with the given EXIF orientation. */
    private File jpeg(String name, int width, int height, int orientation) throws Exception {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 keeps colours close to pure red and blue, and the thresholds in red and
            // blue allow for what JPEG blurs at the edge.
            halves(width, height).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // The orientation is written into the saved file after compression, as a camera would
        // record it.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
        exif.saveAttributes();
        return file;
    }

    private static boolean red(int color) {
        // Loose limits so that JPEG-compressed pixels still count as red or blue.
        return Color.red(color) > 180 && Color.blue(color) < 80;
    }

    private static boolean blue(int color) {
        return Color.blue(color) > 180 && Color.red(color) < 80;
    }

    @Test
    public void galleryDrawerShowsAPhotoTurnedByItsExifOrientation() throws Exception {
        // A camera held upright stores the picture sideways with orientation 6 (turn right).
        File file = jpeg("upright.jpg", 400, 300, 6);
        View view = new View(app);
        ScaledImageDrawer drawer = new ScaledImageDrawer(view, Uri.fromFile(file), null, 1);
        Bitmap screen = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        int result = -1;
        // The image loads in the background, so draw is retried up to 250 times with 20 ms pauses,
        // about 5 s, until it returns 0.
        for (int i = 0; i < 250 && result != 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            screen.eraseColor(Color.BLACK);
            result = drawer.draw(new Canvas(screen), 0, 0, 1.0);
        }
        assertEquals(0, result);
        assertEquals(6, drawer.getOrientation());
        // Turned right, the left (red) half of the stored image is on top.
        assertTrue(red(screen.getPixel(150, 60)));
        assertTrue(blue(screen.getPixel(150, 340)));
        // Fit mode 1 fits the turned 300x400 image, enlarging it; mode 0 never enlarges; mode 2 fills.
        assertEquals(750, drawer.getScaledWidth(1000, 1000));
        assertEquals(1000, drawer.getScaledHeight(1000, 1000));
        ScaledImageDrawer natural = new ScaledImageDrawer(view, Uri.fromFile(file), null, 0);
        ScaledImageDrawer filled = new ScaledImageDrawer(view, Uri.fromFile(file), null, 2);
        // The new drawers load on their own, so this waits until both report orientation 6 before
        // sizes are read.
        for (int i = 0; i < 250 && (natural.getOrientation() != 6 || filled.getOrientation() != 6); i++)
            Thread.sleep(20);
        assertEquals(300, natural.getScaledWidth(1000, 1000));
        assertEquals(400, natural.getScaledHeight(1000, 1000));
        assertEquals(1000, filled.getScaledWidth(1000, 1000));
        assertEquals(1333, filled.getScaledHeight(1000, 1000));
        // Cancelling all three drawers ends their background loading before the next test.
        drawer.cancel();
        natural.cancel();
        filled.cancel();
    }

    @Test
    public void sampleSizeKeepsBothSidesAtLeastTheRequestedSize() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // For 4000x3000 against 1000x1000 the test expects 3 without the flag and 4 with it, and 2
        // with the flag once the width drops to 3000.
        BitmapUtils.computeInSampleSize(options, 1000, 1000, false);
        assertEquals(3, options.inSampleSize);
        BitmapUtils.computeInSampleSize(options, 1000, 1000, true);
        assertEquals(4, options.inSampleSize);
        options.outWidth = 3000;
        BitmapUtils.computeInSampleSize(options, 1000, 1000, true);
        assertEquals(2, options.inSampleSize);
        // A picture no larger than the request is decoded whole.
        options.outWidth = 800;
        options.outHeight = 600;
        BitmapUtils.computeInSampleSize(options, 1000, 1000, false);
        assertEquals(1, options.inSampleSize);
        options.outWidth = 1200;
        BitmapUtils.computeInSampleSize(options, 1000, 1000, false);
        assertEquals(1, options.inSampleSize);
    }

    @Test
    public void decodedPicturesFitTheRequestAndTurnByOrientation() throws Exception {
        File file = jpeg("wide.jpg", 400, 300, 1);
        // A 400x300 picture decoded into a 100x100 request keeps its 4:3 aspect, giving 100x75.
        Bitmap fitted = BitmapUtils.decodeFromStream(FileTransfer.fromUri(app, Uri.fromFile(file)), 100, 100);
        assertEquals(100, fitted.getWidth());
        assertEquals(75, fitted.getHeight());
        // A 400x2 bitmap is expected to give null when scaled to fit 100x100.
        assertEquals(null, BitmapUtils.scaleBitmapToFit(halves(400, 2), 100, 100));

        Bitmap source = halves(40, 20);
        // Orientation 1 and the value 9 both return the very same bitmap instance, not a copy.
        assertSame(source, BitmapUtils.rotateBitmap(source, 1));
        assertSame(source, BitmapUtils.rotateBitmap(source, 9));
        // Orientation 6 swaps 40x20 to 20x40 with red on top; 8 puts blue on top, 3 swaps the
        // halves left to right, and 2 mirrors while keeping the width.
        Bitmap right = BitmapUtils.rotateBitmap(source, 6);
        assertEquals(20, right.getWidth());
        assertEquals(40, right.getHeight());
        assertTrue(red(right.getPixel(10, 5)) && blue(right.getPixel(10, 35)));
        Bitmap left = BitmapUtils.rotateBitmap(source, 8);
        assertTrue(blue(left.getPixel(10, 5)) && red(left.getPixel(10, 35)));
        Bitmap upsideDown = BitmapUtils.rotateBitmap(source, 3);
        assertTrue(blue(upsideDown.getPixel(5, 10)) && red(upsideDown.getPixel(35, 10)));
        Bitmap mirrored = BitmapUtils.rotateBitmap(source, 2);
        assertEquals(40, mirrored.getWidth());
        assertTrue(blue(mirrored.getPixel(5, 10)) && red(mirrored.getPixel(35, 10)));
    }
}
