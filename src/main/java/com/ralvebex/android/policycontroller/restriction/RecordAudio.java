/*
 * Declares the audio-recording user restriction by handing UserManager.DISALLOW_RECORD_AUDIO to
 * AbstractRestriction.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.os.UserManager;

public class RecordAudio extends AbstractRestriction {
    public RecordAudio() {
        super(UserManager.DISALLOW_RECORD_AUDIO);
    }

    @Override
    public String getDescription() {
        return "Specifies if a user is allowed to record audio";
    }
}
