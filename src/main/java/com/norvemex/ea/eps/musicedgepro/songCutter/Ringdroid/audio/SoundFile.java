/*
 * Holds interleaved 16-bit samples in one growable array, filled either by record (microphone,
 * mono, 44100 Hz) or by create (a RIFF/WAVE file), and writes a span of whole frames back out as
 * WAV. Both readers feed samples through append, and sampleCount marks how much of the array holds
 * audio. Callers cut by frame number; a frame is SAMPLES_PER_FRAME samples per channel, so
 * converting frames to sample indexes also multiplies by channels. Progress listeners are asked
 * between reads and can stop either reader.
 */
package com.norvemex.ea.eps.musicedgepro.songCutter.Ringdroid.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * 16-bit PCM audio held in memory: recorded from the microphone or read from a WAV file, and
 * written back as WAV. Samples of all channels are interleaved; a frame is SAMPLES_PER_FRAME
 * samples of each channel.
 */
public class SoundFile {

    /** Told of the progress of recording (elapsed seconds) or reading (fraction done). */
    public interface ProgressListener {
        /** Returning false stops the recording or the reading. */
        boolean reportProgress(double progress);
    }

    private static final int SAMPLES_PER_FRAME = 1024;
    private static final int RECORD_RATE = 44100;

    private short[] samples;
    private int sampleCount;
    private int sampleRate;
    private int channels;

    private SoundFile(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        // Initial capacity is one second of audio; append grows the array past that.
        this.samples = new short[sampleRate * channels];
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSamplesPerFrame() {
        return SAMPLES_PER_FRAME;
    }

    /** The number of whole and partial frames held. */
    public int getNumFrames() {
        int frameSamples = SAMPLES_PER_FRAME * channels;
        // Ceiling division: with 2 channels a frame is 2048 samples, so 4097 samples give (4097 +
        // 2047) / 2048 = 3 frames.
        return (sampleCount + frameSamples - 1) / frameSamples;
    }

    /**
     * Records mono from the microphone until the listener, told the elapsed seconds after each
     * read, returns false.
     */
    public static SoundFile record(ProgressListener listener) {
        int minBuffer = AudioRecord.getMinBufferSize(RECORD_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // minBuffer is in bytes and each short takes 2, so it is halved; each read still asks for
        // at least one frame's worth of samples.
        short[] buffer = new short[Math.max(minBuffer / 2, SAMPLES_PER_FRAME)];
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORD_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer.length * 2);
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            throw new IllegalStateException("The microphone could not be opened");
        }
        SoundFile soundFile = new SoundFile(RECORD_RATE, 1);
        recorder.startRecording();
        try {
            // The listener is asked before each read, so returning false on the first call gives
            // an empty recording; elapsed seconds come from the samples held, e.g. 88200 samples
            // at 44100 Hz report 2.0.
            while (listener.reportProgress((double) soundFile.sampleCount / RECORD_RATE)) {
                int read = recorder.read(buffer, 0, buffer.length);
                if (read < 0) {
                    // A negative count from read is an AudioRecord error code.
                    throw new IllegalStateException("Reading the microphone failed: " + read);
                }
                soundFile.append(buffer, read);
            }
        } finally {
            // Stopping and releasing in finally frees the microphone even when the listener or a
            // read throws.
            recorder.stop();
            recorder.release();
        }
        return soundFile;
    }

