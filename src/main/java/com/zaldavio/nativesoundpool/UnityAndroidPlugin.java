/*
 * Exposes static methods that pass MIDI notes, controller and program messages, and effect
 * settings to the shared MidiChannelPlayer, plus one vibration call. initMidiPlayer stores the
 * context in mContext and must run first. Every other MIDI method fetches the player with that
 * stored context, so before initialization mContext is null, no player is created and the call
 * does nothing. After freeAllMidiPlayer, the next MIDI call recreates and reopens the player from
 * mContext. That new player does not get the program change and volume setup that initMidiPlayer
 * performs.
 */
package com.zaldavio.nativesoundpool;

import android.content.Context;

public class UnityAndroidPlugin {

    public UnityAndroidPlugin() {
    }

	/**
	 * Set only by initMidiPlayer and read by every forwarding method. It is kept after
	 * freeAllMidiPlayer, which lets later calls rebuild the player.
	 */
	public static Context mContext;

	public static void initMidiPlayer(Context context, int ch, int bank, int program) {
		mContext = context;
		// If a player already exists, it is returned unchanged. A later init with a different
		// context therefore only updates mContext and resends the program and volume.
		MidiChannelPlayer mMidiChannelPlayer = MidiChannelPlayer.getMidiPlayer(context);
		if (mMidiChannelPlayer != null) {
			mMidiChannelPlayer.programChange(ch, bank, program);
			// Sets controller 7, which is channel volume in the MIDI standard, to its maximum
			// value of 127 on the same channel.
			mMidiChannelPlayer.controlChange(ch, 7, 127);
		}
	}

	public static void freeAllMidiPlayer() {
		MidiChannelPlayer.freeMidiPlayer();
	}

	public static void playNote(int ch, int noteID, int noteVol) {
		// mContext may still be null here; the null check below covers the case where no player
		// exists and none can be created.
		MidiChannelPlayer _mMidiChannelPlayer = MidiChannelPlayer.getMidiPlayer(mContext);
		if (_mMidiChannelPlayer != null)
			_mMidiChannelPlayer.playNote(ch, noteID, noteVol);
	}

	public static void stopNote(int ch, int noteID) {
		MidiChannelPlayer _mMidiChannelPlayer = MidiChannelPlayer.getMidiPlayer(mContext);
		if (_mMidiChannelPlayer != null)
			_mMidiChannelPlayer.stopNote(ch, noteID);
	}

	public static void pitchBend(int ch, int bend) {
		MidiChannelPlayer _mMidiChannelPlayer = MidiChannelPlayer.getMidiPlayer(mContext);
		if (_mMidiChannelPlayer != null)
			_mMidiChannelPlayer.pitchBend(ch, bend);
	}

	public static void controlChange(int ch, int cc, int data) {
		MidiChannelPlayer _mMidiChannelPlayer = MidiChannelPlayer.getMidiPlayer(mContext);
		if (_mMidiChannelPlayer != null)
			_mMidiChannelPlayer.controlChange(ch, cc, data);
	}

	public static void programChange(int ch, int voiceID) {
		MidiChannelPlayer _mMidiChannelPlayer = MidiChannelPlayer.getMidiPlayer(mContext);
		// voiceID is sent as the program number, with no bank.
		if (_mMidiChannelPlayer != null)
			_mMidiChannelPlayer.programChange(ch, voiceID);
	}

	public static void programChange(int ch, int bank, int program) {
		MidiChannelPlayer _mMidiChannelPlayer = MidiChannelPlayer.getMidiPlayer(mContext);
		if (_mMidiChannelPlayer != null)
			_mMidiChannelPlayer.programChange(ch, bank, program);
	}

	public static void systemReset() {
		MidiChannelPlayer _mMidiChannelPlayer = MidiChannelPlayer.getMidiPlayer(mContext);
		if (_mMidiChannelPlayer != null)
			_mMidiChannelPlayer.systemReset();
	}

