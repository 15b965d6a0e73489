/*
 * Runs the app under Robolectric against the door server and webcam named by system properties, so
 * it can be watched through its log. It stores the settings, builds the activity, starts the
 * service the activity asked for, and keeps the main looper turning for the given number of
 * seconds. It then prints the posted notifications and renders the window to a file. AppTest and
 * WebcamTest reuse save and startService.
 */
package com.peldador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric hosts the app here, and this does the host's part, no more. Run with
 * mvn -q test -Dtest=Start -Dserver=127.0.0.1:5000 -Dwebcam=127.0.0.1:8080 -DloginID=... -Dseconds=30
 * At the end the posted notifications are printed and the screen is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/** Stores the settings in SAVED_VALUES as the settings screen does. */
	static void save(String server, String webcam, String loginID) {
		String[] s = server.split(":"), w = webcam.split(":");
		// commit writes synchronously, so the values are in place before the activity that reads
		// them is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("SAVED_VALUES", Context.MODE_PRIVATE).edit()
				.putString("server_ip", s[0]).putInt("server_port", Integer.parseInt(s[1]))
				.putString("webcam_ip", w[0]).putInt("webcam_port", Integer.parseInt(w[1]))
				.putString("loginID", loginID).commit();
	}

	/**
	 * Creates and starts the SocketService that the activity asked for with this intent, then tells
	 * it that the network is up, as Android does.
	 */
	static ServiceController<SocketService> startService(Intent asked) {
		Application app = RuntimeEnvironment.getApplication();
		// create runs onCreate; startCommand then delivers the intent with flags 0 and start id 1.
		ServiceController<SocketService> service = Robolectric.buildService(SocketService.class, asked).create();
		service.startCommand(0, 1);
		// The connectivity broadcast is what sets the service off; idling runs its receiver before
		// this returns.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	@Test
	public void run() throws Exception {
		// Log output goes to standard out so the run can be followed.
		ShadowLog.stream = System.out;
		save(System.getProperty("server", "127.0.0.1:5000"), System.getProperty("webcam", "127.0.0.1:8080"),
				System.getProperty("loginID", "Default"));
		ActivityController<PeldaDorActivity> activity = Robolectric.buildActivity(PeldaDorActivity.class).setup();
		startService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 30);
		// The looper is idled every 50 ms, so broadcasts, toasts and redraws posted from the
		// service and webcam threads keep being handled for the whole run.
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// The status bar's part: the notifications the app has posted.
		NotificationManager nm = (NotificationManager) activity.get().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications())
			System.out.println("Notification: " + shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText());
		View screen = activity.get().getWindow().getDecorView();
		// A zero width or height would make createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// Drawing the window into an offscreen bitmap gives real pixels because the class runs in
		// native graphics mode.
		screen.draw(new Canvas(picture));
		// The path is relative to the working directory, which under Maven is the project folder.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
