/*
 * Drives the whole app under Robolectric against a door server played by a loopback ServerSocket.
 * launch saves settings pointing at it, builds the activity, starts the SocketService the activity
 * asked for and waits until the link is up and the status icon is locked. serveDoor runs on its
 * own thread and turns each connect, line and close into an entry in fromApp, while toApp writes
 * lines back to the app. read and until wait on these while idling the main looper, so broadcasts
 * and UI posts get handled.
 */
package com.peldador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Permission;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The door link, the controls, the settings and the bell, through the app as it joins itself,
 * with a door server on 127.0.0.1, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	Application app;
	ServerSocket door;
	/**
	 * Volatile because serveDoor sets them on its own thread for each new connection while tests
	 * use them.
	 */
	volatile Socket link;
	volatile PrintWriter toApp;
	/**
	 * Filled only by serveDoor and drained only by read on the test thread.
	 */
	final BlockingQueue<String> fromApp = new LinkedBlockingQueue<>();
	Intent asked;
	ActivityController<PeldaDorActivity> controller;
	PeldaDorActivity activity;
	ServiceController<SocketService> service;

	@Before
	public void launch() throws IOException {
		app = RuntimeEnvironment.getApplication();
		// Port 0 takes a free port, and binding to loopback keeps the link on this machine.
		door = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(this::serveDoor).start();
		// A port is bound and released at once, so the stored webcam address points at a port with
		// nothing listening.
		ServerSocket noWebcam = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		noWebcam.close();
		Start.save("127.0.0.1:" + door.getLocalPort(), "127.0.0.1:" + noWebcam.getLocalPort(), "tester");
		controller = Robolectric.buildActivity(PeldaDorActivity.class).setup();
		activity = controller.get();
		// Robolectric records the service start instead of running it, so the intent is taken here
		// and the service is built by hand.
		asked = shadowOf(app).getNextStartedService();
		service = Start.startService(asked);
		// The first entry must be the connect, proving the service reached the server.
		assertEquals(CONNECTED, read());
		// The link reports connected a moment before it can send.
		until(() -> service.get().out != null);
		assertTrue(shows(R.id.ivStatusCon, R.drawable.lock));
	}

	@After
	public void end() throws IOException {
		// The service is destroyed first; closing the server socket then makes accept throw, which
		// ends serveDoor's thread.
		service.destroy();
		door.close();
	}

	/**
	 * These markers share the queue with the app's lines, so one sequence of reads checks the
	 * order of connects, lines and closes.
	 */
	static final String CONNECTED = "(connected)", CLOSED = "(closed)";

	// The door server: each line the app sends is queued, and so are the app's connects and closes.
	void serveDoor() {
		try {
			while (true) {
				// One connection at a time: the next accept waits until this link has closed, and
				// toApp is replaced for each new link.
				link = door.accept();
				toApp = new PrintWriter(link.getOutputStream(), true);
				fromApp.add(CONNECTED);
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream()));
					// readLine gives null when the app closes the link and throws when the test
					// closes it; either way CLOSED is queued next.
					for (String line; (line = in.readLine()) != null;)
						fromApp.add(line);
				} catch (IOException closedHere) {
				}
				fromApp.add(CLOSED);
			}
		} catch (IOException doorClosed) {
		}
	}

	String read() {
		until(() -> !fromApp.isEmpty());
		// Only this thread takes from the queue, so after the wait poll always has an element.
		return fromApp.poll();
	}

	// Idles the main looper until the condition holds, then once more for what was posted meanwhile.
	static void until(BooleanSupplier condition) {
		// Each pass idles the main looper so the service's broadcasts reach the activity and
		// posted redraws run while waiting; after 5000 ms the test fails.
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); ) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	boolean shows(int view, int drawable) {
		ImageView image = (ImageView) activity.findViewById(view);
		// Compares the resource the ImageView's drawable was created from, so icons are told apart
		// without comparing pixels.
		return shadowOf(image.getDrawable()).getCreatedFromResId() == drawable;
	}

	void broadcast(String action, String data) {
		// The text travels in the extra named data, and only receivers holding the permission get
		// it; idling runs them before this returns.
		app.sendBroadcast(new Intent(action).putExtra("data", data), Manifest.permission.ALLOW);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void fromService(String data) {
		broadcast(SocketService.ACTION_FROM_SERVICE, data);
	}

	void serverClosesLink() throws IOException {
		// Closing the server's end makes serveDoor's read fail and queue CLOSED; the app must then
		// show the open lock.
		link.close();
		assertEquals(CLOSED, read());
		until(() -> shows(R.id.ivStatusCon, R.drawable.lock_open));
	}

	@Test
	public void startShowsMainScreenAndStartsServiceWithStoredSettings() {
		assertNotNull(activity.findViewById(R.id.mv));
		// A PopupMenu just supplies an empty Menu for onCreateOptionsMenu to fill.
		Menu menu = new PopupMenu(activity, null).getMenu();
		activity.onCreateOptionsMenu(menu);
		for (int item : new int[] { R.id.opSettings, R.id.opServiceStart, R.id.opServiceStop, R.id.opQuit })
			assertNotNull(menu.findItem(item));
		// The start intent carries the saved server address split into host and port, plus the
		// loginID.
		assertEquals(SocketService.class.getName(), asked.getComponent().getClassName());
		assertEquals("127.0.0.1", asked.getStringExtra("server_ip"));
		assertEquals(door.getLocalPort(), asked.getIntExtra("server_port", 0));
		assertEquals("tester", asked.getStringExtra("loginID"));
	}

	void network(boolean up) {
		// Sets the shadow's network state, then sends the broadcast that makes the app react to
		// it.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(up);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	void askStatus(int answer) {
		((ImageView) activity.findViewById(R.id.ivStatusCon)).setImageResource(R.drawable.plug_delete);
		broadcast(SocketService.ACTION_TO_SERVICE, "status:");
		until(() -> shows(R.id.ivStatusCon, answer));
	}

	@Test
	public void serverLinkPassesLinesAnswersStatusAndFollowsTheNetwork() throws IOException {
		toApp.println("hello");
		// A line from the server reaches the app as a broadcast whose data is the same line behind
		// a net: prefix.
		until(() -> shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "net:hello".equals(i.getStringExtra("data"))));
		askStatus(R.drawable.lock);

		// Binding hands back a binder that leads to this same service instance.
		SocketService.LocalBinder binder = (SocketService.LocalBinder) service.get().onBind(new Intent());
		assertEquals(service.get(), binder.getService());

		// With the network down the link closes and the icon turns to earth_lock; once it is back
		// up the service connects again.
		network(false);
		assertEquals(CLOSED, read());
		until(() -> shows(R.id.ivStatusCon, R.drawable.earth_lock));
		network(true);
		assertEquals(CONNECTED, read());
		serverClosesLink();
		// After the server has dropped the link, the status answer is the open lock.
		askStatus(R.drawable.lock_open);
	}

	@Test
	public void statusIconFollowsTheStatus() {
		fromService("status:disconnected");
		assertTrue(shows(R.id.ivStatusCon, R.drawable.lock_open));
		fromService("status:offline");
		assertTrue(shows(R.id.ivStatusCon, R.drawable.earth_lock));
		fromService("status:connected");
		assertTrue(shows(R.id.ivStatusCon, R.drawable.lock));
		// A status the app doesn't know shows plug_delete.
		fromService("status:something");
		assertTrue(shows(R.id.ivStatusCon, R.drawable.plug_delete));
	}

	@Test
	public void statusIconReconnects() throws InterruptedException {
		// The first connect after the tap is held up, as by a slow lookup, past the service's wait.
		CountDownLatch lookup = new CountDownLatch(1);
		AtomicReference<Thread> held = new AtomicReference<>();
		PrintStream log = ShadowLog.stream;
		// Robolectric writes each log line to ShadowLog.stream on the thread that logged it, so
		// blocking in println stalls the service's connecting thread right after its connect
		// message; compareAndSet makes only the first such thread wait.
		ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
			@Override
			public void println(String line) {
				try {
					if (line.startsWith("I/SocketService: Connecting to 127.0.0.1...") && held.compareAndSet(null, Thread.currentThread()))
						lookup.await();
				} catch (InterruptedException e) {
				}
			}
		};
		try {
			// The first tap drops the link and starts the connect that gets held.
			activity.findViewById(R.id.ivStatusCon).performClick();
			assertEquals(CLOSED, read());
			until(() -> held.get() != null);
			// A second tap while that connect is stuck gets through to the server.
			activity.findViewById(R.id.ivStatusCon).performClick();
			assertEquals(CONNECTED, read());
			// The held connect is released late; the test then checks that the working link still
			// carries a command and the icon stays locked.
			lookup.countDown();
			// join waits at most 2 seconds for the late connect to finish.
			held.get().join(2000);
			activity.findViewById(R.id.ivBulk).performClick();
			assertEquals("light", read());
			until(() -> shows(R.id.ivStatusCon, R.drawable.lock));
		} finally {
			// Restores the log stream even when an assertion failed.
			ShadowLog.stream = log;
		}
	}

	@Test
	public void resumeAfterTheServerClosedTheLinkReconnects() throws IOException {
		serverClosesLink();
		// The server dropping the link is reported to the user with this toast.
		assertEquals("Connection closed by server", ShadowToast.getTextOfLatestToast());
		// Coming back to the foreground after the drop connects again.
		controller.pause().resume();
		assertEquals(CONNECTED, read());
		until(() -> shows(R.id.ivStatusCon, R.drawable.lock));
	}

	@Test
	public void keyOpensTheDoorWhileHeld() {
		ImageView key = (ImageView) activity.findViewById(R.id.ivKey);
		// MotionEvent.obtain takes down time, event time, action, x, y and meta state; only the
		// action matters here.
		key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals("open:1", read());
		key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals("open:0", read());
		key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals("open:1", read());
		// A cancelled touch closes the door just as a release does.
		key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		assertEquals("open:0", read());
	}

	@Test
	public void lightIsSwitchedAndShown() {
		activity.findViewById(R.id.ivBulk).performClick();
		assertEquals("light", read());
		toApp.println("light:1");
		// The server's light state sets both the control icon and the status icon.
		until(() -> shows(R.id.ivBulk, R.drawable.lightbulb_on) && shows(R.id.ivStatusBulk, R.drawable.lightbulb_on));
		toApp.println("light:0");
		until(() -> shows(R.id.ivBulk, R.drawable.lightbulb) && shows(R.id.ivStatusBulk, R.drawable.lightbulb));
	}

	@Test
	public void lightValueOtherThanZeroOrOneChangesNoIcon() {
		fromService("net:light:1");
		// light:2 leaves both icons at the last valid value, on.
		fromService("net:light:2");
		assertTrue(shows(R.id.ivBulk, R.drawable.lightbulb_on));
		assertTrue(shows(R.id.ivStatusBulk, R.drawable.lightbulb_on));
	}

	@Test
	public void loginIsAnsweredWithTheLoginID() {
		// The server's login request is answered with the loginID saved in launch.
		toApp.println("login:");
		assertEquals("login:tester", read());
	}

	@Test
	public void bellPostsOneNotificationUntilCancelled() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		toApp.println("bell:1");
		// A repeated bell:1 still leaves one notification, posted with id 1.
		toApp.println("bell:1");
		until(() -> shadowOf(nm).size() == 1);
		Notification bell = shadowOf(nm).getNotification(1);
		assertEquals("Ring ring...", shadowOf(bell).getContentText());
		assertEquals(activity.getString(R.string.app_name), shadowOf(bell).getContentTitle());
		// Tapping the notification opens the main activity, whose singleTop launch mode lets an
		// instance already at the top take the intent.
		Intent tap = shadowOf(bell.contentIntent).getSavedIntent();
		assertEquals(PeldaDorActivity.class.getName(), tap.getComponent().getClassName());
		ActivityInfo info = activity.getPackageManager().getActivityInfo(tap.getComponent(), 0);
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
		// bell:0 removes the notification again.
		toApp.println("bell:0");
		until(() -> shadowOf(nm).size() == 0);
	}

	@Test
	public void messagesAreShownToTheUser() throws IOException {
		fromService("what:ever");
		// A broadcast with no known prefix is shown whole, behind this fixed text.
		assertEquals("Unbekannte Nachricht:what:ever", ShadowToast.getTextOfLatestToast());
		serverClosesLink();
		// Without a link, a command tap tells the user so.
		activity.findViewById(R.id.ivBulk).performClick();
		until(() -> "No connection to server".equals(ShadowToast.getTextOfLatestToast()));
	}

	String text(Activity screen, int field) {
		return ((EditText) screen.findViewById(field)).getText().toString();
	}

	SettingsActivity openSettings() {
		shadowOf(activity).clickMenuItem(R.id.opSettings);
		// peek leaves the intent in place for settingsReturn, which takes it.
		Intent open = shadowOf(activity).peekNextStartedActivity();
		return Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
	}

	void settingsReturn(SettingsActivity settings) {
		Intent open = shadowOf(activity).getNextStartedActivity();
		// Hands the settings screen's result code and data back as the result of the intent that
		// opened it, then idles so the activity handles it.
		shadowOf(activity).receiveResult(open, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsAreShownStoredAndRestartTheApp() {
		SharedPreferences saved = app.getSharedPreferences("SAVED_VALUES", Context.MODE_PRIVATE);
		SettingsActivity settings = openSettings();
		assertEquals("127.0.0.1", text(settings, R.id.ip_server));
		assertEquals(String.valueOf(door.getLocalPort()), text(settings, R.id.port_server));
		assertEquals("127.0.0.1", text(settings, R.id.ip_webcam));
		assertEquals("tester", text(settings, R.id.loginID));
		((EditText) settings.findViewById(R.id.loginID)).setText("neighbour");
		// Back leaves without saving, so the stored loginID stays tester.
		settings.onBackPressed();
		settingsReturn(settings);
		assertEquals("tester", saved.getString("loginID", null));

		settings = openSettings();
		((EditText) settings.findViewById(R.id.loginID)).setText("neighbour");
		// Done stores the change, and the main activity then finishes and starts itself again.
		settings.findViewById(R.id.settings_done).performClick();
		settingsReturn(settings);
		assertEquals("neighbour", saved.getString("loginID", null));
		until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertTrue(activity.isFinishing());
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(PeldaDorActivity.class.getName(), restart.getComponent().getClassName());
	}

	@Test
	public void settingsPortFallsBackWhenNotANumber() {
		// The ports given as extras are the fallbacks used when a field holds no number.
		Intent open = new Intent(app, SettingsActivity.class).putExtra("server_port", 5000).putExtra("webcam_port", 80);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
		((EditText) settings.findViewById(R.id.port_server)).setText("");
		((EditText) settings.findViewById(R.id.port_webcam)).setText(" 8080 ");
		settings.findViewById(R.id.settings_done).performClick();
		Intent result = shadowOf(settings).getResultIntent();
		assertEquals(5000, result.getIntExtra("server_port", 0));
		assertEquals(8080, result.getIntExtra("webcam_port", 0));
	}

	@Test
	public void serviceIsStoppedAndStartedFromTheMenu() {
		// Stopping from the menu closes the link and the service stops itself.
		shadowOf(activity).clickMenuItem(R.id.opServiceStop);
		assertEquals(CLOSED, read());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		shadowOf(activity).clickMenuItem(R.id.opServiceStart);
		// The start item asks for a new service, built the same way as in launch.
		service = Start.startService(shadowOf(app).getNextStartedService());
		assertEquals(CONNECTED, read());
	}

	@Test
	public void quitStopsTheServiceAndEndsTheProcess() {
		// This security manager allows every permission but turns System.exit into an exception,
		// so the test JVM survives the quit and the exit code can be checked.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			shadowOf(activity).clickMenuItem(R.id.opQuit);
			fail("the process goes on");
		} catch (SecurityException exit) {
			assertEquals("exit 0", exit.getMessage());
		} finally {
			// Removing it is allowed because checkPermission permits everything.
			System.setSecurityManager(null);
		}
		assertEquals(CLOSED, read());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		// After quitting, a status broadcast no longer changes the icon, which stays locked.
		fromService("status:offline");
		assertTrue(shows(R.id.ivStatusCon, R.drawable.lock));
	}

	@Test
	public void prefixesAreDecoded() {
		// A send: prefix selects SERVICE_SEND and leaves the rest as the message; text with no
		// known prefix gives SERVICE_INVALID and comes back whole.
		Intent known = new Intent().putExtra("data", "send:open:1");
		assertEquals(SocketService.SERVICE_SEND, SocketService.DecodeIntentToService(known));
		assertEquals("open:1", SocketService.DecodeIntentToMessage(known));
		Intent unknown = new Intent().putExtra("data", "hello");
		assertEquals(SocketService.SERVICE_INVALID, SocketService.DecodeIntentToService(unknown));
		assertEquals("hello", SocketService.DecodeIntentToMessage(unknown));
	}
}
