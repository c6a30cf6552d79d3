/*
 * Keeps one shared player that owns a MIDI output port, which is opened during construction with
 * the device's recommended sample rate and buffer size. Each public method passes one MIDI message
 * or effect setting to the port's receiver, but only while checkSynthOpened reports the synth as
 * open; otherwise the call is dropped without error. getMidiPlayer creates the instance lazily.
 * freeMidiPlayer closes the port and clears the instance, so the next getMidiPlayer call with a
 * non-null context builds and opens a fresh port.
 */
package com.zaldavio.nativesoundpool;

import android.content.Context;

import com.zaldavio.nativesoundpool.bass.DevicePropertyCalculator;
import com.zaldavio.nativesoundpool.bass.MidiBassOutputPort;

public class MidiChannelPlayer
{
	/**
	 * Shared instance. It is null before the first getMidiPlayer call that passes a context, and
	 * again after freeMidiPlayer.
	 */
	private static MidiChannelPlayer mMidiChannelPlayer = null;
	/**
	 * Created and opened in the constructor, and closed only by freeMidiPlayer.
	 */
	private final MidiBassOutputPort _outputPort;

	public static MidiChannelPlayer getMidiPlayer(Context context)
	{
		// A null context never creates the player, so callers get null until some caller passes a
		// real context.
		if (mMidiChannelPlayer == null && context != null)
		{
			mMidiChannelPlayer = new MidiChannelPlayer(context);
		}

		return mMidiChannelPlayer;
	}

	public static void freeMidiPlayer() {
		if (mMidiChannelPlayer != null) {
			// The port is closed before the reference is dropped, so a later getMidiPlayer call
			// never gets back this closed port.
			mMidiChannelPlayer._outputPort.close();
			mMidiChannelPlayer = null;
		}
	}

	private MidiChannelPlayer(Context context) {
		int sampleRate = DevicePropertyCalculator.getRecommendedSampleRate(context);
		int bufferSize = DevicePropertyCalculator.getRecommendedBufferSize(context);
		this._outputPort = new MidiBassOutputPort(context);
		// Opening happens here, so every instance handed out has already tried to open the synth;
		// checkSynthOpened reports on each call whether that worked.
		this._outputPort.open(true, sampleRate, bufferSize);
	}

	public void playNote(int channel, int note, int velocity)
	{
		// Every forwarding method repeats this guard, so messages sent while the synth is not open
		// are silently skipped.
		if (this._outputPort.checkSynthOpened())
			this._outputPort.getReceiver().sendNoteOn(channel, note, velocity);
	}

	public void stopNote(int channel, int note)
	{
		// The note-off message is sent with a release velocity of 0.
		if (this._outputPort.checkSynthOpened())
			this._outputPort.getReceiver().sendNoteOff(channel, note, 0);
	}

	public void pitchBend(int channel, int bend)
	{
		if (this._outputPort.checkSynthOpened())
			this._outputPort.getReceiver().sendPitchBend(channel, bend);
	}

	public void controlChange(int channel, int controller, int data)
	{
		if (this._outputPort.checkSynthOpened())
			this._outputPort.getReceiver().sendControlChange(channel, controller, data);
	}

	public void programChange(int channel, int program)
	{
		if (this._outputPort.checkSynthOpened())
			this._outputPort.getReceiver().sendProgramChange(channel, program);
	}

	public void programChange(int channel, int bank, int program)
	{
		// This form passes a bank along with the program; the two-argument form above sends only
		// the program.
		if (this._outputPort.checkSynthOpened())
			this._outputPort.getReceiver().sendProgramChange(channel, bank, program);
	}

	public void systemReset()
	{
		if (this._outputPort.checkSynthOpened())
			this._outputPort.getReceiver().sendSystemReset();
	}

	public void allNotesOff()
	{
		if (this._outputPort.checkSynthOpened()) {
			// Both messages are sent. In the MIDI standard, All Notes Off releases notes, which
			// may still ring out, while All Sound Off cuts the sound at once.
			this._outputPort.getReceiver().sendAllNotesOff();
			this._outputPort.getReceiver().sendAllSoundsOff();
		}
	}

	public void setFxDistortionState(boolean state)
	{
		if (this._outputPort.checkSynthOpened()) {
			this._outputPort.getReceiver().setFxDistortionState(state);
		}
	}

	public void setFxDistortionParams(float fGain, float fEdge, float fPostEQCenterFrequency,
									  float fPostEQBandwidth, float fPreLowpassCutoff)
	{
		if (this._outputPort.checkSynthOpened()) {
			this._outputPort.getReceiver().setFxDistortionParams(fGain, fEdge, fPostEQCenterFrequency,
					fPostEQBandwidth, fPreLowpassCutoff);
		}
	}

	public void setFxReverbState(boolean state)
	{
		if (this._outputPort.checkSynthOpened()) {
			this._outputPort.getReceiver().setFxReverbState(state);
		}
	}

	public void setFxReverbParams(float fInGain, float fReverbMix,
								  float fReverbTime, float fHighFreqRTRatio)
	{
		if (this._outputPort.checkSynthOpened()) {
			this._outputPort.getReceiver().setFxReverbParams(fInGain, fReverbMix,
					fReverbTime, fHighFreqRTRatio);
		}
	}

	public void setFxEchoState(boolean state)
	{
		if (this._outputPort.checkSynthOpened()) {
			this._outputPort.getReceiver().setFxEchoState(state);
		}
	}

	public void setFxEchoParams(float fWetDryMix, float fFeedback,
								float fLeftDelay, float fRightDelay, boolean lPanDelay)
	{
		if (this._outputPort.checkSynthOpened()) {
			this._outputPort.getReceiver().setFxEchoParams(fWetDryMix, fFeedback,
					fLeftDelay, fRightDelay, lPanDelay);
		}
	}

	public void setFxEQState(boolean state)
	{
		if (this._outputPort.checkSynthOpened()) {
			this._outputPort.getReceiver().setFxEQState(state);
		}
	}

	/**
	 * Takes center first and gain last, as UnityAndroidPlugin passes them; the receiver takes gain
	 * first and center last.
	 */
	public void setFxEQParams(int fCenter, int fBandwidth, int fGain)
	{
		if (this._outputPort.checkSynthOpened()) {
			this._outputPort.getReceiver().setFxEQParams(fGain, fBandwidth, fCenter);
		}
	}
}
