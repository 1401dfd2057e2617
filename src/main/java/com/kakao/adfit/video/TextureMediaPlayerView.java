/*
 * Shows video from a MediaPlayerWrapper on a centered VideoTextureView inside a black FrameLayout,
 * and passes most playback calls straight to the wrapper. The view listens to its own texture.
 * Each time a SurfaceTexture becomes available or changes size, it wraps the texture in a new
 * Surface and hands that to the player, and it releases the Surface when the texture is destroyed.
 * A start() that comes before a valid Surface exists is remembered and run once the texture
 * becomes available. Prepared and seek-complete callbacks from the player pass through this view,
 * which clears the wrapper's preparing flag before handing them to the single listener the caller
 * set.
 */
package com.kakao.adfit.video;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.kakao.adfit.util.Logger;

public final class TextureMediaPlayerView extends FrameLayout
        implements TextureView.SurfaceTextureListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener {
    private final VideoTextureView textureView;
    private final MediaPlayerWrapper mediaPlayer;
    /**
     * Each callback holds only one listener: a later set replaces the earlier one, and null stops
     * forwarding.
     */
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnSeekCompleteListener seekCompleteListener;

    /**
     * The Surface currently given to the player. It is null before any texture is available, after
     * the texture is destroyed and after release(). This class creates it and releases it before
     * replacing it.
     */
    private Surface surface;
    /**
     * Set when start() finds no valid Surface. It is cleared by the next successful start(), or
     * used and cleared when a texture becomes available.
     */
    private boolean startPending = false;

    public TextureMediaPlayerView(Context context) {
        this(context, null);
    }

    public TextureMediaPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextureMediaPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(Color.BLACK);

        // TextureView를 셋팅 합니다.
        textureView = new VideoTextureView(context, attrs, defStyle);
        // Registering itself as listener means the TextureView drives the Surface life cycle
        // handled below.
        textureView.setSurfaceTextureListener(this);
        // WRAP_CONTENT with CENTER lets the texture view take its own measured size and sit in the
        // middle, with the black background filling any space left around it.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        addView(textureView, layoutParams);

        // 미디어 플레이어를 셋팅 합니다.
        mediaPlayer = new MediaPlayerWrapper(context);
        mediaPlayer.setLooping(false);
        // The prepared and seek callbacks come back to this view first, and it forwards them to
        // the outside listeners.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
    }

    private void attachSurface(SurfaceTexture surfaceTexture) {
        // Releases any previous Surface first, so calling this again on a resize does not leave
        // the old one open.
        releaseSurface();
        surface = new Surface(surfaceTexture);
        mediaPlayer.setSurface(surface);
    }

    private void releaseSurface() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    /**
     * Current position을 조절 합니다.
     *
     * @param milliSeconds 밀리초.
     */
    public void seekTo(int milliSeconds) {
        // The end of the seek is reported later through onSeekComplete below.
        mediaPlayer.seekTo(milliSeconds);
    }

    /**
     * Aspect ratio를 조절 합니다.
     */
    public void setVideoSize(int width, int height) {
        textureView.setAspectRatio(width, height);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Status 값 관련 메써드들
    ///////////////////////////////////////////////////////////////////////////
    public boolean isLooping() {
        return mediaPlayer.isLooping();
    }

    public boolean isMuted() {
        return mediaPlayer.isMuted();
    }

    public boolean isPrepared() {
        return mediaPlayer.isPrepared();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public boolean isStopped() {
        return mediaPlayer.isStopped();
    }

    public boolean isSeeking() {
        return mediaPlayer.isSeeking();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Media 재생 + 생명주기 관련 메써드들
    ///////////////////////////////////////////////////////////////////////////
    public void stop() {
        mediaPlayer.stop();
    }

    public void setMuted(boolean muted) {
        mediaPlayer.setMuted(muted);
    }

    public void pause() {
        mediaPlayer.pause();
    }

    public void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public MediaPlayerWrapper.PlayerState getState() {
        return mediaPlayer.getState();
    }

    public void release() {
        // Releases the player first and then the Surface it was drawing into.
        mediaPlayer.release();
        releaseSurface();
    }

    public void reset() {
        mediaPlayer.reset();
    }

    /**
     * 재생을 시작 합니다. Surface가 없으면 Surface가 준비될 때까지 시작을 미룹니다.
     */
    public void start() {
        // A Surface that exists but is no longer valid is handled the same as no Surface at all.
        if (surface == null || !surface.isValid()) {
            startPending = true;
            Logger.log("Failed to start player :: Surface is not available");
            return;
        }

        startPending = false;
        mediaPlayer.start();
    }

    public void prepare() {
        mediaPlayer.prepare();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Logger.debug("Player is prepared :: " + mediaPlayer.getState());
        // The flag is cleared before the caller's listener runs, so that listener already sees the
        // player as no longer preparing.
        mediaPlayer.setPreparing(false);
        if (preparedListener != null) {
            preparedListener.onPrepared(mp);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Logger.debug("Seek operation is completed :: " + mediaPlayer.getCurrentPosition());
        if (seekCompleteListener != null) {
            seekCompleteListener.onSeekComplete(mp);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Logger.debug("onSurfaceTextureAvailable() :: " + width + "x" + height);
        // The new Surface is attached before any deferred start runs, so the player has somewhere
        // to draw when it starts.
        attachSurface(surface);
        if (startPending) {
            startPending = false;
            mediaPlayer.start();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        Logger.debug("onSurfaceTextureDestroyed()");
        // Returning true lets the TextureView release the SurfaceTexture itself. The Surface
        // wrapping it is released here just before.
        releaseSurface();
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Logger.debug("onSurfaceTextureSizeChanged() :: " + width + "x" + height);
        // Builds a fresh Surface for the same texture, replacing and releasing the previous one.
        attachSurface(surface);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Called for each new frame drawn into the texture, and the wrapper is told about it.
        mediaPlayer.onFrameUpdated();
    }

    /**
     * 오디오 포커스 정책 사용 여부를 설정합니다.
     */
    public void setAudioFocusPolicyEnabled(boolean enabled) {
        mediaPlayer.setAudioFocusPolicyEnabled(enabled);
    }

    public void setDataSource(String url) {
        mediaPlayer.setDataSource(url);
    }

    public void setOnPlayListener(MediaPlayerWrapper.PlayListener listener) {
        mediaPlayer.setOnPlayListener(listener);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }
}
