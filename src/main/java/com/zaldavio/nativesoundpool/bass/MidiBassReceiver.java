/*
 * Plays MIDI through a BASSMIDI stream of ten channels. initBass creates and starts the stream,
 * the send methods turn note, pitch-bend, controller and program messages into stream events, and
 * the setFx methods attach, tune or remove DX8 effects on it. A program change loads a SoundFont
 * per bank and program, from the app assets for local patches or from a plugin folder otherwise.
 * It records the font in the per-channel patch map and font array, then hands the whole array to
 * BASSMIDI. The stream handle is 0 before initBass and after freeBass; the setFx methods check it,
 * but the send methods pass it on as is.
 */
package com.zaldavio.nativesoundpool.bass;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.zaldavio.nativesoundpool.Utils;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSMIDI;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class MidiBassReceiver
{
    private static final String TAG = "libbass";
    /**
     * Sets the stream's channel count and the size of the patch map and font array. Channel
     * arguments index both, so they must be 0..9.
     */
    private final static int MIDICHANNELS = 10; // 10 MIDI channels
    /**
     * Asset path prefix for local patches; bank 0, program 5 gives Soundbank/instrument-0-5.sf2.
     */
    private static final String SOUNDBANK_RESOURCE_PREFIX = "Soundbank/instrument";

    /**
     * Holds one font entry per channel and is always passed whole to BASS_MIDI_StreamSetFonts.
     * Font -1 marks a slot never loaded, and one loaded handle may sit in several slots.
     */
    BASSMIDI.BASS_MIDI_FONT[] mSf2Array;

    /** Current stream */
    private int _stream; // stream handle
    /**
     * The last bank and program loaded on each channel, with -1 meaning none. loadPatch skips work
     * when both match, and lets channels still at program -1 borrow a newly loaded font.
     */
    private SparseArray<MidiPatch> mChannelPatchMap;

    private Context _context;

    // BASS 音效FX
    private int _distortionHFX = 0;
    /**
     * This and the distortion, echo and EQ handles come from BASS_ChannelSetFX and are 0 while the
     * effect is off. Each params setter does nothing while its handle is 0.
     */
    private int _reverbHFX = 0;
    private int _echoHFX = 0;
    private int _eqHFX = 0;

    /**
     * A mutable bank and program pair. Map entries are changed in place, never replaced.
     */
    private class MidiPatch    {
        private int _bank = -1;
        private int _program = -1;
    }

    /** Constructs a new object. */
    MidiBassReceiver(Context context) {
        // The stream handle starts at 0, so isOpen is false until initBass succeeds.
        _context = context;

        _stream = 0;

        // Prepare to assign program patches to each channel ...
        mChannelPatchMap = new SparseArray<MidiPatch>(MIDICHANNELS);
        // Every channel starts at bank -1 and program -1, so any real patch differs and the first
        // load on a channel always runs.
        for (int i = 0; i < MIDICHANNELS; i++) {
            MidiPatch patch = new MidiPatch();
            patch._program = -1;
            patch._bank = -1;
            mChannelPatchMap.put(i, patch);
        }

        mSf2Array = new BASSMIDI.BASS_MIDI_FONT[MIDICHANNELS];
        // Font, bank and preset -1 mark each slot as empty. The old-font check in loadPatch relies
        // on the -1 font value.
        for (int i = 0; i < MIDICHANNELS; i++) {
            BASSMIDI.BASS_MIDI_FONT sf2 = new BASSMIDI.BASS_MIDI_FONT();
            sf2.bank = -1;
            sf2.preset = -1;
            sf2.font = -1;
            mSf2Array[i] = sf2;
        }
    }

    public void sendNoteOn(final int channel, final int note, final int velocity) {
        // MAKEWORD puts the note in the low byte and the velocity in the high byte. E.g. note 60
        // at velocity 100 gives 60 + 100*256 = 25660.
        BASSMIDI.BASS_MIDI_StreamEvent(_stream, channel, BASSMIDI.MIDI_EVENT_NOTE, BASS.Utils.MAKEWORD(note, velocity));
    }

    public void sendNoteOff(final int channel, final int note, final int velocity) {
        // Sent as a note event with velocity 0, which in MIDI ends the note.
        BASSMIDI.BASS_MIDI_StreamEvent(_stream, channel, BASSMIDI.MIDI_EVENT_NOTE, BASS.Utils.MAKEWORD(note, 0));
    }

    public void sendPitchBend(final int channel, final int value) {
        // The value goes through unchanged, so it must already be the 14-bit pitch-wheel value,
        // with 8192 at centre.
        BASSMIDI.BASS_MIDI_StreamEvent(_stream, channel, BASSMIDI.MIDI_EVENT_PITCH,value);
    }

    public void sendControlChange(final int channel, final int controller, final int value) {
        // Only the listed controllers are forwarded, each to its own stream event. Any other
        // controller is logged and dropped.
        switch(controller) {
            case 0x07: // CC#7 - Channel Volume
                BASSMIDI.BASS_MIDI_StreamEvent(_stream, channel, BASSMIDI.MIDI_EVENT_VOLUME, value);
                break;

            case 0x40: // CC#64 sustain pedal
                BASSMIDI.BASS_MIDI_StreamEvent(_stream, channel, BASSMIDI.MIDI_EVENT_SUSTAIN, value);
                break;

            case 0x48: // CC#72 - Release Time
                BASSMIDI.BASS_MIDI_StreamEvent(_stream, channel, BASSMIDI.MIDI_EVENT_RELEASE, value);
                break;

            case 0x4B: // CC#75
                BASSMIDI.BASS_MIDI_StreamEvent(_stream, channel, 29, value);
                break;

            case 0x5B: // CC#91 reverb depth
                Log.e(TAG, "cc: reverb: " + value);
                BASSMIDI.BASS_MIDI_StreamEvent(_stream, channel, BASSMIDI.MIDI_EVENT_REVERB, value);
                break;

            case 0x5D: // CC#93 chorus depth
                Log.e(TAG, "cc: chorus: " + value);
                BASSMIDI.BASS_MIDI_StreamEvent(_stream, channel, BASSMIDI.MIDI_EVENT_CHORUS, value);
                break;

            default:
                // Unhandled CCs
                Log.e(TAG, "NOTICE: not handling cc:" + controller);
                break;
        }
    }

    public void sendProgramChange(final int channel, final int program) {
        // 当通道收到程序编号更改时，请保持当前存储体不变,TODO: 通道上模拟正确的行为来自外部设备的行为还有待确定
        final int currentBank = mChannelPatchMap.get(channel)._bank;
        sendProgramChange(channel, currentBank, program);
    }

    public void sendProgramChange(final int channel, final int bank, final int program) {
        try {
            // Stored state and stream events change only when the load succeeds; on failure the
            // channel keeps its previous patch.
            if (loadPatch(channel, bank, program)) {
                // remember program & bank
                MidiPatch p = mChannelPatchMap.get(channel);
                p._program = program;
                p._bank = bank;

                // bank 128 is the percussion bank
                if (p._bank == 128){
                    // 设置打击乐标志
                    BASSMIDI.BASS_MIDI_StreamEvent(_stream, channel, BASSMIDI.MIDI_EVENT_DRUMS, 1);
                } else {
                    // The drum flag is cleared before the bank is set, so a channel that held bank
                    // 128 turns melodic again.
                    BASSMIDI.BASS_MIDI_StreamEvent(_stream, channel, BASSMIDI.MIDI_EVENT_DRUMS, 0);
                    BASSMIDI.BASS_MIDI_StreamEvent(_stream, channel, BASSMIDI.MIDI_EVENT_BANK, p._bank);
                }

                // change to program
                BASSMIDI.BASS_MIDI_StreamEvent(_stream, channel, BASSMIDI.MIDI_EVENT_PROGRAM, p._program);
                // 压缩已加载的音色库
                BASSMIDI.BASS_MIDI_FontCompact(0);
            }
        } catch(OutOfMemoryError outOfMem) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch. Both
            // handlers report the failure with a short toast instead of throwing.
            Toast.makeText(_context, "Memory Full!", Toast.LENGTH_SHORT).show();
        } catch(Exception e) {
            e.printStackTrace();
            Toast.makeText(_context, "Program change failed: " + e, Toast.LENGTH_SHORT).show();
        }
    }

    public void sendAllNotesOff() {
        // Sends one notes-off event to each channel 0..9; sendAllSoundsOff does the same with the
        // sound-off event.
        for(int i = 0; i < MIDICHANNELS; i++)
            BASSMIDI.BASS_MIDI_StreamEvent(_stream, i, BASSMIDI.MIDI_EVENT_NOTESOFF, 0);
    }

    public void sendSystemReset() {
        BASSMIDI.BASS_MIDI_StreamEvent(_stream, 0, BASSMIDI.MIDI_EVENT_SYSTEM, BASSMIDI.MIDI_SYSTEM_DEFAULT);
    }

    public void sendAllSoundsOff() {
        for(int i = 0; i < MIDICHANNELS; i++)
            BASSMIDI.BASS_MIDI_StreamEvent(_stream, i, BASSMIDI.MIDI_EVENT_SOUNDOFF, 0);
    }

    /**
     * 初始化BASS
     */
    public void initBass(int sampleRate, int bufferSize, boolean useBigAAudioBuffer) {
        // Compares the high word of the loaded library version with the expected one. On a
        // mismatch it returns before any init, so _stream stays 0 and isOpen stays false.
        if (BASS.Utils.HIWORD(BASS.BASS_GetVersion()) != BASS.BASSVERSION) {
            Log.e(TAG, "An incorrect version of BASS was loaded");
            return;
        }

        // initialize default output device
        if (!BASS.BASS_Init(-1, sampleRate, 0)) {
            // A failed init is only logged and the method goes on, so the stream creation below
            // still runs and may leave _stream at 0.
            Log.e(TAG, "Bass Can't initialize output device: " + BASS.BASS_ErrorGetCode());
        }

        if(!BASS.BASS_SetVolume(1)) {
            Log.e(TAG, "Bass set volume error: " + " " + BASS.BASS_ErrorGetCode());
        }

        // try a float stream first when the config allows it
        if(BASS.BASS_GetConfig(54) != 0) {
            Log.e(TAG, "Bass create float stream");
            _stream = BASSMIDI.BASS_MIDI_StreamCreate(MIDICHANNELS, BASS.BASS_SAMPLE_FLOAT, 0);
            // A failed float stream falls back to the same flag value that the else branch uses.
            if (_stream == 0) {
                Log.e(TAG, "Bass create float stream failed");
                _stream = BASSMIDI.BASS_MIDI_StreamCreate(MIDICHANNELS, 8388608, 0);
            }
        } else {
            Log.e(TAG, "Bass create normal stream");
            _stream = BASSMIDI.BASS_MIDI_StreamCreate(MIDICHANNELS, 8388608, 0);
        }
        // stream and MIDI attributes
        BASS.BASS_ChannelSetAttribute(_stream, 13, 0.0F);
        // These numeric attribute and config ids are applied to whatever handle was returned,
        // including 0.
        BASS.BASS_ChannelSetAttribute(_stream, 73729, 95.0F);
        BASS.BASS_SetConfig(66561, 500);
        BASS.BASS_ChannelSetAttribute(_stream, 73731, 500.0F);
        // The value is 0 or 1, depending on API level.
        BASS.BASS_ChannelSetAttribute(_stream, 73734, DevicePropertyCalculator.getSRCValue());
        BASSMIDI.BASS_MIDI_StreamEvent(_stream, 0, 61, 4);

        // play stream
        BASS.BASS_ChannelPlay(_stream, false);
        // A logged handle of 0 means creation failed and isOpen will report false.
        Log.e(TAG, "Bass init Complete, stream is: " + _stream);
    }

    public void freeBass() {
        Log.e(TAG, "freeBass");
        // Frees the output device and its channels; clearing _stream turns isOpen false and makes
        // every setFx method refuse to act.
        BASS.BASS_Free();
        _stream = 0;
    }

    public boolean isOpen() {
        return _stream != 0;
    }

    /**
     * Load patch into given channel.
     * @param channel The channel we're interested in
     * @param bank CC 0,  use 128 for the GM percussion bank
     * @param program 0 to 127
     */
    private boolean loadPatch(final int channel, final int bank, final int program) {
        // Check if patch is already loaded...
        MidiPatch p = mChannelPatchMap.get(channel);

        // Returns success at once when the channel already has this exact patch; sendProgramChange
        // still resends the bank and program events.
        if (p._bank == bank && p._program == program)
            return true;

        String sf2Path = getSoundfontPathByPatch(_context, bank, program);
        getSoundfontNameByPatch(bank, program);
        // The path is null only for a non-local patch when no plugin folder is available.
        if (sf2Path == null)
            return false;
        Log.e(TAG, "sound font path is: " + sf2Path);

        int font = 0;
        boolean isLocalSF2 = isLocalPatch(bank, program);
        if (isLocalSF2) {
            try{
                InputStream instream = _context.getAssets().open(sf2Path);
                // Reads the whole asset, sized by available().
                byte [] buf = new byte[instream.available()];
                // readFully either fills the buffer or throws EOFException, an IOException, which
                // the catch turns into a failed load with font 0.
                new DataInputStream(instream).readFully(buf);
                instream.close();
                ByteBuffer buff = ByteBuffer.wrap(buf);
                // The font is built from the in-memory bytes because asset files are opened
                // through AssetManager, not by a file system path.
                font = BASSMIDI.BASS_MIDI_FontInit(buff, 0);
            } catch(IOException e) {
                e.printStackTrace();
                font = 0;
            }
        } else {
            // load the soundfont
            font = BASSMIDI.BASS_MIDI_FontInit(sf2Path, 0);
        }
        // On a failed load, the font array and the patch map are left untouched.
        if(font == 0) {
            Log.e(TAG, "Bass Load Patch Failed: " + BASS.BASS_ErrorGetCode());
            return false;
        }

        // set the fonts to use
        BASSMIDI.BASS_MIDI_FONT sf2 = mSf2Array[channel];
        // The previous handle of this slot is kept so it can be freed below once no slot refers to
        // it.
        final int oldFont = sf2.font;
        sf2.font = font;
        sf2.preset = program;
        sf2.bank = bank;

        // Channels still at program -1 take the new font too, so they sound the latest loaded
        // patch. E.g. a first load on channel 3 fills all ten slots, and a later load on channel 5
        // changes slot 5 and the eight slots still at -1, but not slot 3.
        for (int ch = 0; ch < MIDICHANNELS; ++ch) {
            if (ch != channel && mChannelPatchMap.get(ch)._program == -1) {
                sf2 = mSf2Array[ch];
                sf2.font = font;
                sf2.preset = program;
                sf2.bank = bank;
            }
        }

        // The array goes first to handle 0, which sets the default fonts, and then to the stream
        // itself.
        BASSMIDI.BASS_MIDI_StreamSetFonts(0, mSf2Array, mSf2Array.length);
        BASSMIDI.BASS_MIDI_StreamSetFonts(_stream, mSf2Array, mSf2Array.length);

        // load the samples
        BASSMIDI.BASS_MIDI_StreamLoadSamples(_stream);

        // Free the replaced font once no channel uses it (-1 is the unset slot, no font).
        boolean oldFontInUse = oldFont == -1;
        // E.g. if slot 2 alone held font 7 and now holds 9, no entry is 7 and font 7 is freed. If
        // slot 4 still borrows 7, it stays loaded.
        for (BASSMIDI.BASS_MIDI_FONT f : mSf2Array)
            oldFontInUse |= f.font == oldFont;
        if (!oldFontInUse)
            BASSMIDI.BASS_MIDI_FontFree(oldFont);

        return true;
    }

    /**
     * Builds instrument-<bank>-<program>.sf2, e.g. instrument-0-5.sf2 for bank 0, program 5.
     */
    private static String getSoundfontNameByPatch(final int bank, final int program) {
        StringBuilder builder = new StringBuilder();
        builder.append("instrument-");
        builder.append(bank);
        builder.append("-");
        builder.append(program);
        builder.append(".sf2");

        return builder.toString();
    }

    /**
     * E.g. bank 128, program 4 gives Soundbank/instrument-128-4.sf2 in assets. Bank 8, program 2
     * with plugin folder D gives D followed by instrument-8-2.sf2. The folder string is joined
     * directly, so it must end with a separator.
     */
    private static String getSoundfontPathByPatch(Context context, final int bank, final int program) {
        if (isLocalPatch(bank, program)) {
            StringBuilder builder = new StringBuilder();
            builder.append(SOUNDBANK_RESOURCE_PREFIX);
            builder.append("-");
            builder.append(bank);
            builder.append("-");
            builder.append(program);
            builder.append(".sf2");
            return builder.toString();

        } else {
            String pluginDir = Utils.getPatchPluginFolder(context);
            if (pluginDir != null) {
                StringBuilder builder = new StringBuilder();
                builder.append("instrument");
                builder.append("-");
                builder.append(bank);
                builder.append("-");
                builder.append(program);
                builder.append(".sf2");
                return pluginDir + builder.toString();
            }
        }

        return null;
    }

    /**
     * Set distortion sound effect state on stream.
     */
    public void setFxDistortionState(boolean isOpen) {        
        // Only acts on an existing stream. When turning off, it removes the effect only if a
        // handle is held, then clears the handle so the params setter does nothing.
        if(_stream != 0) {
            if(isOpen) {
                _distortionHFX = BASS.BASS_ChannelSetFX(_stream, BASS.BASS_FX_DX8_DISTORTION, 0);
                if(_distortionHFX == 0) {
                    Log.e(TAG, "open distortion effect error  " + BASS.BASS_ErrorGetCode());
                } 
            } else {
                if(_distortionHFX != 0) {
                    BASS.BASS_ChannelRemoveFX(_stream, _distortionHFX);
                    _distortionHFX = 0;
                } 
            }
        } else {
            Log.e(TAG, "BASS not Initialize!");
        }
    }

    public void setFxDistortionParams(float fGain, float fEdge, float fPostEQCenterFrequency, float fPostEQBandwidth, float fPreLowpassCutoff){    
        // A fresh parameter struct is filled and applied in one call; a failure is only logged.
        if(_distortionHFX != 0) {
            BASS.BASS_DX8_DISTORTION distortion = new BASS.BASS_DX8_DISTORTION();
            distortion.fGain = fGain;
            distortion.fEdge = fEdge;
            distortion.fPostEQCenterFrequency = fPostEQCenterFrequency;
            distortion.fPostEQBandwidth = fPostEQBandwidth;
            distortion.fPreLowpassCutoff = fPreLowpassCutoff;
            boolean success = BASS.BASS_FXSetParameters(_distortionHFX, distortion);
            if(!success) {
                Log.e(TAG, "set distortion params error  " + BASS.BASS_ErrorGetCode());
            }
        }
    }

    /**
     * Set reverb sound effect state on stream.
     */
    public void setFxReverbState(boolean isOpen) {        
        // Follows the same on and off rules as distortion, using the reverb handle.
        if(_stream != 0) {
            if(isOpen) {
                _reverbHFX = BASS.BASS_ChannelSetFX(_stream, BASS.BASS_FX_DX8_REVERB, 0);
                if(_reverbHFX == 0){
                    Log.e(TAG, "open reverb effect error  " + BASS.BASS_ErrorGetCode());
                } 
            } else {
                if(_reverbHFX != 0) {
                    BASS.BASS_ChannelRemoveFX(_stream, _reverbHFX);
                    _reverbHFX = 0;
                }
            }
        } else {
            Log.e(TAG, "BASS not Initialize!");
        }
    }

    public void setFxReverbParams(float fInGain, float fReverbMix, float fReverbTime, float fHighFreqRTRatio) {        
        if(_reverbHFX != 0) {
            BASS.BASS_DX8_REVERB reverb = new BASS.BASS_DX8_REVERB();
            reverb.fInGain = fInGain;
            reverb.fReverbMix = fReverbMix;
            reverb.fReverbTime = fReverbTime;
            reverb.fHighFreqRTRatio = fHighFreqRTRatio;
            boolean success = BASS.BASS_FXSetParameters(_reverbHFX, reverb);
            if(!success) {
                Log.e(TAG, "set reverb params error  " + BASS.BASS_ErrorGetCode());
            }
        }
    }

    /**
     * Set echo sound effect state on stream.
     */
    public void setFxEchoState(boolean isOpen) {        
        // Follows the same on and off rules as distortion, using the echo handle.
        if(_stream != 0) {
            if(isOpen) {
                _echoHFX = BASS.BASS_ChannelSetFX(_stream, BASS.BASS_FX_DX8_ECHO, 0);
                if(_echoHFX == 0) {
                    Log.e(TAG, "open echo effect error  " + BASS.BASS_ErrorGetCode());
                }
            } else {
                if(_echoHFX != 0) {
                    BASS.BASS_ChannelRemoveFX(_stream, _echoHFX);
                    _echoHFX = 0;
                }
            }
        } else {
            Log.e(TAG, "BASS not Initialize!");
        }
    }

    public void setFxEchoParams(float fWetDryMix, float fFeedback, float fLeftDelay, float fRightDelay, boolean lPanDelay) {        
        if(_echoHFX != 0) {
            BASS.BASS_DX8_ECHO echo = new BASS.BASS_DX8_ECHO();
            echo.fWetDryMix = fWetDryMix;
            echo.fFeedback = fFeedback;
            echo.fLeftDelay = fLeftDelay;
            echo.fRightDelay = fRightDelay;
            echo.lPanDelay = lPanDelay; 
            boolean success = BASS.BASS_FXSetParameters(_echoHFX, echo);
            if(!success) {
                Log.e(TAG, "set echo params error  " + BASS.BASS_ErrorGetCode());
            }
        }
    }

    /**
     * Set EQ sound effect state on stream.
     */
    public void setFxEQState(boolean isOpen) {        
        // Follows the same on and off rules as distortion, using the parametric EQ handle.
        if(_stream != 0) {
           if(isOpen) {
                _eqHFX = BASS.BASS_ChannelSetFX(_stream, BASS.BASS_FX_DX8_PARAMEQ, 0);
                if(_eqHFX == 0) {
                    Log.e(TAG, "open EQ effect error  " + BASS.BASS_ErrorGetCode());
                } 
            } else {
                if(_eqHFX != 0) {
                    BASS.BASS_ChannelRemoveFX(_stream, _eqHFX);
                    _eqHFX = 0;
                }
            }
        } else {
            Log.e(TAG, "BASS not Initialize!");
        }
    }

    /**
     * The int arguments are widened into the float fields of the EQ struct.
     */
    public void setFxEQParams(int fGain, int fBandwidth, int fCenter) {        
        if(_eqHFX != 0) {
            BASS.BASS_DX8_PARAMEQ eq = new BASS.BASS_DX8_PARAMEQ();
            eq.fGain = fGain;
            eq.fBandwidth = fBandwidth;
            eq.fCenter = fCenter;
            boolean success = BASS.BASS_FXSetParameters(_eqHFX, eq);
            if(!success) {
                Log.e(TAG, "set EQ params error  " + BASS.BASS_ErrorGetCode());
            }
        }
    }

    /**
     * Local patches, bundled as assets, are all of bank 0 plus program 4 of bank 128; every other
     * patch is looked up in the plugin folder.
     */
    public static boolean isLocalPatch(final int bank, final int program) {
        if (bank == 0) {
            return true;
        }

        if (bank == 128 && program == 4) {  // drum kit
            return true;
        }

        return false;
    }

}
