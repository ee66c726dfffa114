/* Stands in for the phone: runs oDial's activities, services, receivers and dialogs under Robolectric and drives them as a user would. */
package com.jalrato.odial.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * The phone's part of running oDial: starts the stand-in servers, launches the app from the
 * launcher, keeps the main looper running in step with real time, creates the activities and
 * services the app starts, hands results back, and takes taps, typing and keys. run() is the
 * interactive session (commands on stdin); tests create a PhoneHost inside their own Robolectric
 * test and call the same methods.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneHost {
	private static final String PKG = "com.jalrato.odial";

	/** An activity on the task's stack; caller and requestCode are set when it was started for a result. */
	private static class Screen {
		ActivityController<? extends Activity> controller;
		Activity activity;
		Intent intent;
		Activity caller;
		int requestCode;
		boolean resumed, stopped;
	}

	/** An intent the app sent to another app; it is recorded, not started. */
	private static class Sent {
		Intent intent;
		Activity caller;
		int requestCode;
		boolean answered;
	}

	private final List<Screen> stack = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final List<Sent> sent = new ArrayList<>();
	private final List<String> toasts = new ArrayList<>();
	private Application app;
	private AuthServer authServer;
	private SipSwitch sipSwitch;
	private ActivityManager.RunningTaskInfo task;
	private boolean inBack;
	private long clock;
	private String shownScreen = "", shownDialog = "";

	@Test
	public void run() throws Exception {
		System.out.println();
		setup();
		launch();
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null;)
					lines.add(line);
			} catch (IOException e) {
			}
			lines.add("quit");
		}, "PhoneHost stdin");
		reader.setDaemon(true);
		reader.start();
		while (true) {
			String line = lines.poll(20, TimeUnit.MILLISECONDS);
			if (line == null) {
				try {
					pump();
				} catch (RuntimeException e) {
					// the app threw on the main thread; a phone would show a crash, the session goes on
					System.out.println("error: " + e);
					e.printStackTrace();
				}
			} else if (line.trim().equals("quit")) {
				break;
			} else if (!line.trim().isEmpty()) {
				System.out.println(command(line.trim()));
			}
		}
		close();
	}

	/** Starts the stand-in servers, the contacts provider and a connected WIFI network, and points the app at the auth server. */
	public void setup() throws IOException {
		app = RuntimeEnvironment.getApplication();
		authServer = new AuthServer("stubs/operators.properties");
		sipSwitch = new SipSwitch("stubs/switch.properties");
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		setNetwork("wifi");
		// the phone's default ringtone, so RingtoneManager finds one to play
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
				new ShadowMediaPlayer.MediaInfo(30000, 0));
		app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
				.putString("auth_server", "127.0.0.1").commit();
		clock = System.nanoTime();
	}

	/** Taps the launcher icon: the launch intent goes to the app as any started activity does. */
	public void launch() {
		start(app.getPackageManager().getLaunchIntentForPackage(PKG), null, -1);
		settle();
	}

	public void close() {
		sipSwitch.close();
		authServer.close();
	}

	/**
	 * Does the host's work, runs the main looper up to the real time elapsed since the last pump,
	 * then does the host's work again. Starts and finishes asked for since the last pump come
	 * before what other threads posted meanwhile, as a phone resumes the screen under a finished
	 * one at once.
	 */
	public void pump() {
		settle();
		long ms = (System.nanoTime() - clock) / 1000000;
		clock += ms * 1000000;
		// The looper only moves, by whole milliseconds of real time, when pumped; between pumps
		// nothing posted runs, unlike a phone's main looper, which runs continuously.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		settle();
	}

	public void waitFor(double seconds) throws InterruptedException {
		long end = System.nanoTime() + (long) (seconds * 1e9);
		do {
			pump();
			Thread.sleep(20);
		} while (System.nanoTime() < end);
	}

	/** Pumps until a visible view in the front window shows exactly this text; false if it did not within the time. */
	public boolean waitForText(String text, double seconds) throws InterruptedException {
		long end = System.nanoTime() + (long) (seconds * 1e9);
		while (System.nanoTime() < end) {
			pump();
			if (foreground() != null && first(frontRoot(), v -> hasText(v, text)) != null)
				return true;
			Thread.sleep(20);
		}
		return false;
	}

	/** One command line of the session; returns what it prints. */
	public String command(String line) {
		String[] w = line.split("\\s+", 2);
		String arg = w.length > 1 ? w[1] : "";
		try {
			switch (w[0]) {
			case "tap":
				return tap(arg);
			case "longpress":
				return longPress(arg);
			case "menu":
				return menu(arg);
			case "type":
				String[] t = arg.split("\\s+", 2);
				type(t[0], t.length > 1 ? t[1] : "");
				return "typed";
			case "key":
				key(arg);
				return "key " + arg;
			case "pick":
				pick(arg);
				return "picked " + arg;
			case "broadcast":
				String[] b = arg.split("\\s+");
				if (b[0].equals("boot"))
					broadcastBoot();
				else if (b[0].equals("network") && b.length == 2)
					broadcastNetwork(b[1]);
				else
					return "usage: broadcast boot | broadcast network <wifi|mobile|none>";
				return "sent " + arg;
			case "phone":
				phone(arg);
				return "phone " + arg;
			case "switch":
				sipSwitch.command(arg);
				pump();
				return "switch: " + arg;
			case "screen":
				return screen();
			case "shot":
				shot(arg);
				return "wrote " + arg;
			case "intents":
				return intents();
			case "wait":
				waitFor(Double.parseDouble(arg));
				return "waited " + arg + " s";
			case "launch":
				launch();
				return "launched";
			default:
				return "unknown command: " + w[0];
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "error: " + e;
		}
	}

	/** Taps the view with this id name, or else the first visible view showing exactly this text. */
	public String tap(String target) {
		View v = find(target);
		for (View t = v; t != null; t = t.getParent() instanceof View ? (View) t.getParent() : null) {
			if (t.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) t.getParent();
				int pos = list.getPositionForView(t);
				if (list.getAdapter() instanceof ListAdapter && !((ListAdapter) list.getAdapter()).isEnabled(pos))
					return "disabled: " + target;
				list.performItemClick(t, pos, list.getItemIdAtPosition(pos));
				pump();
				return "tapped " + target;
			}
			if (t.isClickable() || t.hasOnClickListeners()) {
				if (!t.isEnabled())
					return "disabled: " + target;
				// performClick runs the click without touch events, so touch listeners and pressed
				// states are skipped, unlike a real tap.
				t.performClick();
				pump();
				return "tapped " + target;
			}
		}
		return "nothing to tap at " + target;
	}

	/** Long-presses a view; a list row opens the context menu its activity registered, whose items are returned. */
	public String longPress(String target) {
		View v = find(target);
		Dialog before = frontDialog();
		for (View t = v; t != null; t = t.getParent() instanceof View ? (View) t.getParent() : null) {
			if (t.getParent() instanceof AdapterView || t.isLongClickable()) {
				t.performLongClick();
				pump();
				Dialog d = frontDialog();
				return d != null && d != before ? "menu: " + String.join(" | ", listItems(d)) : "long-pressed " + target;
			}
		}
		return "nothing to long-press at " + target;
	}

	/** Selects an item of the context menu that is open. */
	public String menu(String title) {
		Dialog d = frontDialog();
		ListView list = d instanceof AlertDialog ? ((AlertDialog) d).getListView() : null;
		if (list == null)
			throw new IllegalStateException("no menu open");
		int pos = listItems(d).indexOf(title);
		if (pos < 0)
			throw new IllegalArgumentException("no menu item " + title);
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
		pump();
		return "selected " + title;
	}

	/** Sets the text of an EditText by id name; "-" is the focused field of the front window. */
	public void type(String idName, String text) {
		View v = idName.equals("-") ? frontRoot().findFocus() : first(frontRoot(), byId(idName));
		if (v == null && idName.equals("-"))
			v = first(frontRoot(), x -> x instanceof EditText);
		if (!(v instanceof EditText))
			throw new IllegalArgumentException("no text field " + idName);
		// The whole text goes in at once with setText, so no key events or input method run,
		// unlike typing on a phone.
		v.requestFocus();
		((EditText) v).setText(text);
		pump();
	}

	/** Presses and releases a key (call, menu, back, endcall, a) on the front window. */
	public void key(String name) {
		int code;
		switch (name) {
		case "call": code = KeyEvent.KEYCODE_CALL; break;
		case "menu": code = KeyEvent.KEYCODE_MENU; break;
		case "back": code = KeyEvent.KEYCODE_BACK; break;
		case "endcall": code = KeyEvent.KEYCODE_ENDCALL; break;
		case "a": code = KeyEvent.KEYCODE_BUTTON_A; break;
		default: throw new IllegalArgumentException("no key " + name);
		}
		Activity a = foreground();
		if (a == null)
			throw new IllegalStateException("oDial is not in front");
		long now = SystemClock.uptimeMillis();
		Dialog d = frontDialog();
		// Both events go straight to the dialog or activity and carry the same time, unlike keys
		// that come through the input system.
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			KeyEvent e = new KeyEvent(now, now, action, code, 0);
			if (d != null)
				d.dispatchKeyEvent(e);
			else
				a.dispatchKeyEvent(e);
		}
		pump();
	}

	/** Answers the latest contact-picker intent with the contact of that name. */
	public void pick(String name) {
		Sent pick = null;
		for (Sent s : sent)
			if (!s.answered && Intent.ACTION_PICK.equals(s.intent.getAction()))
				pick = s;
		if (pick == null)
			throw new IllegalStateException("no contact picker open");
		Uri uri = ContactsProvider.pickUri(name);
		if (uri == null)
			throw new IllegalArgumentException("no contact " + name);
		pick.answered = true;
		Screen caller = screenOf(pick.caller);
		if (caller != null) {
			boolean resumed = caller.resumed;
			if (resumed)
				caller.controller.pause();
			shadowOf(pick.caller).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
			if (resumed)
				caller.controller.resume();
		}
		pump();
	}

	public void broadcastBoot() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(PKG));
		pump();
	}

	/** Switches the active network (wifi, mobile or none) and announces the change. */
	public void broadcastNetwork(String type) {
		setNetwork(type);
		Intent i = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		if (type.equals("none"))
			i.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
		// Only the no-connectivity extra is set; Android's broadcast also carries the network info
		// and type.
		app.sendBroadcast(i);
		pump();
	}

	/** Sets the phone's own cellular call state (ringing, offhook, idle) on every TelephonyManager the app holds. */
	public void phone(String state) {
		int s = state.equals("ringing") ? TelephonyManager.CALL_STATE_RINGING
				: state.equals("offhook") ? TelephonyManager.CALL_STATE_OFFHOOK
				: state.equals("idle") ? TelephonyManager.CALL_STATE_IDLE : -1;
		if (s < 0)
			throw new IllegalArgumentException("no call state " + state);
		List<Context> contexts = new ArrayList<>();
		contexts.add(app);
		for (Screen sc : stack)
			contexts.add(sc.activity);
		for (ServiceController<? extends Service> sc : services.values())
			contexts.add(sc.get());
		Set<TelephonyManager> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		for (Context c : contexts) {
			TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
			if (seen.add(tm))
				shadowOf(tm).setCallState(s);
		}
		pump();
	}

	/** The front activity's class and its visible views, then those of a showing dialog. */
	public String screen() {
		Activity a = foreground();
		if (a == null)
			return inBack ? "home screen (oDial in the background)" : "no activity";
		StringBuilder sb = new StringBuilder(a.getClass().getSimpleName());
		dump(content(a.getWindow()), 1, sb);
		Dialog d = frontDialog();
		if (d != null) {
			sb.append("\ndialog");
			dump(content(d.getWindow()), 1, sb);
		}
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications())
			sb.append("\nnotification \"").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('"');
		return sb.toString();
	}

	/** Writes the front activity's window, and a showing dialog over it, as a PNG. */
	public void shot(String file) throws IOException {
		Activity a = foreground();
		if (a == null)
			throw new IllegalStateException("oDial is not in front");
		View root = a.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		Dialog d = frontDialog();
		if (d != null) {
			View dv = d.getWindow().getDecorView();
			canvas.drawColor(0x99000000);
			// The dialog is drawn centred over a dimmed window whatever its gravity or position
			// would be on a phone.
			canvas.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
			dv.draw(canvas);
		}
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The intents sent to other apps, one a line. */
	public String intents() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < sent.size(); i++) {
			Sent s = sent.get(i);
			sb.append(i + 1).append(". ").append(s.intent.toUri(0));
			if (s.requestCode >= 0)
				sb.append(" (for result from ").append(s.caller == null ? "?" : s.caller.getClass().getSimpleName())
						.append(s.answered ? ", answered)" : ")");
			sb.append('\n');
		}
		return sent.isEmpty() ? "no intents sent to other apps" : sb.toString().trim();
	}

	public List<Intent> sentIntents() {
		List<Intent> list = new ArrayList<>();
		for (Sent s : sent)
			list.add(s.intent);
		return list;
	}

	public List<String> toasts() {
		return toasts;
	}

	/** The activity in front, or null when the app is in the background or not running. */
	public Activity foreground() {
		Screen s = top();
		return s == null || inBack ? null : s.activity;
	}

	/** The dialog showing over the front activity, or null. */
	public Dialog frontDialog() {
		Activity a = foreground();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; a != null && i >= 0; i--) {
			Dialog d = shown.get(i);
			Activity owner = owner(d);
			if (d.isShowing() && (owner == null || owner == a))
				return d;
		}
		return null;
	}

	/** The text of the visible view with this id name in the front window. */
	public String text(String idName) {
		View v = first(frontRoot(), byId(idName));
		return v instanceof TextView ? ((TextView) v).getText().toString() : null;
	}

	private void setNetwork(String type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (type.equals("none")) {
			shadowOf(cm).setActiveNetworkInfo(null);
			return;
		}
		int t = type.equals("wifi") ? ConnectivityManager.TYPE_WIFI
				: type.equals("mobile") ? ConnectivityManager.TYPE_MOBILE : -1;
		if (t < 0)
			throw new IllegalArgumentException("no network " + type);
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, t, 0, true,
				NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(t, info);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/**
	 * Starts an activity of the app. singleTask (MainActivity) reuses its instance: the activities
	 * above it finish and it gets the intent through onNewIntent.
	 */
	private void start(Intent intent, Activity caller, int requestCode) {
		inBack = false;
		ActivityInfo info;
		Class<? extends Activity> cls;
		try {
			info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
			cls = Class.forName(info.name, true, getClass().getClassLoader()).asSubclass(Activity.class);
		} catch (Exception e) {
			throw new IllegalStateException("cannot start " + intent, e);
		}
		// singleInstance is handled like singleTask here and reuses the instance in this one
		// stack; Android gives a singleInstance activity a task of its own.
		if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
				|| info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && top() != null && top().activity.getClass() == cls) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				Screen s = stack.get(i);
				if (s.activity.getClass() != cls)
					continue;
				for (Screen above : stack.subList(i + 1, stack.size()))
					above.activity.finish();
				s.controller.newIntent(intent);
				bringFront();
				return;
			}
		}
		Screen prev = top();
		if (prev != null && prev.resumed) {
			prev.controller.pause();
			prev.resumed = false;
		}
		Screen s = new Screen();
		s.controller = Robolectric.buildActivity(cls, intent);
		s.activity = s.controller.get();
		s.intent = intent;
		s.caller = caller;
		s.requestCode = requestCode;
		stack.add(s);
		tasks();
		s.controller.create();
		if (s.activity.isFinishing()) {
			// finished in onCreate: destroyed without being shown
			stack.remove(s);
			tasks();
			result(s);
			s.controller.destroy();
			bringFront();
			return;
		}
		s.controller.start().postCreate(null).resume();
		s.resumed = true;
		// services started in onCreate are created before the work the activity posted runs
		services();
		s.controller.visible().topActivityResumed(true);
		if (prev != null && !prev.stopped) {
			prev.controller.stop();
			prev.stopped = true;
		}
	}

	/** Does what the system does after app code ran, until nothing more is pending. */
	private void settle() {
		ShadowApplication shadowApp = shadowOf(app);
		// After 50 rounds the host stops settling even if work is still pending; the system has no
		// such limit.
		for (int round = 0; round < 50; round++) {
			boolean changed = services();
			// Robolectric hands out the latest start first; the system takes them in order
			List<ShadowActivity.IntentForResult> started = new ArrayList<>();
			for (ShadowActivity.IntentForResult s; (s = shadowApp.getNextStartedActivityForResult()) != null;) {
				shadowApp.getNextStartedActivity();
				started.add(0, s);
			}
			for (ShadowActivity.IntentForResult s : started)
				route(s.intent, s.requestCode);
			changed |= !started.isEmpty();
			changed |= finishes() | movedToBack();
			if (!changed)
				break;
			shadowOf(Looper.getMainLooper()).idle();
		}
		report();
	}

	private void route(Intent intent, int requestCode) {
		// The result goes to the topmost activity that is not finishing, which need not be the one
		// that called startActivityForResult, as it is on Android.
		Activity caller = requestCode >= 0 ? frontmost() : null;
		ComponentName c = intent.getComponent();
		if (c == null && intent.resolveActivityInfo(app.getPackageManager(), 0) != null)
			c = intent.resolveActivity(app.getPackageManager());
		if (c != null && c.getPackageName().equals(PKG)) {
			start(intent, caller, requestCode);
			return;
		}
		Sent s = new Sent();
		s.intent = intent;
		s.caller = caller;
		s.requestCode = requestCode;
		sent.add(s);
		System.out.println("sent to another app: " + intent.toUri(0));
	}

	private boolean services() {
		ShadowApplication shadowApp = shadowOf(app);
		boolean changed = false;
		Intent i;
		while ((i = shadowApp.getNextStartedService()) != null) {
			// Starts of services in other packages are dropped; Android would deliver them to that
			// package.
			if (i.getComponent() == null || !i.getComponent().getPackageName().equals(PKG))
				continue;
			String name = i.getComponent().getClassName();
			ServiceController<? extends Service> sc = services.get(name);
			if (sc == null) {
				try {
					sc = Robolectric.buildService(Class.forName(name, true, getClass().getClassLoader())
							.asSubclass(Service.class), i).create();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				services.put(name, sc);
			}
			// Every start gets flags 0 and startId 0, where Android passes a startId that grows
			// with each start of the service.
			sc.withIntent(i).startCommand(0, 0);
			changed = true;
		}
		while ((i = shadowApp.getNextStoppedService()) != null) {
			ServiceController<? extends Service> sc = i.getComponent() == null ? null
					: services.remove(i.getComponent().getClassName());
			if (sc != null) {
				// A stopped service is destroyed at once, even if something is bound to it;
				// Android keeps a bound service alive until it is unbound.
				sc.destroy();
				changed = true;
			}
		}
		return changed;
	}

	/** Pauses, stops and destroys finished activities, topmost first; results go back to their callers. */
	private boolean finishes() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			Screen s = stack.get(i);
			if (!s.activity.isFinishing())
				continue;
			boolean wasTop = i == stack.size() - 1;
			if (s.resumed) {
				s.controller.pause();
				s.resumed = false;
			}
			stack.remove(i);
			tasks();
			result(s);
			if (wasTop)
				bringFront();
			if (!s.stopped)
				s.controller.stop();
			// MainActivity.onDestroy ends the process (System.exit), the app's own Exit
			s.controller.destroy();
			return true;
		}
		return false;
	}

	private void result(Screen s) {
		if (s.requestCode >= 0 && screenOf(s.caller) != null) {
			ShadowActivity shadow = shadowOf(s.activity);
			shadowOf(s.caller).receiveResult(s.intent, shadow.getResultCode(), shadow.getResultIntent());
		}
	}

	private void bringFront() {
		Screen t = top();
		if (t == null || inBack || t.activity.isFinishing())
			return;
		if (t.stopped) {
			t.controller.restart();
			t.stopped = false;
		}
		if (!t.resumed) {
			t.controller.resume();
			t.resumed = true;
		}
	}

	/** moveTaskToBack sends the whole task behind the home screen. */
	private boolean movedToBack() {
		boolean moved = false;
		for (Screen s : stack) {
			ShadowActivity shadow = shadowOf(s.activity);
			if (shadow.isTaskMovedToBack()) {
				ReflectionHelpers.setField(shadow, "isTaskMovedToBack", false);
				moved = true;
			}
		}
		Screen t = top();
		if (!moved || t == null)
			return false;
		inBack = true;
		if (t.resumed) {
			t.controller.pause();
			t.resumed = false;
		}
		if (!t.stopped) {
			t.controller.stop();
			t.stopped = true;
		}
		return true;
	}

	/**
	 * Lets ActivityManager.getRunningTasks report the app's task as the system would. MainService
	 * reads it from its own thread, so the one task entry is updated in place.
	 */
	private void tasks() {
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		if (stack.isEmpty()) {
			if (task != null)
				shadowOf(am).setTasks(new ArrayList<>());
			task = null;
			return;
		}
		boolean added = task == null;
		if (added)
			task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = stack.get(0).activity.getComponentName();
		task.topActivity = top().activity.getComponentName();
		task.numActivities = stack.size();
		if (added)
			shadowOf(am).setTasks(Collections.singletonList(task));
	}

	/** Prints new toasts and changes of the front screen and dialog. */
	private void report() {
		List<Toast> shown = shadowOf(app).getShownToasts();
		while (toasts.size() < shown.size()) {
			String text = ReflectionHelpers.getField(Shadow.extract(shown.get(toasts.size())), "text");
			toasts.add(text);
			System.out.println("toast: " + text);
		}
		Activity a = foreground();
		String now = a != null ? a.getClass().getSimpleName() : inBack ? "home screen" : "no activity";
		if (!now.equals(shownScreen))
			System.out.println("screen: " + now);
		shownScreen = now;
		Dialog d = frontDialog();
		String dialog = d == null ? "" : d.getClass().getSimpleName() + "@" + System.identityHashCode(d);
		if (d != null && !dialog.equals(shownDialog)) {
			TextView message = d.findViewById(android.R.id.message);
			List<String> items = listItems(d);
			System.out.println("dialog: " + (message != null && message.isShown() ? message.getText()
					: !items.isEmpty() ? String.join(" | ", items)
					: d instanceof AlertDialog ? shadowOf((AlertDialog) d).getTitle() : d.getClass().getSimpleName()));
		}
		shownDialog = dialog;
	}

	private Screen top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** The topmost activity that is not finishing: the one that started whatever was just started. */
	private Activity frontmost() {
		for (int i = stack.size() - 1; i >= 0; i--)
			if (!stack.get(i).activity.isFinishing())
				return stack.get(i).activity;
		return null;
	}

	private Screen screenOf(Activity a) {
		for (Screen s : stack)
			if (s.activity == a)
				return s;
		return null;
	}

	private static Activity owner(Dialog d) {
		if (d.getOwnerActivity() != null)
			return d.getOwnerActivity();
		for (Context c = d.getContext(); c instanceof ContextWrapper; c = ((ContextWrapper) c).getBaseContext())
			if (c instanceof Activity)
				return (Activity) c;
		return null;
	}

	private View frontRoot() {
		Dialog d = frontDialog();
		Activity a = foreground();
		if (a == null)
			throw new IllegalStateException("oDial is not in front");
		return (d != null ? d.getWindow() : a.getWindow()).getDecorView();
	}

	private View find(String target) {
		View root = frontRoot();
		View v = first(root, byId(target));
		if (v == null)
			v = first(root, x -> hasText(x, target));
		if (v == null)
			throw new IllegalArgumentException("no view " + target);
		return v;
	}

	private static Predicate<View> byId(String name) {
		int id = 0;
		for (Class<?> c : new Class<?>[] { com.jalrato.odial.R.id.class, android.R.id.class })
			try {
				id = c.getField(name).getInt(null);
				break;
			} catch (ReflectiveOperationException e) {
			}
		int wanted = id;
		return v -> wanted != 0 && v.getId() == wanted;
	}

	private static boolean hasText(View v, String text) {
		return v instanceof TextView && text.contentEquals(((TextView) v).getText());
	}

	/** The first visible view, in drawing order, that matches. */
	private static View first(View v, Predicate<View> p) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (p.test(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = first(((ViewGroup) v).getChildAt(i), p);
				if (found != null)
					return found;
			}
		return null;
	}

	private static List<String> listItems(Dialog d) {
		List<String> items = new ArrayList<>();
		ListView list = d instanceof AlertDialog ? ((AlertDialog) d).getListView() : null;
		if (list != null && list.getAdapter() != null)
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				items.add(String.valueOf(list.getAdapter().getItem(i)));
		return items;
	}

	private static View content(Window w) {
		View content = w.getDecorView().findViewById(android.R.id.content);
		return content != null ? content : w.getDecorView();
	}

	private static void dump(View v, int depth, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		sb.append('\n').append("  ".repeat(depth)).append(v.getClass().getSimpleName());
		if (v.getId() != View.NO_ID)
			try {
				sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
			} catch (RuntimeException e) {
			}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			if (t.getText().length() > 0)
				sb.append(" \"").append(t.getText()).append('"');
			else if (v instanceof EditText && t.getHint() != null)
				sb.append(" hint \"").append(t.getHint()).append('"');
		}
		if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
			int res = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
			if (res != 0)
				sb.append(' ').append(v.getResources().getResourceEntryName(res));
		}
		if (v instanceof Checkable)
			sb.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
		if (!v.isEnabled())
			sb.append(" disabled");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i), depth + 1, sb);
	}
}
