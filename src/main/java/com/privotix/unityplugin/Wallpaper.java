/*
 * Turns a numbered sequence of image files into one MP4 video and reports progress and a single
 * completion result through callbacks. createLiveWallpaper reads its settings from a JSON string,
 * then a background thread collects the frame files that exist and hands them to createVideo.
 * createVideo splits the frames into contiguous slices and encodes each slice on its own
 * VideoGenerateThread into a numbered part MP4. When the last slice succeeds, the parts are merged
 * into a cache file, which is then moved or copied into the files folder. Progress runs from 0 to
 * 0.25 while scanning, from 0.25 to 0.9 while encoding, and reaches 1.0 after the merge. The
 * singleton's callbacks and worker list are shared across runs, so each new run first calls
 * cancel.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.privotix.unityplugin.images2mp4.BitmapUtil;
import com.privotix.unityplugin.images2mp4.MP4ParserUtil;
import com.privotix.unityplugin.images2mp4.SequenceEncoder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

public final class Wallpaper {
    private static final String TAG = "Wallpaper";
    /**
     * Used when the "threadCount" parameter is missing or is not a number.
     */
    private static final int kDefaultThreadCount = 4;
    /**
     * Name of the finished video inside the files folder returned by getWallpaperFolderPath.
     */
    private static final String kVideoWallpaperFileName = "MobileLegendsVideoWallpaper.mp4";
    /**
     * Name of the merged video inside the cache folder; each part file's name is built from it by
     * inserting the part id before ".mp4".
     */
    private static final String kVideoWallpaperCacheFileName = "MobileLegendsVideoWallpaperCache.mp4";
    /**
     * Created on the first getInstance call and then reused, so every caller shares the same
     * callbacks and worker list.
     */
    private static Wallpaper mInstance = null;
    /**
     * Appended to each working thread's name and incremented once per run that reaches thread
     * creation.
     */
    private static long mWorkingCount = 0;

    /**
     * Besides enabling logging, debug mode changes the output: sampled frames are copied next to
     * the video, and part videos are kept after the merge.
     */
    private boolean mDebug = false;
    private Wallpaper() {}

    /**
     * Thread of the current run. It only scans frames and starts the encoders, so it usually ends
     * long before encoding does.
     */
    private Thread mWorkingThread = null;

    /**
     * Encoder workers of the current run, in slice order. The list also serves as the lock for the
     * workers' progress and completion callbacks, so the totals are computed over a stable list.
     */
    private List<VideoGenerateThread> mVideoGenerateThreads = new ArrayList<VideoGenerateThread>();

    /**
     * The null check is repeated inside the lock, so only callers that race on the first access
     * pay for synchronization.
     */
    public static Wallpaper getInstance() {
        if (mInstance == null) {
            synchronized (Wallpaper.class) {
                if (mInstance == null) {
                    mInstance = new Wallpaper();
                }
            }
        }
        return mInstance;
    }

    public void setDebug(boolean debug) {
        this.mDebug = debug;
    }

    /**
     * Final videos live in a "Wallpaper" folder resolved by Utile.GetFilesDir.
     */
    public String getWallpaperFolderPath(Context context) {
        return Utile.GetFilesDir(context, "Wallpaper");
    }

    public File getWallpaperVideoFile(Context context) {
        return new File(getWallpaperFolderPath(context), kVideoWallpaperFileName);
    }

    /**
     * A null or empty identifier gives the base "Wallpaper" cache folder. An identifier such as
     * "abc" gives "Wallpaper/abc" under the cache dir.
     */
    public String getWallpaperCacheFolderPath(Context context, String cacheIdentifier) {
        if (cacheIdentifier == null) {
            cacheIdentifier = "";
        }

        String folderName = "Wallpaper";
        if (!cacheIdentifier.isEmpty()) {
            folderName += "/" + cacheIdentifier;
        }

        return Utile.GetCacheDir(context, folderName);
    }

    /**
     * createVideo writes the merged video here before it is moved or copied to the final location,
     * and the part file paths are derived from this path.
     */
    public File getWallpaperVideoCacheFile(Context context, String cacheIdentifier) {
        if (cacheIdentifier == null) {
            cacheIdentifier = "";
        }

        return new File(getWallpaperCacheFolderPath(context, cacheIdentifier), kVideoWallpaperCacheFileName);
    }

    /**
     * Receives overall progress in the range 0 to 1.
     */
    public interface ProgressCallback {
        public void onNotify(float progress);
    }

    /**
     * On success errorMsg is an empty string. On failure it holds a reason or the text of a caught
     * Throwable.
     */
    public interface CompletedCallback {
        public void onNotify(boolean succeeded, String errorMsg);
    }

    /**
     * Both are cleared by onCompleted, so a run reports completion at most once and sends no
     * progress after completing.
     */
    private ProgressCallback mProgressCallback = null;
    private CompletedCallback mCompletedCallback = null;

    /**
     * Clears the callbacks first so that threads still running report nothing, then stops each
     * encoder, waiting for each in turn. It then interrupts the working thread and sleeps in 100
     * ms steps until that thread has ended, blocking the caller for that time. Partial output
     * files are left on disk.
     */
    public void cancel() {

        mProgressCallback = null;
        mCompletedCallback = null;

        if (mVideoGenerateThreads != null && mVideoGenerateThreads.size() > 0) {
            for (int i = 0; i < mVideoGenerateThreads.size(); i++) {
                VideoGenerateThread thread = mVideoGenerateThreads.get(i);
                thread.cancel();
            }
        }

        // Emptied so that the next run's progress and completion totals count only its own
        // workers.
        mVideoGenerateThreads.clear();

        if (mWorkingThread == null) {
            return;
        }

        while (mWorkingThread.isAlive()) {

            if (mDebug) {
                Utile.LogDebug(TAG, "cancel, waiting for working thread to finish, sleep...");
            }

            // interrupt only sets a flag; the loop keeps waiting until the thread actually
            // returns, which, if the thread ignores the flag, is when its work ends.
            if (!mWorkingThread.isInterrupted()) {
                try {
                    mWorkingThread.interrupt();
                } catch (Throwable throwable) {
                    if (mDebug) {
                        Utile.LogError(TAG, "cancel, interrupt Throwable: " + throwable.toString());
                    }
                }
            }

            try {
                Thread.sleep(100);

            } catch (InterruptedException e) {
                if (mDebug) {
                    Utile.LogError(TAG, "cancel, sleep Throwable: " + e.toString());
                }
            }
        }

        // Clearing the field lets a later cancel return at once.
        mWorkingThread = null;
    }

    /**
     * Every required key is read with getString, which turns JSON numbers into strings, so both
     * "FPS": 30 and "FPS": "30" are accepted. A missing key makes getString throw; this is caught
     * and reported as "... is null or empty". Numeric values are parsed with Integer.valueOf, so
     * they must be decimal integers.
     */
    public void createLiveWallpaper(final Context context, String parametersJson, ProgressCallback progressCallback, CompletedCallback completedCallback){
        // The previous run is stopped before the new callbacks are stored, so its late results
        // cannot reach this run's callbacks and the shared worker list starts empty.
        cancel();

        mProgressCallback = progressCallback;
        mCompletedCallback = completedCallback;

        JSONObject parameters = null;
        try {
            parameters = new JSONObject(parametersJson);
        } catch (Throwable throwable) {
            if (mDebug) {
                Utile.LogError(TAG, "createLiveWallpaper, parameters Throwable: " + throwable.toString());
            }
        }

        // Every validation failure reports through onCompleted on the caller's thread and returns
        // before any thread starts.
        if (parameters == null) {
            onCompleted(false, "parameters is null");
            return;
        }

        String strFPS = null;
        try {
            strFPS = parameters.getString("FPS");
        } catch (Throwable throwable) {
            if (mDebug) {
                Utile.LogError(TAG, "createLiveWallpaper, fps Throwable: " + throwable.toString());
            }
        }

        if (strFPS == null || strFPS.isEmpty()) {
            onCompleted(false, "fps is null or empty");
            return;
        }

        // For example, "30" gives 30 frames per second for every part encoder.
        final int fps = Integer.valueOf(strFPS);

        String strWidth = null;
        try {
            strWidth = parameters.getString("width");
        } catch (Throwable throwable) {
            if (mDebug) {
                Utile.LogError(TAG, "createLiveWallpaper, width Throwable: " + throwable.toString());
            }
        }

        if (strWidth == null || strWidth.isEmpty()) {
            onCompleted(false, "width is null or empty");
            return;
        }

        final int width = Integer.valueOf(strWidth);

        String strHeight = null;
        try {
            strHeight = parameters.getString("height");
        } catch (Throwable throwable) {
            if (mDebug) {
                Utile.LogError(TAG, "createLiveWallpaper, height Throwable: " + throwable.toString());
            }
        }

        if (strHeight == null || strHeight.isEmpty()) {
            onCompleted(false, "height is null or empty");
            return;
        }

        // width and height are passed to the decoder as the sampling target for each frame.
        final int height = Integer.valueOf(strHeight);

        String strFileType = null;
        try {
            strFileType = parameters.getString("fileType");
        } catch (Throwable throwable) {
            if (mDebug) {
                Utile.LogError(TAG, "createLiveWallpaper, fileType Throwable: " + throwable.toString());
            }
        }

        if (strFileType == null || strFileType.isEmpty()) {
            onCompleted(false, "fileType is null or empty");
            return;
        }

        // The extension without a dot, for example "png", used both for reading frames and for
        // naming the sampled copies.
        final String fileType = strFileType;

        String strFrameCount = null;
        try {
            strFrameCount = parameters.getString("frameCount");
        } catch (Throwable throwable) {
            if (mDebug) {
                Utile.LogError(TAG, "createLiveWallpaper, frameCount Throwable: " + throwable.toString());
            }
        }

        if (strFrameCount == null || strFrameCount.isEmpty()) {
            onCompleted(false, "frameCount is null or empty");
            return;
        }

        // The number of 1-based indices that are probed. Indices whose files are missing are
        // skipped, so the video can hold fewer frames than this.
        final int frameCount = Integer.valueOf(strFrameCount);

        String strFolderPath = null;
        try {
            strFolderPath = parameters.getString("folderPath");
        } catch (Throwable throwable) {
            if (mDebug) {
                Utile.LogError(TAG, "createLiveWallpaper, folderPath Throwable: " + throwable.toString());
            }
        }

        if (strFolderPath == null || strFolderPath.isEmpty()) {
            onCompleted(false, "folderPath is null or empty");
            return;
        }

        final String folderPath = strFolderPath;

        String strFileNamePrefix = null;
        try {
            strFileNamePrefix = parameters.getString("fileNamePrefix");
        } catch (Throwable throwable) {
            if (mDebug) {
                Utile.LogError(TAG, "createLiveWallpaper, fileNamePrefix Throwable: " + throwable.toString());
            }
        }

        if (strFileNamePrefix == null || strFileNamePrefix.isEmpty()) {
            onCompleted(false, "fileNamePrefix is null or empty");
            return;
        }

        // Frame files are named prefix plus a five-digit 1-based index plus the type, for example
        // prefix "frame_" and type "png" give frame_00001.png.
        final String fileNamePrefix = strFileNamePrefix;

        // Optional. Falls back to kDefaultThreadCount when missing or non-numeric; createVideo
        // raises values of zero or below to 1 and lowers values above the number of frames found
        // to that number.
        int threadCount = kDefaultThreadCount;
        try {
            threadCount = Integer.valueOf(parameters.getString("threadCount"));

        } catch (Throwable throwable) {
            if (mDebug) {
                Utile.LogWarn(TAG, "createLiveWallpaper, threadCount Throwable: " + throwable.toString());
            }
        }

        // Both keys are read in one try, so if "useCache" is missing, cacheIdentifier is never
        // read and both keep their defaults. Boolean.valueOf gives true only for "true" in any
        // case.
        boolean useCache = false;
        String cacheIdentifier = "";

        try {
            useCache = Boolean.valueOf(parameters.getString("useCache"));
            String strCacheIdentifier = parameters.getString("cacheIdentifier");

            if (strCacheIdentifier != null && !strCacheIdentifier.isEmpty()) {
                cacheIdentifier = strCacheIdentifier;
            }

        } catch (Throwable throwable) {
            if (mDebug) {
                Utile.LogWarn(TAG, "createLiveWallpaper, useCache Throwable: " + throwable.toString());
            }
        }

        if (mDebug) {
            Utile.LogDebug(TAG, "createLiveWallpaper, threadCount: " + threadCount
                            + ", useCache: " + useCache + ", cacheIdentifier: " + cacheIdentifier
                            + ", frameCount: " + frameCount
                            + ", folderPath: " + folderPath + ", fileNamePrefix: " + fileNamePrefix);
        }

        // mkdir creates only the last folder level; a failure is only logged, and the later rename
        // or copy would then fail.
        final String videoFolder = getWallpaperFolderPath(context);

        try {
            File dir = new File(videoFolder);
            if (!dir.exists()) {
                dir.mkdir();
            }
        } catch (Throwable throwable) {
            if (mDebug) {
                Utile.LogError(TAG, "createLiveWallpaper, videoFolder Throwable: " + throwable.toString());
            }
        }

        // Final copies so that the anonymous Runnable can capture them.
        final int kThreadCount = threadCount;
        final boolean kUseCache = useCache;
        final String kCacheIdentifier = cacheIdentifier;

        try {
            mWorkingThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try {
                        List<String> imageFilePaths = new ArrayList<String>();
                        File file;
                        String fileName;

                        // In debug mode every kCopyStep-th frame is kept as a sample. For example,
                        // 120 frames give a step of 24 and samples at indices 0, 24, 48, 72 and
                        // 96; fewer than 10 frames give a step of 1.
                        int kCopyStep = Math.max(frameCount / 5, 1);
                        List<File> copyFiles = new ArrayList<File>();

                        for (int i = 0; i < frameCount; i++) {
                            fileName = String.format("%s%05d.%s", fileNamePrefix, (i + 1), fileType);

                            file = new File(folderPath, fileName);

                            // A missing frame is skipped without an error, so gaps shorten the
                            // video rather than failing the run.
                            if (file.exists()) {

                                imageFilePaths.add(file.getAbsolutePath());

                                if (mDebug) {
                                    if (i % kCopyStep == 0) {
                                        copyFiles.add(file);
                                    }
                                }
                            }

                            // Scanning fills the first quarter of the bar; for example, frame 60
                            // of 120 gives 0.5 × 0.25 = 0.125.
                            float progress = (i + 1) * 1.0f / (frameCount * 1.0f);
                            progress *= 0.25f;

                            onProgress(progress);
                        }

                        File cacheVideoFile = getWallpaperVideoCacheFile(context, kCacheIdentifier);

                        // Returns once the encoders have started. The CompletedCallback runs later
                        // on the encoder thread whose completion ends the run, not on this thread.
                        boolean ret = createVideo(context, imageFilePaths, cacheVideoFile,
                                width, height, fps, kThreadCount, new ProgressCallback() {

                            @Override
                            public void onNotify(float progress) {
                                // Goes through onProgress, so it is dropped once the run has
                                // completed or been cancelled.
                                onProgress(progress);
                            }

                        }, new CompletedCallback() {
                            @Override
                            public void onNotify(boolean succeeded, String errorMsg) {
                                if (succeeded) {

                                    boolean copyFileSucceeded = false;

                                    File videoFile = getWallpaperVideoFile(context);

                                    try {

                                        // With the cache on, the cache file is copied rather than
                                        // moved so it stays available. An existing final video is
                                        // first renamed to a backup, deleted if the copy succeeds
                                        // and renamed back if it fails.
                                        if (kUseCache) {

                                            File videoFileBackup = null;

                                            try {
                                                if (videoFile.exists()) {
                                                    videoFileBackup = new File(videoFolder, kVideoWallpaperFileName + "backup");
                                                    videoFile.renameTo(videoFileBackup);
                                                }
                                            } catch (Throwable throwable) {
                                                if (mDebug) {
                                                    Utile.LogError(TAG, "createLiveWallpaper, backup video file Throwable: " + throwable.toString());
                                                }
                                            }

                                            copyFileSucceeded = Utile.CopyFile(cacheVideoFile, videoFile);

                                            if (copyFileSucceeded) {

                                                if (videoFileBackup != null) {
                                                    Utile.DeleteFile(videoFileBackup);
                                                }
                                            } else {
                                                if (videoFileBackup != null) {
                                                    try {
                                                        videoFileBackup.renameTo(videoFile);
                                                    } catch (Throwable throwable) {
                                                        if (mDebug) {
                                                            Utile.LogError(TAG, "createLiveWallpaper, restore backup video file Throwable: " + throwable.toString());
                                                        }
                                                    }
                                                }
                                            }

                                        } else {
                                            // Without the cache the merged file is moved; a false
                                            // result from renameTo becomes "can not copy video".
                                            copyFileSucceeded = cacheVideoFile.renameTo(videoFile);
                                        }

                                    } catch (Throwable throwable) {
                                        if (mDebug) {
                                            Utile.LogError(TAG, "createLiveWallpaper, copy video file Throwable: " + throwable.toString());
                                        }
                                    }

                                    // Sample frames are copied next to the video, and into the
                                    // cache folder too when the cache is on. They are named prefix
                                    // plus their 1-based sample position without padding, for
                                    // example frame_1.png to frame_5.png. Outside debug mode
                                    // copyFiles is empty, so nothing is copied. Copy results are
                                    // ignored.
                                    if (copyFileSucceeded) {

                                        File findFile;
                                        String findFileName;

                                        String cacheFolder = null;

                                        if (kUseCache) {
                                            cacheFolder = getWallpaperCacheFolderPath(context, kCacheIdentifier);
                                        }

                                        for (int i = 0; i < copyFiles.size(); i++) {
                                            findFileName = fileNamePrefix + (i + 1) + "." + fileType;

                                            if (kUseCache) {
                                                findFile = new File(cacheFolder, findFileName);
                                                Utile.CopyFile(copyFiles.get(i), findFile);
                                            }

                                            findFile = new File(videoFolder, findFileName);
                                            Utile.CopyFile(copyFiles.get(i), findFile);
                                        }

                                        onCompleted(true, "");
                                    } else {
                                        onCompleted(false, "can not copy video");
                                    }

                                    // Both lists are cleared only here, after every worker has
                                    // finished reading its sub-list view of imageFilePaths.
                                    copyFiles.clear();
                                    imageFilePaths.clear();
                                } else {
                                    // Passes on the message from the failing worker or from the
                                    // merge step.
                                    onCompleted(false, errorMsg);
                                }

                                // 尝试释放内存
                                System.gc();
                            }

                        });

                        // false means no frame file was found or a worker could not be created; in
                        // either case no completion callback will arrive from the workers.
                        if (!ret) {
                            onCompleted(false, "can not create video from images");

                            // 尝试释放内存
                            System.gc();
                        }

                    } catch (Throwable throwable) {

                        if (mDebug) {
                            Utile.LogError(TAG, "createLiveWallpaper, read files Throwable: " + throwable.toString());
                        }

                        // Any error while scanning or starting encoders ends the run with the
                        // Throwable's text as the message.
                        onCompleted(false, throwable.toString());

                        // 尝试释放内存
                        System.gc();
                    }

                }
            });

            // The count makes thread names unique across runs, for example
            // Wallpaper-createLiveWallpaper-0, then -1.
            mWorkingThread.setName("Wallpaper-createLiveWallpaper-" + mWorkingCount++);
            mWorkingThread.start();

        } catch (Throwable throwable) {
            if (mDebug) {
                Utile.LogError(TAG, "createLiveWallpaper, Throwable: " + throwable.toString());
            }

            // Failure to create or start the thread is reported on the caller's thread.
            onCompleted(false, throwable.toString());
        }



    }

    /**
     * Shared by all workers of one createVideo call and replaced on the next call.
     */
    private VideoGenerateThread.CreatedCallback mVideoGenerateThreadCreatedCallback = null;

    /**
     * Returns true once every worker has been started; the real result arrives later through
     * completedCallback. A null or empty frame list returns false at once without calling either
     * callback.
     */
    private boolean createVideo(final Context context, final List<String> imageFilePaths,
            final File videoOutputFile, int width, int height, int fps,
            int threadCount, final ProgressCallback progressCallback,
            final CompletedCallback completedCallback) {

        if (imageFilePaths == null || imageFilePaths.isEmpty()) {
            return false;
        }

        if (threadCount <= 0) {
            threadCount = 1;
        }

        // Every part gets at least one frame.
        if (threadCount > imageFilePaths.size()) {
            // For example, 4 threads and 3 frames give 3 workers with one frame each.
            threadCount = imageFilePaths.size();
        }

        if (mDebug) {
            Utile.LogDebug(TAG, "createVideo, imagesCount: " + imageFilePaths.size()
                            + ", videoOutputFile: " + videoOutputFile.getAbsolutePath()
                            + ", width: " + width + ", height: " + height + ", fps: " + fps
                            + ", threadCount: " + threadCount);
        }

        // Removes any merged file left from an earlier run before new parts are produced.
        Utile.DeleteFile(videoOutputFile);

        // Each worker weighs the same regardless of its slice size; for example, with 4 workers
        // each full worker adds 0.25.
        final float threadProgressScale = 1.0f / threadCount;
        final int kThreadCount = threadCount;

        mVideoGenerateThreadCreatedCallback = new VideoGenerateThread.CreatedCallback() {

            // Counts successful worker completions and is read and written only under the
            // mVideoGenerateThreads lock.
            private int mCompletedCount = 0;

            @Override
            public void onProgressNotify(int id, float progress) {

                synchronized (mVideoGenerateThreads) {

                    float totalThreadProgress = 0;

                    for (int i = 0; i < mVideoGenerateThreads.size(); i++) {

                        VideoGenerateThread thread = mVideoGenerateThreads.get(i);
                        totalThreadProgress += thread.getProgress() * threadProgressScale;
                    }

                    // Maps encoding to the range 0.25 to 0.9. For example, two of four workers
                    // done and two at zero give 0.5, and 0.25 + 0.5 × 0.65 = 0.575. The last 0.1
                    // is covered only by the 1.0 sent after the merge.
                    float totalProgress = 0.25f + totalThreadProgress * 0.65f;

                    if (mDebug) {
                        Utile.LogDebug(TAG, "createVideo, VideoGenerateThread, onProgressNotify"
                                + ", threadId: " + id + ", progress: " + progress
                                + ", totalProgress: " + totalProgress);
                    }

                    if (progressCallback != null) {
                        progressCallback.onNotify(totalProgress);
                    }

                }

            }

            @Override
            public void onCompletedNotify(int id, boolean succeeded, String errorMsg) {

                synchronized (mVideoGenerateThreads) {

                    if (succeeded) {

                        float totalThreadProgress = 0;

                        for (int i = 0; i < mVideoGenerateThreads.size(); i++) {

                            VideoGenerateThread thread = mVideoGenerateThreads.get(i);
                            totalThreadProgress += thread.getProgress() * threadProgressScale;
                        }

                        float totalProgress = 0.25f + totalThreadProgress * 0.65f;

                        if (mDebug) {
                            Utile.LogDebug(TAG, "createVideo, VideoGenerateThread, onCompletedNotify"
                                    + ", threadId: " + id
                                    + ", succeeded: " + succeeded + ", errorMsg: " + errorMsg
                                    + ", totalProgress: " + totalProgress);
                        }

                        // Merging waits until every part thread has completed: a part reports
                        // full progress before its encoder has finished its file, so completions
                        // that arrive before the last one do nothing here.
                        if (++mCompletedCount == kThreadCount) {

                            // Parts are gathered in list order, which is slice order, so the
                            // merged video keeps the frame order.
                            ArrayList<String> inputFilePaths = new ArrayList<String>();

                            for (int i = 0; i < mVideoGenerateThreads.size(); i++) {
                                VideoGenerateThread thread = mVideoGenerateThreads.get(i);
                                inputFilePaths.add(thread.getVideoOutputFilePath());
                            }

                            // The merged file is written to videoOutputFile, the cache path that
                            // the outer completion then moves or copies.
                            boolean ret = MP4ParserUtil.merge(videoOutputFile.getAbsolutePath(), inputFilePaths);
                            if (ret) {

                                if (progressCallback != null) {
                                    progressCallback.onNotify(1.0f);
                                }
                            } else {
                                // Replaces the empty success message so the caller learns that the
                                // merge failed.
                                errorMsg = "Can not merge " + mVideoGenerateThreads.size() + " videos into " + videoOutputFile.getAbsolutePath();
                            }

                            // Outside debug mode the part files are deleted whether or not the
                            // merge succeeded.
                            if (!mDebug) {

                                for (int i = 0; i < inputFilePaths.size(); i++) {
                                    Utile.DeleteFile(new File(inputFilePaths.get(i)));
                                }
                            }

                            if (completedCallback != null) {
                                completedCallback.onNotify(ret, errorMsg);
                            }

                        }

                    } else {
                        // A failing worker reports at once while the others keep running, and the
                        // merge count can then never reach kThreadCount. Later failures also reach
                        // the outer onCompleted, which does nothing because it has already cleared
                        // the user callback.
                        if (completedCallback != null) {
                            completedCallback.onNotify(succeeded, errorMsg);
                        }
                    }

                }

            }

        };

        try {
            int totalFrameCount = imageFilePaths.size();
            // Integer division; the last worker takes the remainder. For example, 10 frames and 3
            // workers give slices 0–2, 3–5 and 6–9.
            int averageFrameCount = totalFrameCount / threadCount;

            for (int i = 0; i < threadCount; i++) {
                int theadId = i + 1;
                int fromIndex = i * averageFrameCount;

                int toIndex;
                if (i < threadCount - 1) {
                    toIndex = fromIndex + averageFrameCount - 1;
                } else {
                    toIndex = totalFrameCount - 1;
                }

                // subList returns a view backed by imageFilePaths, so that list must not be
                // structurally changed while workers read it.
                List<String> tempImageFilePaths = imageFilePaths.subList(fromIndex, toIndex + 1);
                // Every ".mp4" in the path is replaced; for example, ".../X.mp4" becomes
                // ".../X2.mp4" for worker 2.
                String tempVideoOutputFilePath = videoOutputFile.getAbsolutePath().replace(".mp4", theadId + ".mp4");

                if (mDebug) {
                    Utile.LogDebug(TAG, "createVideo, create VideoGenerateThread, theadId: " + theadId
                                    + ", fromIndex: " + fromIndex + ", toIndex: " + toIndex
                                    + ", count: " + tempImageFilePaths.size() + "/" + totalFrameCount
                                    + ", videoOutputFile: " + tempVideoOutputFilePath);
                }

                VideoGenerateThread thread = new VideoGenerateThread(context, theadId,
                        tempImageFilePaths, tempVideoOutputFilePath, width, height, fps,
                        mVideoGenerateThreadCreatedCallback);

                thread.setDebug(mDebug);

                // Each worker is added before it starts, so its own progress callbacks already
                // find it in the list; workers not yet added count as zero.
                mVideoGenerateThreads.add(thread);

                thread.start();
            }

            return true;
        } catch (Throwable throwable) {
            if (mDebug) {
                Utile.LogError(TAG, "createVideo, create VideoGenerateThread Throwable: " + throwable.toString());
            }
        }

        return false;
    }

    /**
     * Forwards progress only while the current run still has a callback; cancel and onCompleted
     * both clear it.
     */
    private void onProgress(float progress) {
        if (this.mProgressCallback != null) {
            this.mProgressCallback.onNotify(progress);
        }
    }

    /**
     * Clears progress first so no progress can follow completion.
     */
    private void onCompleted(boolean succeeded, String errorMsg) {
        // 完成回调只执行一次
        mProgressCallback = null;
        if (mCompletedCallback != null) {
            mCompletedCallback.onNotify(succeeded, errorMsg);
            mCompletedCallback = null;
        }
    }

    /**
     * Encodes one slice of frame files into its own MP4 on a private thread. It stores its
     * progress under a read-write lock and reports completion once through CreatedCallback.
     */
    final static class VideoGenerateThread {

        private static final String TAG = "Wallpaper-VideoGenerateThread";

        boolean mDebug = false;
        /**
         * Frame paths are a view of the caller's list, and width and height are the decode target
         * passed to BitmapUtil.
         */
        Context mContext;
        int mId;
        List<String> mImageFilePaths;
        String mVideoOutputFilePath;
        int mWidth;
        int mHeight;
        int mFPS;

        public void setDebug(boolean debug) {
            this.mDebug = debug;
        }

        private Thread mWorkingThread = null;

        /**
         * Guards mProgress, which the encoder thread writes while other workers' callback threads
         * read it through getProgress.
         */
        private final ReentrantReadWriteLock mProgressLock = new ReentrantReadWriteLock();
        private float mProgress = 0;

        public String getVideoOutputFilePath() {
            return mVideoOutputFilePath;
        }

        /**
         * Called from any worker's callback, under the outer list lock, to compute overall
         * progress.
         */
        public float getProgress() {

            mProgressLock.readLock().lock();
            float progress = mProgress;
            mProgressLock.readLock().unlock();

            return progress;
        }

        public VideoGenerateThread(Context context, int id, List<String> imageFilePaths,
                String videoOutputFilePath, int width, int height,
                int fps, CreatedCallback createdCallback) {

            mContext = context;
            mId = id;
            mImageFilePaths = imageFilePaths;
            mVideoOutputFilePath = videoOutputFilePath;
            mWidth = width;
            mHeight = height;
            mFPS = fps;
            mCreatedCallback = createdCallback;
        }

        /**
         * Cleared by cancel and after the single completion call, so a cancelled or finished
         * worker reports nothing more.
         */
        private CreatedCallback mCreatedCallback = null;

        public interface CreatedCallback {
            public void onProgressNotify(int id, float progress);
            public void onCompletedNotify(int id, boolean succeeded, String errorMsg);
        }

        /**
         * Same wait loop as the outer cancel: clears the callback, then interrupts and sleeps in
         * 100 ms steps until the encoder thread has ended.
         */
        public void cancel() {

            mCreatedCallback = null;

            if (mWorkingThread == null) {
                return;
            }

            while (mWorkingThread.isAlive()) {

                if (mDebug) {
                    Utile.LogDebug(TAG, "id: " + mId + ", cancel, waiting for working thread to finish, sleep...");
                }

                if (!mWorkingThread.isInterrupted()) {
                    try {
                        mWorkingThread.interrupt();
                    } catch (Throwable throwable) {
                        if (mDebug) {
                            Utile.LogError(TAG, "id: " + mId + ", cancel, interrupt Throwable: " + throwable.toString());
                        }
                    }
                }

                try {
                    Thread.sleep(100);

                } catch (InterruptedException e) {
                    if (mDebug) {
                        Utile.LogError(TAG, "id: " + mId + ", cancel, sleep Throwable: " + e.toString());
                    }
                }
            }

            mWorkingThread = null;
        }

        /**
         * Runs the whole encode on a new thread. The outcome is always reported through
         * onCompleted, either at the end of run or from the catch below if the thread cannot
         * start.
         */
        public void start(){

            try {
                mWorkingThread = new Thread(new Runnable()
                {
                    @Override
                    public void run(){

                        boolean ret = false;
                        // Kept only if no step sets a success state or a specific message.
                        String errorMsg = "Unkhown Error";

                        try {
                            File videoOutputFile = new File(mVideoOutputFilePath);
                            // Deletes any part file left from an earlier run before encoding.
                            Utile.DeleteFile(videoOutputFile);

                            SequenceEncoder sequenceEncoder = null;

                            long totalBeginTime = 0;
                            long totalDeltaTime = 0;

                            try {
                                if (mDebug) {
                                    totalBeginTime = System.currentTimeMillis();
                                }

                                sequenceEncoder = new SequenceEncoder(videoOutputFile, mFPS);

                                long bitmapBeginTime = 0;
                                long bitmapDeltaTime = 0;
                                long encodeBeginTime = 0;
                                long encodeDeltaTime = 0;
                                Bitmap bitmap = null;
                                String filePath = null;
                                int frameCount = mImageFilePaths.size();

                                for (int i = 0; i < frameCount; i++) {
                                    filePath = mImageFilePaths.get(i);
                                    // Null or empty paths are skipped without updating progress.
                                    if (filePath == null || filePath.isEmpty()) {
                                        continue;
                                    }

                                    float progress;

                                    try {

                                        if (mDebug) {
                                            bitmapBeginTime = System.currentTimeMillis();
                                        }

                                        // Decodes a bitmap sampled toward the target size, then
                                        // crops or scales it to a portrait frame with even width.
                                        bitmap = BitmapUtil.decodeSampledBitmapFromFile(filePath, mWidth, mHeight);

                                        bitmap = resizeBitmap(mContext, bitmap);

                                        // A null bitmap is not encoded, but progress still
                                        // advances for that frame.
                                        if (bitmap != null) {

                                            if (mDebug) {
                                                bitmapDeltaTime = System.currentTimeMillis() - bitmapBeginTime;
                                                encodeBeginTime = System.currentTimeMillis();
                                            }

                                            sequenceEncoder.encodeImage(bitmap);

                                            if (mDebug) {
                                                encodeDeltaTime = System.currentTimeMillis() - encodeBeginTime;
                                                Utile.LogDebug(TAG, "id: " + mId + ", run, frame: " + (i + 1) + "/" + frameCount
                                                        + ", decode bitmap time: " + bitmapDeltaTime + " ms"
                                                        + ", encode image time: " + encodeDeltaTime + " ms");
                                            }

                                            // Runs for frame indices 0, 5, 10 and so on.
                                            if (i % 5 == 0) {
                                                // 尝试释放内存
                                                System.gc();
                                            }

                                        }

                                        progress = (i + 1) * 1.0f / (frameCount * 1.0f);

                                    } catch (Throwable throwable) {

                                        if (mDebug) {
                                            Utile.LogError(TAG, "id: " + mId + ", run, decode bitmap or encode image Throwable: " + throwable.toString());
                                        }

                                        // finish
                                        sequenceEncoder.finish();
                                        // A null encoder tells the check after the loop that the
                                        // run failed, so ret stays false and the message keeps the
                                        // frame error.
                                        sequenceEncoder = null;

                                        Utile.DeleteFile(videoOutputFile);

                                        errorMsg = throwable.toString();

                                        break;
                                    }

                                    // Not reached after a failing frame, because the break leaves
                                    // the loop first.
                                    onProgress(progress);
                                }

                                // Reached with an encoder only when every frame was handled
                                // without error.
                                if (sequenceEncoder != null) {
                                    // finish
                                    sequenceEncoder.finish();
                                    sequenceEncoder = null;

                                    if (mDebug) {
                                        totalDeltaTime = System.currentTimeMillis() - totalBeginTime;
                                        Utile.LogDebug(TAG, "id: " + mId + ", run, total time: " + (totalDeltaTime / 1000) + " s");
                                    }

                                    ret = true;
                                    errorMsg = "";
                                }
                            } catch (Throwable throwable) {

                                if (mDebug) {
                                    Utile.LogError(TAG, "id: " + mId + ", run, Throwable: " + throwable.toString());
                                }

                                // Covers failures of the encoder constructor or of finish; the
                                // partial file is removed and the Throwable's text becomes the
                                // message.
                                Utile.DeleteFile(videoOutputFile);

                                errorMsg = throwable.toString();

                                // finish runs in its own try, so an error there is only logged and
                                // the first error stays the reported one.
                                if (sequenceEncoder != null) {
                                    // finish
                                    try {
                                        sequenceEncoder.finish();
                                    } catch (Throwable finishThrowable) {
                                        if (mDebug) {
                                            Utile.LogError(TAG, "id: " + mId + ", run, sequenceEncoder finish Throwable: " + finishThrowable.toString());
                                        }
                                    }
                                }
                            }

                        } catch (Throwable throwable) {
                            if (mDebug) {
                                Utile.LogError(TAG, "id: " + mId + ", run, working thread run Throwable: " + throwable.toString());
                            }

                            errorMsg = throwable.toString();
                        }

                        // Reports the outcome once, after the encoder has been finished or
                        // abandoned.
                        onCompleted(ret, errorMsg);
                    }
                });

                mWorkingThread.setName("Wallpaper-VideoGenerateThread-" + mId);
                mWorkingThread.start();

            } catch (Throwable throwable) {
                if (mDebug) {
                    Utile.LogError(TAG, "id: " + mId + ", start Throwable: " + throwable.toString());
                }

                // If the thread cannot start, the outcome is reported on the caller's thread.
                onCompleted(false, throwable.toString());
            }

        }


        /**
         * A landscape source is cropped to a band and scaled up into portrait. For 1920×1080,
         * scale is 1.7778, x = (int)(1312.5 / 2) = 656 and width = (int)(303.75) × 2 = 606, so a
         * 606×1080 band is scaled to about 1077×1920. Other sources keep their size, with the
         * width rounded down to even. On any error the source is returned unchanged; a null source
         * throws inside the try and null is returned.
         */
        final Bitmap resizeBitmap(Context context, Bitmap source) {

            Bitmap bitmap = source;

            try {

                float scale = 1.0f;
                float delta = 0.0f;
                float fWidth = (float)source.getWidth();
                float fHeight = (float)source.getHeight();
                int width = 0;
                int height = 0;
                int x = 0;
                int y = 0;

                width = (int)fWidth;
                height = (int)fHeight;

                Matrix matrix = new Matrix();

                if (fWidth > fHeight) {

                    scale = fWidth / fHeight;
                    delta = fWidth - fHeight / scale;

                    matrix.postScale(scale, scale);

                    x = (int)(delta / 2.0f);
                    y = 0;
                    width = (int)(fHeight / scale / 2.0f) * 2;
                    height = (int)fHeight;

                } else {

                    // Only the width is made even, for example 1081 becomes 1080; the height is
                    // left as it is.
                    width = (int)(width / 2.0f) * 2;
                }

                // The matrix scales the cropped area, and filtering smooths the enlarged pixels.
                bitmap = Bitmap.createBitmap(bitmap, x, y, width, height, matrix, true);

            } catch (Throwable throwable) {
                if (mDebug) {
                    Utile.LogError(TAG, "id: " + mId + ", resizeBitmap, Throwable: " + throwable.toString());
                }
            }

            return bitmap;
        }

        /**
         * Stores progress under the write lock, then notifies with this worker's id so the
         * callback can recompute the total across all workers.
         */
        final void onProgress(float progress) {

            mProgressLock.writeLock().lock();
            mProgress = progress;
            mProgressLock.writeLock().unlock();

            if (mCreatedCallback != null) {
                mCreatedCallback.onProgressNotify(mId, mProgress);
            }
        }

        /**
         * Clears the callback after one call, so later calls do nothing.
         */
        final void onCompleted(boolean succeeded, String errorMsg) {

            if (mCreatedCallback != null) {
                mCreatedCallback.onCompletedNotify(mId, succeeded, errorMsg);
                mCreatedCallback = null;
            }
        }

    }

}
