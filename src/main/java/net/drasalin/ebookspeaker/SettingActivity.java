/*
 * Shows the app's preference screen from R.layout.fragment_setting and turns two of its entries
 * into buttons: one wipes the stored default preferences and rebuilds the screen, the other opens
 * the system text-to-speech settings. SetDefaultButton attaches both click handlers and must run
 * again whenever the screen is rebuilt.
 */
package net.drasalin.ebookspeaker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.util.Locale;

public class SettingActivity extends PreferenceActivity{

	Locale[] avaLocale=new Locale[]{Locale.CANADA,Locale.CANADA_FRENCH,Locale.CHINA,Locale.CHINESE,Locale.ENGLISH,Locale.FRANCE,
			Locale.GERMAN,Locale.ITALY,Locale.JAPAN,Locale.KOREA,Locale.TAIWAN,Locale.UK,Locale.US};
	

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The resource must define preferences keyed "default" and "changeDefaultTts", because
		// SetDefaultButton looks them up and calls methods on them straight away.
		addPreferencesFromResource(R.layout.fragment_setting);
		SetDefaultButton();
	}//end oncreate

	
	void SetDefaultButton(){
		Preference pref=getPreferenceManager().findPreference("default");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences customSharedPreference = PreferenceManager
			            .getDefaultSharedPreferences(getBaseContext());
			    SharedPreferences.Editor editor = customSharedPreference
			            .edit();
			    // clear() drops every key in the default shared preferences, so each entry falls
			    // back to its XML default when the screen reloads.
			    editor.clear();
			    editor.commit();  //commit new settings
			    // reload the screen so it shows the default values
			    setPreferenceScreen(null);
				addPreferencesFromResource(R.layout.fragment_setting);
				// Reloading creates fresh Preference objects with no listeners, so the handlers
				// must be attached again.
				SetDefaultButton();
				return false;
			}
		});
		final Preference changeTtsPref=getPreferenceManager().findPreference("changeDefaultTts");
		changeTtsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// used as a button: keep it unchecked and open the system TTS settings
				((CheckBoxPreference)preference).setChecked(false);
				Intent intent = new Intent();
				intent.setAction("com.android.settings.TTS_SETTINGS");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				// Returning false lets the framework go on with its own click handling.
				return false;
			}
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
