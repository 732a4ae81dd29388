/*
 * Launches the app as the launcher would, under Robolectric with native graphics so that drawing
 * produces real pixels. Starting from the launch intent, it builds each activity, runs the main
 * looper and follows whatever activity that one started, stopping at the first activity that
 * starts none. That last screen's visible texts are printed, and the screen is then laid out at a
 * fixed size and saved as a PNG.
 */
package com.car.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: Robolectric creates CarChat from the manifest and launches the launcher
 * activity as Android does, against the stand-ins in stubs/, follows the screens the app opens,
 * then prints the one that shows with its visible texts and writes its PNG to target/screen.png.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = null;
		// A screen may start its successor at once, for example a splash screen forwarding to
		// login, so only the last one built stays in activity.
		while (intent != null) {
			activity = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
			// Runs what setup posted, so an activity that starts its successor from a posted task
			// is followed as well.
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(app).getNextStartedActivity();
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		printTexts(root);
		// Outside a real window the decor view has no size, so it is measured and laid out at
		// exactly 480 by 800 before drawing.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// In NATIVE graphics mode the canvas writes into the bitmap's pixels; the target folder
		// must already exist, as it does in a Maven build.
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("PNG: target/screen.png");
	}

	private static void printTexts(View view) {
		// A hidden view hides its whole subtree, so nothing below it is printed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
