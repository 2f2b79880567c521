/*
 * Plays a media file by decoding one chosen video track onto a Surface and, if one is chosen, one
 * audio track into an AudioTrack. A playback thread runs the extract and decode loop, and a second
 * thread decodes the compressed audio samples that the loop queues for it. Public methods such as
 * start, pause, seekTo, setVolume and the track and channel/frame changes mostly just set request
 * fields. The loop in doVideoExtract reads these on each pass and applies them in a fixed order,
 * so a request takes effect on the loop's thread a pass later. Video frames are paced against the
 * wall clock, and another player passed to start can act as the clock, in which case this player
 * takes on its start time and seeks to its position. The audio queue and audio decoder are shared
 * between the two threads, and both the audio thread and flush hold mAudioOjb while they use them.
 */
package com.dalvezo.fdlive.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class FDMediaPlayer {
    private static String TAG = FDMediaPlayer.class.getSimpleName();
    /**
     * Number of copies of the last real video sample that are queued after a track or frame change
     * while paused. They carry a negative timestamp, so their decoded output is released without
     * being rendered.
     */
    private int MAX_DUMMYPACKET = 4;

    /**
     * Thread that runs videoExecute. start creates it, and stop interrupts it, joins it and sets
     * it back to null.
     */
    private doVideoPlayThread mVideoPlayThread = null;
    private File mSourceFile = null;
    private AudioTrack mAudioTrack;
    private Surface mOutputSurface = null;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private long mVideoCurSampleTime = -1; // useconds, timestamp on video track
    private long mVideoCurPresentationTime = -1; // msec, timestamp on video display output
    private long mAudioCurSampleTime = -1;
    private long mAudioCurPresentationTime = -1;
    /**
     * Raw decoder timestamp of the last frame released, in microseconds, with mFirstSampleTime not
     * removed. Pausing seeks the extractor from this value.
     */
    private long mPresentationTimeUS = -1;
    /**
     * Duration in milliseconds, from the format's microsecond duration divided by 1000.
     */
    private long mDuration = 0;
    /**
     * Pending seek target in milliseconds from the first video sample. It is read by the loop only
     * when mIsSeekRequest is set.
     */
    private long mSeekTime = -1;
    /**
     * Set by setChangeChannelFrame. The four direction flags and the move counts below say what to
     * change, and the loop clears this flag once it has handled them.
     */
    private boolean mIsChangeChannelFrame = false;
    private boolean mIsSelectVideoTrackRequested = false;
    private boolean mIsSelectAudioTrackRequested = false;
    private boolean mIsStopRequested = false;
    private boolean mIsPauseRequest = false;
    private boolean mIsSeekRequest = false;
    private boolean mIsTargetPlayerRequest = false;
    /**
     * Ask for one frame to be decoded and shown at once when a seek or track selection is applied
     * while paused.
     */
    private boolean mIsSeekToRenderRequested = false;
    private boolean mIsTrackChangeToRenderRequested = false;
    /**
     * When true, the loop sleeps until each frame is due and releases late frames without
     * rendering them.
     */
    private boolean mIsAVSync = true;
    private boolean mIsLoop = true;

    private boolean mIsVideoFrameIncrease = false;
    private boolean mIsVideoFrameDecrease = false;
    private boolean mIsVideoTrackIncrease = false;
    private boolean mIsVideoTrackDecrease = false;
    /**
     * Number of track indexes to move on the next channel change. Mode 0 sets it to 1, mode 1 adds
     * one to it, and the loop sets it to 0 after using it.
     */
    private int mVideoTrackMoveCount = 0;
    private int mVideoFrameMoveCount = 0;

    /**
     * Min and max form the inclusive range that channel changes are clamped to. Cur is the video
     * track selected in the extractor, and Select is the last track requested through
     * selectVideoTrack.
     */
    private int mVideoTrackMin = -1;
    private int mVideoTrackMax = -1;
    private int mVideoTrackCur = -1;
    private int mVideoTrackSelect = -1;
    private int mAudioTrackCur = -1;
    private int mAudioTrackSelect = -1;
    /**
     * False when min equals max. This turns off setChangeChannelFrame and stops the loop from
     * saving samples as dummy packets.
     */
    private boolean mIsInteractiveTrack = true;

    /**
     * Time in microseconds of the first video sync sample. It is subtracted from decoder
     * timestamps so positions start at zero, and added back before extractor seeks.
     */
    private long mFirstSampleTime = 0;

    private FDMediaPlayer.Callback mCB = null;
    /**
     * Compressed audio samples handed from the loop to the audio thread, in file order.
     */
    private Queue<byte[]> mAudioFrameQueue;
    private int mAudioChannels = 0;
    private int mAudioSampleRate = 0;
    private int mAudioInputBufSize = 0;
    /**
     * mMaxGain is taken from AudioTrack.getMaxVolume. setVolume writes mRequestGain, and the loop
     * copies it into mCurGain when the two differ and applies it.
     */
    private float mMaxGain = 1.0f;
    private float mCurGain = 1.0f;
    private float mRequestGain = 1.0f;
    /**
     * Lock held by the audio thread around each decode pass and by flush, so the queue and audio
     * decoder are never flushed while a sample is in use.
     */
    private Object mAudioOjb = new Object();
    private Object mPauseOjb = new Object();
    private boolean mIsFirstVideo = false;
    private boolean mIsFirstAudio = false;
    /**
     * Player whose clock this one follows. start sets it, and the loop copies it into a local
     * variable when it sees mIsTargetPlayerRequest.
     */
    private FDMediaPlayer mTargetPlayer = null;

    /**
     * mSysStartTime is the wall-clock time in milliseconds (System.nanoTime based) at which the
     * current timing base began, and mPTSStartTime is the matching relative presentation time in
     * microseconds. Both are -1 while no base is set. A player that follows this one reads them
     * through the getters.
     */
    private long mSysStartTime = -1;
    private long mSysCurTime = -1;
    private long mPTSStartTime = -1;
    public long getSysStartTime() {
        return mSysStartTime;
    }

    public long getSysCurTime() {
        return mSysCurTime;
    }

    public long getPTSStartTime() {
        return mPTSStartTime;
    }

    /**
     * Every callback is invoked on the playback thread, not on the thread that called start.
     */
    public interface Callback {
        public void onStart();
        public void onPause();
        public void onStop();
        public void onCompletion();
        public void onDuration(long duration);
        public void onVideoResolution(int width, int height);
        public void onVideoCurruntPosition(long msec);
    }

    /**
     * Opens the file only to check the chosen tracks and to read width, height and duration from
     * the video track format. The extractor is released before returning, and the decoders are
     * built later by the playback thread. An unreadable path becomes an IllegalArgumentException.
     * mSourceFile is assigned first because selectVideoTrack opens the file again.
     */
    public FDMediaPlayer(File source, Surface surface, int min, int max, int selectVideoTrack, int selectAudioTrack) {
        this.mIsVideoTrackIncrease = false;
        this.mIsVideoTrackDecrease =  false;
        this.mIsVideoFrameIncrease = false;
        this.mIsVideoFrameDecrease = false;
        this.mSeekTime = 0;

        mSourceFile = source;
        mOutputSurface = surface;
        mAudioFrameQueue = new LinkedBlockingQueue<byte[]>();

        MediaExtractor extractor = null;
        int currentAudioTrack = -1;
        int currentVideoTrack = -1;
        try {
            extractor = new MediaExtractor();

            try {
                extractor.setDataSource(source.toString());
            } catch (IOException e) {
                throw new IllegalArgumentException("Unable to open " + source, e);
            }
            // frameRender is false, so no frame is requested. The request flag this sets is
            // cleared by videoExecute after it selects the track itself. If the check fails it
            // only logs, and the format at that index is still read below.
            selectVideoTrack(min, max, selectVideoTrack, false);
            currentVideoTrack = selectVideoTrack;

            MediaFormat format = extractor.getTrackFormat(currentVideoTrack);
            String mime = format.getString(MediaFormat.KEY_MIME);
            Log.d(TAG, "Extractor select video track " + currentVideoTrack + " (" +
                    mime + "): " + format);
            mVideoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
            mVideoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
            // KEY_DURATION is in microseconds; for example, 12,345,678 us becomes 12345 ms.
            mDuration = format.getLong(MediaFormat.KEY_DURATION) / 1000;

            currentAudioTrack = selectAudioTrack;
            // A negative index means no audio. mAudioTrackSelect then stays -1 and the player runs
            // video only.
            if (currentAudioTrack > -1) {
                selectAudioTrack(currentAudioTrack);
                format = extractor.getTrackFormat(currentAudioTrack);
                mime = format.getString(MediaFormat.KEY_MIME);
                Log.d(TAG, "Extractor select audio track " + currentAudioTrack + " (" +
                        mime + "): " + format);
            }

        } finally {
            // The release sits in finally so that a failing format lookup still frees the
            // extractor.
            if (extractor != null) {
                extractor.release();
            }
        }
    }

    public void setCallback(Callback cb) {
        mCB = cb;
    }

    public long getVideoCurrentPosition() {
        return mVideoCurPresentationTime;
    }

    public long getVideoWidth() {
        return mVideoWidth;
    }

    public long getVideoHeight() {
        return mVideoHeight;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setLooping(boolean isLooping) {
        mIsLoop = isLooping;
    }

    /**
     * True only while the playback thread is alive and no pause is requested. A thread that ended
     * after a non-looping stream reports false even before stop is called.
     */
    public boolean isPlaying() {
        if (mVideoPlayThread != null && mVideoPlayThread.isAlive()) {
            return (mIsPauseRequest == true) ? false : true;
        }

        return false;
    }

    /**
     * Starts the playback thread or, if it is already running, resumes it by clearing the pause
     * request. obj is the player to follow for timing, and null makes this player its own clock.
     * The loop picks up the new target on its next pass and resets its timing base.
     */
    public void start(FDMediaPlayer obj) {
        Log.d(TAG, "start()");
        if (mAudioTrack != null) {
            mAudioTrack.play();
        }

        mIsPauseRequest = false;
        mTargetPlayer = obj;
        mIsTargetPlayerRequest = true;

        // A thread that has already ended is joined and discarded so that a new one can run. A
        // live thread is kept and only reacts to the flags set above.
        if (mVideoPlayThread != null && mVideoPlayThread.isAlive() == false) {
            mVideoPlayThread.interrupt();
            try {
                mVideoPlayThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mVideoPlayThread = null;
        }

        if (mVideoPlayThread == null) {
            mVideoPlayThread = new doVideoPlayThread();
            mVideoPlayThread.setName("Video Play Renderer");
            mVideoPlayThread.setPriority(Thread.NORM_PRIORITY + 2);
            mVideoPlayThread.start();
        }

    }

    /**
     * Sets the stop flag and interrupts the thread so the loop exits at its next check, then waits
     * for it; videoExecute releases the decoders and the AudioTrack on the way out. The flag is
     * cleared after the join so that a later start is not stopped at once.
     */
    public void stop() {
        Log.d(TAG, "stop() Enter");
        if (mAudioTrack != null) {
            mAudioTrack.stop();
        }
        mIsStopRequested = true;

        if (mVideoPlayThread != null) {
            mVideoPlayThread.interrupt();
            try {
                mVideoPlayThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mVideoPlayThread = null;
        }

        mIsStopRequested = false;
        Log.d(TAG, "stop() Exit");
    }

    /**
     * Only pauses the AudioTrack and sets the flag. The loop then flushes the decoders, seeks the
     * extractor from the last shown frame, stops the AudioTrack and calls onPause.
     */
    public void pause() {
        Log.d(TAG, "pause()");
        if (mAudioTrack != null) {
            mAudioTrack.pause();
        }

        mIsPauseRequest = true;
    }

    public void seekTo(long msec) {
        seekTo(msec, true);
    }

    /**
     * Targets outside [0, mDuration) are only logged; for example, with a duration of 10000 ms,
     * 9999 is accepted and 10000 is rejected. needFrameRender asks for one frame to be shown when
     * the seek is applied while paused.
     */
    public void seekTo(long msec, boolean needFrameRender) {
        Log.d(TAG, "seekTo(" + msec + "," + needFrameRender + ")");

        if (msec < 0 || msec >= mDuration) {
            Log.e(TAG, "seekTo time is error -> " + msec);
            return;
        }

        mSeekTime = msec;
        mIsSeekToRenderRequested = needFrameRender;
        mIsSeekRequest = true;
    }

    /**
     * Only stores the gain. The loop applies it to the AudioTrack at the start of its next pass.
     */
    public void setVolume(float x) {
        Log.d(TAG, "setVolume(" + x + ")");
        mRequestGain = x;
        return;
    }

    /**
     * Requests a move to a neighbouring video track and/or a step by one sync frame, and only the
     * signs of track and frame are used. Mode 1 calls add up until the loop uses them: three calls
     * starting from a count of 0 give a count of 3. Ignored when the track range is a single
     * track.
     */
    public void setChangeChannelFrame(int track, int frame, int mode) {
        if (mIsInteractiveTrack == false) {
            Log.e(TAG, "InteractiveTrack is false");
            return;
        }
        Log.d(TAG, "setChangeChannelFrame : " + track + " / " + frame + " / " + mode);
        if (track > 0 || track < 0) {
            if (mode == 0) {
                mVideoTrackMoveCount = 1;
            } else if (mode == 1){
                mVideoTrackMoveCount++;
            }

            // If both directions are set before the loop runs, the increase wins because the loop
            // checks it first.
            if (track > 0) {
                mIsVideoTrackIncrease = true;
            } else if (track < 0) {
                mIsVideoTrackDecrease = true;
            }
        }
        if (frame > 0 || frame < 0) {
            if (mode == 0) {
                mVideoFrameMoveCount = 1;
            } else if (mode == 1) {
                mVideoFrameMoveCount++;
            }

            if (frame > 0) {
                mIsVideoFrameIncrease = true;
            } else if (frame < 0) {
                mIsVideoFrameDecrease = true;
            }
        }
        mIsChangeChannelFrame = true;
    }

    public void selectVideoTrack(int min, int max, int current)
    {
        selectVideoTrack(min, max, current, true);
    }

    /**
     * Checks on a separate extractor that min, max and current are all video tracks, then records
     * them as a request for the loop. A failed check only logs and leaves the earlier values in
     * place. Setting min equal to max turns off interactive changes.
     */
    public void selectVideoTrack(int min, int max, int current, boolean frameRender)
    {
        Log.d(TAG, "selectVideoTrack(" + min + "," + max + "," + current + "," + frameRender + ")");
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(mSourceFile.toString());
        } catch (IOException e) {
            e.printStackTrace();
            extractor.release();
            return;
        }

        if (isVideoTrack(extractor, min) == false) {
            Log.e(TAG, "Min VideoTrack Check is fail : " + min);
            extractor.release();
            return;
        }
        if (isVideoTrack(extractor, max) == false) {
            Log.e(TAG, "Max VideoTrack Check is fail : " + max);
            extractor.release();
            return;
        }

        if (isVideoTrack(extractor, current) == false) {
            Log.e(TAG, "Select VideoTrack Check is fail : " + current);
            extractor.release();
            return;
        }
        extractor.release();

        mVideoTrackMin = min;
        mVideoTrackMax = max;
        mVideoTrackSelect = current;
        if (mVideoTrackMin == mVideoTrackMax) {
            mIsInteractiveTrack = false;
        } else {
            mIsInteractiveTrack = true;
        }
        mIsTrackChangeToRenderRequested = frameRender;
        mIsSelectVideoTrackRequested = true;
    }

    /**
     * Checks that the index is an audio track and requests the switch. The loop applies it only
     * when an audio decoder exists.
     */
    public void selectAudioTrack(int current)
    {
        Log.d(TAG, "selectAudioTrack(" + current + ")");
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(mSourceFile.toString());
        } catch (IOException e) {
            e.printStackTrace();
            extractor.release();
            return;
        }

        if (isAudioTrack(extractor, current) == false) {
            Log.e(TAG, "Select AudioTrack Check is fail : " + current);
            extractor.release();
            return;
        }
        extractor.release();

        mAudioTrackSelect = current;
        mIsSelectAudioTrackRequested = true;
    }

    /**
     * Runs on the playback thread. It builds the extractor, the video decoder and the optional
     * audio path from the current selections, runs doVideoExtract until it returns, then releases
     * everything in finally.
     */
    private void videoExecute() throws IOException
    {
        if (mSourceFile.canRead() == false) {
            throw new FileNotFoundException("Unable to read " + mSourceFile);
        }

        MediaExtractor extractor = null;
        MediaCodec audioDecoder = null;
        MediaCodec videoDecoder = null;

        doAudioPlayThread audioExtract = null;

        try {
            Log.d(TAG, "select media file : " + mSourceFile.toString());
            extractor = new MediaExtractor();
            extractor.setDataSource(mSourceFile.toString());

            Log.d(TAG, "select video track : " + mVideoTrackSelect);
            int videoTrack = mVideoTrackSelect;
            mVideoTrackCur = videoTrack;
            // Only the video track is selected at this point, so the seek to 0 and getSampleTime
            // below give the time of the first video sync sample.
            extractor.selectTrack(videoTrack);
            // Clears the request made by the constructor or an earlier selectVideoTrack, so the
            // loop does not switch to the same track again.
            mIsSelectVideoTrackRequested = false;

            extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            mFirstSampleTime = extractor.getSampleTime();
            Log.d(TAG, "first timeus : " + mFirstSampleTime);

            if (mCB != null) {
                // Reports the values read in the constructor each time a playback thread starts.
                mCB.onDuration(mDuration);
                mCB.onVideoResolution(mVideoWidth, mVideoHeight);
            }
            MediaFormat videoFormat = extractor.getTrackFormat(videoTrack);
            videoDecoder = MediaCodec.createDecoderByType(
                    videoFormat.getString(MediaFormat.KEY_MIME));

            // The decoder renders straight to mOutputSurface. A frame is shown only when its
            // buffer is released with render set.
            videoDecoder.configure(videoFormat, mOutputSurface, null, 0);
            videoDecoder.start();
            Log.d(TAG, "video codec name : " + videoDecoder.getCodecInfo().getName());

            int audioTrack = mAudioTrackSelect;
            if (audioTrack > -1) {
                Log.d(TAG, "select audio track : " + audioTrack);
                mAudioTrackCur = audioTrack;
                extractor.selectTrack(audioTrack);
                mIsSelectAudioTrackRequested = false;

                MediaFormat audioFormat = extractor.getTrackFormat(audioTrack);
                mAudioChannels = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                mAudioSampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);

                // Any channel count other than 1 is configured as stereo.
                int channelConfig = (mAudioChannels == 1) ? AudioFormat.CHANNEL_OUT_MONO :
                        AudioFormat.CHANNEL_OUT_STEREO;
                int encodingType = AudioFormat.ENCODING_PCM_16BIT;
                int size = AudioTrack.getMinBufferSize(mAudioSampleRate, channelConfig, encodingType);

                // The buffer is four times the platform minimum, capped at KEY_MAX_INPUT_SIZE. For
                // example, stereo with a minimum of 3528 gives 14112, and a max input of 8192 caps
                // it at 8192. If getMinBufferSize reports an error (0 or less), the max input size
                // is used directly.
                int bufferSize = audioFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                if (size > 0) {
                    mAudioInputBufSize = size * 4; // 4times
                } else {
                    mAudioInputBufSize = bufferSize;
                }

                if (mAudioInputBufSize > bufferSize) {
                    mAudioInputBufSize = bufferSize;
                }

                // Rounds down to whole 16-bit frames; for example, mono with 8191 bytes becomes
                // 8190.
                int bytesPerFrame = mAudioChannels * 2;
                mAudioInputBufSize = (mAudioInputBufSize / bytesPerFrame) * bytesPerFrame;

                mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mAudioSampleRate, channelConfig, encodingType, mAudioInputBufSize, AudioTrack.MODE_STREAM);
                mAudioTrack.play();

                mMaxGain = AudioTrack.getMaxVolume();
                Log.d(TAG, "getMaxVolume : " + mMaxGain);

                audioDecoder = MediaCodec.createDecoderByType(audioFormat.getString(MediaFormat.KEY_MIME));
                audioDecoder.configure(audioFormat, null, null, 0);
                audioDecoder.start();
                Log.d(TAG, "audio codec name : " + audioDecoder.getCodecInfo().getName());
                // The audio thread shares the queue, the decoder and this AudioTrack. The loop
                // fills the queue and the thread empties it.
                audioExtract = new doAudioPlayThread(mAudioFrameQueue, audioDecoder, mAudioTrack);
                audioExtract.start();
            } else {
                mAudioTrack = null;
                mAudioTrackCur = -1;
            }

            // Run the decode loop until it is stopped or the stream ends.
            doVideoExtract(extractor, videoDecoder, audioDecoder, mAudioTrack);
        } finally {
            Log.d(TAG, "release object");
            // The audio thread is interrupted and joined first, because it still uses the audio
            // decoder and AudioTrack that are released below.
            if (audioExtract != null) {
                audioExtract.interrupt();
                try {
                    audioExtract.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (videoDecoder != null) {
                videoDecoder.stop();
                videoDecoder.release();
            }
            if (extractor != null) {
                extractor.release();
            }
            if (audioDecoder != null) {
                audioDecoder.stop();
                audioDecoder.release();
            }
            // The field is set to null so that later start, stop and pause calls from other
            // threads skip the released track.
            if (mAudioTrack != null) {
                mAudioTrack.stop();
                mAudioTrack.release();
                mAudioTrack = null;
            }
            Log.d(TAG, "release object complete");
        }
    }

    /*
     * Selects the video track, if any.
     *
     * @return the track index, or -1 if no video track is found.
     */
    private static int selectVideoTrack(MediaExtractor extractor) {
        // Select the first video track we find, ignore the rest.
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            // Matching is by MIME prefix only, so any video codec counts.
            if (mime.startsWith("video/")) {
                Log.d(TAG, "Extractor first video track " + i + " (" +
                        mime + "): " + format);
                return i;
            }
        }
        return -1;
    }

    /*
     * Selects the audio track, if any.
     * @return the track index, or -1 if no audio track is found.
     */
    private static int selectAudioTrack(MediaExtractor extractor) {
        // Select the first audio track we find, ignore the rest.
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            // Matching is by MIME prefix only, so any audio codec counts.
            if (mime.startsWith("audio/")) {
                Log.d(TAG, "Extractor first audio track " + i + " (" +
                        mime + "): " + format);
                return i;
            }
        }
        return -1;
    }

    /*
     * Checks whether the track at the given index is an audio track.
     */
    private static boolean isAudioTrack(MediaExtractor extractor, int index) {
        // Reads only the track format, so the track does not need to be selected first.
        MediaFormat format = extractor.getTrackFormat(index);
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (mime.startsWith("audio/")) {
            return true;
        }

        return false;
    }

    // Checks whether the track at the given index is a video track.
    private static boolean isVideoTrack(MediaExtractor extractor, int index) {
        MediaFormat format = extractor.getTrackFormat(index);
        String mime = format.getString(MediaFormat.KEY_MIME);
        // Any MIME type starting with "video/" passes, whatever the codec.
        if (mime.startsWith("video/")) {
            return true;
        }

        return false;
    }

    /**
     * Drops all pending decode work: it flushes the video decoder, and then, under mAudioOjb,
     * clears the compressed-audio queue, flushes the audio decoder and restarts the AudioTrack
     * without its buffered PCM. Callers seek the extractor afterwards. The elapsed time is only
     * logged.
     */
    private void flush(MediaCodec videoDecoder, MediaCodec audioDecoder, AudioTrack audioTrack) {
        long startTime = System.nanoTime();
        if (videoDecoder != null) {
            videoDecoder.flush();
        }
        synchronized (mAudioOjb) {
            mAudioFrameQueue.clear();
            if (audioDecoder != null) {
                audioDecoder.flush();
            }
            if (audioTrack != null) {
                // AudioTrack.flush discards data only on a stopped or paused track, so the track
                // is stopped first and played again afterwards.
                audioTrack.stop();
                audioTrack.flush();
                audioTrack.play();
            }
        }
        mIsFirstVideo = false;
        mIsFirstAudio = false;
        long endTime = System.nanoTime();
        Log.d(TAG, "flush runtime : " + (endTime - startTime) / 1000000);
    }

    /*
     * Decode loop.  Feeds the video decoder, queues audio samples for the audio
     * thread and handles pause, seek, loop and track change requests.
     */
    private void doVideoExtract(MediaExtractor extractor, MediaCodec videoDecoder, MediaCodec audioDecoder, AudioTrack audioTrack) {

        // Each pass can block up to this long waiting for decoder output and again waiting for an
        // input buffer.
        final int TIMEOUT_USEC = 10000; // dequeueInputBuffer() - 10 msec block

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Holds the last real video sample fed while interactive, so it can be queued again as a
        // dummy packet.
        byte[] dummyPacket = new byte[1024 * 1024];
        int dummyPacketSize = 0;
        int dummyPacketCount = 0;

        long startWhen = -1;
        long startTime = -1;

        boolean outputDone = false;
        boolean inputDone = false;
        boolean pauseStatus = false;
        boolean seekTimeChange = false;

        // A heap buffer, so array() can be used to copy audio samples out of it.
        ByteBuffer inputBuf = ByteBuffer.allocate(1024 * 1024 * 2);

        FDMediaPlayer targetPlayer = null;

        int inputChunk = 0;

        Log.d(TAG, "doExtract Enter");
        mIsStopRequested = false;
        if (mCB != null) {
            mCB.onStart();
        }

        // Each pass checks for stop, applies the volume, drains one video output, handles a pause
        // change and a target change, applies at most one seek, track or channel request, and then
        // feeds input.
        while (!outputDone) {
            if (Thread.interrupted() || mIsStopRequested == true) {
                mIsStopRequested = false;
                Log.d(TAG, "Stop requested");
                break;
            }

            // The gain is pushed to the AudioTrack only when it changes, so one setVolume call
            // costs one setVolume on the track.
            if (mCurGain != mRequestGain) {
                mCurGain = mRequestGain;
                if (audioTrack != null) {
                    audioTrack.setVolume(mCurGain);
                }
                Log.d(TAG, "setVolume " + mCurGain);
            }

            // Drain decoded output from the video decoder.
            if (!outputDone) {
                // Output is drained before input on each pass, waiting up to 10 ms.
                int decoderStatus = videoDecoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
                if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // not important for us, since we're using Surface
                } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = videoDecoder.getOutputFormat();
                    Log.d(TAG, "INFO_OUTPUT_FORMAT_CHANGED format : " + newFormat);
                } else if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.d(TAG, "BUFFER_FLAG_END_OF_STREAM");
                    if (mCB != null) {
                        mCB.onCompletion();
                    }

                    // Without looping, the loop ends and onStop follows. With looping, everything
                    // is flushed and playback restarts from the first sync sample with a fresh
                    // timing base and a new onStart.
                    if (mIsLoop == false) {
                        outputDone = true;
                        continue;
                    }

                    Log.d(TAG, "looping");

                    flush(videoDecoder, audioDecoder, audioTrack);
                    extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

                    startWhen = -1;
                    startTime = -1;
                    inputDone = false;
                    mSysStartTime = -1;
                    mSysCurTime = -1;
                    mPTSStartTime = -1;
                    mVideoCurPresentationTime = -1;
                    if (mCB != null) {
                        mCB.onStart();
                    }

                } else {
                    // For example, with mFirstSampleTime 33366 and a decoder timestamp of 133366,
                    // presentationTimeUs is 100000. Dummy packets come out with -1, so they keep
                    // -1.
                    long presentationTimeUs = -1;

                    if (info.presentationTimeUs >= 0) {
                        presentationTimeUs = info.presentationTimeUs - mFirstSampleTime;
                    }

                    // Sets a new timing base on the first frame after a reset. This is skipped
                    // while paused, and also when a resync with the target player has already set
                    // startWhen.
                    if (pauseStatus == false && startWhen == -1) {
                        startWhen = System.nanoTime() / 1000000;
                        mPTSStartTime = presentationTimeUs;
                        mSysStartTime = startWhen;
                        startTime = presentationTimeUs;
                        Log.d(TAG, "startMs : " + startWhen + " / startPts : " + presentationTimeUs);
                    }

                    long sleepTime = 1;
                    // With startTime 0, a frame at 100000 us is due 100 ms after startWhen; if 40
                    // ms have passed, the thread sleeps 60 ms and the frame is rendered. A frame
                    // that is due or late (sleepTime 0 or less) is released unrendered. Frames at
                    // relative time 0, frames while paused, and all frames with sync off keep
                    // sleepTime 1 and are rendered.
                    if (presentationTimeUs > 0 && pauseStatus == false && mIsAVSync == true) {
                        long calPTS = (presentationTimeUs - startTime) / 1000;
                        long curTime = System.nanoTime() / 1000000;
                        long calTime = curTime - startWhen;
                        sleepTime = (calPTS - calTime);
                        if (sleepTime > 0) {
                            try {
                                Thread.sleep(sleepTime);

                            } catch (InterruptedException e) {
                                // An interrupt during the sleep is treated as a stop: the flag is
                                // restored and the loop is left.
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                    }

                    boolean doRender = (presentationTimeUs > -1 && sleepTime > 0);
                    if (doRender) {
                        // Passing the current time as the render timestamp shows the frame at
                        // once.
                        videoDecoder.releaseOutputBuffer(decoderStatus, System.nanoTime());
                    } else {
                        videoDecoder.releaseOutputBuffer(decoderStatus, false);
                    }
                    if (presentationTimeUs > -1) {
                        // Position is reported in milliseconds from the first sample; for example,
                        // 100000 us becomes 100 ms.
                        mVideoCurPresentationTime = presentationTimeUs / 1000;
                        mPresentationTimeUS = info.presentationTimeUs;
                        if (mCB != null) {
                            mCB.onVideoCurruntPosition(mVideoCurPresentationTime);
                        }
                    }
                }
            }

            // Runs once each time mIsPauseRequest changes. Both directions clear the timing base,
            // so the next frame rendered while playing starts a new one.
            if (pauseStatus != mIsPauseRequest) {
                Log.d(TAG, "mIsPauseRequest is true");
                pauseStatus = mIsPauseRequest;
                startWhen = -1;
                startTime = -1;
                mSysStartTime = -1;
                mSysCurTime = -1;
                mPTSStartTime = -1;

                if (pauseStatus == true) {
                    Log.d(TAG, "status is paused");
                    // On pause, the decoders are flushed and the extractor is moved to the sync
                    // sample at or after the last shown frame. mVideoCurSampleTime records that
                    // time, and later track changes and frame steps start from it.
                    flush(videoDecoder, audioDecoder, audioTrack);
                    Log.d(TAG, "pause seekTo : " + mPresentationTimeUS);
                    extractor.seekTo(mPresentationTimeUS, MediaExtractor.SEEK_TO_NEXT_SYNC);
                    mVideoCurSampleTime = extractor.getSampleTime();
                    extractor.seekTo(mVideoCurSampleTime, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

                    Log.d(TAG, "pause seekTo mVideoCurSampleTime: " + mVideoCurSampleTime);

                    // pause() already paused the track; here it is stopped, and resuming calls
                    // play again.
                    if (mAudioTrack != null) {
                        mAudioTrack.stop();
                    }
                    if (mCB != null) {
                        mCB.onPause();
                    }
                }
                else {
                    Log.d(TAG, "status is playing");

                    if (mAudioTrack != null) {
                        mAudioTrack.play();
                    }

                    if (mCB != null) {
                        mCB.onStart();
                    }
                    // Resuming drops any dummy packets still pending.
                    dummyPacketCount = 0;
                }
            }

            // Takes on the player passed to start (null stops following it) and clears the timing
            // base. The input stage below then resyncs to that player.
            if (mIsTargetPlayerRequest) {
                Log.d(TAG, "mIsTargetPlayerRequest is true");
                mIsTargetPlayerRequest = false;
                targetPlayer = mTargetPlayer;
                startWhen = -1;
                startTime = -1;
                mSysStartTime = -1;
                mSysCurTime = -1;
                mPTSStartTime = -1;
                mVideoCurPresentationTime = -1;
            }

            // Only one of seek, video-track selection, channel/frame change and audio-track
            // selection is handled per pass, in that order of priority; the others wait for later
            // passes.
            if (mIsSeekRequest) {
                Log.d(TAG, "mIsSeekRequest is true");
                long seekTime = mSeekTime;
                boolean needRender = mIsSeekToRenderRequested;
                mIsSeekRequest = false;
                startWhen = -1;
                startTime = -1;
                mSysStartTime = -1;
                mSysCurTime = -1;
                mPTSStartTime = -1;
                mVideoCurPresentationTime = -1;

                // A seek flushes the decoders and the audio queue first, so no frames from before
                // the seek are shown after it. mSeekTime is in ms from the first sample and the
                // extractor works in us from the file's start.
                flush(videoDecoder, audioDecoder, audioTrack);

                Log.d(TAG, "request seek time: " + seekTime * 1000);
                extractor.seekTo(seekTime * 1000 + mFirstSampleTime, MediaExtractor.SEEK_TO_NEXT_SYNC);
                long actualTime = extractor.getSampleTime();
                // A target past the last sync sample gives a negative sample time. The error is
                // logged and the rest of the pass is skipped.
                if (actualTime < 0) {
                    Log.e(TAG, "actual seek time error : " + actualTime);
                    continue;
                }
                Log.d(TAG, "actual seek time : " + actualTime);

                // While paused, one frame is decoded and shown at once. While playing, normal
                // input simply continues from the new position.
                if (pauseStatus == true && needRender == true) {
                    curruntToRender(extractor, videoDecoder);
                    continue;
                }

            } else if (mIsSelectVideoTrackRequested == true) {
                Log.d(TAG, "mIsSelectVideoTrackRequested is true");
                boolean needRender = mIsTrackChangeToRenderRequested;
                // The old track is unselected first so that only one video track feeds the
                // decoder.
                extractor.unselectTrack(mVideoTrackCur);
                mVideoTrackCur = mVideoTrackSelect;
                extractor.selectTrack(mVideoTrackCur);
                Log.d(TAG, "mVideoTrackCur : " + mVideoTrackCur);
                // Paused: flush, then seek to the sync strictly before the current sample time
                // (the minus one excludes a sync exactly at it), then advance one sample. Playing:
                // seek to the sync at or after that time without a flush, then advance.
                if (pauseStatus == true) {
                    flush(videoDecoder, audioDecoder, audioTrack);
                    mVideoCurSampleTime = mVideoCurSampleTime - 1;

                    extractor.seekTo(mVideoCurSampleTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    extractor.advance();
                } else {
                    extractor.seekTo(mVideoCurSampleTime, MediaExtractor.SEEK_TO_NEXT_SYNC);
                    extractor.advance();
                }
                mIsSelectVideoTrackRequested = false;
                if (pauseStatus == true && needRender == true) {
                    curruntToRender(extractor, videoDecoder);
                    continue;
                }
            } else if (mIsChangeChannelFrame == true) {
                // For example, current 3 in range 2..5 with a move count of 4 goes to 7 and is
                // clamped to 5. Decreasing from 3 by 4 gives -1, which is clamped to 2.
                if (mIsVideoTrackIncrease == true || mIsVideoTrackDecrease == true) {
                    extractor.unselectTrack(mVideoTrackCur);
                    if (mIsVideoTrackIncrease == true) {
                        mVideoTrackCur += mVideoTrackMoveCount;
                        if (mVideoTrackCur > mVideoTrackMax) {
                            mVideoTrackCur = mVideoTrackMax;
                        }
                    } else if (mIsVideoTrackDecrease == true) {
                        mVideoTrackCur -= mVideoTrackMoveCount;
                        if (mVideoTrackCur < mVideoTrackMin) {
                            mVideoTrackCur = mVideoTrackMin;
                        }
                    }
                    mVideoTrackMoveCount = 0;

                    extractor.selectTrack(mVideoTrackCur);
                    Log.d(TAG, "mVideoTrackCur : " + mVideoTrackCur);

                    if (pauseStatus == true) {
                        mVideoCurSampleTime = mVideoCurSampleTime - 1;
                        extractor.seekTo(mVideoCurSampleTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                        extractor.advance();

                    } else {
                        extractor.seekTo(mVideoCurSampleTime, MediaExtractor.SEEK_TO_NEXT_SYNC);
                        extractor.advance();
                    }

                    mIsVideoTrackIncrease = false;
                    mIsVideoTrackDecrease = false;
                    // Marks that input must keep flowing while paused so the new track's frame
                    // reaches the Surface.
                    seekTimeChange = true;
                }

                // Frame steps apply only while paused. Decrease takes two previous-sync seeks:
                // with syncs at 0, 1000000 and 2000000 us and a current time of 2000000, the first
                // seek lands on 1000000, the second on 0, and then the extractor advances one
                // sample.
                if (pauseStatus == true) {
                    if (mIsVideoFrameIncrease == true || mIsVideoFrameDecrease == true) {
                        Log.d(TAG, "VideoFrameChange  mVideoCurSampleTime : " + mVideoCurSampleTime);
                        seekTimeChange = true;
                        if (mIsVideoFrameIncrease == true) {
                            extractor.seekTo(mVideoCurSampleTime, MediaExtractor.SEEK_TO_NEXT_SYNC);
                        } else if (mIsVideoFrameDecrease == true) {
                            mVideoCurSampleTime = mVideoCurSampleTime - 1;
                            extractor.seekTo(mVideoCurSampleTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                            mVideoCurSampleTime = extractor.getSampleTime();
                            mVideoCurSampleTime = mVideoCurSampleTime - 1;
                            extractor.seekTo(mVideoCurSampleTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                        }
                        extractor.advance();

                        mIsVideoFrameIncrease = false;
                        mIsVideoFrameDecrease = false;
                    }
                }
                mIsChangeChannelFrame = false;
            } else if (mIsSelectAudioTrackRequested == true && audioDecoder != null) {
                // A player started without audio has no decoder for the new track, so the choice
                // waits for its next start.
                Log.d(TAG, "mIsSelectAudioTrackRequested is true");
                extractor.unselectTrack(mAudioTrackCur);
                mAudioTrackCur = mAudioTrackSelect;
                extractor.selectTrack(mAudioTrackCur);
                Log.d(TAG, "mAudioTrackCur : " + mAudioTrackCur);

                // Every selected track is repositioned to the sync at or after the current video
                // sample time, then the extractor advances one sample.
                extractor.seekTo(mVideoCurSampleTime, MediaExtractor.SEEK_TO_NEXT_SYNC);
                extractor.advance();
                mIsSelectAudioTrackRequested = false;
            }

            // Paused with nothing new to show: wait 10 ms and skip input. Input runs only while a
            // change is pending or dummy packets remain. While playing, seekTimeChange is cleared,
            // so dummy packets are only armed after changes made while paused.
            if (pauseStatus == true) {
                if (seekTimeChange == false && dummyPacketCount == 0) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    continue;
                }
            } else {
                seekTimeChange = false;
            }

            if (inputDone == false) {
                // When following a target, input waits until the target has a timing base and a
                // position. If its start time differs from this player's, everything is flushed,
                // the target's start clock and PTS start are taken over, and the extractor seeks
                // near the target's position. For example, a target at 5000 ms with a first sample
                // of 33366 gives a seek to 5033366 us.
                if (pauseStatus == false && targetPlayer != null) {
                    if (targetPlayer.getSysStartTime() < 0)
                        continue;
                    if (targetPlayer.getVideoCurrentPosition() < 0) {
                        continue;
                    }
                    if (targetPlayer.getSysStartTime() != startWhen) {
                        Log.d(TAG, "Auto Resync Start !!!");
                        flush(videoDecoder, audioDecoder, audioTrack);
                        startWhen = targetPlayer.getSysStartTime();
                        startTime = targetPlayer.getPTSStartTime();
                        long setPTSTime = targetPlayer.getVideoCurrentPosition() * 1000 + mFirstSampleTime;

                        extractor.seekTo(setPTSTime, MediaExtractor.SEEK_TO_NEXT_SYNC);
                        long actualSeekTime = extractor.getSampleTime();
                        extractor.seekTo(actualSeekTime, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

                        Log.d(TAG, "Resync TargetPlayer startMs : " + startWhen + " / startPts : " + startTime + " / curPosition : " + setPTSTime);
                        Log.d(TAG, "Resync SourcePlayer seek actualTime : " + actualSeekTime);
                    }
                }

                // Moves each audio sample at the head of the extractor into the queue before the
                // next video sample, copying it because inputBuf is reused. While paused these
                // samples are read and dropped. With no audio track, -1 matches the end-of-stream
                // index, and the negative read ends the loop.
                while (true) {
                    if (extractor.getSampleTrackIndex() == mAudioTrackCur) {
                        inputChunk = extractor.readSampleData(inputBuf, 0);
                        if (inputChunk <= 0)
                            break;
                        if (pauseStatus == false) {
                            byte[] audioByte = new byte[inputChunk];
                            System.arraycopy(inputBuf.array(), 0, audioByte, 0, inputChunk);
                            mAudioFrameQueue.add(audioByte);
                        }
                        extractor.advance();
                    } else {
                        break;
                    }
                }

                // If no input buffer frees up within 10 ms, nothing is fed on this pass.
                int inputBufIndex = videoDecoder.dequeueInputBuffer(TIMEOUT_USEC);
                if (inputBufIndex >= 0) {
                    ByteBuffer inputBuffer = videoDecoder.getInputBuffer(inputBufIndex);
                    // Dummy copies of the last sample carry timestamp -1, so their output is not
                    // rendered and does not move the position.
                    if (dummyPacketCount > 0) {
                        dummyPacketCount--;
                        Log.d(TAG, "mDummyPacketCount : " + dummyPacketCount);
                        inputBuffer.put(dummyPacket, 0, dummyPacketSize);
                        videoDecoder.queueInputBuffer(inputBufIndex, 0, dummyPacketSize, -1, 0);

                    } else {
                        inputChunk = extractor.readSampleData(inputBuffer, 0);

                        // Sends end of stream. inputDone stops further input until a loop restart
                        // clears it.
                        if (inputChunk < 0) {
                            videoDecoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            // Records the time of the latest sample fed. Pausing, track swaps and
                            // frame steps all seek relative to this value.
                            mVideoCurSampleTime = extractor.getSampleTime();
                            if (mIsInteractiveTrack == true) {
                                // The sample is copied out of the codec buffer before queueing,
                                // for later reuse as a dummy packet.
                                inputBuffer.get(dummyPacket, 0, inputChunk);
                                dummyPacketSize = inputChunk;
                            }
                            videoDecoder.queueInputBuffer(inputBufIndex, 0, inputChunk, mVideoCurSampleTime, 0);
                            extractor.advance();

                            // The first real sample after a change made while paused arms
                            // MAX_DUMMYPACKET dummies. None are armed when interactive changes are
                            // off.
                            if (seekTimeChange == true) {
                                seekTimeChange = false;
                                if (mIsInteractiveTrack == true) {
                                    dummyPacketCount = MAX_DUMMYPACKET;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Clears the timing base so a player following this one waits again instead of syncing to
        // a stopped clock.
        mSysStartTime = -1;
        mSysCurTime = -1;
        mPTSStartTime = -1;

        if (mCB != null) {
            mCB.onStop();
        }
        Log.d(TAG, "doExtract Exit");
    }

    /**
     * Runs on the audio thread until it is interrupted. Each pass holds mAudioOjb, so flush cannot
     * run between taking a sample and queueing it. A sample is removed from the queue only once a
     * decoder input buffer is free. Decoded PCM is written to the AudioTrack unless paused, and
     * each dequeue waits up to 10 ms.
     */
    private void doAudioExtract2(Queue<byte[]> queue, MediaCodec audioDecoder, AudioTrack audioTrack) {
        Log.d(TAG, "doAudioExtract2 Enter");

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        byte[] tempByte = null;
        while (!Thread.interrupted()) {
            synchronized (mAudioOjb) {
                boolean isDecode = false;
                // The sample leaves the queue only once the decoder has a buffer for it.
                byte[] buf = queue.peek();
                if (buf != null) {
                    isDecode = true;
                }
                if (isDecode == true) {
                    int index = audioDecoder.dequeueInputBuffer(10000);
                    if (index >= 0) {
                        queue.poll();
                        ByteBuffer dstBuf = audioDecoder.getInputBuffer(index);
                        dstBuf.put(buf);
                        // Every input is given timestamp 0. Timing comes from the AudioTrack
                        // playing the PCM, not from timestamps.
                        audioDecoder.queueInputBuffer(index, 0, buf.length, 0, 0);
                    }

                    // Output is drained on every pass that has a sample queued, even if no input
                    // buffer was free.
                    int res = audioDecoder.dequeueOutputBuffer(info, 10000);
                    if (res == MediaCodec.INFO_TRY_AGAIN_LATER) {

                    } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

                    } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {

                    } else {
                        ByteBuffer outputBuffer = audioDecoder.getOutputBuffer(res);
                        // PCM is copied out before the buffer is released, because the codec
                        // reuses it.
                        byte[] pcmBuffer = new byte[info.size];
                        outputBuffer.get(pcmBuffer);
                        outputBuffer.clear();

                        audioDecoder.releaseOutputBuffer(res, false);
                        tempByte = pcmBuffer;
                    }

                    // While paused, the decoded block stays in tempByte and is replaced by the
                    // next output, so audio decoded during a pause is not played.
                    if (tempByte != null && mIsPauseRequest == false) {
                        audioTrack.write(tempByte, info.offset, info.offset + info.size);
                        tempByte = null;
                    }
                }
            }
        }

        Log.d(TAG, "doAudioExtract2 Exit");
    }

    /**
     * Shows one frame while paused after a seek or track selection. It skips up to 10 samples from
     * other tracks to reach a sample of mVideoTrackCur, then decodes it with directRender. On
     * success it re-seeks the extractor to the sample it still points at and stores that time. It
     * returns false at end of stream or when no frame came out.
     */
    private boolean curruntToRender(MediaExtractor extractor, MediaCodec videoDecoder) {
        boolean result = false;

        int count = 0;
        while (true) {
            long curTime = extractor.getSampleTime();
            if (curTime < 0) {
                Log.e(TAG, "curruntToRender - find next VideoTrack fail");
                break;
            }
            if (extractor.getSampleTrackIndex() != mVideoTrackCur) {
                extractor.advance();
                Log.d(TAG, "curruntToRender - find next VideoTrack");
                count++;
                if (count == 10) {
                    break;
                }
                continue;
            }
            if (directRender(extractor, videoDecoder)) {
                Log.d(TAG, "curruntToRender - pauseToRender success");
                result = true;
                curTime = extractor.getSampleTime();
                if (curTime > -1) {
                    extractor.seekTo(curTime, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    mVideoCurSampleTime = curTime;
                } else {
                    Log.e(TAG, "curruntToRender - getSampleTime is fail");
                }

            } else {
                Log.e(TAG, "curruntToRender - pauseToRender fail");
            }
            break;
        }

        return result;
    }

    /**
     * Never advances the extractor, so the same sample is queued again on each pass until the
     * decoder outputs a frame. It makes up to 30 passes, each waiting up to 10 ms for input and 10
     * ms for output. The first frame out is rendered at once and updates the position and
     * callback.
     */
    private boolean directRender(MediaExtractor extractor, MediaCodec videoDecoder) {
        final int TIMEOUT_USEC = 10000; // dequeueInputBuffer() - 10 msec block

        boolean result = false;

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int count = 30;
        for (int i = 0 ; i < count; i++) {
            int inputBufIndex = videoDecoder.dequeueInputBuffer(TIMEOUT_USEC);
            if (inputBufIndex >= 0) {
                ByteBuffer inputBuffer = videoDecoder.getInputBuffer(inputBufIndex);
                int inputChunk = extractor.readSampleData(inputBuffer, 0);
                if (inputChunk < 0) {
                    videoDecoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    break;
                } else {
                    videoDecoder.queueInputBuffer(inputBufIndex, 0, inputChunk, extractor.getSampleTime(), 0);
                    Log.d(TAG, "pauseToRender queueInputBuffer");
                }


            }
            int decoderStatus = videoDecoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
            if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
            }
            else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not important for us, since we're using Surface
            }
            else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = videoDecoder.getOutputFormat();
                Log.d(TAG, "pauseToRender INFO_OUTPUT_FORMAT_CHANGED format : " + newFormat);
            }
            else {
                Log.d(TAG, "pauseToRender dequeueOutputBuffer presentationTimeUs : " + info.presentationTimeUs);
                long presentationTimeUs = info.presentationTimeUs;
                result = true;
                videoDecoder.releaseOutputBuffer(decoderStatus, System.nanoTime());
                // For example, a timestamp of 133366 with a first sample of 33366 gives a position
                // of 100 ms.
                mVideoCurPresentationTime = (presentationTimeUs - mFirstSampleTime) / 1000;
                mPresentationTimeUS = presentationTimeUs;
                if (mCB != null) {
                    mCB.onVideoCurruntPosition(mVideoCurPresentationTime);
                }
                break;

            }
        }

        return result;
    }

    /**
     * Brings the decoder up to the target player's current position. It seeks to the sync at or
     * before the target time, and if that sample is already at or past it, nothing is decoded.
     * Otherwise it flushes the video decoder and decodes forward, skipping audio samples and
     * discarding every frame. The target position is re-read after each frame, because the target
     * keeps playing. Returns false if end of stream comes first.
     */
    private boolean seekToDecoding(MediaExtractor extractor, MediaCodec videoDecoder, FDMediaPlayer target) {
        final int TIMEOUT_USEC = 10000; // dequeueInputBuffer() - 10 msec block
        long seekTime = target.getVideoCurrentPosition() * 1000;
        boolean result = false;
        extractor.seekTo(seekTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        Log.d(TAG, "seekToDecoding to TargetPlayer PTS: " + seekTime);
        if ((extractor.getSampleTime() - mFirstSampleTime) >= seekTime) {
            Log.d(TAG, "Find seekTo Frame");
            result = true;
        }
        else {
            Log.d(TAG, "Find seekToDecoding : " + (extractor.getSampleTime() - mFirstSampleTime) + " -> TargetPlayer " + seekTime);
            videoDecoder.flush();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                int track = extractor.getSampleTrackIndex();
                if (mAudioTrackCur > -1 && track == mAudioTrackCur) {
                    extractor.advance();
                    continue;
                }

                int inputBufIndex = videoDecoder.dequeueInputBuffer(TIMEOUT_USEC);
                if (inputBufIndex >= 0) {
                    ByteBuffer inputBuffer = videoDecoder.getInputBuffer(inputBufIndex);
                    int inputChunk = extractor.readSampleData(inputBuffer, 0);
                    if (inputChunk < 0) {
                        videoDecoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        break;
                    } else {
                        videoDecoder.queueInputBuffer(inputBufIndex, 0, inputChunk, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }

                }
                int decoderStatus = videoDecoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
                if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                }
                else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // not important for us, since we're using Surface
                }
                else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = videoDecoder.getOutputFormat();
                    Log.d(TAG, "INFO_OUTPUT_FORMAT_CHANGED format : " + newFormat);
                }
                else {
                    videoDecoder.releaseOutputBuffer(decoderStatus, false);
                    seekTime = target.getVideoCurrentPosition() * 1000;
                    if ((info.presentationTimeUs - mFirstSampleTime) >= seekTime) {
                        Log.d(TAG, "Find seekToDecoding Frame");
                        result = true;
                        break;

                    }
                }
            }
        }
        return result;
    }

    /**
     * Runs videoExecute. An IOException, such as an unreadable file, is printed and the thread
     * ends, after which isPlaying reports false.
     */
    private class doVideoPlayThread extends Thread
    {
        public doVideoPlayThread()
        {
        }

        public void run()
        {
            try {
                videoExecute();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the queue, decoder and AudioTrack passed in by videoExecute and runs doAudioExtract2
     * on them. Its fields shadow the outer fields of the same names. videoExecute interrupts and
     * joins it before releasing what it holds.
     */
    private class doAudioPlayThread extends Thread
    {
        private Queue<byte[]> mAudioFrameQueue;
        private MediaCodec mDecoder;
        private AudioTrack mAudioTrack;

        public doAudioPlayThread(
                Queue<byte[]> queue,
                MediaCodec audioDecoder,
                AudioTrack audioTrack
        )
        {
            mDecoder = audioDecoder;
            mAudioTrack = audioTrack;
            mAudioFrameQueue = queue;
        }

        public void run()
        {
            doAudioExtract2(mAudioFrameQueue, mDecoder, mAudioTrack);
        }
    }
}
