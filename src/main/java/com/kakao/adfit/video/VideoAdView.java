/*
 * Adds an ad layer on top of VideoPlayerView: a thumbnail image over the video and a control panel
 * over both. It also ties the view's height to an aspect ratio, 16:9 at first. The view registers
 * itself as a playback listener, so every state, time and mute change from the base class reaches
 * the panel, and the state also decides whether the thumbnail shows. The center button either
 * calls an outside listener or toggles pause and resume, and the sound button flips mute on the
 * player. Measuring reads the size of the display found at attach time to cap width and height
 * before the ratio is applied.
 */
package com.kakao.adfit.video;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class VideoAdView extends VideoPlayerView implements VideoPlaybackListener {
    private int aspectWidth = 16;
    private int aspectHeight = 9;
    VideoThumbnailView thumbnailView;
    VideoPanelView panelView;
    /**
     * When set, this listener takes over the center button and the default pause/resume toggle is
     * skipped.
     */
    OnCenterButtonClickListener centerButtonListener;
    /**
     * Reused by every measure pass and refilled from display before it is read.
     */
    private DisplayMetrics metrics = new DisplayMetrics();
    /**
     * Set on attach and cleared on detach. While it is null, onMeasure falls back to plain
     * FrameLayout measuring.
     */
    private Display display = null;

    public VideoAdView(Context context, AttributeSet attrs, int defStyle) {
        // The superclass constructor already calls the createPlayer() override below. At that
        // point this class's field initializers have not run, so aspectWidth and aspectHeight are
        // still 0 during that call.
        super(context, attrs, defStyle);

        // Setup Thumbnail
        thumbnailView = new VideoThumbnailView(context);
        thumbnailView.setBackgroundColor(Color.TRANSPARENT);
        thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        // Added after the player, which sits at index 0, so the thumbnail is drawn over the video.
        addView(thumbnailView, layoutParams);

        // Setup Panel
        panelView = new VideoPanelView(context);
        panelView.getPlayImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (centerButtonListener != null) {
                    centerButtonListener.onCenterButtonClick();
                    return;
                }

                // Without an outside listener the button toggles: a playing player is paused, and
                // any other player is started through resume().
                if (isPlaying()) {
                    pause();
                } else {
                    resume();
                }
            }
        });
        panelView.getSoundImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the sound; playback goes on.
                player.setMuted(!player.isMuted());
            }
        });
        // The panel is the last child, so it is drawn over both the thumbnail and the video.
        addView(panelView);

        // Registered last, after thumbnailView and panelView exist, because the callbacks below
        // use both. The state -1 sent during the superclass constructor reached no listener.
        addListener(this);
    }

    /**
     * Returns the spec size for EXACTLY, defaultSize capped by the spec size for AT_MOST, and
     * defaultSize unchanged for UNSPECIFIED.
     */
    private int measureWithSpec(int defaultSize, int measureSpec) {
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (MeasureSpec.getMode(measureSpec)) {
            case MeasureSpec.EXACTLY:
                return specSize;
            case MeasureSpec.AT_MOST:
                return Math.min(defaultSize, specSize);
            case MeasureSpec.UNSPECIFIED:
            default:
                return defaultSize;
        }
    }

    @Override
    public void updatePlayState(int playerState) {
        panelView.updatePlayState(playerState);

        // States 2, 3 and 4 are set by VideoPlayerView for playing, paused and playing after a
        // pause. In those states the thumbnail is hidden so the video shows. In every other state,
        // such as -1, 0, 1, 6 or 7, the thumbnail covers the player.
        switch (playerState) {
            case 2:
            case 3:
            case 4:
                thumbnailView.setVisibility(View.GONE);
                break;
            default:
                thumbnailView.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void updateTime(int duration, int position) {
        panelView.updateTime(duration, position);
    }

    @Override
    public void updateSoundState(boolean isMuted) {
        panelView.updateSoundState(isMuted);
    }

    public void setAspectRatio(int w, int h) {
        // Does nothing when the ratio is unchanged, so repeated calls cause no layout pass.
        // Otherwise the thumbnail, the video texture and this view's measured height all follow
        // the new ratio.
        if (aspectWidth != w || aspectHeight != h) {
            aspectWidth = w;
            aspectHeight = h;
            thumbnailView.setAspectRatio(w, h);
            player.setVideoSize(w, h);
            requestLayout();
        }
    }

    protected void setPlaying(boolean playing) {
        if (playing) {
            super.stop();
        } else {
            super.stopPlayback();
        }
    }

    /**
     * Set visible or gone to Loading View.
     *
     * @param visible If false, setup GONE to Loading view.
     */
    public void setLoadingVisible(boolean visible) {
        panelView.setLoadingVisible(visible);
    }

    /**
     * Set visible or gone to PlayButton View.
     *
     * @param visible If false, setup GONE to PlayButton view.
     */
    public void setPlayButtonVisible(boolean visible) {
        panelView.setPlayButtonVisible(visible);
    }

    /**
     * Set visible or invisible to Sound View.
     *
     * @param visible If false, setup INVISIBLE to Sound view.
     */
    public void setSoundVisible(boolean visible) {
        panelView.setSoundVisible(visible);
    }

    /**
     * Set visible or gone to TimeLeft View.
     *
     * @param visible If false, setup GONE to TimeLeft view.
     */
    public void setTimeVisible(boolean visible) {
        panelView.setTimeVisible(visible);
    }

    /**
     * 썸네일 이미지 뷰를 반환합니다.
     *
     * @return thumbnailView
     */
    public ImageView getMainImageView() {
        return thumbnailView;
    }

    @Override
    public void createPlayer() {
        super.createPlayer();
        // Applies the current ratio to each new TextureMediaPlayerView, because createPlayer()
        // replaces the previous one.
        player.setVideoSize(aspectWidth, aspectHeight);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // View.getDisplay() exists only from API 17; older versions use the window manager's
        // default display instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display = getDisplay();
        } else {
            display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Without a display, measuring falls back to FrameLayout until the view is attached again.
        display = null;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A zero or negative part would give no usable height, and a zero width part would divide
        // by zero below, so plain FrameLayout measuring is used.
        if (aspectWidth <= 0 || aspectHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        Display display = this.display;
        if (display == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // The metrics are read on every measure, so a rotation is picked up on the next layout
        // pass.
        display.getMetrics(metrics);
        int displayWidth = metrics.widthPixels;
        int displayHeight = metrics.heightPixels;

        // The short screen side caps a width that is not exact and the long side caps the height,
        // so orientation does not change the limits.
        int displayMin = Math.min(displayWidth, displayHeight);
        int displayMax = Math.max(displayWidth, displayHeight);

        int measuredWidth = measureWithSpec(displayMin, widthMeasureSpec);
        int measuredHeight = measureWithSpec(displayMax, heightMeasureSpec);

        // Example with a 1080x1920 display, an EXACTLY 1080 width and an UNSPECIFIED height:
        // measuredWidth is 1080 and measuredHeight is 1920. desiredHeight is 1080 * 9 / 16 = 607,
        // because integer division drops the .5, so the height becomes 607.
        int desiredHeight = measuredWidth * aspectHeight / aspectWidth;
        measuredHeight = Math.min(measuredHeight, desiredHeight);

        if (measuredHeight >= 0) {
            // An UNSPECIFIED height becomes AT_MOST the ratio height, and an AT_MOST height is
            // lowered to it when the parent allows more. An EXACTLY height is kept, so a fixed
            // size from the parent wins over the ratio.
            switch (MeasureSpec.getMode(heightMeasureSpec)) {
                case MeasureSpec.UNSPECIFIED:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.AT_MOST:
                    int specSize = MeasureSpec.getSize(heightMeasureSpec);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(measuredHeight, specSize),
                            MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.EXACTLY:
                    break;
                default:
                    break;
            }
        }

        // Only the height spec has been changed; the width spec reaches FrameLayout exactly as
        // received.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void hideControls() {
        // Each control is also hidden one by one, so making the panel visible again on its own
        // does not bring them back. The play button can still stay visible while touch exploration
        // is on.
        panelView.setVisibility(View.GONE);
        setPlayButtonVisible(false);
        setSoundVisible(false);
        setTimeVisible(false);
    }

    public void hidePlayer() {
        // Only the video view is hidden; playback goes on, and the thumbnail and panel keep their
        // own visibility.
        player.setVisibility(View.GONE);
    }

    public void showControls() {
        panelView.setVisibility(View.VISIBLE);
        setPlayButtonVisible(true);
        setSoundVisible(true);
        setTimeVisible(true);
    }

    public void showPlayer() {
        player.setVisibility(View.VISIBLE);
    }

    public void setOnCenterButtonClickListener(OnCenterButtonClickListener listener) {
        centerButtonListener = listener;
    }
}
