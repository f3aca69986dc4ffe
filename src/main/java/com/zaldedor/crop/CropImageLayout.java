/*
 * Hosts the crop screen. It inflates a layout holding a CropZoomImageView and a
 * CropImageBorderView and gives both the same horizontal padding so the circle and the crop square
 * line up. setImageUri decodes the chosen image with downsampling, so neither side exceeds the
 * smaller of the GL texture limit and 2048. It then rotates the image by its EXIF orientation and
 * shows it in the zoom view. saveCroppedImage takes the zoom view's square crop, writes it as a
 * JPEG at quality 70 to outputUri, and reports the result through CropCallback.
 */
package com.zaldedor.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.opengl.GLES10;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.dordano.accountsdk.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageLayout extends RelativeLayout {
    /**
     * ZoomImageView
     */
    private CropZoomImageView zoomImageView;
    /**
     * CropImageBorderView
     */
    private CropImageBorderView borderView;

    private Context context;
    private Uri imageUri;
    private Uri outputUri;
    private final Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    /**
     * 200 pixels per side. It is handed to both child views only in the constructor, so changing
     * this field later does not reach them.
     */
    private int horizontalPadding = 200;

    public CropImageLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        //layout
        LayoutInflater.from(context).inflate(R.layout.rl_crop_layot, this);

        zoomImageView = (CropZoomImageView) findViewById(R.id.iv_crop);
        borderView = (CropImageBorderView) findViewById(R.id.borderView);

        zoomImageView.setHorizontalPadding(horizontalPadding);
        borderView.setHorizontalPadding(horizontalPadding);
    }

    /**
     * Reads EXIF data from the uri's path and maps the 90, 180 and 270 orientation tags to
     * degrees. Every other tag, a missing tag, and any exception all give 0.
     */
    private int getExifRotation(Context context, Uri uri) {
        int rotation = 0;
        ExifInterface exif = null;
        try {
            context.getContentResolver().notifyChange(uri, null);
            exif = new ExifInterface(uri.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotation;

    }

    private Bitmap rotateBitmap(Bitmap bitmap) {
        Matrix matrix;
        try {

            // The EXIF data is read a second time for the rotation angle. Filtering is on for a
            // smooth result. A zero rotation returns the input bitmap unchanged, and an exception
            // returns null.
            if (getExifRotation(context, imageUri) != 0) {
                matrix = new Matrix();
                matrix.postRotate(getExifRotation(context, imageUri));
                return Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(),
                        matrix, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;

    }


    private Bitmap decodeSampledBitmap(Uri selectedImage) {
        InputStream imageStream;
        Bitmap bitmap = null;
        try {
            int sampleSize = calculateInSampleSize(selectedImage);
            // A second stream is opened because calculateInSampleSize already used up and closed
            // its own.
            imageStream = context.getContentResolver().openInputStream(selectedImage);
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inSampleSize = sampleSize;
            bitmap = BitmapFactory.decodeStream(imageStream, null, option);
            CloseUtils.closeQuietly(imageStream);
            // Rotation runs on the bitmap after downsampling, so the rotated copy is the smaller
            // size. An IOException skips rotation and returns whatever was decoded, which can be
            // null.
            bitmap = rotateBitmap(bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private int calculateInSampleSize(final Uri selectedImage) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating any pixels.
        options.inJustDecodeBounds = true;

        InputStream stream = null;
        try {
            stream = context.getContentResolver().openInputStream(selectedImage);

            BitmapFactory.decodeStream(stream, null, options);
        } finally {
            CloseUtils.closeQuietly(stream);
        }

        int inSampleSize = 1;
        int maxSize = getMaxImageSize();

        // Doubles until both sides fit. Example: a 4000x3000 image with a limit of 2048 has 4000
        // over the limit at size 1, then 2000 and 1500 fit at size 2, so the result is 2.
        while (options.outHeight / inSampleSize > maxSize || options.outWidth / inSampleSize > maxSize) {
            inSampleSize <<= 1;
        }
        return inSampleSize;
    }

    private int getMaxImageSize() {
        int textureLimit = getMaxTextureSize();
        // 0 means the limit could not be read, so 2048 is used on its own.
        if (textureLimit == 0) {
            return 2048;
        } else {
            return Math.min(textureLimit, 2048);
        }
    }

    private int getMaxTextureSize() {
        // The OpenGL texture size is the maximum size that can be drawn in an ImageView
        int[] maxSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        return maxSize[0];
    }

    public boolean saveCroppedImage(CropCallback cropCallback) {
        // Only the first save creates a new avatar file. Later saves reuse the same uri and
        // overwrite it.
        if (outputUri == null) {
            File avatarFile = AvatarFiles.createAvatarFile();
            outputUri = Uri.fromFile(avatarFile);
        }
        Bitmap bitmap = zoomImageView.getCroppedBitmap();
        if (outputUri != null) {
            OutputStream outputStream = null;
            try {
                outputStream = context.getContentResolver().openOutputStream(outputUri);
                if (outputStream != null) {
                    // Quality 70 on a scale of 0 to 100.
                    bitmap.compress(compressFormat, 70, outputStream);
                }
            } catch (IOException e) {
                e.printStackTrace();
                cropCallback.onError();
                return false;
            } finally {
                CloseUtils.closeQuietly(outputStream);
            }
            // The cropped bitmap is recycled once it is written; the caller gets only the uri.
            bitmap.recycle();
            cropCallback.onSuccess(outputUri);
            return true;
        } else {
            cropCallback.onError();
            return false;
        }
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
        Bitmap bitmap = decodeSampledBitmap(imageUri);
        // If decoding yields null, whatever image the zoom view already had stays in place.
        if (bitmap != null) {
            zoomImageView.setImageBitmap(bitmap);
        }
    }


    /**
     * onSuccess receives the uri that was written. onError follows an IOException while opening or
     * writing.
     */
    public interface CropCallback {
        void onSuccess(Uri saveUri);

        void onError();
    }
}
