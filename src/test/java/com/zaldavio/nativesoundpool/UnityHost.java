package com.zaldavio.nativesoundpool;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The start: does Unity's part and no more. Under Robolectric it sets up an activity and runs the
 * file named by -Dcalls, one call a line, "CLASS METHOD ARGS...": the public static method of that
 * name taking as many words, called as Unity's AndroidJavaClass.CallStatic does, with the activity
 * wherever it takes a Context or an Activity. Each call is printed with what it returned, and Log
 * output goes to standard out. Run: mvn -q test -Dtest=UnityHost -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			// Splits on whitespace; lines with fewer than two words, blank ones included, are
			// skipped.
			String[] words = line.trim().split("\\s+");
			if (words.length < 2)
				continue;
			String[] args = Arrays.copyOfRange(words, 2, words.length);
			Method method = find(Class.forName(words[0]), words[1], args.length);
			Class<?>[] types = method.getParameterTypes();
			Object[] values = new Object[types.length];
			for (int i = 0, word = 0; i < types.length; i++)
				values[i] = Context.class.isAssignableFrom(types[i]) ? activity : parse(types[i], args[word++]);
			Object result = method.invoke(null, values);
			System.out.println("> " + line.trim() + " -> " + (method.getReturnType() == void.class ? "void" : result));
		}
	}

	private static Method find(Class<?> type, String name, int words) {
		// getMethods lists only public methods, inherited ones too, in no set order, so among
		// overloads with the same word count any one may be picked.
		for (Method method : type.getMethods()) {
			long taken = Arrays.stream(method.getParameterTypes())
					.filter(parameter -> !Context.class.isAssignableFrom(parameter)).count();
			if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers()) && taken == words)
				return method;
		}
		throw new IllegalArgumentException("no public static " + type.getName() + "." + name + " taking " + words + " words");
	}

	private static Object parse(Class<?> type, String word) {
		// Only these five types parse. A bad number throws and ends the run, and any boolean word
		// but "true" gives false.
		if (type == int.class)
			return Integer.parseInt(word);
		if (type == long.class)
			return Long.parseLong(word);
		if (type == float.class)
			return Float.parseFloat(word);
		if (type == boolean.class)
			return Boolean.parseBoolean(word);
		if (type == String.class)
			return word;
		throw new IllegalArgumentException("can't pass a word as " + type.getName());
	}
}
