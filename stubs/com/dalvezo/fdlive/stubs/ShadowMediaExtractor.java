/*
 * Stand-in for the device's demuxer under Robolectric: a shadow of android.media.MediaExtractor
 * that plays files registered by path. Each track is a format and a run of equal samples (a
 * duration, a count, a size and a sync-sample interval), and every sample is computed from that:
 * its time, its bytes (each one the track's index) and whether it is a sync sample. Several tracks
 * can be selected at once; the next sample is the earliest one among them. openCount tells how many
 * extractors hold a file and have not been released. addDecoders registers pass-through video/avc
 * and audio/mp4a-latm decoders with Robolectric's MediaCodec shadows.
 */
package com.dalvezo.fdlive.stubs;

import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(MediaExtractor.class)
public class ShadowMediaExtractor {

    public static class Track {
        private final MediaFormat format;
        private final long sampleDurationUs;
        private final int sampleCount;
        private final int sampleSize;
        private final int syncInterval;

        public Track(MediaFormat format, long sampleDurationUs, int sampleCount, int sampleSize, int syncInterval) {
            this.format = format;
            this.sampleDurationUs = sampleDurationUs;
            this.sampleCount = sampleCount;
            this.sampleSize = sampleSize;
            this.syncInterval = syncInterval;
        }

        private long timeOf(int sample) {
            return sample * sampleDurationUs;
        }

        /** The sync sample at or before timeUs. */
        private int previousSync(long timeUs) {
            long sample = Math.min(Math.max(timeUs, 0) / sampleDurationUs, sampleCount - 1);
            return (int) (sample / syncInterval * syncInterval);
        }

        /** The sync sample at or after timeUs, or sampleCount when there is none. */
        private int nextSync(long timeUs) {
            long sample = (Math.max(timeUs, 0) + sampleDurationUs - 1) / sampleDurationUs;
            sample = (sample + syncInterval - 1) / syncInterval * syncInterval;
            return (int) Math.min(sample, sampleCount);
        }
    }

    private static final Map<String, List<Track>> files = new HashMap<>();
    /** Extractors holding a file, like the device's open file handles, until released. */
    private static final AtomicInteger open = new AtomicInteger();

    public static void addFile(String path, Track... tracks) {
        files.put(path, Arrays.asList(tracks));
    }

    public static int openCount() {
        return open.get();
    }

    public static void addDecoders() {
        for (String mime : new String[] {MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC}) {
            ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, mime);
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                    .setName(mime)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(format)
                            .setColorFormats(mime.startsWith("video/") ? new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface} : null)
                            .build())
                    .build());
        }
    }

    @Resetter
    public static void reset() {
        files.clear();
        open.set(0);
    }

    private List<Track> tracks;
    /** Selected track index to the index of its next sample. */
    private final Map<Integer, Integer> selected = new TreeMap<>();

    @Implementation
    protected void setDataSource(String path) throws IOException {
        tracks = files.get(path);
        if (tracks == null) {
            throw new IOException("No media registered for " + path);
        }
        open.incrementAndGet();
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return tracks.get(index).format;
    }

    @Implementation
    protected void selectTrack(int index) {
        selected.putIfAbsent(index, 0);
    }

    @Implementation
    protected void unselectTrack(int index) {
        selected.remove(index);
    }

    /** The selected track whose next sample comes first, or -1 when all are at their end. */
    @Implementation
    protected int getSampleTrackIndex() {
        int next = -1;
        long nextTime = Long.MAX_VALUE;
        for (Map.Entry<Integer, Integer> entry : selected.entrySet()) {
            Track track = tracks.get(entry.getKey());
            if (entry.getValue() < track.sampleCount && track.timeOf(entry.getValue()) < nextTime) {
                next = entry.getKey();
                nextTime = track.timeOf(entry.getValue());
            }
        }
        return next;
    }

    @Implementation
    protected long getSampleTime() {
        int index = getSampleTrackIndex();
        return index < 0 ? -1 : tracks.get(index).timeOf(selected.get(index));
    }

    /** Fills the sample at offset and leaves position at offset and limit at its end. */
    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int index = getSampleTrackIndex();
        if (index < 0) {
            return -1;
        }
        int size = tracks.get(index).sampleSize;
        buffer.clear();
        buffer.limit(offset + size);
        for (int i = 0; i < size; i++) {
            buffer.put(offset + i, (byte) index);
        }
        buffer.position(offset);
        return size;
    }

    @Implementation
    protected boolean advance() {
        int index = getSampleTrackIndex();
        if (index < 0) {
            return false;
        }
        selected.put(index, selected.get(index) + 1);
        return getSampleTrackIndex() >= 0;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        for (Map.Entry<Integer, Integer> entry : selected.entrySet()) {
            Track track = tracks.get(entry.getKey());
            int previous = track.previousSync(timeUs);
            int next = track.nextSync(timeUs);
            int sample = previous;
            if (MediaExtractor.SEEK_TO_NEXT_SYNC == mode) {
                sample = next;
            } else if (MediaExtractor.SEEK_TO_CLOSEST_SYNC == mode && next < track.sampleCount
                    && track.timeOf(next) - timeUs < timeUs - track.timeOf(previous)) {
                sample = next;
            }
            entry.setValue(sample);
        }
    }

    @Implementation
    protected void release() {
        if (tracks != null) {
            open.decrementAndGet();
            tracks = null;
        }
        selected.clear();
    }
}
