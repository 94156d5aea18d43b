/*
 * Reads SoundManager's private static soundPool by reflection and wraps it in Robolectric's
 * shadow, so tests can ask which raw resources were played.
 */
package com.ixsanor.sol2;

import java.lang.reflect.Field;

import android.media.SoundPool;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSoundPool;

/** Test helper: what SoundManager's pool has played. */
final class Sounds {
	private Sounds() {}

	static ShadowSoundPool pool() throws Exception {
		// field.get(null) works only because soundPool is static.
		Field field = SoundManager.class.getDeclaredField("soundPool");
		field.setAccessible(true);
		return Shadows.shadowOf((SoundPool)field.get(null));
	}

	static boolean played(int rawId) throws Exception {
		return pool().wasResourcePlayed(rawId);
	}
}
