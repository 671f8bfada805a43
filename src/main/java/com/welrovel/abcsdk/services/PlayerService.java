/*
 * Plays bulletins one at a time through a single ABCMediaPlayer, which is given a start ad, the
 * bulletin and an end ad for each. Two lists feed it. The first is playlist, navigated by
 * playingPosition, where next and previous wrap around. The second is localPushedPlaylist, a queue
 * of pushed bulletins walked by queuePlayingPosition while isPlayingQueue is set, advancing from
 * onCompletion. A request by id searches playlist first, then the pushed list, and otherwise
 * fetches the bulletin from the server. Playback takes audio focus on start and gives it up on
 * pause or completion. Progress is polled once a second through a Handler, and ad and bulletin
 * plays are reported back to the server.
 */
package com.welrovel.abcsdk.services;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welrovel.abcsdk.ABCMediaPlayer;
import com.welrovel.abcsdk.ABCPreferences;
import com.welrovel.abcsdk.ABCSDKManagerImpl;
import com.welrovel.abcsdk.models.AudioReportModel;
import com.welrovel.abcsdk.network.GetBulletinRequest;
import com.welrovel.abcsdk.network.TrackAdPlayedRequest;
import com.welrovel.abcsdk.network.TrackBulletinPlayedRequest;

import java.util.List;

/**
 * The PlayerService uses for playback of bulletins
 */
