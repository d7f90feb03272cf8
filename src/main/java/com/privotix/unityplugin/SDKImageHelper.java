/*
 * Lets a Unity game take a photo or pick a gallery image, crop it to a square and hand the saved
 * file's path back to a named Unity GameObject through UnitySendMessage. OpenAlbum and TakePhoto
 * store their options in static fields and start an activity with request code 12 or 11. The host
 * activity must pass its results into onActivityResult, which sends both codes to startPhotoZoom.
 * That method either launches a system crop activity (code 13) or crops locally and then calls
 * onActivityResult with 13 itself. The 13 branch writes sdk_image.jpg, plus sdk_image_hd.jpg in HD
 * mode, into the save directory and sends "OnGetImage" or "OnGetHDImage". All state is static and
 * shared, so a second request started before the first finishes replaces mTempFile, mCropFile and
 * the options.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SDKImageHelper {
    private static String TAG = "SDKImageHelper";
    private static final String IMAGE_UNSPECIFIED = "image/*";
    private static final String SAVE_FILE_NAME = "sdk_image.jpg";
    private static final String SAVE_HDFILE_NAME = "sdk_image_hd.jpg";
    /**
     * Target edge length in pixels of the square crop; it persists between requests because
     * updateParams only replaces it in HD mode.
     */
    private static int mCropSize = 150;

    private static Activity mActivity = null;
    private static String mGameObjectName = "";
    private static File mTempFile;
    private static File mCropFile;
    /**
     * Kept without a trailing separator so that mSaveDir + "/" + name gives exactly one slash when
     * the paths sent to Unity are built.
     */
    private static String mSaveDir = "";
    private static boolean mCropHDImage = false;

    /**
     * Sets the activity used to launch intents and the GameObject that receives the result
     * messages; call it before OpenAlbum or TakePhoto.
     */
    public static void Init(Activity activity , String GameObjectName)
    {
       mActivity = activity;
       mGameObjectName = GameObjectName;
    }

    /**
     * Same as Init, but takes the activity Unity is currently running.
     */
    public static void SetImageHelper(String GameObjectName)
    {
        mActivity = UnityPlayer.currentActivity;
        mGameObjectName = GameObjectName;
    }

    /**
     * A positive cropSize is stored only in HD mode, so a non-HD call keeps any earlier value; for
     * example, an HD call with 300 followed by a non-HD call with 500 still crops to 300. In
     * non-HD mode the size is reset to 150 only if it has become zero or negative. One trailing
     * separator is removed, so "/data/pics/" becomes "/data/pics"; a null saveDir passes through
     * unchanged.
     */
    private static void updateParams(String saveDir, boolean cropHDImage, int cropSize) {
        mSaveDir = saveDir;
        mCropHDImage = cropHDImage;
        if (mCropHDImage && cropSize > 0) {
            mCropSize = cropSize;
        } else if (!mCropHDImage && mCropSize <= 0) {
            mCropSize = 150;
        }
        if (mSaveDir != null && (mSaveDir.endsWith("/") || mSaveDir.endsWith("\\"))) {
            mSaveDir = mSaveDir.substring(0, mSaveDir.length() - 1);
        }
    }

    /**
     * Tries ACTION_PICK on the MediaStore image collection first. If no activity resolves it, or
     * if building or starting it throws, the code falls through to an ACTION_GET_CONTENT chooser.
     * Both paths use request code 12, which onActivityResult reads back as a content URI in
     * data.getData().
     */
    public static void OpenAlbum(String saveDir, boolean cropHDImage, int cropSize)
    {
        updateParams(saveDir, cropHDImage, cropSize);
        if (mActivity == null) {
            mActivity = UnityPlayer.currentActivity;
        }
        if (mActivity == null) {
            return;
        }
        try {
            Intent pickIntent = new Intent(Intent.ACTION_PICK, null);
            pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
            pickIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The early return only happens after the PICK chooser has actually been started, so
            // the GET_CONTENT fallback never runs on top of it.
            if (pickIntent.resolveActivity(mActivity.getPackageManager()) != null) {
                // request code 12: pick from gallery
                mActivity.startActivityForResult(Intent.createChooser(pickIntent, "Phone Gallery"), 12);
                return;
            }
        } catch (Throwable er) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "OpenAlbum PICK error: " + er.toString());
            }
        }
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType(IMAGE_UNSPECIFIED);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mActivity.startActivityForResult(Intent.createChooser(intent, "Phone Gallery"), 12);
        } catch (Throwable er) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "OpenAlbum GET_CONTENT error: " + er.toString());
            }
        }
    }

    /**
     * The camera writes the full-size photo to a fresh temporary file passed through EXTRA_OUTPUT,
     * and the code 11 branch later reads mTempFile rather than the result intent.
     */
    public static void TakePhoto(String saveDir, boolean cropHDImage,int cropSize)
    {
        updateParams(saveDir, cropHDImage, cropSize);
        if (mActivity == null) {
            mActivity = UnityPlayer.currentActivity;
        }
        if (mActivity == null) {
            return;
        }
        try {
            mTempFile = createCacheFile("temp_image.jpg");
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri uri = AndroidUtile.GetFileUri(mActivity, mTempFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Grants read and write access on the output URI to every package that resolves the
            // capture intent, so whichever camera app the chooser starts can write to it.
            grantUriToPackages(cameraIntent, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // request code 11: take photo with camera
            mActivity.startActivityForResult(Intent.createChooser(cameraIntent, "Take Picture"), 11);
        } catch (Throwable er) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "TakePhoto, error: " + er.toString());
            }
        }
    }

    /**
     * Picks the first directory that is available: the external cache, then the internal cache,
     * then the external storage root. Any existing file is deleted and a new empty file is
     * created, so each request starts with a zero-length file. The crop result handling relies on
     * this when it treats length() == 0 as "no output yet".
     */
    private static File createCacheFile(String fileName) {
        File dir = null;
        if (mActivity != null) {
            dir = mActivity.getExternalCacheDir();
            if (dir == null) {
                dir = mActivity.getCacheDir();
            }
        }
        if (dir == null) {
            dir = Environment.getExternalStorageDirectory();
        }
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, fileName);
        try {
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
        } catch (Throwable er) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "createCacheFile, error: " + er.toString());
            }
        }
        return file;
    }

    /**
     * Unlike createCacheFile, this does not delete an existing file; createNewFile simply leaves
     * it in place, and the later FileOutputStream in SaveBitmap or copyFile truncates it.
     */
    private static File createNewFile(String path, String fileName)
    {
        File dirFile = new File(path);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        File file = new File(path, fileName);
        try {
            file.createNewFile();
        } catch (Throwable er) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "createNewFile, error: " + er.toString());
            }
        }
        return file;
    }

    /**
     * Failures are swallowed for each package, so one refused grant does not stop grants to the
     * remaining packages.
     */
    private static void grantUriToPackages(Intent intent, Uri uri, int flags) {
        if (mActivity == null || uri == null) {
            return;
        }
        try {
            List<ResolveInfo> resInfoList = mActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resInfoList != null) {
                for (ResolveInfo resolveInfo : resInfoList) {
                    if (resolveInfo == null || resolveInfo.activityInfo == null || resolveInfo.activityInfo.packageName == null) {
                        continue;
                    }
                    try {
                        mActivity.grantUriPermission(resolveInfo.activityInfo.packageName, uri, flags);
                    } catch (Throwable er) {
                    }
                }
            }
        } catch (Throwable er) {
        }
    }

    /**
     * Asks for a square (1:1) crop of mCropSize by mCropSize written to crop_image.jpg. If no
     * activity handles the crop intent, or if setting it up throws, the image is cropped
     * in-process instead. A successful local crop is reported by calling onActivityResult(13,
     * RESULT_OK, null) synchronously, so the rest of the pipeline is shared.
     */
    public static void startPhotoZoom(Uri uri)
    {
        if (mActivity == null || uri == null) {
            return;
        }
        try {
            mCropFile = createCacheFile("crop_image.jpg");
            Uri outputUri = AndroidUtile.GetFileUri(mActivity, mCropFile);
            Intent intent = new Intent("com.android.camera.action.CROP");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            int size = mCropSize > 0 ? mCropSize : 150;
            intent.putExtra("outputX", size);
            intent.putExtra("outputY", size);

            // The crop is expected in the output file, not as a Bitmap extra; the code 13 branch
            // still accepts a "data" extra as a fallback.
            intent.putExtra("return-data", false);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", true);
            List<ResolveInfo> cropActivitys = mActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (cropActivitys != null && !cropActivitys.isEmpty()) {
                grantUriToPackages(intent, outputUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The source image only needs read access, while the output URI also needs write
                // access.
                grantUriToPackages(intent, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // request code 13: crop result
                mActivity.startActivityForResult(Intent.createChooser(intent, "Crop"), 13);
                return;
            }
        } catch (Throwable er) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "startPhotoZoom system crop unavailable: " + er.toString());
            }
        }
        // no system crop activity available: crop locally and report as a crop result
        int size = mCropSize > 0 ? mCropSize : 150;
        if (cropUriLocally(uri, mCropFile, size)) {
            onActivityResult(13, Activity.RESULT_OK, null);
        }
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, and the second decodes with a
     * sample size aimed at twice the target size. It then takes the centred square of the shorter
     * side and scales it to size by size. Example: a 4000x3000 image with size 150 gives
     * decodeSize 300 and inSampleSize 4000/300 = 13, which BitmapFactory rounds down to a power of
     * two (8), giving 500x375. The crop is 375x375 at x = 62, y = 0, then scaled to 150x150.
     */
    private static boolean cropUriLocally(Uri sourceUri, File outputFile, int size) {
        if (mActivity == null || sourceUri == null || outputFile == null) {
            return false;
        }
        try {
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            boundsOptions.inJustDecodeBounds = true;
            try (InputStream boundsInput = mActivity.getContentResolver().openInputStream(sourceUri)) {
                if (boundsInput == null) {
                    return false;
                }
                BitmapFactory.decodeStream(boundsInput, null, boundsOptions);
            }
            int decodeSize = size * 2;
            boundsOptions.inSampleSize = calculateInSampleSize(boundsOptions, decodeSize, decodeSize);
            boundsOptions.inJustDecodeBounds = false;
            Bitmap sourceBitmap = null;
            // A second stream is opened because the bounds-only decode has already consumed the
            // first one.
            try (InputStream bitmapInput = mActivity.getContentResolver().openInputStream(sourceUri)) {
                if (bitmapInput == null) {
                    return false;
                }
                sourceBitmap = BitmapFactory.decodeStream(bitmapInput, null, boundsOptions);
            }
            if (sourceBitmap == null) {
                return false;
            }
            int width = sourceBitmap.getWidth();
            int height = sourceBitmap.getHeight();
            int cropSize = Math.min(width, height);
            int x = Math.max(0, (width - cropSize) / 2);
            int y = Math.max(0, (height - cropSize) / 2);
            Bitmap croppedBitmap = Bitmap.createBitmap(sourceBitmap, x, y, cropSize, cropSize);
            // createBitmap can return the source itself when the crop covers the whole bitmap (a
            // square image), so the source is recycled only when it is a different object;
            // otherwise the result would be destroyed. The same check applies after scaling.
            if (croppedBitmap != sourceBitmap) {
                sourceBitmap.recycle();
            }
            Bitmap outputBitmap = Bitmap.createScaledBitmap(croppedBitmap, size, size, true);
            if (outputBitmap != croppedBitmap) {
                croppedBitmap.recycle();
            }
            SaveBitmap(outputBitmap, outputFile);
            // SaveBitmap swallows I/O errors, so success is judged by a non-empty output file.
            return outputFile.exists() && outputFile.length() > 0;
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "cropUriLocally error: " + e.toString());
            }
            return false;
        }
    }

    /**
     * Cancelled results and unknown request codes are ignored, so Unity receives no message in
     * those cases.
     */
    public static void onActivityResult(int requestCode, int resultCode,Intent data)
    {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
        }

        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        } else if (requestCode == 11) {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "onActivityResult, requestCode: Utile.PHOTOHRAPH");
            }
            // The camera wrote into mTempFile through EXTRA_OUTPUT, so its URI is rebuilt here
            // instead of being read from data.
            startPhotoZoom(AndroidUtile.GetFileUri(mActivity,mTempFile));
        }
        else if (requestCode == 12) // read from phone gallery
        {
            if (data != null && data.getData() != null) {
                if (Utile.isDebug()) {
                    Utile.LogDebug(TAG, "onActivityResult, requestCode: Utile.PHOTOZOOM");
                }
                startPhotoZoom(data.getData());
            } else {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "onActivityResult, requestCode: Utile.PHOTOZOOM, data is null");
                }
            }
        }
        else if (requestCode == 13)//read from system crop
        {
            // Handles a crop app that ignored EXTRA_OUTPUT: it either crops the returned URI
            // locally or saves a Bitmap returned in the "data" extra. After a local crop, data is
            // null and mCropFile is already filled, so this block is skipped.
            if ((mCropFile == null || mCropFile.length() == 0) && data != null) {
                if (data.getData() != null) {
                    int cropSize = mCropSize > 0 ? mCropSize : 150;
                    cropUriLocally(data.getData(), mCropFile, cropSize);
                } else if (data.getExtras() != null) {
                    Parcelable cropBitmapObj = data.getExtras().getParcelable("data");
                    if (cropBitmapObj instanceof Bitmap) {
                        SaveBitmap((Bitmap) cropBitmapObj, mCropFile);
                    }
                }
            }

            if(mCropFile == null || !mCropFile.exists() || mCropFile.length() == 0){
                return;
            }

            // In HD mode, sdk_image.jpg gets a copy decoded toward 150x150 whatever mCropSize is,
            // and sdk_image_hd.jpg gets the full crop. For example, with mCropSize 600,
            // calculateInSampleSize returns 600/150 = 4, giving 150x150. If decoding fails, the
            // small file falls back to a plain copy.
            if (mCropHDImage) {
                File photoFile = createNewFile(mSaveDir, SAVE_FILE_NAME);
                File photoHDFile = createNewFile(mSaveDir, SAVE_HDFILE_NAME);
                Bitmap bitmap = GetBitmapFromPath(mCropFile.getAbsolutePath(),150,150);
                if (bitmap != null) {
                    SaveBitmap(bitmap, photoFile);
                } else {
                    copyFile(mCropFile, photoFile);
                }
                String imageURL = mSaveDir + "/" + SAVE_FILE_NAME;
                UnityPlayer.UnitySendMessage(mGameObjectName, "OnGetImage", imageURL);
                boolean ret = copyFile(mCropFile, photoHDFile);
                if (ret) {
                    String hdImageURL = mSaveDir + "/" + SAVE_HDFILE_NAME;
                    UnityPlayer.UnitySendMessage(mGameObjectName, "OnGetHDImage", hdImageURL);
                }
            } else {
                File photoFile = createNewFile(mSaveDir, SAVE_FILE_NAME);
                boolean ret = copyFile(mCropFile, photoFile);
                if (ret) {
                    String imageURL = mSaveDir + "/" + SAVE_FILE_NAME;
                    UnityPlayer.UnitySendMessage(mGameObjectName, "OnGetImage", imageURL);
                }
            }
        }
    }

    /**
     * A bounds-only decode reads the image dimensions, and the second decode applies the computed
     * sample size; it returns null if the file cannot be decoded.
     */
    public static Bitmap GetBitmapFromPath(String imagePath ,int reqWidth,int reqHeight)
    {
        // 第一次解析将inJustDecodeBounds设置为true，来获取图片大小
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        // 调用下面定义的方法计算inSampleSize值
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // 使用获取到的inSampleSize值再次解析图片
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imagePath, options);
    }

    /**
     * Divides the longer side by the requested size and truncates the result. Note that width is
     * compared with reqHeight and height with reqWidth; every caller here passes equal values.
     * Example: 1000x800 with 150/150 takes the first branch, giving 1000/150 = 6. The third branch
     * is reached only for square images larger than reqHeight. Failed bounds decodes report
     * negative sizes, which fall through to 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // 源图片的高度和宽度
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (width > height && width > reqHeight) {
            //如果图片宽度大于高度并且宽度大于期望高度，则对图片进行缩放
            inSampleSize = width / reqHeight;
        } else if (width < height && height > reqWidth) {
            //如果图片高度大于宽度并且高度大于期望宽度，则对图片进行缩放
            inSampleSize = height / reqWidth;
        } else if (width > reqHeight &&  reqWidth > 0) {
            //如果图片宽度高度都大于期望值，则对图片进行缩放
            inSampleSize = height / reqWidth;
        }
        // Keeps the result at least 1, because a sample size below 1 has no meaning for
        // BitmapFactory.
        if (inSampleSize <= 0)
        {
            inSampleSize = 1;
        }
        return inSampleSize; }

    /**
     * Writes JPEG at quality 100 and always recycles the bitmap in finally, so callers must not
     * use it afterwards. Errors are printed, not thrown, and callers check the file length
     * instead.
     */
    private static void SaveBitmap(Bitmap bitmap, File file) {
        if (bitmap == null || file == null) {
            return;
        }
        try (FileOutputStream fos = new FileOutputStream(file)) {
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                fos.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Copies with a 1 KB buffer until read returns -1 (or 0), and returns true only when every
     * write and the flush succeeded. Both streams are closed in finally whatever happens, and
     * close errors are only logged.
     */
    private static boolean copyFile(File in, File out)
    {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(in);
            fos = new FileOutputStream(out);
            byte[] buf = new byte[1024];
            while (true) {
                int count = fis.read(buf);
                if (count > 0) {
                    fos.write(buf, 0, count);
                } else {
                    break;
                }
            }
            fos.flush();
            return true;
        } catch (Throwable er) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "copyFile, error: " + er.toString());
            }
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable er) {
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "copyFile, close error: " + er.toString());
                    }
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (Throwable er) {
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "copyFile, close error: " + er.toString());
                    }
                }
            }
        }
    }
}
