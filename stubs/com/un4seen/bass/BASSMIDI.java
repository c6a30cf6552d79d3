/*
 * Stand-in for the BASSMIDI add-on of the BASS audio library; see BASS.java. It plays nothing:
 * MIDI streams and soundfonts are handles kept in BASS's state, and each call is logged under
 * the tag "BASS". The event numbers are this stand-in's own.
 */
package com.un4seen.bass;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class BASSMIDI
{
	public static final int MIDI_EVENT_NOTE = 1;
	public static final int MIDI_EVENT_PROGRAM = 2;
	public static final int MIDI_EVENT_PITCH = 3;
	public static final int MIDI_EVENT_VOLUME = 4;
	public static final int MIDI_EVENT_SUSTAIN = 5;
	public static final int MIDI_EVENT_RELEASE = 6;
	public static final int MIDI_EVENT_REVERB = 7;
	public static final int MIDI_EVENT_CHORUS = 8;
	public static final int MIDI_EVENT_DRUMS = 9;
	public static final int MIDI_EVENT_BANK = 10;
	public static final int MIDI_EVENT_NOTESOFF = 11;
	public static final int MIDI_EVENT_SOUNDOFF = 12;
	public static final int MIDI_EVENT_SYSTEM = 13;
	public static final int MIDI_SYSTEM_DEFAULT = 0;

	public static class BASS_MIDI_FONT
	{
		public int font;
		public int preset;
		public int bank;
	}

	public static int BASS_MIDI_StreamCreate(int channels, int flags, int freq) {
		int error = !BASS.open ? BASS.ERROR_INIT : channels < 1 ? BASS.ERROR_ILLPARAM : BASS.ERROR_OK;
		int stream = 0;
		if (error == BASS.ERROR_OK) {
			stream = BASS.newHandle();
			BASS.streams.put(stream, channels);
		}
		return BASS.result(stream, error, "BASS_MIDI_StreamCreate", channels, flags, freq);
	}

	public static boolean BASS_MIDI_StreamEvent(int handle, int chan, int event, int param) {
		int error = BASS.streamError(handle);
		if (error == BASS.ERROR_OK && (chan < 0 || chan >= BASS.streams.get(handle)))
			error = BASS.ERROR_ILLPARAM;
		return BASS.result(error == BASS.ERROR_OK, error, "BASS_MIDI_StreamEvent", handle, chan, event, param);
	}

	public static int BASS_MIDI_FontInit(String file, int flags) {
		int error;
		try {
			error = isSoundFont(Files.readAllBytes(Paths.get(file))) ? BASS.ERROR_OK : BASS.ERROR_FILEFORM;
		} catch (IOException | RuntimeException e) {
			error = BASS.ERROR_FILEOPEN;
		}
		return BASS.result(newFont(error), error, "BASS_MIDI_FontInit", file, flags);
	}

	public static int BASS_MIDI_FontInit(ByteBuffer data, int flags) {
		byte[] bytes = new byte[data.remaining()];
		data.duplicate().get(bytes);
		int error = isSoundFont(bytes) ? BASS.ERROR_OK : BASS.ERROR_FILEFORM;
		return BASS.result(newFont(error), error, "BASS_MIDI_FontInit", data, flags);
	}

	/** Handle 0 sets the default fonts; every font given must be a loaded one. */
	public static boolean BASS_MIDI_StreamSetFonts(int handle, BASS_MIDI_FONT[] fonts, int count) {
		int error = handle == 0 ? BASS.ERROR_OK : BASS.streamError(handle);
		if (error == BASS.ERROR_OK && (count < 0 || count > fonts.length))
			error = BASS.ERROR_ILLPARAM;
		for (int i = 0; error == BASS.ERROR_OK && i < count; i++) {
			if (!BASS.fonts.contains(fonts[i].font))
				error = BASS.ERROR_HANDLE;
		}
		return BASS.result(error == BASS.ERROR_OK, error, "BASS_MIDI_StreamSetFonts", handle, fonts, count);
	}

	/**
	 * This stub only checks the handle. BASSMIDI's BASS_MIDI_StreamLoadSamples preloads the
	 * samples that the stream's soundfonts need, and nothing is loaded here.
	 */
	public static boolean BASS_MIDI_StreamLoadSamples(int handle) {
		int error = BASS.streamError(handle);
		return BASS.result(error == BASS.ERROR_OK, error, "BASS_MIDI_StreamLoadSamples", handle);
	}

	public static boolean BASS_MIDI_FontFree(int handle) {
		int error = BASS.fonts.remove(handle) ? BASS.ERROR_OK : BASS.ERROR_HANDLE;
		return BASS.result(error == BASS.ERROR_OK, error, "BASS_MIDI_FontFree", handle);
	}

	/** Handle 0 compacts every loaded font. */
	public static boolean BASS_MIDI_FontCompact(int handle) {
		// This stub only checks the handle. BASSMIDI's BASS_MIDI_FontCompact unloads samples that
		// are no longer in use, and here nothing is unloaded.
		int error = handle == 0 || BASS.fonts.contains(handle) ? BASS.ERROR_OK : BASS.ERROR_HANDLE;
		return BASS.result(error == BASS.ERROR_OK, error, "BASS_MIDI_FontCompact", handle);
	}

	private static int newFont(int error) {
		if (error != BASS.ERROR_OK)
			return 0;
		int font = BASS.newHandle();
		BASS.fonts.add(font);
		return font;
	}

	/** A SoundFont is a RIFF form of type "sfbk". */
	private static boolean isSoundFont(byte[] bytes) {
		return bytes.length >= 12
				&& new String(bytes, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
				&& new String(bytes, 8, 4, StandardCharsets.US_ASCII).equals("sfbk");
	}
}
