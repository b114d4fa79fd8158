// Replacement for android.support.v4.preference.PreferenceFragment (the android-support-v4-preferencefragment
// library, served by no registry here): hosts android.preference screens inside a support Fragment. The hidden
// PreferenceManager members are called by reflection, as that library does; PreferenceScreen.bind(ListView) shows
// the screen and turns a tap into Preference.performClick (click listener, then the preference's intent).
package android.support.v4.preference;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public abstract class PreferenceFragment extends Fragment {
	private static final int FIRST_REQUEST_CODE = 100;

	private PreferenceManager preferenceManager;
	private ListView list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Constructor<PreferenceManager> c = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
			c.setAccessible(true);
			preferenceManager = c.newInstance(getActivity(), FIRST_REQUEST_CODE);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		list = new ListView(getActivity());
		list.setId(android.R.id.list);
		return list;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindPreferences();
	}

	/**
	 * Only destroy is forwarded here; the library also sends dispatchActivityStop from onStop.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		invoke("dispatchActivityDestroy", new Class<?>[0]);
	}

	public PreferenceManager getPreferenceManager() {
		return preferenceManager;
	}

	public void addPreferencesFromResource(int preferencesResId) {
		PreferenceScreen screen = (PreferenceScreen) invoke("inflateFromResource",
				new Class<?>[] { android.content.Context.class, int.class, PreferenceScreen.class },
				getActivity(), preferencesResId, getPreferenceScreen());
		invoke("setPreferences", new Class<?>[] { PreferenceScreen.class }, screen);
		// Binds at once, whereas the library posts the binding through a Handler.
		bindPreferences();
	}

	public Preference findPreference(CharSequence key) {
		return preferenceManager == null ? null : preferenceManager.findPreference(key);
	}

	private PreferenceScreen getPreferenceScreen() {
		return (PreferenceScreen) invoke("getPreferenceScreen", new Class<?>[0]);
	}

	private void bindPreferences() {
		PreferenceScreen screen = getPreferenceScreen();
		if (screen != null && list != null) {
			screen.bind(list);
		}
	}

	private Object invoke(String name, Class<?>[] types, Object... args) {
		try {
			Method m = PreferenceManager.class.getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(preferenceManager, args);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
