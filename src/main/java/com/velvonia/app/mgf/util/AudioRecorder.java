/*
 * Records 8 kHz mono 16-bit PCM from the microphone and saves it as a WAV file. run creates and
 * starts the AudioRecord, then loops on the calling thread, reading each buffer, reporting a level
 * to the listener and appending the bytes to a temporary file. Another thread calls stopRecording,
 * which clears the volatile flag and releases the recorder under the same lock the read uses. The
 * loop then writes a 44-byte header built from the temp file's length, followed by the raw data,
 * to the target path.
 */
package com.velvonia.app.mgf.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioRecorder implements Runnable {

    /**
     * Receives a level from 0 to 5 after each buffer read, on the recording thread.
     */
    public interface OnVoiceChangeListener {
        void onVoiceChange(int level);
    }


    private AudioRecord mAudioRecord;
    private final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private final int RECORDER_CHANNELS = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private final int WAVE_CHANNEL_MONO = 1;
    private final int HEADER_SIZE = 44;
    /**
     * Minimum buffer size from AudioRecord for this rate, channel and encoding; used both for the
     * recorder and for each read.
     */
    private final int BUFFER_SIZE;
    private final int RECORDER_BPP = 16;
    private final int RECORDER_SAMPLERATE = 8000;
    /**
     * Volatile because run's loop reads it while stopRecording clears it from another thread.
     */
    private volatile boolean mIsRecording;
    private String mFileName;
    /**
     * Raw PCM goes to this fixed-name file at the external storage root first, because the header
     * needs the data length, known only once recording stops.
     */
    private final String TEMP_FILE_NAME = "test_temp.bak";
    private int mAudioLen = 0;

    private BufferedInputStream mBIStream;
    private BufferedOutputStream mBOStream;
    private OnVoiceChangeListener mOnVoiceChangeListener = null;

    public AudioRecorder(String file, OnVoiceChangeListener listener) {
        mOnVoiceChangeListener = listener;
        mFileName = file;
        BUFFER_SIZE = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
        mIsRecording = false;
    }

    /**
     * Blocks in the loop until stopRecording is called from another thread, so it must run off the
     * thread that stops it.
     */
    @Override
    public void run() {
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, BUFFER_SIZE);
        mAudioRecord.startRecording();
        mIsRecording = true;
        writeAudioDataToFile();
    }

    private void writeAudioDataToFile() {

        byte[] buffer = new byte[BUFFER_SIZE];
        byte[] mAudioData = new byte[BUFFER_SIZE];
        File file = new File(mFileName);
        File tempFile = new File(Environment.getExternalStorageDirectory()+"/"+TEMP_FILE_NAME);

        try {
            mBOStream = new BufferedOutputStream(new FileOutputStream(tempFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // If the temp file cannot be opened, the recorder is stopped and released; mBOStream
            // stays null and nothing is written.
            stopRecording();
        }

        if(mBOStream != null) {
            try {
                while (true) {
                    // Stopped: finish the file and leave the loop.
                    if (mIsRecording == false) {
                        mBOStream.flush();
                        mAudioLen = (int)tempFile.length();
                        byte[] header = getFileHeader();
                        // The temp file is opened for reading before the writer is closed;
                        // mBOStream is then reused for the target file, and the finally block
                        // closes both streams.
                        mBIStream = new BufferedInputStream(new FileInputStream(tempFile));
                        mBOStream.close();
                        mBOStream = new BufferedOutputStream(new FileOutputStream(file));
                        mBOStream.write(header);
                        int read;
                        while ((read = mBIStream.read(buffer)) != -1) {
                            mBOStream.write(buffer, 0, read);
                        }
                        mBOStream.flush();
                        break;
                    } else {
                        int readsize;
                        synchronized (this) {
                            // Once stopRecording has nulled the recorder this pass is skipped; the
                            // next check of the volatile flag sees false and finishes the file.
                            if (mAudioRecord == null)
                                continue;

                            readsize = mAudioRecord.read(mAudioData, 0,BUFFER_SIZE);
                        }
                        // Mean of squared byte values over the bytes read; these are single bytes,
                        // not 16-bit samples, so each square is at most 16384.
                        double sum=0;
                        for(int i=0; i<readsize; i++)
                            sum += mAudioData[i] * mAudioData[i];
                        if(readsize > 0)
                        {
                            sum = sum / readsize;
                            if (mOnVoiceChangeListener != null) {
                                int level = 0;
                                // Levels step every 200 above 2700: a mean of 3200 gives 3, and
                                // anything at or below 2700 gives 0.
                                if(sum > 3500) {
                                    level = 5;
                                } else if(sum > 3300) {
                                    level = 4;
                                } else if(sum > 3100) {
                                    level = 3;
                                } else if(sum > 2900) {
                                    level = 2;
                                } else if(sum > 2700) {
                                    level = 1;
                                }
                                // Called on the recording thread, so a listener that updates views
                                // must hand off to the UI thread.
                                mOnVoiceChangeListener.onVoiceChange(level);
                            }
                        }
                        // Error codes are negative, so only bytes actually read are written.
                        if(readsize > 0)
                            mBOStream.write(mAudioData, 0, readsize);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (mBIStream != null)
                        mBIStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    mBOStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the 44-byte RIFF/WAVE header for mono 16-bit PCM at RECORDER_SAMPLERATE, with sizes
     * taken from mAudioLen.
     */
    private byte[] getFileHeader() {

        byte[] header = new byte[HEADER_SIZE];
        final long CHUNK_ID = 0x52494646; //RIFF//
        final long SUB_CHUNK1_ID = 0x666d7420; //fmt //
        final long SUB_CHUNK2_ID = 0x64617461; //data//
        final long SAMPLE_RATE = RECORDER_SAMPLERATE;//
        final long FMT_RIFF_OFFSET = 0x57415645; //WAVE//
        final long AUDIO_FORMAT = 0x0001; //PCM format en 16 bit//
        final int DATA_LENGTH = mAudioLen;
        // Counts everything after the first 8 bytes: one second of audio, 16000 bytes, gives
        // 16036.
        final long CHUNK_SIZE = DATA_LENGTH + HEADER_SIZE - 8; // the entireing file length less the chunk id and length itself//
        final long SUB_CHUNK1_SIZE = 16;
        // 16 bits times 8000 Hz times 1 channel divided by 8 gives 16000 bytes per second; the
        // block align below comes to 2 bytes per sample.
        final long BYTE_RATE = ((RECORDER_BPP * RECORDER_SAMPLERATE * WAVE_CHANNEL_MONO)/8); // byte rate per second//
        final long BLOCK_ALIGN = (RECORDER_BPP * WAVE_CHANNEL_MONO)/8; //each sample required bytes
        final long SUB_CHUNK2_SIZE = DATA_LENGTH; //RAW data length//

        // Four-character tags are written high byte first so their characters appear in order;
        // every numeric field is written low byte first, as WAV requires.
        header[0] = (byte)(CHUNK_ID >> 24);
        header[1] = (byte)(CHUNK_ID >> 16);
        header[2] = (byte)(CHUNK_ID >> 8);
        header[3] = (byte)(CHUNK_ID); // Big End
        // CHUNK_SIZE byte start from index 4
        header[4] = (byte) (CHUNK_SIZE & 0xff);
        header[5] = (byte) ((CHUNK_SIZE >> 8) & 0xff);
        header[6] = (byte) ((CHUNK_SIZE >> 16) & 0xff);
        header[7] = (byte) ((CHUNK_SIZE >> 24) & 0xff); // Little End

        header[8] = (byte)(FMT_RIFF_OFFSET >> 24);
        header[9] = (byte)(FMT_RIFF_OFFSET >> 16);
        header[10] = (byte)(FMT_RIFF_OFFSET >> 8);
        header[11] = (byte)(FMT_RIFF_OFFSET); // Big End

        header[12] = (byte)(SUB_CHUNK1_ID >> 24);
        header[13] = (byte)(SUB_CHUNK1_ID >> 16);
        header[14] = (byte)(SUB_CHUNK1_ID >> 8);
        header[15] = (byte)(SUB_CHUNK1_ID); // Big End

        // Subchunk size byte start from index 16
        header[16] = (byte) (SUB_CHUNK1_SIZE & 0xff);
        header[17] = (byte) ((SUB_CHUNK1_SIZE >> 8) & 0xff);
        header[18] = (byte) ((SUB_CHUNK1_SIZE >> 16) & 0xff);
        header[19] = (byte) ((SUB_CHUNK1_SIZE >> 24) & 0xff); // Little End

        // Audio format // index 20
        header[20] = (byte) (AUDIO_FORMAT & 0xff);
        header[21] = (byte) ((AUDIO_FORMAT >> 8) & 0xff);

        //Channel number // index 22
        header[22] = (byte) (WAVE_CHANNEL_MONO & 0xff);
        header[23] = (byte) ((WAVE_CHANNEL_MONO >> 8) & 0xff);

        // Sample rate // index 24
        header[24] = (byte) (SAMPLE_RATE & 0xff);
        header[25] = (byte) ((SAMPLE_RATE >> 8) & 0xff);
        header[26] = (byte) ((SAMPLE_RATE >> 16) & 0xff);
        header[27] = (byte) ((SAMPLE_RATE >> 24) & 0xff); // Little End

        // Byte rate // index 28
        header[28] = (byte) (BYTE_RATE & 0xff);
        header[29] = (byte) ((BYTE_RATE >> 8) & 0xff);
        header[30] = (byte) ((BYTE_RATE >> 16) & 0xff);
        header[31] = (byte) ((BYTE_RATE >> 24) & 0xff); // Little End

        // Block align // index 32
        header[32] = (byte) (BLOCK_ALIGN & 0xff);
        header[33] = (byte) ((BLOCK_ALIGN >> 8) & 0xff);

        //Bits per sample // index 34
        header[34] = (byte) (RECORDER_BPP & 0xff);
        header[35] = (byte) ((RECORDER_BPP >> 8) & 0xff);

        //header[36-39] is the Sub Chunk 2 id "data"// all are char

        header[36] = (byte)(SUB_CHUNK2_ID >> 24);
        header[37] = (byte)(SUB_CHUNK2_ID >> 16);
        header[38] = (byte)(SUB_CHUNK2_ID >> 8);
        header[39] = (byte)(SUB_CHUNK2_ID); // Big End

        // Raw data length header[40-43]
        header[40] = (byte) (DATA_LENGTH & 0xff);
        header[41] = (byte) ((DATA_LENGTH >> 8) & 0xff);
        header[42] = (byte) ((DATA_LENGTH >> 16) & 0xff);
        header[43] = (byte) ((DATA_LENGTH >> 24) & 0xff); // Little End
        return header;
    }

    /**
     * Has effect only after run has created the recorder; called earlier it does nothing, and run
     * still starts recording. The lock keeps release from overlapping the loop's read, which takes
     * the same lock.
     */
    public synchronized void stopRecording() {
        if (null != mAudioRecord) {
            mIsRecording = false;
            mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }
}
