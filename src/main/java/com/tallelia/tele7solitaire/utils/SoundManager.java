package com.tallelia.tele7solitaire.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.tallelia.tele7solitaire.options.Options;

import java.util.EnumMap;
import java.util.Locale;

/**
 * The short game sounds (res/raw/<GameSound in lower case>), played only while the sound option is
 * on, and one looping music track at a time.
 */
public class SoundManager {

    public enum GameSound {
        HEAP, STOCKED, RELOAD, UNDO, FLIP, JUMP
    }

    private SoundPool soundPool;
    private final EnumMap<GameSound, Integer> soundIds = new EnumMap<>(GameSound.class);
    private MediaPlayer music;

    public void loadSounds(Context ctx) {
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        for (GameSound sound : GameSound.values()) {
            int res = Tools.getResId(ctx, sound.name().toLowerCase(Locale.US), "raw");
            soundIds.put(sound, soundPool.load(ctx, res, 1));
        }
    }

    /**
     * May be called from any thread.
     */
    public void playSound(GameSound sound) {
        if (soundPool != null && Options.isSoundEnabled())
            soundPool.play(soundIds.get(sound), 1f, 1f, 1, 0, 1f);
    }

    /**
     * Replaces any running music with res/raw/<rawName>, looping.
     */
    public void startMusic(Context ctx, String rawName) {
        stopMusic();
        music = MediaPlayer.create(ctx.getApplicationContext(), Tools.getResId(ctx, rawName, "raw"));
        if (music != null) {
            music.setLooping(true);
            music.start();
        }
    }

    public void pauseMusic() {
        if (music != null && music.isPlaying())
            music.pause();
    }

    public void resumeMusic() {
        if (music != null && !music.isPlaying())
            music.start();
    }

    public void stopMusic() {
        if (music != null) {
            music.stop();
            music.release();
            music = null;
        }
    }
}
