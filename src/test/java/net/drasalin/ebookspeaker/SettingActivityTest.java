/*
 * Checks SettingActivity's two preference actions by calling their click listeners directly:
 * "default" resets the stored values and "changeDefaultTts" opens the system TTS settings. JUnit
 * makes a new instance for each test, so the activity field is built fresh every time.
 */
package net.drasalin.ebookspeaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

    void click(String key) {
        Preference pref = activity.findPreference(key);
        // Calling the listener bypasses the view, so the preference does not need to be on screen.
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
    }

    @Test
    public void defaultClearsStoredSettingsAndShowsDefaults() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        // Before any edit the stored speed already reads 100, the default.
        assertEquals(100, settings.getInt("ttsSpeedPref", -1));
        // Setting non-default values for all three keys shows that the reset rewrites each of
        // them.
        settings.edit().putString("googleTtsLang", "fr").putBoolean("UseOnlineTts", true).putInt("ttsSpeedPref", 150).commit();
        click("default");
        assertEquals("en", settings.getString("googleTtsLang", null));
        assertFalse(settings.getBoolean("UseOnlineTts", true));
        assertEquals(100, settings.getInt("ttsSpeedPref", -1));
        click("default");
        click("changeDefaultTts");
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }
}
