/*
 * Alert dialog that registers itself as its own show and dismiss listener, starts an audio
 * resource from Utils.getAlertPlayer when shown, and stops and releases it on dismiss. Because the
 * dialog's single show and dismiss slots are taken by itself, callers hook in through the
 * secondary listeners, which are called from those handlers. The button setters wrap setButton
 * with the fixed positive, negative and neutral slots.
 */
package com.miratra.batterysaver.app.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;

import com.miratra.batterysaver.util.Utils;

import java.io.IOException;

/**
 * AlertDialog that plays an audio resource when shown and stops and releases it on dismiss.
 */
public class MusicalAlertDialog extends AlertDialog implements DialogInterface.OnDismissListener, DialogInterface.OnShowListener {

    private static final String TAG = MusicalAlertDialog.class.getSimpleName();
    
    MediaPlayer mediaPlayer;
    float leftVolume = -1, rightVolume = -1;
    Context context;
    int audioResId;

    private OnShowListener showListener;
    private OnDismissListener dismissListener;

    public MusicalAlertDialog(Context context, CharSequence title, CharSequence message, int audioResId) {
        super(context);
        setTitle(title);
        setMessage(message);
        this.context = context;
        this.audioResId = audioResId;
        // Calling setOnShowListener or setOnDismissListener from outside would replace these and
        // stop the audio handling; use the secondary setters instead.
        setOnShowListener(this);
        setOnDismissListener(this);
    }

    @Override
    public void onShow(DialogInterface dialog) {
    	// A resource id of 0 names no resource, so it means no sound.
    	if(this.audioResId != 0){
    		mediaPlayer = Utils.getAlertPlayer(context, audioResId, true);
    		try {
    			mediaPlayer.prepare();
    		} catch (IllegalStateException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    		mediaPlayer.start();
    		if (showListener != null) {
    			showListener.onShow(dialog);
    		}
    	}
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Null when nothing was played or it is already released, so a second dismiss skips
        // straight to the secondary listener.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // Each show makes a new player, so this one is released.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    public void setSecondaryOnDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
    }

    public void setSecondaryOnShowListener(OnShowListener listener) {
        this.showListener = listener;
    }

    public void setPositiveButton(CharSequence label, OnClickListener listener) {
        setButton(DialogInterface.BUTTON_POSITIVE, label, listener);
    }

    public void setNegativeButton(CharSequence label, OnClickListener listener) {
        setButton(DialogInterface.BUTTON_NEGATIVE, label, listener);
    }

    public void setNeutralButton(CharSequence label, OnClickListener listener) {
        setButton(DialogInterface.BUTTON_NEUTRAL, label, listener);
    }

    public void setMusicVolume(float leftVolume, float rightVolume) {
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
    }

}
