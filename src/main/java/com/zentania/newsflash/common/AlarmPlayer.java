/*
 * Plays one alert sound as a started service. Each start reads the sound and volume from Api,
 * replaces any earlier player and plays the sound once. Completion or any failure stops the
 * service, and onDestroy releases the player. START_NOT_STICKY keeps the system from restarting
 * the service after it is killed.
 */
package com.zentania.newsflash.common;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;

/**
 * Plays the alert sound once at the stored volume, then stops itself. Sound code 1 is the default
 * notification tone, 2 the custom sound picked in Settings.
 */
public class AlarmPlayer extends Service implements MediaPlayer.OnCompletionListener {

    private MediaPlayer player;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Api api = Api.getInstance(ApplicationContext.get(this));
        // Any sound code other than 2 falls back to the default notification tone.
        Uri sound = api.getSoundCode() == 2 ? api.getCustomSound()
                : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The stored level is a percentage scaled to MediaPlayer's 0..1 range, so 60 becomes 0.6
        // on both channels.
        float volume = api.getVolumeLevel() / 100f;
        try {
            // A start that arrives while a sound is still playing cuts that sound off, and its
            // player is released rather than kept.
            release();
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            player.setDataSource(this, sound);
            player.setVolume(volume, volume);
            player.setOnCompletionListener(this);
            player.prepare();
            player.start();
        } catch (Exception e) {
            ExceptionHandler.logException(e);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopSelf();
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
