/*
 * Runs the app's start once with native graphics, so the decor view is really measured and drawn.
 * It dumps the view tree depth first to standard output, then renders the same view into a bitmap
 * saved as a PNG. Nothing is asserted: a run fails only if setup, drawing or writing throws.
 */
package com.jaltezo.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: Robolectric creates FlashLightApp and MainActivity from the manifest, as Android
 * does, on a device with a camera flash. Prints what the screen holds and writes it to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws IOException {
		// The flash feature is set before the activity is built, so the package manager already
		// reports a flash when the activity's lifecycle runs.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs tasks the setup posted to the main looper, so the tree printed and drawn includes
		// that pending work.
		shadowOf(Looper.getMainLooper()).idle();
		View screen = activity.getWindow().getDecorView();
		print(screen, "");
		// Uses the decor view's laid-out size; createBitmap throws if either side is zero, so the
		// view must have been measured by setup.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, and a missing target directory
		// makes the stream throw an IOException that fails the run.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("The screen is in target/screen.png");
	}

	private static void print(View view, String indent) {
		// Views without an id print no name; the others show their resource entry name, the text
		// of any TextView and a mark if not visible.
		String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		String shown = view.getVisibility() == View.VISIBLE ? "" : " (hidden)";
		System.out.println(indent + view.getClass().getSimpleName() + id + text + shown);
		// Recurses into every child, indenting each level by two more spaces.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