	public static void allNotesOff() {
		MidiChannelPlayer _mMidiChannelPlayer = MidiChannelPlayer.getMidiPlayer(mContext);
		if (_mMidiChannelPlayer != null)
			_mMidiChannelPlayer.allNotesOff();
	}

	public static void setFxDistortionState(boolean state)
	{
		MidiChannelPlayer _mMidiChannelPlayer = MidiChannelPlayer.getMidiPlayer(mContext);
		if (_mMidiChannelPlayer != null)
			_mMidiChannelPlayer.setFxDistortionState(state);
	}

	public static void setFxDistortionParams(float fGain, float fEdge,float fPostEQCenterFrequency,
											 float fPostEQBandwidth, float fPreLowpassCutoff)
	{
		MidiChannelPlayer _mMidiChannelPlayer = MidiChannelPlayer.getMidiPlayer(mContext);
		if (_mMidiChannelPlayer != null)
			_mMidiChannelPlayer.setFxDistortionParams(fGain, fEdge, fPostEQCenterFrequency,
					fPostEQBandwidth, fPreLowpassCutoff);
	}

	public static void setFxReverbState(boolean state)
	{
		MidiChannelPlayer _mMidiChannelPlayer = MidiChannelPlayer.getMidiPlayer(mContext);
		if (_mMidiChannelPlayer != null)
			_mMidiChannelPlayer.setFxReverbState(state);
	}

	public static void setFxReverbParams(float fInGain, float fReverbMix, float fReverbTime,
										 float fHighFreqRTRatio)
	{
		MidiChannelPlayer _mMidiChannelPlayer = MidiChannelPlayer.getMidiPlayer(mContext);
		if (_mMidiChannelPlayer != null)
			_mMidiChannelPlayer.setFxReverbParams(fInGain, fReverbMix, fReverbTime,
					fHighFreqRTRatio);
	}

	public static void setFxEchoState(boolean state)
	{
		MidiChannelPlayer _mMidiChannelPlayer = MidiChannelPlayer.getMidiPlayer(mContext);
		if (_mMidiChannelPlayer != null)
			_mMidiChannelPlayer.setFxEchoState(state);
	}

	public static void setFxEchoParams(float fWetDryMix, float fFeedback, float fLeftDelay,
									   float fRightDelay, boolean lPanDelay)
	{
		MidiChannelPlayer _mMidiChannelPlayer = MidiChannelPlayer.getMidiPlayer(mContext);
		if (_mMidiChannelPlayer != null)
			_mMidiChannelPlayer.setFxEchoParams(fWetDryMix, fFeedback, fLeftDelay,
					fRightDelay, lPanDelay);
	}

	public static void setFxEQState(boolean state)
	{
		MidiChannelPlayer _mMidiChannelPlayer = MidiChannelPlayer.getMidiPlayer(mContext);
		if (_mMidiChannelPlayer != null)
			_mMidiChannelPlayer.setFxEQState(state);
	}

	/**
	 * The player takes center first and gain last; the receiver gets them as (fGain, fBandwidth,
	 * fCenter) again. For example, plugin (3, 50, 1000) becomes player (1000, 50, 3) and then
	 * receiver (3, 50, 1000).
	 */
	public static void setFxEQParams(int fGain, int fBandwidth, int fCenter)
	{
		MidiChannelPlayer _mMidiChannelPlayer = MidiChannelPlayer.getMidiPlayer(mContext);
		if (_mMidiChannelPlayer != null)
			_mMidiChannelPlayer.setFxEQParams(fCenter, fBandwidth, fGain);
	}

	/**
	 * Uses the ctx argument, not mContext. On API 26 and above, the delegated call always vibrates
	 * at amplitude 1.
	 */
	public static void vibrator(Context ctx, int duration){
		PhoneVibrate.vibrator(ctx, duration);
	}
}
