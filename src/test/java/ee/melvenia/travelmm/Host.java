package ee.melvenia.travelmm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ee.melvenia.travelmm.ui.Main;

/**
 * The host's part of Android under Robolectric: builds the launcher activity, then keeps doing what
 * Android would do while it runs — idles the main looper with the clock moving, starts each activity
 * and service the program starts, delivers activity results, fires due alarms — and tells what is
 * on top. The start command (Start) and the tests drive the program through it.
 */
public class Host {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final Map<ActivityController<? extends Activity>, ActivityController<? extends Activity>> parents = new HashMap<>();
	private final Map<ActivityController<? extends Activity>, Integer> requestCodes = new HashMap<>();
	private final Map<ComponentName, Service> services = new HashMap<>();
	private final java.util.Set<ComponentName> uncreated = new java.util.HashSet<>();
	private final Map<ComponentName, Integer> startIds = new HashMap<>(); // counted per instance, as Android does
	private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
	private final java.util.Set<Thread> threads = Thread.getAllStackTraces().keySet(); // those the program did not make

	public Host() {
		if (System.getSecurityManager() == null) System.setSecurityManager(new ExitTrap());
		try { // the user grants what the program asks for
			PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (pi.requestedPermissions != null) shadowApp.grantPermissions(pi.requestedPermissions);
		} catch (PackageManager.NameNotFoundException ignored) {
		}
	}

	/** The process outlives the program's System.exit: the host stays, and what the program started before
	 *  exiting (MyExceptionHandler starts Main again) is started as Android would on the next start. */
	static class ExitTrap extends SecurityManager {
		@Override
		public void checkPermission(java.security.Permission perm) {
		}

		@Override
		public void checkPermission(java.security.Permission perm, Object context) {
		}

		@Override
		public void checkExit(int status) {
			for (StackTraceElement e : new Throwable().getStackTrace())
				if (e.getClassName().startsWith("ee.melvenia.") && !e.getClassName().startsWith(Host.class.getName()))
					throw new SecurityException("exit(" + status + ") kept from ending the host");
		}
	}

