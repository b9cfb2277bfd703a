/*
 * Opens the main screen through openMainScreen and prints its channel names and screen text. It
 * then renders the window's decor view into a bitmap the size of that view and writes the result
 * as a PNG file. The file path is relative, so it resolves against the working directory of the
 * run.
 */
package com.qualeto.android;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.qualeto.android.controller.activity.MainActivity;

/** The start command: boots the app against the backend replacement, prints the main screen and draws it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestCase {

	@Test
	public void start() throws Exception {
		MainActivity activity = openMainScreen();
		System.out.println("Channels: " + channelNames(activity));
		System.out.println("Main screen:\n" + screenText(activity));
		View screen = activity.getWindow().getDecorView();
		// ARGB_8888 uses four bytes per pixel, and the view's own width and height set the bitmap
		// size. The class's NATIVE graphics mode lets draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
			// PNG is lossless, so the quality value 100 has no effect. FileOutputStream throws if
			// the target folder does not exist.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen drawn to target/main-screen.png");
	}
}
