/*
 * Plays the bundled charged sound through a SoundPool at a volume matched to the media stream.
 * init must run before play: it builds the pool, starts loading the sound and, if requested, plays
 * it as soon as loading succeeds. release frees the pool and clears the sound ID, after which play
 * does nothing until init runs again.
 */
package com.drabevik;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

import com.drabevik.pearl.R;

public class Sounds {

    private SoundPool pool;
    private int soundId;
    private Context ctx;

    /**
     * Does nothing when the pool is released or has no sound. Priority 1, no loop and normal
     * playback rate are used.
     */
    public void play() {
        if (pool != null && soundId != 0) {
            float volume = getVolume();
            pool.play(soundId, volume, volume, 1, 0, 1);
        }

    }

    public void init(Context ctx, boolean playOnComplete) {
        this.ctx = ctx;

        AudioAttributes.Builder aBuilderV2 = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);

        pool = new SoundPool.Builder()
                .setAudioAttributes(aBuilderV2.build())
                .build();

        if (playOnComplete) {
            pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

                @Override
                public void onLoadComplete(SoundPool p, int sampleId, int status) {
                    // Status 0 means the sample loaded; a failed load plays nothing.
                    if (status == 0) {
                        play();
                    }
                }
            });
        }

        soundId = pool.load(ctx, R.raw.charged_sound, 1);
    }

    public void release() {
        if (pool != null) {
            pool.release();
            soundId = 0;
            pool = null;
        }
    }

    /**
     * Volume is the music stream's current level as a fraction of its maximum, e.g. 7 of 15 gives
     * about 0.47. Without a context it plays at full volume.
     */
    private float getVolume() {
        if (ctx == null) return 1;

        AudioManager manager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        float streamVolumeCurrent = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float streamVolumeMax = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return streamVolumeCurrent / streamVolumeMax;
    }

}
