/*
 * Wraps one MediaPlayer and mirrors its lifecycle in the state field. Prepare, start, pause, stop
 * and seek check that field and return without touching the player when the state doesn't fit. The
 * wrapper is the player's own prepared, seek, completion and error listener. It forwards prepared
 * and seek-complete callbacks to optional outside listeners and reports playback changes to one
 * PlayListener. A start() before preparation sets startOnPrepared and prepares asynchronously, and
 * onPrepared calls start() again. While the policy is enabled, audio focus is requested when
 * unmuted playback starts. It is abandoned on pause, stop, completion, error, mute and release.
 */
package com.kakao.adfit.video;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Surface;

import com.kakao.adfit.util.Logger;

/**
 * android.media.MediaPlayer with its state, a mute flag, seek and prepare flags, and audio focus
 * while it plays with sound, when the policy is enabled. The PlayListener hears when playback
 * starts, pauses, stops (when told to or on an error) and completes, and when the sound or the
 * repeat changes.
 */
public class MediaPlayerWrapper implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    public enum PlayerState {
        IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETED, ERROR,
        END
    }

    public interface PlayListener {
        void onPlaybackStarted();

        void onPlaybackPaused();

        void onPlaybackStopped();

        void onPlaybackCompleted();

        void notifyMuteChanged(boolean isMuted);

        void onRepeatChanged(boolean isRepeat);
    }

    private final MediaPlayer player = new MediaPlayer();
    private final AudioManager audioManager;
    private PlayerState state = PlayerState.IDLE;
    private PlayListener playListener;
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnSeekCompleteListener seekCompleteListener;
    private boolean muted = false;
    /**
     * Set by seekTo, and cleared by onSeekComplete or by the first frame drawn after the seek.
     */
    private boolean seeking = false;
    /**
     * Blocks a second prepareAsync while one is pending. onError and reset clear it, and so can
     * setPreparing.
     */
    private boolean preparing = false;
    /**
     * Set when start() arrives before the player is ready, so that onPrepared starts playback.
     */
    private boolean startOnPrepared = false;
    private boolean audioFocusPolicyEnabled = false;

    public MediaPlayerWrapper(Context context) {
        // getSystemService may return null, so both focus methods check audioManager first.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        player.setOnPreparedListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    /**
     * These are the states in which the platform player has been prepared. Stop, seek, position
     * and duration all need one of them.
     */
    public boolean isPrepared() {
        return state == PlayerState.PREPARED || state == PlayerState.STARTED
                || state == PlayerState.PAUSED || state == PlayerState.PLAYBACK_COMPLETED;
    }

    /**
     * Unlike the other calls, this one does not check the state. A failure, such as a bad URL or a
     * player that is not idle, leaves the wrapper in ERROR.
     */
    public void setDataSource(String url) {
        try {
            player.setDataSource(url);
            state = PlayerState.INITIALIZED;
        } catch (Exception e) {
            Logger.error("Failed to set data source: " + url, e);
            state = PlayerState.ERROR;
        }
    }

    public void prepareAsync() {
        if ((state != PlayerState.INITIALIZED && state != PlayerState.STOPPED) || preparing) {
            return;
        }
        preparing = true;
        state = PlayerState.PREPARING;
        // Returns at once; onPrepared or onError follows through the player's callbacks.
        player.prepareAsync();
    }

    /**
     * Prepares an initialized or stopped player at once; onPrepared follows.
     */
    public void prepare() {
        if (state != PlayerState.INITIALIZED && state != PlayerState.STOPPED) {
            return;
        }
        try {
            // This call blocks the calling thread until the player is prepared or fails.
            player.prepare();
            state = PlayerState.PREPARED;
        } catch (Exception e) {
            Logger.error("Failed to prepare player", e);
            state = PlayerState.ERROR;
        }
    }

    public void setPreparing(boolean preparing) {
        this.preparing = preparing;
    }

    /**
     * Starts a prepared, paused or completed player. One that has its source but is not prepared,
     * or is stopped, is prepared first and starts once it is ready.
     */
    public void start() {
        if (isPrepared() && state != PlayerState.STARTED) {
            startOnPrepared = false;
            player.start();
            state = PlayerState.STARTED;
            requestAudioFocus();
            if (playListener != null) {
                playListener.onPlaybackStarted();
            }
        } else if (state == PlayerState.INITIALIZED || state == PlayerState.PREPARING
                || state == PlayerState.STOPPED) {
            startOnPrepared = true;
            prepareAsync();
        }
    }

    public void pause() {
        // Only a playing player pauses; in any other state the call is ignored and no listener
        // hears of it.
        if (state != PlayerState.STARTED) {
            return;
        }
        player.pause();
        state = PlayerState.PAUSED;
        abandonAudioFocus();
        if (playListener != null) {
            playListener.onPlaybackPaused();
        }
    }

    public void stop() {
        // A player that was never prepared, or has already stopped or failed, is left as it is.
        if (!isPrepared()) {
            return;
        }
        player.stop();
        // A stopped player must be prepared again before it can play; start() does that through
        // prepareAsync.
        state = PlayerState.STOPPED;
        abandonAudioFocus();
        if (playListener != null) {
            playListener.onPlaybackStopped();
        }
    }

    public void seekTo(int milliSeconds) {
        if (isPrepared()) {
            seeking = true;
            player.seekTo(milliSeconds);
        }
    }

    /**
     * Back to IDLE with the preparing, seeking and startOnPrepared flags cleared; muted is kept.
     * setDataSource must come next before prepare or start does anything.
     */
    public void reset() {
        player.reset();
        state = PlayerState.IDLE;
        preparing = false;
        seeking = false;
        startOnPrepared = false;
    }

    /**
     * END fails every state check, so later start, pause, stop and seek calls do nothing.
     */
    public void release() {
        abandonAudioFocus();
        player.release();
        state = PlayerState.END;
    }

    public void setMuted(boolean muted) {
        if (this.muted == muted) {
            return;
        }
        this.muted = muted;
        // Muting sets both channel volumes to 0 rather than pausing, so playback goes on silently.
        float volume = muted ? 0f : 1f;
        player.setVolume(volume, volume);
        // Unmuting asks for focus only while playing; a paused player asks when it next starts.
        if (muted) {
            abandonAudioFocus();
        } else if (state == PlayerState.STARTED) {
            requestAudioFocus();
        }
        if (playListener != null) {
            playListener.notifyMuteChanged(muted);
        }
    }

    /**
     * Unlike setMuted, this tells the listener on every call, even when the value is unchanged.
     */
    public void setLooping(boolean looping) {
        player.setLooping(looping);
        if (playListener != null) {
            playListener.onRepeatChanged(looping);
        }
    }

    /**
     * A frame drawn after a seek shows that the seek has landed.
     */
    public void onFrameUpdated() {
        seeking = false;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isLooping() {
        return player.isLooping();
    }

    public boolean isPlaying() {
        return state == PlayerState.STARTED;
    }

    public boolean isStopped() {
        return state == PlayerState.STOPPED;
    }

    public boolean isSeeking() {
        return seeking;
    }

    /**
     * Before preparation, or after stop or an error, these return 0 rather than ask the player.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : 0;
    }

    public PlayerState getState() {
        return state;
    }

    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    public void setAudioFocusPolicyEnabled(boolean enabled) {
        audioFocusPolicyEnabled = enabled;
    }

    public void setOnPlayListener(PlayListener listener) {
        playListener = listener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    @SuppressWarnings("deprecation")
    private void requestAudioFocus() {
        // AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK lets other apps keep playing at a lower volume.
        if (audioFocusPolicyEnabled && !muted && audioManager != null) {
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }
    }

    @SuppressWarnings("deprecation")
    private void abandonAudioFocus() {
        if (audioFocusPolicyEnabled && audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
    }

    /**
     * Only a permanent loss pauses; transient losses leave playback running.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Another app took the sound.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            pause();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The outside listener runs first, while the state is PREPARED and playback has not begun.
        state = PlayerState.PREPARED;
        if (preparedListener != null) {
            preparedListener.onPrepared(mp);
        }
        // start() clears startOnPrepared itself, so this automatic start happens once per prepare.
        if (startOnPrepared) {
            start();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        seeking = false;
        if (seekCompleteListener != null) {
            seekCompleteListener.onSeekComplete(mp);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // PLAYBACK_COMPLETED still counts as prepared, so start() can play the video again.
        state = PlayerState.PLAYBACK_COMPLETED;
        abandonAudioFocus();
        if (playListener != null) {
            playListener.onPlaybackCompleted();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.log("Player error: " + what + ", " + extra);
        // ERROR is neither INITIALIZED nor STOPPED, so the player can't be prepared again until
        // reset() and a new setDataSource.
        state = PlayerState.ERROR;
        preparing = false;
        abandonAudioFocus();
        if (playListener != null) {
            // The PlayListener hears an error as a stop, through the same call that stop() makes.
            playListener.onPlaybackStopped();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }
}
