/*
 * Plays looping background music through MediaPlayer and short effects through a SoundPool, gated
 * by audio focus and by whether the game is in the foreground. resume requests focus and starts
 * the wanted track; pause and focus loss silence both; close releases both players, and resume and
 * focus changes then return early. track switches music with a 650 ms fade between the current and
 * previous players, saving each track's position when its player is released so it resumes where
 * it stopped. applyMix combines the saved music volume, a narration duck and the fade fraction.
 */
package ru.dalvora.fogthread;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;

import java.io.IOException;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class GameAudio {
    enum Track { GARDEN, CITY, DUEL }
    enum Sound { STEP, STEP_CITY, COIN, KEY, CHEST, HIT, HEAVY, BLOCK, MAGIC, WIN, LOSS, GUARD, HEAL, MANA, MATCH }

    /**
     * stepPhase & 3 cycles these pitches 0, 1, 2, 3 and stays in range even after the counter
     * overflows.
     */
    private static final float[] STEP_RATES = {0.97F, 1.05F, 0.93F, 1.02F};
    private final Context context;
    private final SharedPreferences preferences;
    private final AudioManager manager;
    private final SoundPool pool;
    private final EnumMap<Sound, Integer> ids = new EnumMap<>(Sound.class);
    private final EnumMap<Track, Integer> positions = new EnumMap<>(Track.class);
    /**
     * Sample ids whose load finished with status 0; play skips other ids, so an effect is silent
     * until it has loaded.
     */
    private final Set<Integer> loaded = new HashSet<>();
    private final AudioManager.OnAudioFocusChangeListener focus = this::focusChanged;
    private final AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build();
    private MediaPlayer current, previous;
    /**
     * desired is what should play; playing is what current holds; previousTrack belongs to the
     * fading-out player.
     */
    private Track desired = Track.GARDEN, playing, previousTrack;
    private ValueAnimator transition;
    /**
     * Fade fraction: current plays at base * mix and previous at base * (1 - mix).
     */
    private float mix = 1F;
    private boolean audible, narrating, foreground, closed;
    private int stepPhase;

    GameAudio(Context context, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences;
        manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // At most five effects sound at once.
        pool = new SoundPool.Builder().setMaxStreams(5).setAudioAttributes(attributes).build();
        pool.setOnLoadCompleteListener((loadedPool, id, status) -> {
            if (status == 0 && !closed) loaded.add(id);
        });
        for (Sound effect : Sound.values()) {
            // STEP_CITY loads from audio/step_city.wav; an effect whose asset fails to open gets
            // no id, so play ignores it.
            try (AssetFileDescriptor asset = context.getAssets().openFd(file(effect.name(), ".wav"))) {
                ids.put(effect, pool.load(asset, 1));
            } catch (IOException ignored) { /* Missing effects are skipped */ }
        }
    }

    private static String file(String name, String extension) {
        return "audio/" + name.toLowerCase(Locale.ROOT) + extension;
    }

    void resume() {
        if (closed) return;
        foreground = true;
        // Sound counts as audible only when focus is granted; a null AudioManager keeps everything
        // silent.
        audible = manager != null && manager.requestAudioFocus(focus,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if (audible) {
            pool.autoResume();
            switchTrack(false);
        }
    }

    private void focusChanged(int change) {
        if (closed || !foreground) return;
        // Any change other than AUDIOFOCUS_GAIN, including transient and duck losses, silences
        // both players.
        audible = change == AudioManager.AUDIOFOCUS_GAIN;
        if (audible) {
            pool.autoResume();
            switchTrack(false);
        } else {
            silence();
        }
    }

    void pause() {
        audible = false;
        foreground = false;
        silence();
        if (manager != null) manager.abandonAudioFocus(focus);
    }

    private void silence() {
        // Ends any fade first, releasing the outgoing player and saving its position.
        finishTransition();
        if (current != null && current.isPlaying()) current.pause();
        pool.autoPause();
    }

    void close() {
        // pause runs before closed is set, so silence still stops playback.
        pause();
        closed = true;
        if (current != null) current.release();
        current = null;
        pool.release();
    }

    void track(Track track) {
        desired = track;
        // While paused or without focus this only records the track; resume starts it later
        // without a fade.
        if (foreground && audible) switchTrack(true);
    }

    void play(Sound sound) { play(sound, 1F, 1F); }

    void step(boolean city, float weight) {
        float pitch = STEP_RATES[stepPhase++ & 3];
        // Loudness runs from 0.45 at weight 0 to 1.0 at weight 1.
        play(city ? Sound.STEP_CITY : Sound.STEP, 0.45F + weight * 0.55F, pitch);
    }

    private void play(Sound sound, float loudness, float rate) {
        Integer id = ids.get(sound);
        if (!foreground || !audible || id == null || !loaded.contains(id)) return;
        // Effect volume 70 with loudness 0.5 gives gain 0.35; a gain of 0 skips playback.
        float gain = volume(false) / 100F * loudness;
        if (gain > 0F) pool.play(id, gain, gain, 1, 0, rate);
    }

    int volume(boolean music) {
        // Volumes are 0 to 100 and default to 35 for music and 70 for effects.
        return preferences.getInt(music ? "music_volume" : "effect_volume", music ? 35 : 70);
    }

    void volume(boolean music, int value) {
        preferences.edit().putInt(music ? "music_volume" : "effect_volume", value).apply();
        applyMix();
    }

    void narrating(boolean active) {
        narrating = active;
        applyMix();
    }

    private void switchTrack(boolean animated) {
        // The track is already loaded, so it only restarts if paused and keeps its position.
        if (current != null && playing == desired) {
            if (!current.isPlaying()) current.start();
            return;
        }
        // Settling any running fade first means at most two players exist at a time.
        finishTransition();
        MediaPlayer next = new MediaPlayer();
        try (AssetFileDescriptor asset = context.getAssets().openFd(file(desired.name(), ".ogg"))) {
            next.setAudioAttributes(attributes);
            next.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            next.setLooping(true);
            next.prepare();
            // Resumes from the position saved when this track's player was last released; on API
            // 26 and later SEEK_CLOSEST seeks to that exact time.
            int position = positions.getOrDefault(desired, 0);
            if (position > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    next.seekTo(position, MediaPlayer.SEEK_CLOSEST);
                } else {
                    next.seekTo(position);
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // On failure the new player is discarded and the old one keeps playing.
            next.release();
            return;
        }
        previous = current;
        previousTrack = playing;
        current = next;
        playing = desired;
        // Fades only when animated and a player was already running; otherwise the new track
        // starts at full volume.
        mix = animated && previous != null ? 0F : 1F;
        applyMix();
        current.start();
        if (mix == 1F) {
            // With no fade, any previous player is released immediately.
            finishTransition();
            return;
        }
        transition = ValueAnimator.ofFloat(0F, 1F);
        transition.setDuration(650);
        transition.addUpdateListener(value -> {
            mix = (float) value.getAnimatedValue();
            applyMix();
            // The previous player is released once the fade reaches 1.
            if (mix >= 1F) releasePrevious();
        });
        transition.start();
    }

    private void applyMix() {
        // Narration ducks music to 24%: music 35 gives 0.35 * 0.24 = 0.084.
        float base = volume(true) / 100F * (narrating ? 0.24F : 1F);
        if (current != null) current.setVolume(base * mix, base * mix);
        if (previous != null) previous.setVolume(base * (1F - mix), base * (1F - mix));
    }

    private void finishTransition() {
        if (transition != null) {
            transition.cancel();
            transition = null;
        }
        releasePrevious();
        mix = 1F;
        applyMix();
    }

    private void releasePrevious() {
        if (previous == null) return;
        // Saves where the outgoing track stopped so switchTrack can seek back to it.
        positions.put(previousTrack, previous.getCurrentPosition());
        previous.release();
        previous = null;
        previousTrack = null;
    }
}
