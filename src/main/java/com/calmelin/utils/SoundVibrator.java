/*
 * Plays short asset clips through a SoundPool and longer asset tracks through one MediaPlayer, and
 * drives the device vibrator. getInstance keeps one shared instance built on the application
 * context, while the public constructor can still create separate ones. Clips are cached from
 * asset name to SoundPool ID, so only the first playSound for a name loads the file. playMusic
 * ties vibration to the track, and stopAll ends the track and any vibration but does not stop
 * SoundPool clips.
 */
package com.calmelin.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;

import java.util.HashMap;

public class SoundVibrator {

    private static SoundVibrator instance;

    private Context context;
    MediaPlayer mediaPlayer;
    private SoundPool soundPool;
    private HashMap<String, Integer> soundIds;

    public SoundVibrator(Context context){
        this.context = context;

        SoundPool.Builder builder = new SoundPool.Builder();
        // At most three clips play at once; they are routed as system sounds, the same stream
        // playSound reads its volume from.
        builder.setMaxStreams(3);
        AudioAttributes.Builder audioBuilder = new AudioAttributes.Builder();
        audioBuilder.setLegacyStreamType(AudioManager.STREAM_SYSTEM);
        builder.setAudioAttributes(audioBuilder.build());

        soundPool = builder.build();
        soundIds = new HashMap<>();
        mediaPlayer = new MediaPlayer();
    }

    public static SoundVibrator getInstance(Context context){
        if(instance == null){
            // The application context is kept so the shared instance does not hold an Activity.
            instance = new SoundVibrator(context.getApplicationContext());
        }
        return instance;
    }

    public void stopAll() {

        // A stopped MediaPlayer cannot start again without reset, which playMusic performs before
        // each reuse.
        mediaPlayer.stop();
        cancelVibrate();
    }

    public void vibrate2(long milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }

    public void playSound(final String soundName) {

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Volume is the system stream's level as a fraction of its maximum, e.g. 5 of 7 gives
        // about 0.71 for both channels.
        float v = am.getStreamVolume(AudioManager.STREAM_SYSTEM);
        float max = am.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);

        final float volume = v / max;

        if(soundIds.containsKey(soundName)){
            // Priority 0, no loop, normal playback rate.
            soundPool.play(soundIds.get(soundName), volume, volume, 0, 0, 1);
        }else{
            try{
                AssetFileDescriptor assetFileDescriptor=context.getResources().getAssets().openFd(soundName);
                int soundId = soundPool.load(assetFileDescriptor,1);
                soundIds.put(soundName, soundId);
            }catch (Exception e){
                e.printStackTrace();
            }

            // load is asynchronous, so the first play waits for the load-complete callback; the
            // listener is set again on each uncached call.
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    soundPool.play(soundIds.get(soundName), volume, volume, 0, 0, 1);
                }
            });
        }
    }

    public void playMusic(final String soundName, boolean isInfinite) {
        // A call while a track is playing is ignored rather than restarting the track.
        if(!mediaPlayer.isPlaying()){

            try{

                // reset returns the player to its idle state, which setDataSource needs after an
                // earlier track or a stop.
                mediaPlayer.reset();

                AssetFileDescriptor assetFileDescriptor=context.getAssets().openFd(soundName);
                mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                mediaPlayer.setVolume(1.0f, 1.0f);
                mediaPlayer.setLooping(isInfinite);
                mediaPlayer.prepare();
                mediaPlayer.start();

                // A looping track starts a repeating pattern; otherwise vibration lasts the track
                // length in milliseconds from getDuration.
                if(isInfinite)
                    vibratePattern(new long[]{}, true);
                else
                    vibrate2(mediaPlayer.getDuration());

            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public  void vibratePattern(long[] pattern, boolean repeat){
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Repeat index 0 restarts the pattern from its start; -1 plays it once.
        vibrator.vibrate(pattern, repeat ? 0 : -1);
    }

    /**
     * Reports only the MediaPlayer; SoundPool clips are not tracked.
     */
    public boolean isPlaying() {

        return mediaPlayer.isPlaying();
    }

    public void cancelVibrate () {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.cancel();
    }
}
