package se.talromex.barcodescanner;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import java.lang.ref.WeakReference;

/**
 * Factory for creating a tracker and associated graphic to be associated with a new barcode.  The
 * multi-processor uses this factory to create barcode trackers as needed -- one for each barcode.
 */
class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    /**
     * Each barcode gets its own tracker and graphic from create, but every graphic is drawn on
     * this one shared overlay.
     */
    private GraphicOverlay mGraphicOverlay;
    /**
     * Held weakly, so this factory does not keep the activity reachable; get() returns null once
     * the activity has been collected.
     */
    WeakReference<MultiTrackerActivity> mContext;

    BarcodeTrackerFactory(MultiTrackerActivity context, GraphicOverlay graphicOverlay) {
        mGraphicOverlay = graphicOverlay;
        mContext = new WeakReference<>(context);
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        // mContext.get() may be null here, and that null goes straight into the new graphic.
        BarcodeGraphic graphic = new BarcodeGraphic(mContext.get(),mGraphicOverlay);
        return new GraphicTracker<>(mGraphicOverlay, graphic);
    }
}
