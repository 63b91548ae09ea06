/*
 * Holds the alarm ringtone choice as a Uri in one shared instance and persists it in private
 * SharedPreferences. getUri loads the stored choice on its first call, and setUri replaces and
 * saves it. A null Uri means silent, saved as the SILENT marker.
 */
package uk.co.galnorio.thermaq;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

// This is a Singleton in single thread mode.
class AlarmTone {
    static AlarmTone getInstance(Context context) {
        if (ourInstance == null) {
            // The first caller's context is used only to open the preferences.
            ourInstance = new AlarmTone(context);
        }
        return ourInstance;
    }
    private static AlarmTone ourInstance;

    // A null result means a silent tone. A stored SILENT marks the silent tone;
    // when nothing is stored yet, the default alarm tone is used and persisted.
    Uri getUri() {
        // mFirstTime limits the preference read to the first call, so after it a null mUri stays
        // silent.
        if (mUri == null && mFirstTime) {
            mFirstTime = false;
            String uriString = mSharedPreferences.getString(SP_KEY_ALARM_TONE, null);
            if (uriString == null) {
                mUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                persist();
            } else {
                if (!uriString.equals(SILENT)) {
                    mUri = Uri.parse(uriString);
                }
            }
        }
        return mUri;
    }

    void setUri(Uri value) {
        mUri = value;
        persist();
    }

    String getName(Context context) {
        String ans = "??";
        Uri uri = getUri();
        if (uri != null) {
            Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
            if (ringtone != null) {
                // The Ringtone is obtained only for its title and is stopped at once; "??" is
                // returned if no ringtone is found.
                ans = ringtone.getTitle(context);
                ringtone.stop();
            }

        } else {
            ans = context.getString(R.string.silent);
        }
        return ans;
    }
    private AlarmTone(Context context) {
        mSharedPreferences = context.getSharedPreferences(SP_KEY_PREFS, Context.MODE_PRIVATE);
    }

        private void persist() {
            String s = SILENT;
            if (mUri != null) {
                s = mUri.toString();
            }
            // commit writes synchronously, so the choice is stored by the time setUri or the first
            // getUri returns.
            mSharedPreferences.edit().putString(SP_KEY_ALARM_TONE, s).commit();
        }

    private SharedPreferences mSharedPreferences;
    private Uri               mUri;
    private boolean           mFirstTime = true;

    private static final String SILENT = "SILENT";
    private static final String SP_KEY_PREFS = "PREFS";
    private static final String SP_KEY_ALARM_TONE = "SP_KEY_ALARM_TONE";
}
