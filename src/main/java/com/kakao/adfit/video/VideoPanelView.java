/*
 * Inflates the video control layer (play/pause button, mute image, remaining-time text, loading
 * view) and changes their images, accessibility descriptions, text and visibility as playback
 * events arrive through the VideoPlaybackListener methods. The last duration seen in updateTime is
 * kept, so the text can show the full length again when playback stops. While touch exploration is
 * on, the play button is made visible at creation and setPlayButtonVisible(false) does not hide it
 * once it is visible, so screen-reader users can still reach it.
 */
package com.kakao.adfit.video;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.kakao.adfit.ads.R;
import com.kakao.adfit.util.TimeFormatUtil;

public class VideoPanelView extends FrameLayout implements VideoPlaybackListener {

    private final ImageView playButton;
    private final ImageView soundImage;
    private final TextView timeText;
    private final View loadingView;
    private final TimeFormatUtil.TimeFormatter timeFormatter = new TimeFormatUtil.TimeFormatter();
    /**
     * The last duration passed to updateTime; it stays 0 until the first time update.
     */
    private int duration = 0;

    public VideoPanelView(Context context) {
        this(context, null);
    }

    public VideoPanelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // attachToRoot true adds the inflated views as children of this FrameLayout, which is why
        // the findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.adfit_video_panel_view, this, true);

        playButton = findViewById(R.id.adfit_video_play_button);
        // Only a button that the layout hides is checked here. Showing it at creation lets a
        // screen-reader user reach it before any play state arrives.
        if (playButton.getVisibility() != VISIBLE) {
            final AccessibilityManager am =
                    (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (am.isEnabled() && am.isTouchExplorationEnabled()) {
                // show the button while touch exploration (e.g. TalkBack) is on
                playButton.setVisibility(VISIBLE);
            }
        }

        soundImage = findViewById(R.id.adfit_video_mute_image);
        timeText = findViewById(R.id.adfit_video_reamin_time_text);
        // The time text is kept out of focus and out of accessibility, so screen readers move
        // between the buttons only. The accessibility setter needs API 16, hence the version
        // check.
        timeText.setFocusable(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            timeText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        loadingView = findViewById(R.id.adfit_video_loading);
    }

    @Override
    public void updatePlayState(int playerState) {
        // Any state not listed here, such as 0 or 7, leaves the button as it is.
        switch (playerState) {
            case -1:
            case 1:
                playButton.setImageResource(R.drawable.adfit_selector_cover_play);
                playButton.setContentDescription(getContext().getString(R.string.adfit_play_btn_description));
                break;
            // Playing (2) and playing again after a pause (4) show the pause image; every other
            // listed state shows play.
            case 2:
            case 4:
                playButton.setImageResource(R.drawable.adfit_selector_cover_pause);
                playButton.setContentDescription(getContext().getString(R.string.adfit_pause_btn_description));
                break;
            case 3:
                playButton.setImageResource(R.drawable.adfit_selector_cover_play);
                playButton.setContentDescription(getContext().getString(R.string.adfit_play_btn_description));
                break;
            case 6:
                playButton.setImageResource(R.drawable.adfit_selector_cover_play);
                playButton.setContentDescription(getContext().getString(R.string.adfit_play_btn_description));
                // On stop (6) the text goes back to the full length from the last updateTime, or
                // is blank if no duration above 0 was seen.
                if (duration > 0) {
                    timeText.setText(timeFormatter.format(duration));
                } else {
                    timeText.setText("");
                }
                break;
        }
    }

    @Override
    public void updateTime(int duration, int position) {
        this.duration = duration;
        // The text shows the time left, e.g. duration 30000 at position 12000 gives the formatted
        // value of 18000.
        timeText.setText(timeFormatter.format(duration - position));
    }

    @Override
    public void updateSoundState(boolean isMuted) {
        // While muted the image shows sound off and the description uses the sound-on string; when
        // not muted it is the other way round.
        if (isMuted) {
            soundImage.setImageResource(R.drawable.adfit_btn_sound_off);
            soundImage.setContentDescription(getContext().getString(R.string.adfit_sound_on_description));
        } else {
            soundImage.setImageResource(R.drawable.adfit_btn_sound_on);
            soundImage.setContentDescription(getContext().getString(R.string.adfit_sound_off_description));
        }
    }

    public void setLoadingVisible(boolean visible) {
        // findViewById gives null when the layout lacks the view, and in that case this call does
        // nothing.
        if (loadingView == null) return;
        loadingView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setPlayButtonVisible(boolean visible) {
        if (playButton == null) return;

        if (visible) {
            playButton.setVisibility(VISIBLE);
        } else {
            // Hiding is skipped only when the button is visible now and touch exploration is on. A
            // button that is already INVISIBLE or GONE is set to GONE.
            boolean shouldKeep = false;

            if (playButton.getVisibility() == VISIBLE) {
                // 터치 탐색(TalkBack 등)이 켜진 경우에는 버튼 감추지 않음.
                final AccessibilityManager am =
                        (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
                shouldKeep = am.isEnabled() && am.isTouchExplorationEnabled();
            }

            if (!shouldKeep) {
                playButton.setVisibility(GONE);
            }
        }
    }

    public void setSoundVisible(boolean visible) {
        if (soundImage == null) return;

        // INVISIBLE rather than GONE keeps the mute image's space in the layout, so the other
        // controls do not shift.
        soundImage.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setTimeVisible(boolean visible) {
        if (timeText == null) return;

        // GONE frees the text's space in the layout.
        timeText.setVisibility(visible ? VISIBLE : GONE);
    }

    public View getLoadingView() {
        return loadingView;
    }

    public ImageView getPlayImageView() {
        return playButton;
    }

    public ImageView getSoundImageView() {
        return soundImage;
    }

    public TextView getTimeText() {
        return timeText;
    }
}
