// Stand-in for android.graphics.pdf.PdfRenderer.Page under Robolectric: a shadow whose page has
// the MediaBox size ShadowPdfRenderer read and renders as plain white.
package app.pdf.shadows;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private ShadowPdfRenderer renderer;
    private int width;
    private int height;
    private boolean closed;

    @Implementation
    protected void __constructor__(PdfRenderer document, int index) {
        this.renderer = Shadow.extract(document);
        int[] size = renderer.pageSize(index);
        this.width = size[0];
        this.height = size[1];
    }

    @Implementation
    protected int getWidth() {
        return width;
    }

    @Implementation
    protected int getHeight() {
        return height;
    }

    /** Fills the clip (the whole bitmap when null) with white; the transform changes nothing. */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        throwIfClosed();
        // The real page throws IllegalArgumentException for a bitmap that is not ARGB_8888, a clip
        // outside the bitmap or an invalid render mode; this shadow checks none of these and
        // simply trims the clip.
        Rect area = new Rect(0, 0, destination.getWidth(), destination.getHeight());
        if (destClip != null && !area.intersect(destClip)) return;
        int[] row = new int[area.width()];
        Arrays.fill(row, Color.WHITE);
        for (int y = area.top; y < area.bottom; y++) {
            destination.setPixels(row, 0, row.length, area.left, y, row.length, 1);
        }
    }

    @Implementation
    protected void close() {
        throwIfClosed();
        doClose();
    }

    @Implementation
    protected void doClose() {
        closed = true;
    }

    private void throwIfClosed() {
        renderer.throwIfClosed();
        if (closed) throw new IllegalStateException("Already closed");
    }
}
