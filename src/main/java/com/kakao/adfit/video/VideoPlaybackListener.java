package com.kakao.adfit.video;

/**
 * Hears what a VideoPlayerView's player does.
 */
public interface VideoPlaybackListener {

    void updatePlayState(int playerState);

    void updateTime(int duration, int remain);

    void updateSoundState(boolean isMuted);
}
