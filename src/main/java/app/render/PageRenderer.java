/*
 * Draws a Page as a preview Bitmap. It sizes the bitmap to the page's width-to-height scale within
 * the given box and fills it with translucent white. It then paints each cell as a rectangle
 * coloured by its content type.
 */
package app.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

public class PageRenderer {

    public static Bitmap render(final Page page, final int pageW, final int pageH) {
        int rW;
        int rH;
        // Fits the scale inside pageW x pageH: if the full width would need more height than
        // allowed, the height becomes the limit. For example, with pageW 1000 and pageH 800, scale
        // 1 gives 800 x 800 and scale 1.5 gives 1000 x 667.
        if ((int)Math.round(pageW / page.getScale()) > pageH) {
            rW = (int)Math.round(pageH * page.getScale());
            rH = pageH;
        } else {
            rW = pageW;
            rH = (int)Math.round(pageW / page.getScale());
        }

        // createBitmap throws IllegalArgumentException if rounding leaves rW or rH at 0, as with a
        // zero-sized box.
        Bitmap bitmap = Bitmap.createBitmap(rW, rH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.argb(170, 255, 255, 255));

        Paint pMap = new Paint();
        pMap.setColor(Color.argb(170, 0, 255, 0));
        Paint pBlank = new Paint();
        pBlank.setColor(Color.argb(102, 102, 102, 102));
        for (LayoutCell cell : page.getCells()) {
            switch (cell.getContent().getType()) {
                case 1: {
                    // Cell fractions are multiplied by the bitmap size, and insetting by one pixel
                    // per side leaves a thin line of background around each cell.
                    RectF rect = new RectF((float)(cell.getLeft() * rW), (float)(cell.getTop() * rH), (float)(cell.getLeft() * rW + cell.getWidth() * rW),
                            (float)(cell.getTop() * rH + cell.getHeight() * rH));
                    rect.inset(1f, 1f);
                    canvas.drawRect(rect, pBlank);
                    break;
                }
                case 0: {
                    RectF rect = new RectF((float)(cell.getLeft() * rW), (float)(cell.getTop() * rH), (float)(cell.getLeft() * rW + cell.getWidth() * rW),
                            (float)(cell.getTop() * rH + cell.getHeight() * rH));
                    rect.inset(1f, 1f);
                    canvas.drawRect(rect, pMap);
                    break;
                }
                // Type 2 content is cast to TextContent, so anything reporting type 2 must be one.
                // Its background colour is drawn at half its alpha, so an opaque 255 becomes 127.
                case 2: {
                    Paint pText = new Paint();
                    pText.setColor(((TextContent)cell.getContent()).getBackgroundColor());
                    pText.setAlpha(pText.getAlpha() / 2);
                    RectF rect = new RectF((float)(cell.getLeft() * rW), (float)(cell.getTop() * rH), (float)(cell.getLeft() * rW + cell.getWidth() * rW),
                            (float)(cell.getTop() * rH + cell.getHeight() * rH));
                    rect.inset(1f, 1f);
                    canvas.drawRect(rect, pText);
                    break;
                }
                default:
                    // other cell types are not drawn
                    break;
            }
        }

        return bitmap;
    }
}
