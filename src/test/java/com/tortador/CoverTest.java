/*
 * Builds Cover from a launcher intent and checks that it shows its cover image. The date line is
 * empty on a fresh install, where no date info has been stored.
 */
package com.tortador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CoverTest {
	@Test
	public void launcherShowsTheCover() {
		// setPackage limits the intent to this app; Cover is built from it directly, with no
		// manifest lookup.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.tortador");
		ActivityController<Cover> controller = Robolectric.buildActivity(Cover.class, launch).setup();
		Cover cover = controller.get();
		assertNotNull(cover.findViewById(R.id.ImageViewCover));
		assertEquals("", ((TextView) cover.findViewById(R.id.TextViewDateInfo)).getText().toString());
	}
}
