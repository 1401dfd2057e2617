package com.kakao.adfit.video;

/**
 * Hears what a VideoPlayerView's player does.
 */
public interface VideoPlaybackListener {

    void updatePlayState(int playerState);

    /**
     * duration may be 0 or less, so listeners must check it before dividing by it.
     */
    void updateTime(int duration, int position);

    void updateSoundState(boolean isMuted);
}
