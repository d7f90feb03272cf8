/*
 * Concatenates several media files into one MP4 by copying compressed samples, without decoding,
 * from MediaExtractor into a MediaMuxer. join first scans the inputs to borrow one video and one
 * audio track format, opens the muxer with those tracks, then replays every input in list order.
 * Within each input it interleaves video and audio samples and shifts their timestamps by a
 * running offset so each file starts after the previous one ends. The muxer, formats and a 1 MB
 * read buffer are fields set up by the constructor and join, and the input list is cleared at the
 * end, so each instance serves one join.
 */
package com.privotix.unityplugin.images2mp4;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.privotix.unityplugin.Utile;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

public class VideoComposer {

    private final static String TAG="VideoComposer";

    /**
     * Held by reference, not copied, so clearing it at the end of join also empties the caller's
     * list.
     */
    private ArrayList<String> mVideoList;
    private String mOutputFilePath;
    private MediaMuxer mMuxer;
    private int mOutVideoTrackIndex;
    private int mOutAudioTrackIndex;
    private MediaFormat mVideoFormat;
    private MediaFormat mAudioFormat;
    /**
     * Every sample is read into this buffer at offset 0 and written straight from it, so one
     * sample must fit in 1024*1024 bytes.
     */
    private ByteBuffer mReadBuffer;

    public VideoComposer(ArrayList<String> videoList,String outputFilePath){

        mVideoList = videoList;
        mOutputFilePath = outputFilePath;
        mReadBuffer = ByteBuffer.allocate(1024*1024);
    }

