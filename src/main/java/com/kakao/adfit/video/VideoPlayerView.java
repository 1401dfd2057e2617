/*
 * Holds one TextureMediaPlayerView at a time and turns its callbacks into a numeric player state
 * that it sends to every registered VideoPlaybackListener. The values set here are -1 after a new
 * player or a reset, 0 once a data source is set, 1 when prepared, 2 playing, 3 paused, 4 playing
 * again after a pause, 6 stopped, 7 completed and 100 released. While the state is 1, 2 or 4, a
 * main-thread handler reads position and duration and sends them to the listeners, repeating every
 * 100 ms in states 2 and 4. createPlayer() swaps in a fresh player and keeps the listeners and the
 * audio focus setting.
 */
package com.kakao.adfit.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.kakao.adfit.util.Logger;

import java.util.ArrayList;

/**
 * 미디어 플레이어를 담고, 재생 상태를 VideoPlaybackListener 로 알려주는 뷰.
 */
public class VideoPlayerView extends FrameLayout implements
        MediaPlayerWrapper.PlayListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener {

    /**
     * Replaced by createPlayer(). It is package-visible, so VideoAdView uses it directly.
     */
    TextureMediaPlayerView player;
    private int playerState = -1;
    /**
     * Kept in the order added, with each listener at most once (see addListener).
     */
    private final ArrayList<VideoPlaybackListener> listeners = new ArrayList<VideoPlaybackListener>();

    private final Handler progressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread; each message gives every listener one time update.
            int currentPosition = player.getCurrentPosition();
            int durationMs = player.getDuration();

            // Notification to listeners
            for (VideoPlaybackListener listener : listeners) {
                listener.updateTime(durationMs, currentPosition);
            }

            // Only states 2 and 4 queue the next update, 100 ms later, so state 1 gives a single
            // update. Moving to any other state removes the queued message in setPlayerState,
            // which ends the loop.
            if (playerState == 2 || playerState == 4) {
                sendEmptyMessageDelayed(0, 100);
            }
        }
    };
    private boolean audioFocusPolicyEnabled = false;

    public VideoPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createPlayer();
    }

    private void setPlayerState(int state) {
        Logger.log("Player state is changed: " + playerState + " -> " + state);
        playerState = state;
        // 준비(1), 재생(2), 재개(4) 상태에서만 progress 갱신을 진행함.
        if (state == 1 || state == 2 || state == 4) {
            // Checking for a queued message keeps the updates to a single loop when the state
            // moves among 1, 2 and 4.
            if (!progressHandler.hasMessages(0)) {
                progressHandler.sendEmptyMessage(0);
            }
        } else {
            progressHandler.removeMessages(0);
        }

        // Notification to listeners
        for (VideoPlaybackListener listener : listeners) {
            listener.updatePlayState(state);
        }
    }

    @Override
    public void onPlaybackStopped() {
        setKeepScreenOn(false);
        setPlayerState(6);
    }

    /**
     * VideoState에 대한 리스너를 추가(Add) 합니다.
     *
     * @param listener 콜백 받을 리스너
     */
    public void addListener(VideoPlaybackListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void onPlaybackStarted() {
        // The screen stays on only while playing; stop, pause, completion and release each turn it
        // off.
        setKeepScreenOn(true);
        // 일시정지(3) 후 다시 시작되면 재개(4), 아니면 재생(2)
        setPlayerState((playerState == 3) ? 4 : 2);
    }

    public void seekTo(int msec) {
        player.seekTo(msec);
    }

    /**
     * VideoState에 대한 리스너를 삭제(Remove) 합니다.
     *
     * @param listener 콜백 받을 리스너
     */
    public void removeListener(VideoPlaybackListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void notifyMuteChanged(boolean isMuted) {
        for (VideoPlaybackListener listener : listeners) {
            listener.updateSoundState(isMuted);
        }
    }

    @Override
    public void onPlaybackPaused() {
        setKeepScreenOn(false);
        setPlayerState(3);
    }

    @Override
    public void onRepeatChanged(boolean isRepeat) {
    }

    @Override
    public void onPlaybackCompleted() {
        setKeepScreenOn(false);
        setPlayerState(7);
    }

    /**
     * 오디오 포커스 정책 사용 여부를 설정합니다. 기본값은 false 임.
     */
    public void setAudioFocusPolicyEnabled(boolean enabled) {
        audioFocusPolicyEnabled = enabled;
        // The value is also stored, so createPlayer() can apply it to any player it creates later.
        player.setAudioFocusPolicyEnabled(enabled);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Playback 제어 Section
    ///////////////////////////////////////////////////////////////////////////

    public boolean canPause() {
        return (player.isPlaying());
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public boolean isPrepared() {
        return player.isPrepared();
    }

    public boolean isBuffering() {
        return player.isSeeking();
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public int getDuration() {
        return player.getDuration();
    }

    public int getPlayerState() {
        return playerState;
    }

    public void stop() {
        player.stop();
    }

    public void pause() {
        player.pause();
    }

    public void resume() {
        // Starts a prepared, paused or completed player; a playing one is left as it is.
        if (!player.isPlaying()) {
            player.start();
        }
    }

    public void prepareIfIdle() {
        // prepareAsync runs only when the wrapper is INITIALIZED, for example after setDataSource.
        // In any other wrapper state the call does nothing.
        if (player.getState() == MediaPlayerWrapper.PlayerState.INITIALIZED) {
            player.prepareAsync();
        }
    }

    /**
     * 더이상 Player 객체가 필요 없다면 아래 메쏘드를 호출하면 됨.
     */
    public void release() {
        setKeepScreenOn(false);
        // State 100 is set directly, so listeners are not told; a queued progress update is
        // dropped, as it would read the released player.
        playerState = 100;
        progressHandler.removeMessages(0);
        player.release();
    }

    public void createPlayer() {
        // The old player is unhooked from this view's callbacks before it is released and removed,
        // so its callbacks no longer reach this view.
        if (player != null) {
            player.setVisibility(View.GONE);
            player.setOnPlayListener(null);
            player.setOnPreparedListener(null);
            player.setOnSeekCompleteListener(null);
            player.release();
            removeView(player);
        }

        player = new TextureMediaPlayerView(getContext());
        player.setOnPlayListener(this);
        player.setOnPreparedListener(this);
        player.setOnSeekCompleteListener(this);
        // Carries the current audio focus setting over to the new player.
        player.setAudioFocusPolicyEnabled(audioFocusPolicyEnabled);
        // Index 0 puts the player under every other child, such as VideoAdView's thumbnail and
        // panel.
        addView(player, 0);
        // Listeners are told -1 for the new player; when this runs from the constructor, the list
        // is still empty.
        setPlayerState(-1);
    }

    public void stopPlayback() {
        player.stop();
    }

    // OnPrepareListener
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Runs after TextureMediaPlayerView has cleared the wrapper's preparing flag.
        setPlayerState(1);
    }

    // OnSeekCompleteListener
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // no impl
    }

    public void setDataSource(final String videoUrl) {
        Logger.log("setDataSource : " + videoUrl);
        // A player that is not idle is reset first, and listeners are told -1 before the new
        // source is set.
        if (player.getState() != MediaPlayerWrapper.PlayerState.IDLE) {
            player.reset();
            setPlayerState(-1);
        }

        player.setDataSource(videoUrl);

        // State 0 is sent only when the wrapper accepted the source and reached INITIALIZED.
        // Otherwise the state stays as it was, for example -1 after a reset.
        if (player.getState() == MediaPlayerWrapper.PlayerState.INITIALIZED) {
            setPlayerState(0);
        }
    }
}
