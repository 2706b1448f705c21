package se.talromex.barcodescanner;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;

/**
 * Tracks one detected item and keeps its graphic on the overlay while the item is in view.
 */
class GraphicTracker<T> extends Tracker<T> {
    private final GraphicOverlay mOverlay;
    private final GraphicOverlay.Graphic<T> mGraphic;

    GraphicTracker(GraphicOverlay overlay, GraphicOverlay.Graphic<T> graphic) {
        mOverlay = overlay;
        mGraphic = graphic;
    }

    @Override
    public void onNewItem(int id, T item) {
        mOverlay.add(mGraphic);
        mGraphic.updateItem(item);
    }

    @Override
    public void onUpdate(Detector.Detections<T> detections, T item) {
        // Added again in case the item was missing from the previous frames.
        mOverlay.add(mGraphic);
        mGraphic.updateItem(item);
    }

    @Override
    public void onMissing(Detector.Detections<T> detections) {
        mOverlay.remove(mGraphic);
    }

    @Override
    public void onDone() {
        mOverlay.remove(mGraphic);
    }
}
