/*
 * Starts the launcher activity named in the manifest under Robolectric, as a tap on the home
 * screen would, then walks the visible view tree and prints each selection and non-empty text to
 * standard output. The test gets the launch intent from the package manager and builds and sets up
 * that activity. It drains the main looper so that posted work has run, and only then prints.
 */
package com.soltatec.boxintervals;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: starts the launcher activity of the manifest, as a phone's launcher would, and
 * prints what its screen shows. Run it with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// the timer service does not run yet, so binding to it connects nothing
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, TimerService.class));
		// The intent comes from the manifest's launcher entry, so the screen that starts is
		// whatever the manifest names rather than a fixed class.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Idling runs work the activity posted during setup, so the printout shows the settled
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Application: " + app.getClass().getName() + ", screen: " + launcher.getName());
		print(activity.getWindow().getDecorView());
	}

	/**
	 * Walks the tree depth-first and skips hidden views along with their subtrees. An AdapterView
	 * prints only its selected item in brackets, never its children. A TextView with empty text
	 * prints nothing, since it is not a ViewGroup either.
	 */
	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof AdapterView) {
			System.out.println("[" + ((AdapterView<?>) view).getSelectedItem() + "]");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
