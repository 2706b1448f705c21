/*
 * Rotates an image file by a fixed angle on a background thread, writes the result to another path
 * and reports back to OnRotatingImageListener on the UI thread. The constructor fixes the paths,
 * angle and listener. progressMessage, if used, must be called before execute so that onPreExecute
 * has a dialog to show. doInBackground checks the source, decodes it, rotates it with a Matrix and
 * saves it, setting mErrorCode on failure. onPostExecute dismisses the dialog and passes either
 * both paths or that code to the listener.
 */
package se.talromex.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.lang.ref.WeakReference;

import se.talromex.util.ImageUtils;

public class RotationImageFileTask extends AsyncTask<Object, Integer, Boolean> {
    private ProgressDialog progressDialog;
    private int angle;
    /**
     * Held weakly so a pending task does not keep a closed activity alive; dismissDialog checks it
     * before touching the dialog.
     */
    private WeakReference<Activity> activity;

    /**
     * 1 means the source path is null, empty, missing or a zero-length file, and 2 means it could
     * not be decoded; a failed save leaves it at 0.
     */
    private int mErrorCode = 0;
    private String input;
    private String output;
    private OnRotatingImageListener listener;

    public RotationImageFileTask(String input, String output, int angle, OnRotatingImageListener listener, Activity activity) {
        this.angle = angle;
        this.input = input;
        this.output = output;
        this.listener = listener;
        this.activity = new WeakReference<Activity>(activity);
    }


    /**
     * Returns this so it can be chained between construction and execute; the dialog is not
     * cancelable, so it stays up until dismissDialog runs.
     */
    public RotationImageFileTask progressMessage(Context context, String message) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        return this;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressDialog != null) progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        // check for correct parameters
        if (!checkSourceFile())
            return false;

        // read source image file
        Bitmap bitmapRotated = null;
        Bitmap bitmap = BitmapFactory.decodeFile(input);
        if (bitmap == null) {
            mErrorCode = 2;
            return false;
        }

        // perform rotation
        bitmapRotated = rotateImage(bitmap);
        boolean result = false;
        if (bitmapRotated != null) {
            // save to file
            try {
                result = ImageUtils.saveBitmapToFile(bitmapRotated, output, 100);
            } finally {
                // Recycled in finally so the rotated pixels are freed even if saving throws.
                bitmapRotated.recycle();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {

        // close dialog
        dismissDialog();

        // Boolean.TRUE.equals also treats a null result as failure.
        if (Boolean.TRUE.equals(result)) {
            if (this.listener != null) {
                // succeed
                this.listener.onRotatingSuccess(input, output);

            }
        } else {
            // error
            if (this.listener != null)
                listener.onError(mErrorCode);
        }

    }

    public void dismissDialog() {
        Activity a = activity.get();
        // isDestroyed exists only from API 17, so older devices skip that check and rely on
        // isFinishing alone; the dialog is not dismissed while its activity is gone.
        if (a != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !a.isDestroyed()) &&
                !a.isFinishing() &&
                progressDialog != null)
            progressDialog.dismiss();
    }

    /**************** Utility methods *********************/

    private boolean checkSourceFile() {
        if (input == null || input.isEmpty()) {
            mErrorCode = 1;
            return false;
        }

        File f = new File(input);
        // A file that exists but has 0 bytes counts as missing, since it cannot hold an image.
        if (!f.exists() || f.length() == 0) {
            mErrorCode = 1;
        }

        if (mErrorCode == 1) {
            return false;
        } else {
            return true;
        }
    }

    private Bitmap rotateImage(Bitmap MyBitmapImage) {
        Matrix mtx = new Matrix();
        mtx.postRotate(angle);

        // With the matrix, the new bitmap's bounds fit the rotated image; for example, a 400x300
        // source turned by 90 becomes 300x400.
        return Bitmap.createBitmap(MyBitmapImage, 0, 0, MyBitmapImage.getWidth(),
                MyBitmapImage.getHeight(), mtx, true);
    }

    /**************** Rotation :ImageFileTask Listener *********************/

    public interface OnRotatingImageListener {
        void onRotatingSuccess(String input, String output);

        void onError(int errorCode);
    }
}
