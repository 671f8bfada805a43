/*
 * Plays up to three audio segments back to back as if they were one player, each segment in its
 * own MediaPlayer; going by the callbacks it fires, these are an opening ad, a bulletin and a
 * closing ad. The caller sets the listeners, calls setDataSource and then prepareAsync, and starts
 * playback once OnPreparedListener fires; reset is needed before a new set is loaded. Three flags
 * track preparation per segment. When one segment completes, the next non-empty one starts, and ad
 * and bulletin plays are reported along the way.
 */
package com.welrovel.abcsdk;

import android.media.MediaPlayer;
import android.text.TextUtils;

import java.io.IOException;

public class ABCMediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private final MediaPlayer mediaPlayer1;
    private final MediaPlayer mediaPlayer2;
    private final MediaPlayer mediaPlayer3;
    /**
     * True once a segment is prepared or has no URL; all three must be true before the combined
     * prepared callback fires.
     */
    private boolean player1Prepared;
    private boolean player2Prepared;
    private boolean player3Prepared;
    /**
     * Segment stopped by pause() and resumed by start(); null makes start begin from the first
     * non-empty segment.
     */
    private MediaPlayer pausedPlayer;


    private OnCompletionListener onCompletionListener;
    private OnPreparedListener onPreparedListener;
    private OnAdPlayedListener onAdPlayedListener;
    private OnBulletinPlayedListener onBulletinPlayedListener;

    private String player1Url;
    private String player2Url;
    private String player3Url;

    /**
     * Ids passed back in the ad and bulletin callbacks. An ad id may be null, and then that ad's
     * play is not reported.
     */
    private long reportId;
    private Long startAdId;
    private Long endAdId;

    public ABCMediaPlayer() {
        mediaPlayer1 = new MediaPlayer();
        mediaPlayer1.setOnPreparedListener(this);
        mediaPlayer1.setOnCompletionListener(this);
        mediaPlayer2 = new MediaPlayer();
        mediaPlayer2.setOnPreparedListener(this);
        mediaPlayer2.setOnCompletionListener(this);
        mediaPlayer3 = new MediaPlayer();
        mediaPlayer3.setOnPreparedListener(this);
        mediaPlayer3.setOnCompletionListener(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == mediaPlayer1) {
            player1Prepared = true;
        } else if (mp == mediaPlayer2) {
            player2Prepared = true;
        } else if (mp == mediaPlayer3) {
            player3Prepared = true;
        }

        if (player1Prepared && player2Prepared && player3Prepared) {
            onPreparedListener.onPrepared(this);
        }
    }

    /**
     * True while any segment with a URL has not reported prepared yet; after reset it stays true
     * until new sources are set.
     */
    public boolean isPreparing() {
        return !player1Prepared || !player2Prepared || !player3Prepared;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        if (mp == mediaPlayer1) {
            if (startAdId != null) {
                onAdPlayedListener.onAdPlayed(startAdId, reportId);
            }
            if (!TextUtils.isEmpty(player2Url)) {
                mediaPlayer2.start();
            } else if (!TextUtils.isEmpty(player3Url)) {
                mediaPlayer3.start();
            } else {
                onCompletionListener.onCompletion(this);
            }
        } else if (mp == mediaPlayer2) {
            // Reported without an id check because segment 2 only plays when it has a URL.
            onBulletinPlayedListener.onBulletinPlayed(reportId);
            if (!TextUtils.isEmpty(player3Url)) {
                mediaPlayer3.start();
            } else {
                onCompletionListener.onCompletion(this);
            }
        } else if (mp == mediaPlayer3) {
            if (endAdId != null) {
                onAdPlayedListener.onAdPlayed(endAdId, reportId);
            }
            onCompletionListener.onCompletion(this);
        }
    }

    public void reset() {
        // Returns each MediaPlayer to its idle state, which MediaPlayer requires before a new
        // setDataSource; pausedPlayer is left as it is here and is cleared by setDataSource.
        mediaPlayer1.reset();
        player1Prepared = false;
        mediaPlayer2.reset();
        player2Prepared = false;
        mediaPlayer3.reset();
        player3Prepared = false;
    }

    public void release() {
        mediaPlayer1.release();
        mediaPlayer2.release();
        mediaPlayer3.release();
    }

    public int getDuration() {
        // Duration and current position describe the middle segment only; the ads are not counted.
        return mediaPlayer2.getDuration();
    }

    public boolean isPlaying() {
        return mediaPlayer1.isPlaying() || mediaPlayer2.isPlaying() || mediaPlayer3.isPlaying();
    }

    public void stop() {
        // A segment without a URL, or one reset or still preparing, is not in a state MediaPlayer
        // can stop, so only prepared segments with a URL are stopped.
        if (player1Prepared && !TextUtils.isEmpty(player1Url)) {
            mediaPlayer1.stop();
        }
        if (player2Prepared && !TextUtils.isEmpty(player2Url)) {
            mediaPlayer2.stop();
        }
        if (player3Prepared && !TextUtils.isEmpty(player3Url)) {
            mediaPlayer3.stop();
        }
        // Clearing it makes the next start begin from the first non-empty segment instead of
        // resuming.
        pausedPlayer = null;
    }

    public void pause() {
        // Only the first segment found playing, in the order 1, 2, 3, is paused and remembered.
        if (mediaPlayer1.isPlaying()) {
            mediaPlayer1.pause();
            pausedPlayer = mediaPlayer1;
        } else if (mediaPlayer2.isPlaying()) {
            mediaPlayer2.pause();
            pausedPlayer = mediaPlayer2;
        } else if (mediaPlayer3.isPlaying()) {
            mediaPlayer3.pause();
            pausedPlayer = mediaPlayer3;
        }
    }

    public void start() {
        if (pausedPlayer != null) {
            pausedPlayer.start();
        } else if (!TextUtils.isEmpty(player1Url)) {
            mediaPlayer1.start();
        } else if (!TextUtils.isEmpty(player2Url)) {
            mediaPlayer2.start();
        } else if (!TextUtils.isEmpty(player3Url)) {
            mediaPlayer3.start();
        }
    }

    public void setVolume(float leftVolume, float rightVolume) {
        mediaPlayer1.setVolume(leftVolume, rightVolume);
        mediaPlayer2.setVolume(leftVolume, rightVolume);
        mediaPlayer3.setVolume(leftVolume, rightVolume);
    }

    /**
     * Arguments follow playback order: the opening URL with its ad id, the bulletin URL with the
     * report id, then the closing URL with its ad id. A null or empty URL leaves that MediaPlayer
     * untouched and counts as prepared, so if all three are empty nothing is prepared later and
     * onPrepared never fires.
     */
    public void setDataSource(String player1Url, Long startAdId, String player2Url, long reportId, String player3Url, Long endAdId) throws IOException {
        pausedPlayer = null;

        this.player1Url = player1Url;
        this.player2Url = player2Url;
        this.player3Url = player3Url;

        this.startAdId = startAdId;
        this.endAdId = endAdId;
        this.reportId = reportId;

        if (TextUtils.isEmpty(this.player1Url)) {
            player1Prepared = true;
        } else {
            player1Prepared = false;

            mediaPlayer1.setDataSource(this.player1Url);
        }

        if (TextUtils.isEmpty(this.player2Url)) {
            player2Prepared = true;
        } else {
            player2Prepared = false;
            mediaPlayer2.setDataSource(this.player2Url);
        }

        if (TextUtils.isEmpty(this.player3Url)) {
            player3Prepared = true;
        } else {
            player3Prepared = false;
            mediaPlayer3.setDataSource(this.player3Url);
        }
    }

    /**
     * Only segments with a URL are prepared, matching the flags set in setDataSource; each one
     * finishes asynchronously through onPrepared.
     */
    public void prepareAsync() {
        if (!TextUtils.isEmpty(player1Url)) {
            mediaPlayer1.prepareAsync();
        }
        if (!TextUtils.isEmpty(player2Url)) {
            mediaPlayer2.prepareAsync();
        }
        if (!TextUtils.isEmpty(player3Url)) {
            mediaPlayer3.prepareAsync();
        }
    }

    public int getCurrentPosition() {
        // Returns 0 whenever the middle segment is not playing, including while an ad plays or the
        // bulletin is paused.
        return mediaPlayer2.isPlaying() ? mediaPlayer2.getCurrentPosition() : 0;
    }

    public void setOnCompletionListener(OnCompletionListener onCompletionListener) {
        this.onCompletionListener = onCompletionListener;
    }

    public void setOnPreparedListener(OnPreparedListener onPreparedListener) {
        this.onPreparedListener = onPreparedListener;
    }

    public void setOnAdPlayedListener(OnAdPlayedListener onAdPlayedListener) {
        this.onAdPlayedListener = onAdPlayedListener;
    }

    public void setOnBulletinPlayedListener(OnBulletinPlayedListener onBulletinPlayedListener) {
        this.onBulletinPlayedListener = onBulletinPlayedListener;
    }

    public interface OnCompletionListener {
        void onCompletion(ABCMediaPlayer mp);
    }

    public interface OnPreparedListener {
        void onPrepared(ABCMediaPlayer mp);
    }

    public interface OnAdPlayedListener {
        void onAdPlayed(long adId, long reportId);
    }

    public interface OnBulletinPlayedListener {
        void onBulletinPlayed(long reportId);
    }

}
