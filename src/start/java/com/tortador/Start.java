/*
 * Runs one Robolectric test that stores the edition, launches the launcher intent, follows at most
 * one handoff, pumps the main looper and renders the decor view to a PNG. The product type is
 * written before anything is launched, so the first activity already sees it. launch() builds an
 * activity the way the system would, and the test reuses it for the handed-on intent.
 */
package com.tortador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does, with Robolectric as its host: the manifest's launcher
 * activity, then the screen it hands on to where it closes itself (Cover in the group edition).
 * The screen is saved as target/start-<activity>.png. -DproductType=group starts the group
 * edition. Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Without the property, whatever product type is already stored stays in place.
		if (System.getProperty("productType") != null) {
			new SysParam(app).setProductType(System.getProperty("productType"));
		}
		// The activity comes from whatever the manifest marks as launcher, so a manifest change is
		// followed without editing this test.
		Activity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Only one hop is followed: if the second activity also finishes and hands on, it is still
		// the one captured.
		if (activity.isFinishing() && next != null) {
			activity = launch(next);
		}
		// Lets the screen's worker threads (the paper list) post their results.
		for (int i = 0; i < 30; i++) {
			// Thirty steps of 100 ms give about three seconds. idle() after each sleep runs
			// whatever the background threads have posted to the main thread by then.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}

		View decor = activity.getWindow().getDecorView();
		// The decor has a size only after visible(), which launch() reaches only for an activity
		// that did not finish. createBitmap throws on a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and target must already exist for
		// FileOutputStream to open it. getLocalClassName gives the class name relative to the
		// package.
		File file = new File("target", "start-" + activity.getLocalClassName() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + activity.getLocalClassName() + ", screen saved as " + file);
	}

	/**
	 * The intent must name a component: getComponent() is null for an implicit intent, and this
	 * line would then throw.
	 */
	private static Activity launch(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
		// As on Android, an activity that finishes in onCreate goes no further.
		if (!controller.get().isFinishing()) {
			// postCreate gets no saved state, as for a fresh start.
			controller.start().postCreate(null).resume().visible();
		}
		return controller.get();
	}
}
