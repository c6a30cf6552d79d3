/*
 * Wraps one MidiBassReceiver. open initialises BASS and its MIDI stream, checkSynthOpened reports
 * whether a stream handle exists, and close frees BASS.
 */
package com.zaldavio.nativesoundpool.bass;

import android.content.Context;

public class MidiBassOutputPort
{
    MidiBassReceiver mReceiver;

    public MidiBassOutputPort(Context context) {
        mReceiver = new MidiBassReceiver(context);
    }

    public void open(boolean useAAudioBigBuffer,
            int sampleRate, int bufferSize) {

        // The argument order differs from open: the rate and buffer size come first, then the
        // flag.
        mReceiver.initBass(sampleRate, bufferSize, useAAudioBigBuffer);
    }

    public boolean checkSynthOpened() {
        return mReceiver.isOpen();
    }

    public void close() {

        mReceiver.freeBass();
    }

    public MidiBassReceiver getReceiver() {

        return mReceiver;
    }
}