    /**
     * Reads a 16-bit PCM WAV file. The listener is told the fraction read; when it returns false,
     * reading stops and null is returned. Other formats throw an IOException.
     */
    public static SoundFile create(String path, ProgressListener listener) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(path, "r")) {
            // The 4 skipped bytes are the RIFF size, which is not used; each chunk's own size
            // drives the loop below.
            if (!"RIFF".equals(readTag(in)) || in.skipBytes(4) != 4 || !"WAVE".equals(readTag(in))) {
                throw new IOException("Not a WAV file: " + path);
            }
            SoundFile soundFile = null;
            while (in.getFilePointer() + 8 <= in.length()) {
                String tag = readTag(in);
                // Chunk sizes are little-endian and unsigned, so the int is byte-reversed and
                // widened with a mask.
                long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                // Chunks are padded to an even length, so an odd size skips one extra byte; e.g. a
                // size of 17 makes the next chunk start 18 bytes on.
                long next = in.getFilePointer() + size + (size & 1);
                if (tag.equals("fmt ")) {
                    int format = Short.reverseBytes(in.readShort());
                    int channels = Short.reverseBytes(in.readShort());
                    int rate = Integer.reverseBytes(in.readInt());
                    // Skips the byte rate (4 bytes) and block align (2 bytes), which follow from
                    // the rate and channels.
                    in.skipBytes(6);
                    int bits = Short.reverseBytes(in.readShort());
                    if (format != 1 || bits != 16 || channels < 1) {
                        throw new IOException("Only 16-bit PCM WAV files can be read: " + path);
                    }
                    soundFile = new SoundFile(rate, channels);
                } else if (tag.equals("data")) {
                    if (soundFile == null) {
                        throw new IOException("WAV data comes before its format: " + path);
                    }
                    // A data chunk that claims more bytes than the file holds is trimmed to what
                    // remains.
                    size = Math.min(size, in.length() - in.getFilePointer());
                    byte[] bytes = new byte[64 * 1024];
                    short[] chunk = new short[bytes.length / 2];
                    // The condition done + 1 < size stops before a trailing odd byte, which cannot
                    // form a sample.
                    for (long done = 0; done + 1 < size; ) {
                        // Masking with ~1 keeps each read to an even byte count, so no sample is
                        // split across two reads.
                        int n = (int) Math.min(bytes.length, size - done) & ~1;
                        in.readFully(bytes, 0, n);
                        for (int i = 0; i < n / 2; i++) {
                            // Little-endian: the low byte is masked to stay unsigned, and the high
                            // byte keeps its sign.
                            chunk[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
                        }
                        soundFile.append(chunk, n / 2);
                        done += n;
                        if (!listener.reportProgress((double) done / size)) {
                            return null;
                        }
                    }
                    // Only the first data chunk is read, and it must come after a fmt chunk.
                    return soundFile;
                }
                // Moves to the next chunk by its stated size, however much of the current chunk
                // was read.
                in.seek(next);
            }
            throw new IOException("No audio data in " + path);
        }
    }

    /**
     * Compressed (AAC) output is not available here: this always throws, and callers write a WAV
     * file with writeWavFile instead.
     */
    public void writeFile(File outputFile, int startFrame, int numFrames) throws IOException {
        throw new IOException("AAC output is not supported; write a WAV file instead");
    }

    /**
     * Writes numFrames frames from startFrame as a 16-bit PCM WAV file, cut to the audio there is.
     */
    public void writeWavFile(File outputFile, int startFrame, int numFrames) throws IOException {
        int frameSamples = SAMPLES_PER_FRAME * channels;
        // Frame numbers become sample indexes clamped to 0..sampleCount, computed in long so a
        // large frame count cannot overflow int; e.g. mono audio with startFrame 10 starts at
        // sample 10240.
        int start = (int) Math.min((long) Math.max(startFrame, 0) * frameSamples, sampleCount);
        int end = (int) Math.min(start + (long) Math.max(numFrames, 0) * frameSamples, sampleCount);
        int dataBytes = (end - start) * 2;
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile))) {
            writeTag(out, "RIFF");
            // The RIFF size counts the 36 header bytes after this field plus the data bytes.
            writeInt(out, 36 + dataBytes);
            writeTag(out, "WAVE");
            writeTag(out, "fmt ");
            writeInt(out, 16);
            writeShort(out, 1);
            writeShort(out, channels);
            writeInt(out, sampleRate);
            // Byte rate and block align follow from 2 bytes per sample.
            writeInt(out, sampleRate * channels * 2);
            writeShort(out, channels * 2);
            writeShort(out, 16);
            writeTag(out, "data");
            writeInt(out, dataBytes);
            for (int i = start; i < end; i++) {
                writeShort(out, samples[i]);
            }
        }
    }

    private void append(short[] buffer, int count) {
        if (sampleCount + count > samples.length) {
            // The array at least doubles when it grows, so repeated appends copy each sample only
            // a few times on average.
            samples = Arrays.copyOf(samples, Math.max(samples.length * 2, sampleCount + count));
        }
        System.arraycopy(buffer, 0, samples, sampleCount, count);
        sampleCount += count;
    }

    private static String readTag(RandomAccessFile in) throws IOException {
        byte[] tag = new byte[4];
        in.readFully(tag);
        return new String(tag, "US-ASCII");
    }

    private static void writeTag(OutputStream out, String tag) throws IOException {
        out.write(tag.getBytes("US-ASCII"));
    }

    private static void writeInt(OutputStream out, int value) throws IOException {
        // Writes the low 16 bits first (little-endian); writeShort keeps only the low byte of each
        // shifted value, because OutputStream.write writes only the low 8 bits.
        writeShort(out, value);
        writeShort(out, value >> 16);
    }

    private static void writeShort(OutputStream out, int value) throws IOException {
        out.write(value);
        out.write(value >> 8);
    }
}