	/** Starts the program as the launcher does. */
	public Host start() {
		try { // a service that gives a binder is the one instance that bindService and startService reach
			for (android.content.pm.ServiceInfo si : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
				ComponentName cn = new ComponentName(app, si.name);
				Service svc = Robolectric.buildService(Class.forName(si.name).asSubclass(Service.class)).get();
				android.os.IBinder binder = svc.onBind(new Intent().setComponent(cn));
				if (binder == null) continue;
				services.put(cn, svc);
				uncreated.add(cn);
				shadowApp.setComponentNameAndServiceForBindService(cn, binder);
			}
		} catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Main.class);
		stack.add(Robolectric.buildActivity(Main.class, launch).setup());
		return this;
	}

	/** Runs the host for the given time: real time and the program's clock move together. */
	public void run(long millis) {
		long step = 100;
		for (long t = 0; t < millis; t += step) {
			ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
			dispatch();
			try {
				Thread.sleep(step);
			} catch (InterruptedException e) {
				return;
			}
		}
		ShadowLooper.idleMainLooper();
		dispatch();
	}

	/** Runs the host until done holds, for at most 40 s. */
	public void runUntil(String what, java.util.function.BooleanSupplier done) {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) run(200);
		if (!done.getAsBoolean()) throw new AssertionError(what + ", on screen: " + describe());
	}

	/** Opens a screen on top as a start from outside the program does (the test's, not the program's). */
	public <T extends Activity> T open(Class<T> screen, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		stack.add(c);
		return c.get();
	}

	/** Starts what the program asked for since the last call, until nothing new is asked. */
	public void dispatch() {
		boolean again = true;
		while (again) {
			again = false;
			Intent s;
			while ((s = shadowApp.getNextStartedService()) != null) {
				startService(s);
				again = true;
			}
			while ((s = shadowApp.getNextStoppedService()) != null) stopService(s.getComponent());
			for (Map.Entry<ComponentName, Service> e : new ArrayList<>(services.entrySet()))
				if (shadowOf(e.getValue()).isStoppedBySelf()) stopService(e.getKey());
			ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
			for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
				// the program sets its wall-clock alarms from Calendar, which reads the real clock
				boolean wall = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
				if (alarm.triggerAtTime <= (wall ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
					alarms.fireAlarm(alarm);
					again = true;
				}
			}
			Intent a;
			while ((a = shadowApp.getNextStartedActivity()) != null) {
				startActivity(a);
				again = true;
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (i < stack.size() && stack.get(i).get().isFinishing()) {
					finish(stack.get(i));
					again = true;
				}
			}
			ShadowLooper.idleMainLooper();
		}
	}

	private void startService(Intent intent) {
		ComponentName cn = intent.getComponent();
		if (cn == null) return;
		Service svc = services.get(cn);
		try {
			if (svc == null) {
				Class<? extends Service> cls = Class.forName(cn.getClassName()).asSubclass(Service.class);
				svc = Robolectric.buildService(cls, intent).create().get();
				services.put(cn, svc);
			} else if (uncreated.remove(cn)) {
				svc.onCreate();
			}
			if (HostContext.binds.remove(intent)) return; // a bind creates the service and starts nothing
			int id = startIds.merge(cn, 1, Integer::sum);
			svc.onStartCommand(intent, 0, id);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void stopService(ComponentName cn) {
		Service svc = cn == null ? null : services.remove(cn);
		startIds.remove(cn);
		if (svc != null && !uncreated.remove(cn)) svc.onDestroy();
	}

	private void startActivity(Intent intent) {
		ComponentName cn = intent.getComponent();
		if (cn == null || !cn.getPackageName().equals(app.getPackageName())) return; // another app's screen
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			return;
		}
		Integer requestCode = null;
		ActivityController<? extends Activity> from = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (from != null) {
			ShadowActivity.IntentForResult ifr = shadowOf(from.get()).peekNextStartedActivityForResult();
			if (ifr != null && ifr.intent == intent) {
				shadowOf(from.get()).getNextStartedActivityForResult();
				requestCode = ifr.requestCode;
			}
		}
		for (ActivityController<? extends Activity> c : stack) { // singleTask / singleTop: one instance serves
			if (c.get().getClass() == cls && launchModeSingle(cls)) {
				stack.remove(c);
				stack.add(c);
				c.newIntent(intent).resume();
				return;
			}
		}
		if (from != null) from.pause().stop();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
		stack.add(c);
		if (requestCode != null) {
			parents.put(c, from);
			requestCodes.put(c, requestCode);
		}
	}

	private boolean launchModeSingle(Class<?> cls) {
		try {
			int mode = app.getPackageManager().getActivityInfo(new ComponentName(app, cls), 0).launchMode;
			return mode != android.content.pm.ActivityInfo.LAUNCH_MULTIPLE;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private void finish(ActivityController<? extends Activity> c) {
		boolean wasTop = stack.get(stack.size() - 1) == c;
		stack.remove(c);
		ActivityController<? extends Activity> parent = parents.remove(c);
		Integer requestCode = requestCodes.remove(c);
		ShadowActivity sa = shadowOf(c.get());
		c.pause().stop().destroy();
		if (parent != null && stack.contains(parent))
			shadowOf(parent.get()).callOnActivityResult(requestCode, sa.getResultCode(), sa.getResultIntent());
		if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
	}

	/** Ends the program as Android ends its process: its screens and services go, its timers stop
	 *  (some it leaves running to the end of the process), and the uncaught-exception handler that
	 *  Main put in is taken out again. */
	public void close() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			try {
				stack.get(i).close(); // from the state it is in
			} catch (RuntimeException ignored) { // its end failed: the rest still ends
			}
		}
		stack.clear();
		for (Map.Entry<ComponentName, Service> s : services.entrySet()) {
			try {
				if (!uncreated.contains(s.getKey())) s.getValue().onDestroy();
			} catch (RuntimeException ignored) {
			}
		}
		services.clear();
		uncreated.clear();
		startIds.clear();
		Thread.setDefaultUncaughtExceptionHandler(handler);
		for (Thread t : Thread.getAllStackTraces().keySet()) // its java.util.Timer threads (the JDK's own are daemons)
			if (!threads.contains(t) && t.getClass().getName().equals("java.util.TimerThread") && !t.isDaemon()) t.stop();
		try {
			java.lang.reflect.Field timer = ee.melvenia.travelmm.yld.Utilities.class.getDeclaredField("commandtimer");
			timer.setAccessible(true);
			((java.util.Timer) timer.get(null)).cancel();
			timer.set(null, new java.util.Timer("WS-command"));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		ShadowLooper.idleMainLooper();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	public Service service(Class<? extends Service> cls) {
		return services.get(new ComponentName(app, cls));
	}

	/** The activity on top and the texts it shows. */
	public String describe() {
		Activity a = top();
		if (a == null) return "(no activity)";
		StringBuilder sb = new StringBuilder(a.getClass().getSimpleName());
		texts(a.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(" | ").append(((TextView) v).getText());
		else if (v instanceof android.webkit.WebView)
			sb.append(" | web ").append(((android.webkit.WebView) v).getUrl());
		else if (v instanceof android.widget.VideoView || v instanceof android.widget.ImageView
				|| v.getClass().getName().startsWith("ee.melvenia."))
			sb.append(" | ").append(v.getClass().getSimpleName());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
	}

	/** Saves a PNG of the screen on top. */
	public File screenshot(File dir, String name) throws Exception {
		View root = top().getWindow().getDecorView();
		int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bm));
		dir.mkdirs();
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}
}
