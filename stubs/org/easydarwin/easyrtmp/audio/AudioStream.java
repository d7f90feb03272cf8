// Stand-in for EasyRTMP's audio stream (not served): startRecord records the microphone
// (16-bit mono PCM, 44.1 kHz) on its own thread and pushes each buffer to the pusher as an audio
// frame (type 2); stop ends the recording. Without the microphone (permission, device) it logs
// the failure under the tag "EasyRTMP" and pushes nothing.
package org.easydarwin.easyrtmp.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import org.easydarwin.easyrtmp.push.EasyRTMP;

public class AudioStream {
    private static final String TAG = "EasyRTMP";
    private static final int RATE = 44100;
    private static final int TYPE_AUDIO = 2;

    private final EasyRTMP pusher;
    private Thread thread;

    public AudioStream(EasyRTMP pusher) {
        this.pusher = pusher;
    }

    public synchronized void startRecord() {
        if (thread != null) {
            return;
        }
        thread = new Thread("AudioStream") {
            @Override
            public void run() {
                record(this);
            }
        };
        thread.start();
    }

    public void stop() {
        Thread running;
        synchronized (this) {
            running = thread;
            thread = null;
        }
        if (running != null) {
            running.interrupt();
            try {
                running.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private synchronized boolean isCurrent(Thread t) {
        return thread == t;
    }

    private void record(Thread self) {
        AudioRecord recorder = null;
        try {
            int size = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (size <= 0) {
                size = 4096;
            }
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size);
            recorder.startRecording();
            byte[] buffer = new byte[size];
            long start = System.currentTimeMillis();
            long total = 0;
            while (isCurrent(self)) {
                int n = recorder.read(buffer, 0, buffer.length);
                if (n < 0) {
                    throw new IllegalStateException("AudioRecord.read: " + n);
                }
                if (n > 0) {
                    // Raw PCM is pushed here, while EasyRTMP's own audio stream encodes it to AAC
                    // first.
                    pusher.push(buffer, 0, n, System.currentTimeMillis(), TYPE_AUDIO);
                    total += n;
                }
                // A read normally blocks until the audio is there; keep to real time if it does not.
                long ahead = total * 1000L / (RATE * 2) - (System.currentTimeMillis() - start);
                Thread.sleep(Math.max(ahead, n > 0 ? 0 : 10));
            }
        } catch (InterruptedException stopped) {
            // stop() interrupts the wait
        } catch (Throwable e) {
            Log.e(TAG, "audio recording failed: " + e);
        } finally {
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (Throwable ignored) {
                    // never started
                }
                recorder.release();
            }
        }
    }
}
