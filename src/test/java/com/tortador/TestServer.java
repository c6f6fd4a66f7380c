/*
 * start must run before the app builds its SyncManager, because it rewrites the server settings
 * and then calls SyncManager.destroy(). waitUntil and drawFrames both move Robolectric's main
 * looper on. waitUntil does this in step with real time, so worker threads can run, and drawFrames
 * in frame-sized steps.
 */
package com.tortador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import paperserver.PaperServer;

/**
 * Starts the stand-in server on a data folder and points the app's server settings at it; waits
 * for worker threads and draws frames as the device would.
 */
final class TestServer {
	static PaperServer start(File data, String... files) throws Exception {
		// files holds path and content pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < files.length; i += 2) {
			write(data, files[i], files[i + 1]);
		}
		// Port 0 lets the system pick a free port, which getAddress then reports.
		PaperServer server = new PaperServer(data.toPath(), "127.0.0.1", 0);
		pointAt(server.getAddress());
		SyncManager.destroy();
		return server;
	}

	static void pointAt(String address) {
		SysParam sysParam = new SysParam(RuntimeEnvironment.getApplication());
		sysParam.setRemLBS(address);
		sysParam.setRemAS(address);
		sysParam.setRemCS(address);
		// The default LBS is set too, so an address that does not answer leaves no working server
		// until a test sets one back.
		sysParam.setDefaultLBS(address);
	}

	static void write(File data, String path, String content) throws Exception {
		File file = new File(data, path);
		// mkdirs makes folders such as epaperlist, and Files.write replaces a file that already
		// exists.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	static String read(Context context, String name) throws Exception {
		return new String(context.openFileInput(name).readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Runs what worker threads post to the main thread until the condition holds (10 s at most).
	 * The main thread's clock moves on with the wait, so animations and delayed posts run too.
	 */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		// Waits at most 200 rounds of 50 ms, each a real sleep for the workers plus an equal step
		// of the main looper's clock.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
		// Runs what the worker posted just before the condition came to hold.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws frames as the screen's renderer would: smooth scrolls move on at each frame. */
	static void drawFrames(Activity activity, int count) {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < count; i++) {
			// 16 ms per frame is about 60 frames a second.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			decor.draw(new Canvas(bitmap));
		}
	}
}
