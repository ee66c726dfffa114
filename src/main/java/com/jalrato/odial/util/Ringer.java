package com.jalrato.odial.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

public class Ringer {
    
    private AudioManager audioManager;
    private Vibrator vibrator;
    private Ringtone ringtone;
    
    private Activity activity;
    
    private static final long[] pattern = {
        0,  // Start immediately
        200, 500, 500, 200   // Vibrate 200 ms, sleep 500 ms, vibrate 500 ms, sleep 200 ms
    };
    
    static ToneGenerator mToneGenerator;
    public Ringer(Activity activity) {
        this.activity = activity;  
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (mToneGenerator == null)
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
    }
    
    public void ring() {
        if(ringtone != null && ringtone.isPlaying())
            ringtone.stop();
        vibrator.cancel();

        ringtone = RingtoneManager.getRingtone(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        ringtone.play();
        if(audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER))
            vibrator.vibrate(pattern,0);
    }
    
    public void stopRinging() {
        if(ringtone != null && ringtone.isPlaying())
            ringtone.stop();
        vibrator.cancel();
    }

    public static synchronized void playTone(int tone, int durationMs) {
    	try {
    		mToneGenerator.startTone(tone, durationMs);		
    	} catch(Exception e) {
    	}
    }
}
