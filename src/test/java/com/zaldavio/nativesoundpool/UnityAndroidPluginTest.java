package com.zaldavio.nativesoundpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSMIDI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The synth jobs as Unity calls them, read back from the BASS stand-in's log. */
@RunWith(RobolectricTestRunner.class)
public class UnityAndroidPluginTest {

	/**
	 * Only successful events match. The group keeps channel, event and param but drops the stream
	 * handle, so expectations need not know it; a rejected event ends in "-> false error N" and is
	 * not counted.
	 */
	private static final Pattern EVENT = Pattern.compile("BASS_MIDI_StreamEvent\\(\\d+, (\\d+, \\d+, \\d+)\\) -> true");
	private static final String ASSET = "Soundbank/instrument-0-0.sf2";

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		UnityAndroidPlugin.freeAllMidiPlayer();
		UnityAndroidPlugin.mContext = null;
	}

	/** Opens the synth as Unity does and forgets what that logged. */
	private void open() {
		UnityAndroidPlugin.initMidiPlayer(activity, 0, 0, 0);
		takeCalls();
	}

	/** The BASS calls logged since the last take, each "name(args) -> result". */
	private static List<String> takeCalls() {
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BASS"))
			calls.add(item.msg);
		// Clearing after each read keeps the next take limited to what happened since this one.
		ShadowLog.clear();
		return calls;
	}

	/** The MIDI events among the calls, each "channel, event, param". */
	private static List<String> events(List<String> calls) {
		List<String> events = new ArrayList<>();
		for (String call : calls) {
			Matcher matcher = EVENT.matcher(call);
			if (matcher.matches())
				events.add(matcher.group(1));
		}
		return events;
	}

	private static String event(int channel, int event, int param) {
		return channel + ", " + event + ", " + param;
	}

	/** The events of a program change that selects bank and program on a melodic channel. */
	private static List<String> melodic(int channel, int bank, int program) {
		// The order is part of the expectation: drums off, then the bank, then the program.
		return List.of(event(channel, BASSMIDI.MIDI_EVENT_DRUMS, 0), event(channel, BASSMIDI.MIDI_EVENT_BANK, bank),
				event(channel, BASSMIDI.MIDI_EVENT_PROGRAM, program));
	}

	private static boolean called(List<String> calls, String regex) {
		return calls.stream().anyMatch(call -> call.matches(regex));
	}

	/** Puts a soundfont named for bank and program into the plug-in folder. */
	private void installPatch(int bank, int program) throws Exception {
		try (InputStream in = activity.getAssets().open(ASSET)) {
			// The file name instrument-<bank>-<program>.sf2 is the one the plug-in looks for; bank
			// 1 program 5 is later loaded from instrument-1-5.sf2.
			Files.copy(in, Paths.get(Utils.getPatchPluginFolder(activity) + "instrument-" + bank + "-" + program + ".sf2"));
		}
	}

	@Test
	public void initMidiPlayerOpensTheSynthWithTheAssetPatch() throws Exception {
		UnityAndroidPlugin.initMidiPlayer(activity, 0, 0, 0);

		// The asset patch is loaded from bytes, so its path shows only in a "libbass" log line,
		// while the FontInit call is matched by the byte count read below.
		assertTrue(ShadowLog.getLogsForTag("libbass").stream().anyMatch(item -> item.msg.endsWith(ASSET)));
		int size;
		try (InputStream in = activity.getAssets().open(ASSET)) {
			size = in.readAllBytes().length;
		}
		List<String> calls = takeCalls();
		// 10 is the channel count of the stream; allNotesOff's loops over channels 0 to 9 rely on
		// the same number.
		assertTrue(calls.toString(), called(calls, "BASS_MIDI_StreamCreate\\(10, .*\\) -> [1-9]\\d*"));
		assertTrue(called(calls, "BASS_MIDI_FontInit\\(ByteBuffer\\(" + size + " bytes\\), 0\\) -> [1-9]\\d*"));
		assertTrue(called(calls, "BASS_MIDI_StreamSetFonts\\([1-9]\\d*, \\[BASS_MIDI_FONT\\{font=[1-9].*\\) -> true"));
		// Event 61 with param 4 comes first, before the patch events; it is sent again when the
		// stream is reopened after freeing.
		List<String> expected = new ArrayList<>(List.of(event(0, 61, 4)));
		expected.addAll(melodic(0, 0, 0));
		expected.add(event(0, BASSMIDI.MIDI_EVENT_VOLUME, 127));
		assertEquals(expected, events(calls));
	}

	@Test
	public void notesStartAndStop() {
		open();
		UnityAndroidPlugin.playNote(0, 60, 100);
		UnityAndroidPlugin.stopNote(0, 60);

		// MAKEWORD puts the key in the low byte and the velocity in the high one: 60 and 100 give
		// 60 + 100 * 256 = 25660. Velocity 0 gives 60, the note-off.
		assertEquals(List.of(event(0, BASSMIDI.MIDI_EVENT_NOTE, BASS.Utils.MAKEWORD(60, 100)),
				event(0, BASSMIDI.MIDI_EVENT_NOTE, BASS.Utils.MAKEWORD(60, 0))), events(takeCalls()));
	}

	@Test
	public void controllersReachTheirEventsAndOthersAreDropped() {
		open();
		UnityAndroidPlugin.pitchBend(1, 8192);
		// Each pair is a controller number and the event it must become; controller 75 maps to 29,
		// which has no named constant.
		int[][] mapped = {{7, BASSMIDI.MIDI_EVENT_VOLUME}, {64, BASSMIDI.MIDI_EVENT_SUSTAIN},
				{72, BASSMIDI.MIDI_EVENT_RELEASE}, {75, 29}, {91, BASSMIDI.MIDI_EVENT_REVERB},
				{93, BASSMIDI.MIDI_EVENT_CHORUS}};
		List<String> expected = new ArrayList<>(List.of(event(1, BASSMIDI.MIDI_EVENT_PITCH, 8192)));
		for (int[] cc : mapped) {
			UnityAndroidPlugin.controlChange(1, cc[0], 50);
			expected.add(event(1, cc[1], 50));
		}
		// Controller 10 has no mapping, so any event it produced would break the equality below.
		UnityAndroidPlugin.controlChange(1, 10, 50);

		assertEquals(expected, events(takeCalls()));
	}

	@Test
	public void drumKitSetsTheDrumsFlagInsteadOfABank() {
		open();
		// Bank 128 is the drum kit. The result is DRUMS 1 and the program with no BANK event,
		// while a font is still loaded from bytes.
		UnityAndroidPlugin.programChange(1, 128, 4);

		List<String> calls = takeCalls();
		assertTrue(called(calls, "BASS_MIDI_FontInit\\(ByteBuffer.* -> [1-9]\\d*"));
		assertEquals(List.of(event(1, BASSMIDI.MIDI_EVENT_DRUMS, 1), event(1, BASSMIDI.MIDI_EVENT_PROGRAM, 4)),
				events(calls));
	}

	@Test
	public void otherBanksLoadFromThePluginFolderAndKeepTheChannelsBank() throws Exception {
		installPatch(1, 5);
		installPatch(1, 6);
		open();
		String folder = Utils.getPatchPluginFolder(activity);

		UnityAndroidPlugin.programChange(2, 1, 5);
		List<String> calls = takeCalls();
		// fontOf keeps the handle of the 1-5 font so its later FontFree line can be matched.
		String replaced = fontOf(calls);
		assertTrue(calls.toString(), calls.contains("BASS_MIDI_FontInit(" + folder + "instrument-1-5.sf2, 0) -> " + replaced));
		assertEquals(melodic(2, 1, 5), events(calls));
		// Channel 0 still plays the font that channel 2 had, so it is kept.
		assertTrue(calls.stream().noneMatch(call -> call.startsWith("BASS_MIDI_FontFree")));

		// No soundfont anywhere: nothing is sent and the channel keeps bank 1.
		UnityAndroidPlugin.programChange(2, 3, 7);
		assertEquals(List.of(), events(takeCalls()));

		// The two-argument programChange keeps the channel's bank, 1, so program 6 loads
		// instrument-1-6.sf2, and this time the replaced 1-5 font is freed.
		UnityAndroidPlugin.programChange(2, 6);
		calls = takeCalls();
		assertTrue(calls.contains("BASS_MIDI_FontInit(" + folder + "instrument-1-6.sf2, 0) -> " + fontOf(calls)));
		assertTrue(calls.contains("BASS_MIDI_FontFree(" + replaced + ") -> true"));
		assertEquals(melodic(2, 1, 6), events(calls));

		// The current patch again: no new font, the same events.
		UnityAndroidPlugin.programChange(2, 1, 6);
		calls = takeCalls();
		assertTrue(calls.stream().noneMatch(call -> call.startsWith("BASS_MIDI_FontInit")));
		assertEquals(melodic(2, 1, 6), events(calls));
	}

	/** The handle of the font loaded among the calls, or "none". */
	private static String fontOf(List<String> calls) {
		// The handle is the last word of a FontInit line. A failed load, which returns 0, is
		// skipped; without a loaded font the result is "none", which makes the contains checks
		// fail.
		return calls.stream().filter(call -> call.startsWith("BASS_MIDI_FontInit"))
				.map(call -> call.substring(call.lastIndexOf(' ') + 1)).filter(handle -> !handle.equals("0"))
				.findFirst().orElse("none");
	}

	@Test
	public void systemResetAndAllNotesOff() {
		open();
		UnityAndroidPlugin.systemReset();
		assertEquals(List.of(event(0, BASSMIDI.MIDI_EVENT_SYSTEM, BASSMIDI.MIDI_SYSTEM_DEFAULT)), events(takeCalls()));

		UnityAndroidPlugin.allNotesOff();
		List<String> expected = new ArrayList<>();
		// NOTESOFF goes to all ten channels before any SOUNDOFF, so the order of the two loops
		// matters.
		for (int channel = 0; channel < 10; channel++)
			expected.add(event(channel, BASSMIDI.MIDI_EVENT_NOTESOFF, 0));
		for (int channel = 0; channel < 10; channel++)
			expected.add(event(channel, BASSMIDI.MIDI_EVENT_SOUNDOFF, 0));
		assertEquals(expected, events(takeCalls()));
	}

	@Test
	public void effectsAreAddedSetAndRemoved() {
		open();
		checkEffect(UnityAndroidPlugin::setFxDistortionState,
				() -> UnityAndroidPlugin.setFxDistortionParams(-18, 15, 2400, 2400, 8000), BASS.BASS_FX_DX8_DISTORTION,
				"BASS_DX8_DISTORTION{fGain=-18.0, fEdge=15.0, fPostEQCenterFrequency=2400.0, fPostEQBandwidth=2400.0, fPreLowpassCutoff=8000.0}");
		checkEffect(UnityAndroidPlugin::setFxReverbState,
				() -> UnityAndroidPlugin.setFxReverbParams(0, -10, 1000, 0.001f), BASS.BASS_FX_DX8_REVERB,
				"BASS_DX8_REVERB{fInGain=0.0, fReverbMix=-10.0, fReverbTime=1000.0, fHighFreqRTRatio=0.001}");
		checkEffect(UnityAndroidPlugin::setFxEchoState,
				() -> UnityAndroidPlugin.setFxEchoParams(50, 40, 300, 500, true), BASS.BASS_FX_DX8_ECHO,
				"BASS_DX8_ECHO{fWetDryMix=50.0, fFeedback=40.0, fLeftDelay=300.0, fRightDelay=500.0, lPanDelay=true}");
		checkEffect(UnityAndroidPlugin::setFxEQState,
				() -> UnityAndroidPlugin.setFxEQParams(3, 50, 1000), BASS.BASS_FX_DX8_PARAMEQ,
				"BASS_DX8_PARAMEQ{fCenter=1000.0, fBandwidth=50.0, fGain=3.0}");
	}

	/** Parameters are dropped while the effect is off, and reach BASS while it is on. */
	private static void checkEffect(Consumer<Boolean> state, Runnable params, int type, String expected) {
		// While the effect is off, setting parameters must make no BASS call at all, not even a
		// failing one.
		params.run();
		assertEquals(List.of(), takeCalls());

		state.accept(true);
		List<String> calls = takeCalls();
		assertEquals(1, calls.size());
		// Group 1 is the stream handle and group 2 the new effect handle. Both are reused to match
		// the parameter and removal lines.
		Matcher added = Pattern.compile("BASS_ChannelSetFX\\((\\d+), " + type + ", 0\\) -> ([1-9]\\d*)").matcher(calls.get(0));
		assertTrue(calls.get(0), added.matches());
		params.run();
		assertEquals(List.of("BASS_FXSetParameters(" + added.group(2) + ", " + expected + ") -> true"), takeCalls());

		state.accept(false);
		assertEquals(List.of("BASS_ChannelRemoveFX(" + added.group(1) + ", " + added.group(2) + ") -> true"), takeCalls());
		params.run();
		assertEquals(List.of(), takeCalls());
	}

	@Test
	public void freeingClosesBassAndTheNextCallReopensIt() {
		open();
		UnityAndroidPlugin.freeAllMidiPlayer();
		// Freeing makes exactly one call, so no stream or font is freed one by one before
		// BASS_Free.
		assertEquals(List.of("BASS_Free() -> true"), takeCalls());

		UnityAndroidPlugin.playNote(0, 60, 100);
		List<String> calls = takeCalls();
		assertTrue(called(calls, "BASS_Init\\(.*\\) -> true"));
		assertTrue(called(calls, "BASS_MIDI_StreamCreate\\(.*\\) -> [1-9]\\d*"));
		// After reopening, only event 61 precedes the note; no patch events are sent again.
		assertEquals(List.of(event(0, 61, 4), event(0, BASSMIDI.MIDI_EVENT_NOTE, BASS.Utils.MAKEWORD(60, 100))), events(calls));
	}

	@Test
	public void nothingHappensBeforeInit() {
		// Before any initMidiPlayer in this test, none of these calls may reach BASS, not even to
		// fail.
		UnityAndroidPlugin.playNote(0, 60, 100);
		UnityAndroidPlugin.programChange(0, 0, 1);
		UnityAndroidPlugin.setFxReverbState(true);

		assertEquals(List.of(), takeCalls());
	}
}