public class PlayerService extends BaseService<PlayerService.Listener> implements ABCMediaPlayer.OnPreparedListener,
        ABCMediaPlayer.OnCompletionListener, ABCMediaPlayer.OnAdPlayedListener, ABCMediaPlayer.OnBulletinPlayedListener{
    private static final String TAG = PlayerService.class.getSimpleName();

    /**
     * onProgressUpdated receives 0 to 100. onBulletinPlaybackStarted fires as soon as preparation
     * begins, before audio is heard.
     */
    public interface Listener {
        void onProgressUpdated(int percents);
        void onBulletinPlaybackStarted(long id);
        void onBulletinPlaybackStopped();
        void onBulletinPlaybackPaused();
    }

    private final PlayerServiceBinder binder = new PlayerServiceBinder();

    /**
     * Kept by reference, so later changes the caller makes to the list are seen here.
     */
    private List<AudioReportModel> playlist;

    /**
     * Set only when a bulletin is chosen from playlist and reset to -1 on stop or completion. It
     * keeps its old value while a pushed or fetched bulletin plays.
     */
    private int playingPosition = -1;
    /**
     * Bulletin loaded into the player. playBulletin compares it by identity to tell a resume from
     * a switch, and it survives focus loss so that focus gain can resume it.
     */
    private AudioReportModel playingBulletin;

    /**
     * Index into localPushedPlaylist while the queue plays, and -1 otherwise.
     */
    private int queuePlayingPosition = -1;
    private boolean isPlayingQueue;
    private List<AudioReportModel> localPushedPlaylist;

    private AudioManager audioManager;

    private final Response.ErrorListener networkErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, "Failed to track ad", error);
        }
    };

    /**
     * Focus callbacks act on playingBulletin and the player volume. pauseBulletin abandons focus
     * first, so these callbacks do not restart a bulletin the user paused.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // A bulletin paused by a focus loss is resumed here, because passing the same
                    // object takes playBulletin's resume branch.
                    if (playingBulletin != null && !bulletinPlayer.isPlaying()) {
                        playBulletin(playingBulletin);
                    }

                    // Resume playback
                    bulletinPlayer.setVolume(1.0f, 1.0f);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Lost focus for an unbounded amount of time. Pause playback
                    if (bulletinPlayer.isPlaying()) {
                        bulletinPlayer.pause();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Lost focus for a short time, but we have to stop playback. We don't release the media player because playback is likely to resume
                    if (bulletinPlayer.isPlaying()) {
                        bulletinPlayer.pause();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Lost focus for a short time, but it's ok to keep playing at an attenuated level
                    if (bulletinPlayer.isPlaying()) {
                        bulletinPlayer.setVolume(0.1f, 0.1f);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    if (playingBulletin != null && !bulletinPlayer.isPlaying()) {
                        playBulletin(playingBulletin);
                    }

                    // Lower the volume, keep playing
                    bulletinPlayer.setVolume(0.1f, 0.1f);
                    break;
            }
        }
    };

    /**
     * Bound to the looper of the thread that constructs the service, and progress polling runs
     * there.
     */
    private final Handler handler = new Handler();
    private final ABCMediaPlayer bulletinPlayer = new ABCMediaPlayer();

    /**
     * Field initializers run before this body, so bulletinPlayer already exists when the callbacks
     * are attached. audioManager stays null until onCreate, so no playback method may run before
     * it.
     */
    public PlayerService() {
        bulletinPlayer.setOnPreparedListener(this);
        bulletinPlayer.setOnCompletionListener(this);
        bulletinPlayer.setOnAdPlayedListener(this);
        bulletinPlayer.setOnBulletinPlayedListener(this);
    }

    public boolean isBulletinPlaying() {
        // Counts preparation as playing, so this is true from prepareAsync onward, not only once
        // audio starts.
        return playingBulletin != null && (bulletinPlayer.isPlaying() || bulletinPlayer.isPreparing());
    }

    public AudioReportModel getPlayingBulletin() {
        return playingBulletin;
    }

    /**
     * Sets playlist for playback
     */
    public void setPlaylist(List<AudioReportModel> playlist) {
        this.playlist = playlist;
    }

    /**
     * Sets playlist of pushed bulletins, appending new ones while the queue is playing
     * @param localPushedPlaylist pushed playlist
     */
    public void setLocalPushedPlaylist(List<AudioReportModel> localPushedPlaylist) {
        // When the queue is playing and already holds bulletins, the passed list is pruned in
        // place by id against the existing entries and then appended, so the running queue keeps
        // its order and position. Otherwise the passed list replaces the old one.
        if (isPlayingQueue && this.localPushedPlaylist!= null && this.localPushedPlaylist.size() > 0) {
            for (int i = 0; i < this.localPushedPlaylist.size(); i++) {
                for (int j = 0; j < localPushedPlaylist.size(); j++) {
                    if (this.localPushedPlaylist.get(i).id == localPushedPlaylist.get(j).id) {
                        localPushedPlaylist.remove(j);
                    }
                }
            }
            this.localPushedPlaylist.addAll(localPushedPlaylist);
        } else {
            this.localPushedPlaylist = localPushedPlaylist;
        }
    }

    /**
     * Plays bulletins of the local playlist
     */
    public void playPushedPlaylist() {
        if (localPushedPlaylist != null && localPushedPlaylist.size() > 0) {
            // stopBulletin clears isPlayingQueue, so the flag must be set after this call, not
            // before.
            stopBulletin();

            isPlayingQueue = true;

            queuePlayingPosition = 0;

            AudioReportModel bulletin = localPushedPlaylist.get(queuePlayingPosition);
            playBulletin(bulletin.id);

            // Records the id as notified when playback starts, as onCompletion does for each
            // following queue item.
            ABCPreferences.addNotifiedBulletinId(this, bulletin.id);
        }
    }

    public int getPlayingPosition() {
        return playingPosition;
    }

    /**
     * Plays bulletin by id
     */
    public void playBulletin(long id) {
        // playlist is searched first, so a bulletin present in both lists plays through playlist
        // and updates playingPosition.
        if (playlist != null) {
            for (int i = 0; i < playlist.size(); i++) {
                if (playlist.get(i).id == id) {
                    playBulletin(i);
                    return;
                }
            }
        }

        if (localPushedPlaylist != null) {
            for (int i = 0; i < localPushedPlaylist.size(); i++) {
                AudioReportModel bulletin = localPushedPlaylist.get(i);

                if (bulletin.id == id) {
                    playBulletin(bulletin);
                    return;
                }
            }
        }

        // Not found in either list, so the bulletin is fetched by id and played once the response
        // arrives.
        executeRequest(new GetBulletinRequest(ABCSDKManagerImpl.getInstance(getApplication()).getConfig().baseUrl, id, getUdid(),
                new Response.Listener<AudioReportModel>() {
                    @Override
                    public void onResponse(AudioReportModel response) {
                        playBulletin(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Nothing new plays; listeners are told so they show the player's state.
                        Log.e(TAG, "Failed to fetch bulletin", error);
                        for (Listener listener : listeners) {
                            listener.onBulletinPlaybackStopped();
                        }
                    }
                }));
    }

    public void playBulletin(int position) {
        // Out-of-range positions, including -1, are ignored.
        if (playlist != null && position >= 0 && position < playlist.size()) {
            playingPosition = position;
            playBulletin(playlist.get(playingPosition));
        }
    }

    /**
     * Wraps around. With 5 items, position 4 goes to 0, and position -1 (nothing from playlist)
     * also goes to 0 because -1 < 4.
     */
    public void playNext() {
        if (playlist != null && playlist.size() > 0) {
            if (playingPosition < playlist.size() - 1) {
                playBulletin(playingPosition + 1);
            } else {
                playBulletin(0);
            }
        }
    }

    /**
     * Position 0 or -1 wraps to the last item, for example index 4 of 5.
     */
    public void playPrevious() {
        if (playlist != null && playlist.size() > 0) {
            if (playingPosition > 0) {
                playBulletin(playingPosition - 1);
            } else {
                playBulletin(playlist.size() - 1);
            }
        }
    }

    /**
     * Resume or switch is decided by object identity, not by id. The same instance resumes a
     * paused player and requests focus again. Any other instance stops and resets the player and
     * prepares it anew, and onPrepared then starts it.
     */
    private void playBulletin(AudioReportModel bulletin) {
        ABCSDKManagerImpl.getInstance(getApplication()).cancelRequest(this);

        if (bulletin == playingBulletin) {
            if (!bulletinPlayer.isPlaying()) {
                audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                bulletinPlayer.start();

                for (Listener listener : listeners) {
                    listener.onBulletinPlaybackStarted(playingBulletin.id);
                }

                publishProgress();
            }
        } else {
            // Listeners hear about the stop only if audio was actually playing.
            if (bulletinPlayer.isPlaying()) {
                bulletinPlayer.stop();

                if (playingBulletin != null) {
                    for (Listener listener : listeners) {
                        listener.onBulletinPlaybackStopped();
                        listener.onProgressUpdated(0);
                    }
                }
            }

            bulletinPlayer.reset();
            playingBulletin = bulletin;

            try {
                bulletinPlayer.setDataSource(bulletin.startAdUrl, bulletin.startAdId, bulletin.url, bulletin.id, bulletin.endAdUrl, bulletin.endAdId);
                // Preparation is asynchronous: audio begins in onPrepared, while listeners are
                // told playback started right away.
                bulletinPlayer.prepareAsync();

                for (Listener listener : listeners) {
                    listener.onBulletinPlaybackStarted(playingBulletin.id);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception while preparation", e);
                onCompletion(bulletinPlayer);
            }
        }
    }

    public void pauseBulletin() {
        // Focus is abandoned before pausing so focus callbacks no longer resume playback.
        // playingBulletin stays set, so playing the same object again resumes it.
        audioManager.abandonAudioFocus(audioFocusChangeListener);

        bulletinPlayer.pause();

        for (Listener listener : listeners) {
            listener.onBulletinPlaybackPaused();
        }
    }

    /**
     * Also ends queue mode; playPushedPlaylist relies on this reset before starting a queue.
     */
    public void stopBulletin() {
        isPlayingQueue = false;
        queuePlayingPosition = -1;

        bulletinPlayer.stop();
        bulletinPlayer.reset();
        playingPosition = -1;

        playingBulletin = null;

        for (Listener listener : listeners) {
            listener.onProgressUpdated(0);
            listener.onBulletinPlaybackStopped();
        }
    }

    @Override
    public void onPrepared(ABCMediaPlayer mp) {
        // Polling is scheduled before start, so its first tick runs a second later, after start
        // has been called.
        publishProgress();

        audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        mp.start();
    }

    @Override
    public void onCompletion(ABCMediaPlayer mp) {
        audioManager.abandonAudioFocus(audioFocusChangeListener);

        // With three queued bulletins, completing position 1 advances to 2. Completing position 2
        // ends the queue, because 2 is not below 3 - 1. The browsing playlist never auto-advances
        // here.
        if (isPlayingQueue && localPushedPlaylist != null && queuePlayingPosition < localPushedPlaylist.size() - 1) { //if continue playing queue
            queuePlayingPosition++;

            AudioReportModel bulletin = localPushedPlaylist.get(queuePlayingPosition);
            playBulletin(bulletin.id);

            ABCPreferences.addNotifiedBulletinId(this, bulletin.id);
        } else {
            isPlayingQueue = false;
            queuePlayingPosition = -1;

            playingPosition = -1;

            playingBulletin = null;

            for (Listener listener : listeners) {
                listener.onBulletinPlaybackStopped();
                listener.onProgressUpdated(0);
            }
        }
    }

    private void publishProgress() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (bulletinPlayer.isPlaying()) {
                        // Being 30000 ms into a 120000 ms bulletin gives 25.
                        int percents = (int) ((double) bulletinPlayer.getCurrentPosition() / bulletinPlayer.getDuration() * 100);

                        for (Listener listener : listeners) {
                            listener.onProgressUpdated(percents);
                        }

                        // Reschedules itself only while playing, so a pause or stop ends the loop,
                        // and each resume or preparation starts a new one.
                        publishProgress();
                    }
                } catch (IllegalStateException e) {
                    // Player queries can throw when the player is not in a state that allows them;
                    // the loop then stops.
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    /**
     * Called from onDestroy and leaves the player released. The stop notification is sent only if
     * audio was playing.
     */
    public void release() {
        if (bulletinPlayer.isPlaying()) {
            bulletinPlayer.stop();

            for (Listener listener : listeners) {
                listener.onBulletinPlaybackStopped();
            }
        }

        playingBulletin = null;

        bulletinPlayer.reset();
        bulletinPlayer.release();
    }

    @Override
    public void onAdPlayed(long adId, long reportId) {
        // Fire-and-forget: there is no success listener, and failures are only logged.
        executeRequest(new TrackAdPlayedRequest(ABCSDKManagerImpl.getInstance(getApplication()).getConfig().baseUrl, getUdid(), adId, reportId, null, networkErrorListener));
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    @Override
    public void onDestroy() {
        // Focus is abandoned and the player released before the base teardown runs.
        audioManager.abandonAudioFocus(audioFocusChangeListener);

        release();

        super.onDestroy();
    }

    public class PlayerServiceBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    @Override
    public void onBulletinPlayed(long reportId){
        // Reported like ads: no success listener, and failures are only logged.
        executeRequest(new TrackBulletinPlayedRequest(ABCSDKManagerImpl.getInstance(getApplication()).getConfig().baseUrl, getUdid(), reportId, null, networkErrorListener));
    }
}
