/*
 * Thin wrapper over jcodec's AndroidSequenceEncoder that writes bitmaps as frames at a fixed frame
 * rate into a file; call encodeImage once per frame, then finish after the last.
 */
package com.privotix.unityplugin.images2mp4;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

import org.jcodec.api.android.AndroidSequenceEncoder;

public class SequenceEncoder {

    private AndroidSequenceEncoder mSequenceEncoder = null;

    public SequenceEncoder(File out, int fps)throws IOException{
        mSequenceEncoder = AndroidSequenceEncoder.createSequenceEncoder(out,fps);
    }

    public void encodeImage(Bitmap bitmap) throws IOException{
        mSequenceEncoder.encodeImage(bitmap);
    }

    public void finish() throws IOException{
        mSequenceEncoder.finish();
    }
}