    /**
     * Returns false early when no input has a video or audio track or the muxer cannot be created;
     * otherwise true unless an input failed to open or stop threw.
     */
    public boolean join() {
        MediaExtractor videoExtractor, audioExtractor;
        boolean getVideoFormat = false;
        boolean getAudioFormat = false;
        // Cleared by any failure after the muxer has started, so join does not report an
        // incomplete output as joined.
        boolean result = true;

        // First pass only collects formats, opening inputs in turn until both kinds are known, so
        // they may come from different files: a video-only first file and a second file with both
        // give video from the first and audio from the second.
        Iterator it = mVideoList.iterator();
        while (it.hasNext()) {
            String video = (String) it.next();

            videoExtractor = new MediaExtractor();
            try {
                videoExtractor.setDataSource(video);
            } catch (Throwable e) {
                if (Utile.isDebug())
                    Utile.LogWarn(TAG, "join, video setDataSource Throwable" + e.toString());
            }
            int trackIndex;
            if (getVideoFormat == false) {
                trackIndex = selectTrack(videoExtractor, "video/");
                if (trackIndex < 0) {
                    if (Utile.isDebug())
                        Utile.LogWarn(TAG, "join, No video track found in: " + video);
                } else {
                    videoExtractor.selectTrack(trackIndex);
                    mVideoFormat = videoExtractor.getTrackFormat(trackIndex);
                    getVideoFormat = true;
                }
            }
            if (getAudioFormat == false) {
                trackIndex = selectTrack(videoExtractor, "audio/");
                if (trackIndex < 0) {
                    if (Utile.isDebug())
                        Utile.LogWarn(TAG, "join, No audio track found in: " + video);
                } else {
                    videoExtractor.selectTrack(trackIndex);
                    mAudioFormat = videoExtractor.getTrackFormat(trackIndex);
                    getAudioFormat = true;
                }
            }
            videoExtractor.release();
            if (getVideoFormat && getAudioFormat)
                break;
        }

        // With neither format there is nothing to mux, and the output path has not been touched
        // yet.
        if (getVideoFormat == false && getAudioFormat == false)
            return false;

        Utile.DeleteFile(new File(mOutputFilePath));
        try {
            mMuxer = new MediaMuxer(mOutputFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Throwable e) {
            if (Utile.isDebug())
                Utile.LogError(TAG, "join, MediaMuxer Throwable: " + e.toString());
            return false;
        }

        // Tracks must be added before start; a format that was never found leaves that stream out
        // of the output.
        if (getVideoFormat == true)
            mOutVideoTrackIndex = mMuxer.addTrack(mVideoFormat);
        if (getAudioFormat == true)
            mOutAudioTrackIndex = mMuxer.addTrack(mAudioFormat);
        mMuxer.start();

        // Start time, in microseconds, of the current input within the joined output.
        long ptsOffset = 0L;
        int count = 0;
        it = mVideoList.iterator();
        while (it.hasNext()) {
            count++;
            String video = (String) it.next();

            boolean isMediaDone = true;
            int trackIndex;
            MediaExtractor extractor;
            MediaCodec.BufferInfo bufferInfo = null;

            isMediaDone = false;
            // Each stream counts as done unless the input has that track, so for a file without
            // audio the inner loop reads video alone.
            boolean isVideoDone = true;
            boolean isAudioDone = true;

            long videoPresentationTimeUs = 0L;
            long audioPresentationTimeUs = 0L;

            videoExtractor = new MediaExtractor();
            try {
                videoExtractor.setDataSource(video);
            } catch (Throwable e) {
                if (Utile.isDebug())
                    Utile.LogWarn(TAG, "join, track video setDataSource Throwable: " + e.toString());
                // A file that cannot be opened marks the whole join as failed, but processing goes
                // on.
                result = false;
            }
            int inVideoTrackIndex = selectTrack(videoExtractor, "video/");
            if (inVideoTrackIndex >= 0) {
                isVideoDone = false;
            }
            // With no video track the index is -1, and any exception from selecting it is only
            // logged; isVideoDone is already true, so the track is never read.
            try {
                videoExtractor.selectTrack(inVideoTrackIndex);
            } catch (Throwable e) {
                if (Utile.isDebug())
                    Utile.LogWarn(TAG, "join, track video selectTrack Throwable: " + e.toString());
            }

            // A second extractor on the same file lets audio be read at its own pace while the
            // first reads video.
            audioExtractor = new MediaExtractor();
            try {
                audioExtractor.setDataSource(video);
            } catch (Throwable e) {
                if (Utile.isDebug())
                    Utile.LogWarn(TAG, "join, track audio setDataSource Throwable: " + e.toString());
                result = false;
            }
            int inAudioTrackIndex = selectTrack(audioExtractor, "audio/");
            if (inAudioTrackIndex >= 0) {
                isAudioDone = false;
            }
            try {
                audioExtractor.selectTrack(inAudioTrackIndex);
            } catch (Throwable e) {
                if (Utile.isDebug())
                    Utile.LogWarn(TAG, "join, track audio selectTrack Throwable: " + e.toString());
            }

            // One sample per pass: with both times at 0 audio goes first, and once audio reaches,
            // say, 60,000 µs against video's 0, the gap over 50,000 sends the next pass to video.
            while (isMediaDone == false && (isVideoDone == false || isAudioDone == false)) {
                // Write video once audio runs more than 50 ms ahead of it, or when there is no audio left
                if ((isVideoDone == false && audioPresentationTimeUs - videoPresentationTimeUs > 50000) || isAudioDone) {
                    extractor = videoExtractor;
                    trackIndex = inVideoTrackIndex;
                    bufferInfo = new MediaCodec.BufferInfo();
                    bufferInfo.offset = 0;

                    int chunkSize = -1;
                    mReadBuffer.rewind();
                    // A negative size means this track has no more samples, which ends that stream
                    // for this file.
                    chunkSize = extractor.readSampleData(mReadBuffer, 0);
                    if (chunkSize < 0) {
                        isVideoDone = true;
                    } else {
                        // A sample from an unexpected track is only logged and is still written to
                        // the video output track.
                        if (extractor.getSampleTrackIndex() != trackIndex) {
                            if (Utile.isDebug())
                                Utile.LogWarn(TAG, "join, got sample from track: " + extractor.getSampleTrackIndex() + ", expected: " + trackIndex);
                        }
                        videoPresentationTimeUs = extractor.getSampleTime();
                        bufferInfo.size = chunkSize;
                        // A fresh BufferInfo per sample leaves flags at 0 unless the sample is a
                        // sync frame.
                        if ((extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                            bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                        }
                        mReadBuffer.rewind();
                        // Adding ptsOffset to the time within the input places the sample after
                        // all earlier files.
                        bufferInfo.presentationTimeUs = ptsOffset + videoPresentationTimeUs;
                        if (Utile.isDebug())
                            Utile.LogDebug(TAG, String.format("write sample track: %d, size: %d, pts: %d flag: %d",
                                    mOutVideoTrackIndex, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags));
                        mMuxer.writeSampleData(mOutVideoTrackIndex, mReadBuffer, bufferInfo);
                        extractor.advance();
                    }
                } else {
                    // Mirrors the video branch, using the audio extractor and the audio output
                    // track.
                    extractor = audioExtractor;
                    trackIndex = inAudioTrackIndex;
                    bufferInfo = new MediaCodec.BufferInfo();
                    bufferInfo.offset = 0;
                    int chunkSize = -1;
                    mReadBuffer.rewind();
                    chunkSize = extractor.readSampleData(mReadBuffer, 0);
                    if (chunkSize < 0) {
                        isAudioDone = true;
                    } else {
                        if (extractor.getSampleTrackIndex() != trackIndex) {
                            if (Utile.isDebug())
                                Utile.LogWarn(TAG, "join, got sample from track: " + extractor.getSampleTrackIndex() + ", expected: " + trackIndex);
                        }
                        audioPresentationTimeUs = extractor.getSampleTime();
                        bufferInfo.size = chunkSize;
                        if ((extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                            bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                        }
                        mReadBuffer.rewind();
                        bufferInfo.presentationTimeUs = ptsOffset + audioPresentationTimeUs;
                        if (Utile.isDebug())
                            Utile.LogDebug(TAG, String.format("write sample track: %d, size: %d, pts: %d flag: %d",
                                    mOutAudioTrackIndex, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags));
                        mMuxer.writeSampleData(mOutAudioTrackIndex, mReadBuffer, bufferInfo);
                        extractor.advance();
                    }
                }
            }
            // The next file starts 10 ms after the later of the last two sample times read, e.g.
            // last video at 4,000,000 µs and audio at 3,980,000 µs raise ptsOffset by 4,010,000.
            ptsOffset += videoPresentationTimeUs > audioPresentationTimeUs ?
                    videoPresentationTimeUs : audioPresentationTimeUs;
            ptsOffset += 10000;
            if (Utile.isDebug())
                Utile.LogDebug(TAG, "join, " + count + "/" + mVideoList.size() + ", ptsOffset: " + ptsOffset + ", videoPath: " + video);
            videoExtractor.release();
            audioExtractor.release();
        }

        // stop() completes the MP4 file; when it throws, the file is incomplete and join fails.
        // release() runs either way.
        if (mMuxer != null) {
            try {
                mMuxer.stop();
            } catch (Throwable e) {
                if (Utile.isDebug())
                    Utile.LogError(TAG, "join, Muxer close Throwable: " + e.toString());
                result = false;
            } finally {
                mMuxer.release();
            }
            mMuxer = null;
        }

        // After this, another join on the same instance finds no formats and returns false.
        mVideoList.clear();

        if (Utile.isDebug())
            Utile.LogDebug(TAG, "join, finished");

        return result;
    }

    /**
     * Returns the index of the first track whose MIME type starts with prefix, or -1 if none does;
     * tracks audio/mp4a-latm then video/avc give 1 for "video/".
     */
    private int selectTrack(MediaExtractor extractor, String prefix) {
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }
}
