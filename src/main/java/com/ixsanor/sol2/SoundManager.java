package com.ixsanor.sol2;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * Process-wide singleton. The pool and map are static, so unload resets them for every caller.
 */
public class SoundManager {
    
	// Sound effect playback priorities
	public static final int STANDARD_PRIORITY = 5;
	public static final int LOW_PRIORITY = 1;

	// Background music volume
	public static final float BACKGROUND_MUSIC_VOLUME = 0.5f;  
	
	// Different sound effects for actions the player can take
	public static final int SFX_CARD_PLACED = 1;
	public static final int SFX_BAD_MOVE = 2;
	public static final int SFX_FOUNDATION = 3;
	public static final int SFX_WIN = 4;
    public static final int SFX_BUTTON = 5;
    public static final int SFX_NAVIGATE = 6;
    public static final int SFX_POPUP = 7;
    
    /**
     * Maximum number of sounds playing at once. When a fifth starts, SoundPool stops a stream of
     * lower priority.
     */
    public static final int MAX_SOUNDS = 4; 

    // SoundPool is used for sound effects
    private static SoundPool soundPool;
    // HashMap stores the sounds in the SoundPool
    private static HashMap<Integer, Integer> soundPoolMap;

    // Singleton class
    private static SoundManager instance;

    /**
     * Synchronized so concurrent first calls cannot each build a pool. The context is used only on
     * the first call.
     */
    public static synchronized SoundManager getInstance(Context context) {
        if (instance == null) {
            instance = new SoundManager(context);
        }
        return instance;
    }

    // Constructor (initialize the sound storage spaces)
    @SuppressWarnings("deprecation")
	private SoundManager(Context context) {
        // Uses the deprecated constructor, hence the suppression.
        soundPool = new SoundPool(MAX_SOUNDS, AudioManager.STREAM_MUSIC, 0);
        soundPoolMap = new HashMap<Integer, Integer>();

        // The map holds SFX constant to SoundPool sample ID. Loading is asynchronous, so a sound
        // played before its load finishes may not sound.
        soundPoolMap.put(SFX_CARD_PLACED, soundPool.load(context, R.raw.cardplaced, 1));
        soundPoolMap.put(SFX_BAD_MOVE, soundPool.load(context, R.raw.badmove, 1));
        soundPoolMap.put(SFX_FOUNDATION, soundPool.load(context, R.raw.acepileding, 1));
        soundPoolMap.put(SFX_WIN, soundPool.load(context, R.raw.win, 1));
        soundPoolMap.put(SFX_BUTTON, soundPool.load(context, R.raw.buttonpress, 1));
        soundPoolMap.put(SFX_NAVIGATE, soundPool.load(context, R.raw.navigate, 1));
        soundPoolMap.put(SFX_POPUP, soundPool.load(context, R.raw.popup, 1));
    }

    // Background music is not played; does nothing
    public void startMusic(SettingsInfo settings) {
        return;
    }

    // Background music is not played; does nothing
    public void stopMusic(SettingsInfo settings) {
    	return;
    }

    // Play a sound from the SoundPool
    public void playSound(int sound, Context context, SettingsInfo settings) {
    	// A call with no settings or context plays nothing.
    	if (settings == null || context == null){
    		return;
    	}
    	
    	if (settings.playSfx && soundPool != null && soundPoolMap != null){
	    	// Query the system's audio manager
	     	AudioManager mgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	
	    	// Determine the volume based on the system's volume
	     	float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
	     	float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	     	// Matches the system music volume, e.g. 6 of 15 gives 0.4.
	     	float volume = streamVolumeCurrent / streamVolumeMax;

	     	// Play the sound: sound id, left/right volume, priority, loop, rate
	     	soundPool.play(soundPoolMap.get(sound), volume, volume, STANDARD_PRIORITY, 0, 1f);
    	}
    }

    // Release the SoundPool's resources from memory
    public void unload() {
    	if (soundPool != null){
	        soundPool.release();
    	}
    	soundPool = null;
    	
    	if (soundPoolMap != null){
    		soundPoolMap.clear();
    	}
    	soundPoolMap = null;
    	
        // The next getInstance builds a fresh pool. Until then, playSound does nothing because the
        // pool is null.
        instance = null;
    }
}
