/*
 * Sets the ringer stream volume and plays a short bundled sound effect, unless the ringer mode is
 * silent or vibrate.
 */
package jp.melvono.hiron.TimeTableUniv.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import jp.melvono.hiron.TimeTableUniv.R;

public class Sound {
	/**
     * ボリューム設定
	 * @param context
	 */
    public static void setVolume(Context context) {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // Sets the ring stream to index 50 with flags 0, so no volume panel or sound comes with
        // the change.
        audioManager.setStreamVolume(AudioManager.STREAM_RING, 50, 0);
    }
    
	/**
     * 効果音の再生
	 * @param context
	 */
    public static void pon(Context context){
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        int mode = audioManager.getRingerMode();
        // Silent and vibrate modes suppress the effect entirely.
        if(mode == AudioManager.RINGER_MODE_SILENT || mode == AudioManager.RINGER_MODE_VIBRATE) return;
        
        final MediaPlayer mp = MediaPlayer.create(context, R.raw.pon);
        if(mp == null)
            return;
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // Each call makes its own player, which releases itself when playback ends; if
                // create returns null, nothing plays.
                player.release();
            }
        });
        mp.setVolume(0.5f, 0.5f);
        mp.start();
    }
}
