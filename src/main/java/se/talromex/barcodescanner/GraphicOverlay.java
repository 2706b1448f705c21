package se.talromex.barcodescanner;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * View laid over the camera preview that draws one graphic per tracked item. Items arrive in
 * preview coordinates; the graphics map them to view coordinates with translateX/translateY.
 * Graphics are added and removed from the detector thread and drawn on the UI thread.
 */
public class GraphicOverlay extends View {
    private final Object mLock = new Object();
    private final Set<Graphic<?>> mGraphics = new HashSet<>();
    private int mPreviewWidth;
    private int mPreviewHeight;
    private float mWidthScaleFactor = 1.0f;
    private float mHeightScaleFactor = 1.0f;

    /**
     * Something drawn on the overlay for one tracked item of type T.
     */
    abstract static class Graphic<T> {
        private final GraphicOverlay mOverlay;

        Graphic(GraphicOverlay overlay) {
            mOverlay = overlay;
        }

        /** Takes the latest state of the tracked item. Called on the detector thread. */
        abstract void updateItem(T item);

        abstract void draw(Canvas canvas);

        /** Maps a horizontal preview coordinate to view coordinates. */
        float translateX(float x) {
            return x * mOverlay.mWidthScaleFactor;
        }

        /** Maps a vertical preview coordinate to view coordinates. */
        float translateY(float y) {
            return y * mOverlay.mHeightScaleFactor;
        }

        void postInvalidate() {
            mOverlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void add(Graphic<?> graphic) {
        synchronized (mLock) {
            mGraphics.add(graphic);
        }
        postInvalidate();
    }

    void remove(Graphic<?> graphic) {
        synchronized (mLock) {
            mGraphics.remove(graphic);
        }
        postInvalidate();
    }

    /**
     * Sets the size of the preview frames the detected coordinates refer to, as shown on screen
     * (already swapped for portrait).
     */
    void setPreviewSize(int previewWidth, int previewHeight) {
        synchronized (mLock) {
            mPreviewWidth = previewWidth;
            mPreviewHeight = previewHeight;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (mLock) {
            // The preview is stretched over the same area as this overlay, so each axis scales
            // on its own.
            if (mPreviewWidth != 0 && mPreviewHeight != 0) {
                mWidthScaleFactor = (float) getWidth() / mPreviewWidth;
                mHeightScaleFactor = (float) getHeight() / mPreviewHeight;
            }
            for (Graphic<?> graphic : mGraphics) {
                graphic.draw(canvas);
            }
        }
    }
}
