/*
 * Decodes H.264 ("video/avc") frames onto the Surface given at construction, using MediaCodec's
 * buffer-array API. initial creates, configures and starts the decoder and caches its buffer
 * arrays. decodeVideo then feeds one frame at a time and renders the decoded output, and release
 * stops and frees the decoder. initial must run before decodeVideo.
 */
package com.mitaza.doorbell.weight;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MyMediaCodec {
    private MediaCodec video_decoder;
    private MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private Surface surface;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;

    public MyMediaCodec(Surface surface) {
        this.surface = surface;
    }

    public void initial(int width, int height) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        // Calling initial again, for example with a new size, frees the old decoder first so only
        // one codec is held.
        if (video_decoder != null) {
            release();
        }
        video_decoder = MediaCodec.createDecoderByType("video/avc");
        if (video_decoder != null) {
            // Giving a surface sends decoded frames to it for display, so outputBuffers is never
            // read for pixel data.
            video_decoder.configure(format, surface, null, 0);
            video_decoder.start();
            inputBuffers = video_decoder.getInputBuffers();
            outputBuffers = video_decoder.getOutputBuffers();
        }
    }

    public void release(){
        if (video_decoder != null) {
            video_decoder.stop();
            video_decoder.release();
            // Clearing the field makes a repeated release, or a later initial, skip the stop call.
            video_decoder = null;
        }
    }

    public void decodeVideo(byte[] data) {
        // Waits at most 10 ms for a free input buffer; without one the frame is dropped. initial
        // must have run first, or video_decoder is null.
        int inputIndex = video_decoder.dequeueInputBuffer(10000);
        if (inputIndex >= 0) {
            ByteBuffer buffer = inputBuffers[inputIndex];
            buffer.clear();
            // put throws BufferOverflowException if data is larger than the buffer's capacity.
            buffer.put(data);
            video_decoder.queueInputBuffer(inputIndex, 0, data.length, 10, 0);
        }
        // Every output ready now is drained, so the decoder always has buffers for more input.
        int outputIndex = video_decoder.dequeueOutputBuffer(info, 0);
        while (outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
            switch (outputIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    outputBuffers = video_decoder.getOutputBuffers();
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;
                default:
                    // Passing true renders this buffer to the surface and hands it back to the
                    // codec.
                    video_decoder.releaseOutputBuffer(outputIndex, true);
                    break;
            }
            outputIndex = video_decoder.dequeueOutputBuffer(info, 0);
        }
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            // end of stream
        }
    }
}
