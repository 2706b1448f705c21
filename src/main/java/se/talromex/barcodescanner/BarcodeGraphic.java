package se.talromex.barcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Draws a barcode's bounding box and value, and returns the first barcode read as the scanner's
 * result: "barcode" holds its raw value, next to the extras the scanner was started with
 * (priceListId), which callers read back from the result.
 */
class BarcodeGraphic extends GraphicOverlay.Graphic<Barcode> {
    /** Null when the factory's weak reference to the activity was already cleared. */
    private final MultiTrackerActivity mActivity;
    private final Paint mRectPaint;
    private final Paint mTextPaint;
    private volatile Barcode mBarcode;

    BarcodeGraphic(MultiTrackerActivity activity, GraphicOverlay overlay) {
        super(overlay);
        mActivity = activity;

        mRectPaint = new Paint();
        mRectPaint.setColor(Color.GREEN);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(4.0f);

        mTextPaint = new Paint();
        mTextPaint.setColor(Color.GREEN);
        mTextPaint.setTextSize(36.0f);
    }

    @Override
    void updateItem(Barcode barcode) {
        mBarcode = barcode;
        postInvalidate();

        if (mActivity != null) {
            Intent result = new Intent();
            result.putExtras(mActivity.getIntent());
            result.putExtra("barcode", barcode.rawValue);
            mActivity.setResult(Activity.RESULT_OK, result);
            mActivity.finish();
        }
    }

    @Override
    void draw(Canvas canvas) {
        Barcode barcode = mBarcode;
        if (barcode == null) {
            return;
        }

        RectF rect = new RectF(barcode.getBoundingBox());
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, mRectPaint);

        canvas.drawText(barcode.rawValue, rect.left, rect.bottom, mTextPaint);
    }
}
