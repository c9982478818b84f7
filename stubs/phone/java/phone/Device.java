// The phone: stands in for an Android device around the app under Robolectric. It starts the launcher activity from
// the manifest, keeps the stack of screens, shows what is on them, types, taps, presses back and menu items, answers
// dialogs and permission requests, hands picked files back, sets the location and follows started activities; a
// finger holds, swipes, pulls and scrolls; it shares into the app, puts files on its storage, prints notifications and
// web pages, hands page scripts to the app's bridge and ticks the minutes; after each action it runs the main looper
// until the app has been quiet a while (network replies come back meanwhile), and between commands it runs on.
package phone;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.internal.view.menu.ActionMenuItem;
import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;


import static org.robolectric.Shadows.shadowOf;

public class Device {
	/** How long the app must stay quiet before an action counts as done, and the most an action may take. */
	public long quietMillis = Long.getLong("phone.quiet", 1500), maxMillis = Long.getLong("phone.max", 20000);

	private final PrintStream out;
	private Application app;
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<Activity, ActivityController<? extends Activity>> forResult = new HashMap<Activity, ActivityController<? extends Activity>>();
	private final Map<Activity, Integer> requestCodes = new HashMap<Activity, Integer>();
	private final List<Intent> started = new ArrayList<Intent>();
	private ShadowActivity.PermissionsRequest permissionRequest;
	private Activity permissionActivity;
	private ShadowActivity.IntentForResult outsideRequest;
	private Activity outsideActivity;
	private final List<String> neverAsk = new ArrayList<String>();
	private final List<Dialog> announced = new ArrayList<Dialog>();
	private int toasts;
	private boolean ended, background;
	private long lastTick;
	private android.graphics.Bitmap frame;
	private final Map<Integer, Notification> notified = new HashMap<Integer, Notification>();
	private final Map<WebView, String> pages = new java.util.WeakHashMap<WebView, String>();
	private long downTime;

	public Device(PrintStream out) {
		this.out = out;
		this.app = RuntimeEnvironment.getApplication();
		PhoneContext.killAll(); // a phone switched on runs a new process
		forgetEventBus();
		pointCrashReportsHere();
		ShadowMediaPlayer.setMediaInfoProvider(PhoneContext::played);
		ReflectionHelpers.callStaticMethod(ShadowWindowManagerGlobal.class, "setInTouchMode", ClassParameter.from(boolean.class, true));
	}

	/** Switches the phone off: the app's process, its services and its event bus are gone. */
	public void off() {
		stack.clear();
		PhoneContext.killAll();
		forgetEventBus();
	}

	/**
	 * ACRA's report address names a fixed host; the setting acra.formUri points it at this machine. A crash on
	 * another thread ends the app's process, not the phone: ACRA hands it on to the phone instead of exiting.
	 */
	private void pointCrashReportsHere() {
		try {
			Class<?> acra = Class.forName("org.acra.ACRA");
			if (Boolean.TRUE.equals(acra.getMethod("isInitialised").invoke(null))) {
				Object config = acra.getMethod("getConfig").invoke(null);
				Field f = config.getClass().getDeclaredField("formUri");
				f.setAccessible(true);
				f.set(config, System.getProperty("acra.formUri", "http://127.0.0.1:14132/acra/report"));
				Object executor = ReflectionHelpers.getField(acra.getMethod("getErrorReporter").invoke(null), "reportExecutor");
				ReflectionHelpers.setField(ReflectionHelpers.getField(executor, "config"), "alsoReportToAndroidFramework", true);
				ReflectionHelpers.setField(executor, "defaultExceptionHandler", (Thread.UncaughtExceptionHandler) (t, e) -> {
					out.println("the app crashed on " + t.getName() + ": " + e);
					android.os.Process.killProcess(android.os.Process.myPid());
				});
			}
		} catch (ClassNotFoundException e) {
			// no ACRA in the build yet
		} catch (ReflectiveOperationException | RuntimeException e) {
			out.println("(could not point ACRA here: " + e + ")");
		}
	}

	// ---------------------------------------------------------------- screens

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Opens the launcher activity of the manifest, or the given one. */
	public void start(Intent intent) {
		if (ended) {
			newProcess();
		}
		ended = false;
		if (intent == null && !ended && !background && !stack.isEmpty()) {
			settle(); // the app is already in front
			return;
		}
		if (intent == null && background) {
			background = false;
			ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
			c.restart().start().resume().postResume();
			c.windowFocusChanged(true);
			settle();
			return;
		}
		if (intent == null) {
			intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			if (intent == null) {
				Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
				List<ResolveInfo> list = app.getPackageManager().queryIntentActivities(main, 0);
				if (list.isEmpty()) {
					out.println("no launcher activity in the manifest");
					return;
				}
				intent = main.setClassName(app.getPackageName(), list.get(0).activityInfo.name);
			}
		}
		open(intent, null, -1);
		settle();
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent, Activity caller, int requestCode) {
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			out.println("no such activity: " + intent.getComponent().getClassName());
			return;
		}
		ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null && !below.get().isFinishing()) {
			below.pause();
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		stack.add(c);
		if (caller != null && requestCode >= 0) {
			forResult.put(c.get(), stackOf(caller));
			requestCodes.put(c.get(), requestCode);
		}
		c.setup();
		if (c.get().isFinishing()) {
			return;
		}
		idle();
		if (c.get().getWindow().getDecorView().getViewRootImpl() != null) { // none on a relaunch after switch account
			c.windowFocusChanged(true);
		}
		if (below != null && !below.get().isFinishing()) {
			below.stop();
		}
	}

	private ActivityController<? extends Activity> stackOf(Activity a) {
		for (ActivityController<? extends Activity> c : stack) {
			if (c.get() == a) {
				return c;
			}
		}
		return null;
	}

	/** Destroys finished screens; the one below comes back and gets the result it asked for. */
	private boolean reapFinished() {
		boolean did = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			Activity a = c.get();
			if (!a.isFinishing() && !a.isDestroyed()) {
				continue;
			}
			did = true;
			boolean wasTop = i == stack.size() - 1;
			stack.remove(i);
			ActivityController<? extends Activity> caller = forResult.remove(a);
			if (!a.isDestroyed()) {
				if (wasTop && !stack.isEmpty()) {
					stack.get(stack.size() - 1).restart().start();
				}
				c.pause().stop().destroy();
				if (wasTop && !stack.isEmpty()) {
					ActivityController<? extends Activity> now = stack.get(stack.size() - 1);
					Integer code = requestCodes.get(a);
					if (caller != null && caller == now && code != null) {
						ShadowActivity sa = shadowOf(a);
						shadowOf(now.get()).callOnActivityResult(code, sa.getResultCode(), sa.getResultIntent());
					}
					now.resume().postResume();
					now.windowFocusChanged(true);
				}
			}
			requestCodes.remove(a);
			closeWindowsOf(a);
			out.println("closed " + a.getClass().getSimpleName());
		}
		return did;
	}

	// ---------------------------------------------------------------- the looper

	private ShadowLooper looper() {
		return shadowOf(Looper.getMainLooper());
	}

	/** Runs what is due on the main looper, letting the app's clock follow the real one. */
	private boolean idle() {
		long now = java.time.Instant.now().toEpochMilli(); // the wall clock
		long step = lastTick == 0 ? 0 : now - lastTick;
		lastTick = now;
		boolean did = !looper().isIdle();
		ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(step, 1)));
		if (step > 0 && now / 60000 != (now - step) / 60000) {
			// A real system sends TIME_TICK every minute; here it goes out only when a turn of the
			// looper crosses a minute of the wall clock.
			app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK)); // as the wall clock's minute turns
		}
		// A real process that kills itself stops at once. Here the task that killed it still runs
		// to its end, and only the tasks after it are held back.
		while (!looper().isIdle() && !ShadowProcess.wasKilled(android.os.Process.myPid())) {
			looper().runOneTask(); // one at a time: once the app has killed its process, nothing more runs (checkProcess)
		}
		return did;
	}

	/** After an action: run the looper until the app has been quiet for quietMillis (at most maxMillis). */
	public void settle() {
		settle(quietMillis);
	}

	public void settle(long quiet) {
		long start = System.currentTimeMillis(), lastWork = start;
		while (true) {
			boolean did = step();
			long now = System.currentTimeMillis();
			if (did) {
				lastWork = now;
			}
			if (now - lastWork >= quiet || now - start >= maxMillis) {
				break;
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	/** Draws the top screen as the display would: scrolls and pages in motion move on (they move in draw). */
	private void draw() {
		Activity a = top();
		View v = a == null || background ? null : a.getWindow().getDecorView();
		if (v == null || v.getWidth() == 0 || v.getHeight() == 0) {
			return;
		}
		if (frame == null || frame.getWidth() != v.getWidth() || frame.getHeight() != v.getHeight()) {
			frame = android.graphics.Bitmap.createBitmap(v.getWidth(), v.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		}
		v.draw(new android.graphics.Canvas(frame));
	}

	/** Dialogs and the popup die with their activity (null: with the process). */
	private void closeWindowsOf(Activity a) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && (a == null || owner(d.getContext()) == a)) {
				d.dismiss();
			}
		}
		// Only the latest popup is checked, though a real screen can show several at once.
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		if (popup != null && popup.isShowing() && (a == null || owner(popup.getContentView().getContext()) == a)) {
			popup.dismiss();
		}
	}

	private static Activity owner(Context c) {
		while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
			c = ((android.content.ContextWrapper) c).getBaseContext();
		}
		return c instanceof Activity ? (Activity) c : null;
	}

	/** One turn of the phone: the looper, then what came of it. */
	boolean step() {
		boolean did = idle();
		did |= checkProcess();
		draw();
		did |= reportToasts() | reportNotifications() | reportPages();
		did |= reapFinished();
		did |= collectStarted();
		did |= checkPermissionRequest();
		did |= announceDialogs();
		return did;
	}

	/** Says what a dialog that just opened shows: its texts, buttons included. */
	private boolean announceDialogs() {
		boolean did = false;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && !announced.contains(d)) {
				announced.add(d);
				did = true;
				StringBuilder b = new StringBuilder("dialog:");
				for (View v : entries(laidOut(d.getWindow().getDecorView())).values()) {
					if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
						b.append(" [").append(((TextView) v).getText()).append(']');
					}
				}
				out.println(b + " (answer BUTTON)");
			}
		}
		return did;
	}

	/** Runs the app until the condition holds (true) or max milliseconds have passed (false). */
	public boolean waitFor(java.util.function.BooleanSupplier condition, long max) {
		long end = System.currentTimeMillis() + max;
		while (true) {
			step();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	private boolean reportToasts() {
		// toasts go to the first Application's list (Robolectric keeps it as the application)
		List<android.widget.Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		if (shown.size() == toasts) {
			return false;
		}
		for (; toasts < shown.size(); toasts++) {
			out.println("toast: " + toastText(shown.get(toasts)));
		}
		return true;
	}

	/** Prints each notification as it is posted (again when it changes): its id, title and text. */
	private boolean reportNotifications() {
		boolean did = false;
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification n : nm.getActiveNotifications()) {
			if (notified.put(n.getId(), n.getNotification()) != n.getNotification()) {
				did = true;
				out.println("notification " + n.getId() + ": " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
						+ " | " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
			}
		}
		return did;
	}

	/** The web views of the top screen. */
	private List<WebView> webViews(View v, List<WebView> found) {
		if (v instanceof WebView) {
			found.add((WebView) v);
		} else if (v instanceof ViewGroup) {
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
				webViews(((ViewGroup) v).getChildAt(k), found);
			}
		}
		return found;
	}

	/** Prints the address a web view of the top screen loads, as the page opens. */
	private boolean reportPages() {
		boolean did = false;
		for (WebView w : top() == null ? new ArrayList<WebView>() : webViews(top().getWindow().getDecorView(), new ArrayList<WebView>())) {
			String url = shadowOf(w).getLastLoadedUrl();
			if (url != null && !url.startsWith("javascript:") && !url.equals(pages.put(w, url))) {
				did = true;
				out.println("web page: " + url);
			}
		}
		return did;
	}

	/** What a toast says: the text given to makeText, else the text views of its own view. */
	public static String toastText(android.widget.Toast t) {
		try {
			Field f = ShadowToast.class.getDeclaredField("text");
			f.setAccessible(true);
			Object text = f.get(org.robolectric.shadow.api.Shadow.extract(t));
			if (text != null) {
				return text.toString();
			}
		} catch (ReflectiveOperationException e) {
			// fall back to the view
		}
		return t.getView() instanceof TextView ? ((TextView) t.getView()).getText().toString() : String.valueOf(t.getView());
	}

	private boolean collectStarted() {
		boolean did = false;
		Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null) {
			did = true;
			Activity caller = top();
			ComponentName cn = i.getComponent();
			if (cn == null) {
				ResolveInfo info = app.getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
				if (info != null && app.getPackageName().equals(info.activityInfo.packageName)) {
					i.setClassName(info.activityInfo.packageName, info.activityInfo.name);
					cn = i.getComponent();
				}
			}
			ShadowActivity.IntentForResult fr = caller == null ? null : shadowOf(caller).peekNextStartedActivityForResult();
			if (fr != null && fr.intent == i) {
				shadowOf(caller).getNextStartedActivityForResult();
			}
			if (fr != null && (fr.intent != i || fr.requestCode < 0)) {
				fr = null;
			}
			if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) {
				continue; // the permission dialog, shown by checkPermissionRequest
			}
			if (cn != null && app.getPackageName().equals(cn.getPackageName())) {
				if (fr != null) {
					i.putExtra("phone.requestCode", fr.requestCode);
				}
				// A real device opens a started activity at once; here it waits in started until
				// follow opens it.
				started.add(i);
				out.println("started " + cn.getShortClassName() + " (follow opens it)");
			} else if (fr != null) {
				outsideRequest = fr;
				outsideActivity = caller;
				out.println("outside the app, waiting for a result: " + describe(i) + " (pick PATH answers it)");
			} else if (i.hasCategory(Intent.CATEGORY_HOME) && !stack.isEmpty()) {
				background = true;
				stack.get(stack.size() - 1).pause().stop();
				out.println("the phone shows its home screen; the app runs on (start brings it back)");
			} else {
				out.println("outside the app: " + describe(i));
			}
		}
		return did;
	}

	private static String describe(Intent i) {
		StringBuilder b = new StringBuilder(String.valueOf(i.getAction()));
		if (i.getCategories() != null) {
			b.append(' ').append(i.getCategories());
		}
		if (i.getData() != null) {
			b.append(' ').append(i.getData());
		}
		if (i.getType() != null) {
			b.append(' ').append(i.getType());
		}
		return b.toString();
	}

	/** The app killed its own process: its screens and services are gone; an alarm it set may open it again. */
	private boolean checkProcess() {
		if (ended || !ShadowProcess.wasKilled(android.os.Process.myPid())) {
			return false;
		}
		ended = true;
		ShadowProcess.clearKilledProcesses();
		shadowOf(Looper.getMainLooper().getQueue()).reset(); // what the dead app had posted
		org.robolectric.util.ReflectionHelpers.callStaticMethod(org.robolectric.shadows.ShadowPausedChoreographer.class,
				"resetChoreographers"); // and the frame and traversals its windows waited for
		for (ActivityController<? extends Activity> c : stack) {
			out.println("closed " + c.get().getClass().getSimpleName());
		}
		closeWindowsOf(null);
		stack.clear();
		forResult.clear();
		started.clear();
		background = false;
		PhoneContext.killAll();
		forgetEventBus();
		for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			if (owner(w.context) != null || w.context instanceof android.app.Service) {
				app.unregisterReceiver(w.broadcastReceiver); // the dead screens' and services' receivers
			}
		}
		out.println("the app's process ended");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm;
		Intent relaunch = null;
		// Every scheduled alarm is taken off here, and an activity alarm opens the app at once,
		// whatever its time; when there are several, the last one wins. A real device keeps its
		// alarms and fires each at its time.
		while ((alarm = alarms.getNextScheduledAlarm()) != null) {
			if (alarm.operation != null && shadowOf(alarm.operation).isActivityIntent()) {
				relaunch = shadowOf(alarm.operation).getSavedIntent();
			}
		}
		if (relaunch != null) {
			out.println("alarm: the app opens " + relaunch.getComponent().getShortClassName());
			start(relaunch);
		} else {
			out.println("(start opens it again)");
		}
		return true;
	}

	/** The app's process starts anew: a new Application of the manifest's class over the same files, created. */
	private void newProcess() {
		try {
			// The app's classes stay loaded, so their static fields keep their values into this
			// new process, unlike on a real device. Only forgetEventBus clears one of them.
			Application fresh = app.getClass().getDeclaredConstructor().newInstance();
			shadowOf(fresh).callAttach(app.getBaseContext());
			Object loadedApk = org.robolectric.util.ReflectionHelpers.getField(app.getBaseContext(), "mPackageInfo");
			org.robolectric.util.ReflectionHelpers.setField(loadedApk, "mApplication", fresh);
			RuntimeEnvironment.setApplicationSupplier(() -> fresh);
			app = fresh;
			fresh.onCreate();
			pointCrashReportsHere();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot start the app's process again", e);
		}
	}

	/** A new process starts with an empty event bus: the dead one's screens and services must hear nothing. */
	private static void forgetEventBus() {
		try {
			Field f = Class.forName("de.greenrobot.event.EventBus").getDeclaredField("defaultInstance");
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			// no event bus in the app
		}
	}

	private boolean checkPermissionRequest() {
		Activity a = top();
		if (a == null) {
			return false;
		}
		ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
		if (r == null || r == permissionRequest) {
			return false;
		}
		permissionRequest = r;
		permissionActivity = a;
		List<String> ask = new ArrayList<String>();
		for (String p : r.requestedPermissions) {
			if (app.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED && !neverAsk.contains(p)) {
				ask.add(p);
			}
		}
		if (ask.isEmpty()) {
			answerPermissions(false, false);
		} else {
			out.println("permission dialog: allow " + ask + "? (answer allow / deny / never)");
		}
		return true;
	}

	private void answerPermissions(boolean allow, boolean never) {
		ShadowActivity.PermissionsRequest r = permissionRequest;
		Activity a = permissionActivity;
		permissionActivity = null;
		int[] results = new int[r.requestedPermissions.length];
		for (int k = 0; k < results.length; k++) {
			String p = r.requestedPermissions[k];
			if (allow && !neverAsk.contains(p)) {
				shadowOf(app).grantPermissions(p);
			} else if (!allow) {
				if (never && !neverAsk.contains(p)) {
					neverAsk.add(p);
				}
				shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(p, !neverAsk.contains(p));
			}
			results[k] = app.checkSelfPermission(p);
		}
		a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
	}

	// ---------------------------------------------------------------- what is on the screen

	/** The windows on top of each other, topmost first: a popup, dialogs, the activity; labels in names. */
	public List<View> windows(List<String> names) {
		List<View> roots = new ArrayList<View>();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		if (popup != null && popup.isShowing() && popup.getContentView() != null) {
			roots.add(laidOut(popup.getContentView()));
			names.add("-- popup");
		}
		Activity a = top();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int k = dialogs.size() - 1; k >= 0; k--) {
			if (onTop(dialogs.get(k))) {
				roots.add(laidOut(dialogs.get(k).getWindow().getDecorView()));
				names.add("-- dialog");
			}
		}
		if (a != null) {
			roots.add(a.getWindow().getDecorView());
			names.add("-- screen");
		}
		return roots;
	}

	private static View laidOut(View v) {
		if (v.getWidth() == 0 && v.getParent() == null) {
			// A real device sizes a window to its display; here a window not yet laid out is
			// measured 480 pixels wide and at most 800 tall.
			v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
			v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		}
		return v;
	}

	/** A dialog shows over its own activity only (one of the application shows over any). */
	private boolean onTop(Dialog d) {
		Activity owner = owner(d.getContext());
		return d.isShowing() && (owner == null || owner == top());
	}

	public Dialog topDialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int k = dialogs.size() - 1; k >= 0; k--) {
			if (onTop(dialogs.get(k))) {
				return dialogs.get(k);
			}
		}
		return null;
	}

	/** Views with an id or a text, in screen order, named id, id#2 for the second of the same id... */
	public LinkedHashMapView entries(View root) {
		LinkedHashMapView m = new LinkedHashMapView();
		collect(root, 0, m, new HashMap<String, Integer>());
		return m;
	}

	/** Named views of one window, with their depth. */
	public static class LinkedHashMapView extends java.util.LinkedHashMap<String, View> {
		private static final long serialVersionUID = 1L;
		final Map<View, Integer> depth = new HashMap<View, Integer>();
	}

	private void collect(View v, int depth, LinkedHashMapView m, Map<String, Integer> seen) {
		if (!v.isShown() || (v.getParent() instanceof android.support.v4.view.ViewPager && !v.getGlobalVisibleRect(new android.graphics.Rect()))) {
			return; // hidden, or a page of a pager that is not the one shown
		}
		String id = idName(v);
		String text = v instanceof TextView ? ((TextView) v).getText().toString() : null;
		boolean chrome = id != null && id.startsWith("android:") && !(v instanceof TextView || v instanceof AdapterView || v.isClickable());
		if (!chrome && (id != null || (text != null && !text.isEmpty()))) {
			String key = id != null ? id : '"' + text + '"';
			int n = seen.containsKey(key) ? seen.get(key) + 1 : 1;
			seen.put(key, n);
			m.put(n == 1 ? key : key + "#" + n, v);
			m.depth.put(v, depth++);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int k = 0; k < g.getChildCount(); k++) {
				collect(g.getChildAt(k), depth, m, seen);
			}
		}
	}

	private String idName(View v) {
		int id = v.getId();
		if (id == View.NO_ID || (id >>> 24) == 0) {
			return null;
		}
		try {
			String pkg = v.getResources().getResourcePackageName(id);
			String name = v.getResources().getResourceEntryName(id);
			return "android".equals(pkg) ? "android:" + name : name;
		} catch (RuntimeException e) {
			return null;
		}
	}

	public void show() {
		Activity a = top();
		if (a == null) {
			out.println(ended ? "(the app is not running; start opens it)" : "(no screen)");
			return;
		}
		if (background) {
			out.println("(the app runs in the background; start brings it back)");
			return;
		}
		out.println("== " + a.getClass().getSimpleName() + " \"" + a.getTitle() + "\"");
		List<String> names = new ArrayList<String>();
		List<View> roots = windows(names);
		for (int w = 0; w < roots.size(); w++) {
			if (roots.size() > 1) {
				out.println(names.get(w));
			}
			LinkedHashMapView m = entries(roots.get(w));
			for (Map.Entry<String, View> e : m.entrySet()) {
				out.println(indent(m.depth.get(e.getValue())) + line(e.getKey(), e.getValue()));
			}
		}
		if (permissionActivity != null) {
			out.println("-- permission dialog: answer allow / deny / never");
		}
	}

	private static String indent(int n) {
		StringBuilder b = new StringBuilder("  ");
		for (int k = 0; k < n; k++) {
			b.append("  ");
		}
		return b.toString();
	}

	private static String line(String key, View v) {
		StringBuilder b = new StringBuilder(key).append("  ").append(v.getClass().getSimpleName());
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			b.append(" \"").append(t.getText()).append('"');
			if (v instanceof EditText && t.getText().length() == 0 && t.getHint() != null) {
				b.append(" hint \"").append(t.getHint()).append('"');
			}
		}
		if (v instanceof Checkable) {
			b.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
		}
		if (!v.isEnabled()) {
			b.append(" (disabled)");
		}
		return b.toString();
	}

	/** Finds a view by name (id, id#n, "text" or plain text), topmost window first. */
	public View find(String name) {
		String quoted = name.startsWith("\"") ? name : '"' + name + '"';
		for (View root : windows(new ArrayList<String>())) {
			LinkedHashMapView m = entries(root);
			if (m.containsKey(name)) {
				return m.get(name);
			}
			if (m.containsKey(quoted)) {
				return m.get(quoted);
			}
			for (View v : m.values()) {
				if (v instanceof TextView && ((TextView) v).getText().toString().equals(name.replace("\"", ""))) {
					return v;
				}
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- actions

	public boolean type(String name, String text) {
		View v = find(name);
		if (!(v instanceof TextView)) {
			out.println("no text field " + name);
			return false;
		}
		// The text is set in one go, with none of the key events a real keyboard would send; the
		// view takes focus first so that focus listeners still run.
		v.requestFocus();
		((TextView) v).setText(text);
		settle();
		return true;
	}

	public boolean tap(String name) {
		return press(name, false);
	}

	public boolean longPress(String name) {
		return press(name, true);
	}

	private boolean press(String name, boolean longPress) {
		View v = find(name);
		if (v == null) {
			out.println("nothing called " + name + " on the screen");
			return false;
		}
		ClickableSpan[] spans = v instanceof TextView && ((TextView) v).getText() instanceof Spanned ? ((Spanned) ((TextView) v)
				.getText()).getSpans(0, ((TextView) v).getText().length(), ClickableSpan.class) : new ClickableSpan[0];
		if (!longPress && spans.length > 0) {
			// The first clickable span fires wherever it lies in the text, where a real finger
			// would hit the span under it.
			spans[0].onClick(v); // a finger on the span inside the text
			settle();
			return true;
		}
		for (View u = v; u != null; u = u.getParent() instanceof View ? (View) u.getParent() : null) {
			// a tab: Robolectric's TabHost holds its tabs' views itself, with no click handler
			List<TabHost.TabSpec> specs = u.getParent() instanceof TabHost && !longPress
					? ReflectionHelpers.getField(Shadow.extract(u.getParent()), "tabSpecs") : new ArrayList<TabHost.TabSpec>();
			for (int k = 0; k < specs.size(); k++) {
				if (((ShadowTabHost.ShadowTabSpec) Shadow.extract(specs.get(k))).getIndicatorAsView() == u) {
					((TabHost) u.getParent()).setCurrentTab(k);
					settle();
					return true;
				}
			}
			if (u.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) u.getParent();
				int pos = list.getPositionForView(u);
				if (!(longPress ? u.isLongClickable() : u.hasOnClickListeners())) {
					if (longPress) {
						if (list.getOnItemLongClickListener() != null) {
							list.getOnItemLongClickListener().onItemLongClick(list, u, pos, list.getItemIdAtPosition(pos));
						}
					} else {
						list.performItemClick(u, pos, list.getItemIdAtPosition(pos));
					}
					settle();
					return true;
				}
			}
			if (longPress ? u.isLongClickable() : (u.hasOnClickListeners() || u.isClickable())) {
				if (longPress) {
					u.performLongClick();
				} else {
					u.performClick();
				}
				settle();
				return true;
			}
		}
		if (longPress) {
			v.performLongClick();
		} else {
			v.performClick();
		}
		settle();
		return true;
	}

	/** A finger on the screen: one touch event at a point of the window that holds the view. */
	private void touch(View root, int action, float[] at) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = now;
			View d = top() == null ? null : top().getWindow().getDecorView(); // as a finger leaves it: touch mode
			if (d != null && !d.isInTouchMode() && d.getViewRootImpl() != null) {
				ReflectionHelpers.callInstanceMethod(d.getViewRootImpl(), "ensureTouchModeLocally", ClassParameter.from(boolean.class, true));
			}
		}
		// One pointer only, so a pinch, which needs two fingers, can't be made this way.
		MotionEvent e = MotionEvent.obtain(downTime, now, action, at[0], at[1], 0);
		root.dispatchTouchEvent(e);
		e.recycle();
	}

	private static float[] centre(View v) {
		int[] l = new int[2];
		v.getLocationInWindow(l);
		return new float[] { l[0] + v.getWidth() / 2f, l[1] + v.getHeight() / 2f };
	}

	/** Presses a view and holds it, then lifts the finger over it or, moved there first, over another view. */
	public boolean hold(String name, double seconds, String releaseOver) {
		View v = find(name);
		if (v == null) {
			out.println("nothing called " + name + " on the screen");
			return false;
		}
		View root = v.getRootView();
		float[] at = centre(v);
		touch(root, MotionEvent.ACTION_DOWN, at);
		waitFor(() -> false, (long) (seconds * 1000));
		for (int k = 0; releaseOver != null && k < 2; k++) { // the first move may show the view it goes to
			View o = find(releaseOver);
			at = o == null ? new float[] { at[0], 0 } : centre(o);
			touch(root, MotionEvent.ACTION_MOVE, at);
			settle();
		}
		touch(root, MotionEvent.ACTION_UP, at);
		settle();
		return true;
	}

	/** Drags a finger across a view: left or right turns a pager's page, up scrolls a list on, down pulls it down. */
	public boolean swipe(String name, String direction) {
		View v = find(name);
		int dir = java.util.Arrays.asList("left", "right", "up", "down").indexOf(direction);
		if (v == null || dir < 0) {
			out.println(v == null ? "nothing called " + name + " on the screen" : "swipe VIEW left|right|up|down");
			return false;
		}
		float[] from = centre(v);
		float dx = dir == 0 ? -1 : dir == 1 ? 1 : 0, dy = dir == 2 ? -1 : dir == 3 ? 1 : 0;
		from[0] -= dx * v.getWidth() * 3 / 8;
		from[1] -= dy * v.getHeight() * 3 / 8;
		View root = v.getRootView();
		touch(root, MotionEvent.ACTION_DOWN, from);
		for (int k = 1; k <= 10; k++) {
			looper().idleFor(Duration.ofMillis(20));
			touch(root, k == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, new float[] {
					from[0] + dx * v.getWidth() * 3 / 4 * k / 10, from[1] + dy * v.getHeight() * 3 / 4 * k / 10 });
		}
		settle();
		return true;
	}

	public void back() {
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		Dialog d = topDialog();
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
		} else if (d != null) {
			if (shadowOf(d).isCancelable()) {
				d.cancel();
			}
		} else if (top() != null) {
			top().onBackPressed();
		}
		settle();
	}

	/** The options menu as the action bar would build it. */
	public Menu menu() {
		Activity a = top();
		if (a == null) {
			return null;
		}
		// The menu is created and prepared again on every look, so onCreatePanelMenu runs each
		// time. Android keeps the options menu until it is invalidated.
		MenuBuilder m = new MenuBuilder(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		return m;
	}

	public void showMenu() {
		Menu m = menu();
		if (m == null || m.size() == 0) {
			out.println("(no menu)");
			return;
		}
		listMenu(m, "  ");
	}

	private void listMenu(Menu m, String indent) {
		for (int k = 0; k < m.size(); k++) {
			MenuItem i = m.getItem(k);
			if (i.isVisible()) {
				out.println(indent + i.getTitle());
				if (i.hasSubMenu()) {
					listMenu(i.getSubMenu(), indent + "  ");
				}
			}
		}
	}

	public boolean menu(String title) {
		Activity a = top();
		MenuItem item = "home".equals(title) || "up".equals(title)
				? new ActionMenuItem(a, 0, android.R.id.home, 0, 0, title) : findItem(menu(), title);
		if (item == null) {
			out.println("no menu item " + title);
			return false;
		}
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		settle();
		return true;
	}

	private static MenuItem findItem(Menu m, String title) {
		if (m == null) {
			return null;
		}
		for (int k = 0; k < m.size(); k++) {
			MenuItem i = m.getItem(k);
			if (title.equals(String.valueOf(i.getTitle()))) {
				return i;
			}
			if (i.hasSubMenu()) {
				MenuItem s = findItem((SubMenu) i.getSubMenu(), title);
				if (s != null) {
					return s;
				}
			}
		}
		return null;
	}

	/** Answers the permission dialog (allow/deny/never) or taps a button or item of the top dialog. */
	public boolean answer(String what) {
		if (permissionActivity != null && ("allow".equals(what) || "deny".equals(what) || "never".equals(what))) {
			answerPermissions("allow".equals(what), "never".equals(what));
			settle();
			return true;
		}
		Dialog d = topDialog();
		if (d == null) {
			out.println("no dialog");
			return false;
		}
		if (d instanceof AlertDialog) {
			int[] which = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL };
			String[] words = { "ok", "cancel", "neutral" };
			for (int k = 0; k < which.length; k++) {
				View b = ((AlertDialog) d).getButton(which[k]);
				if (b != null && b.isShown() && (what.equalsIgnoreCase(words[k]) || what.equals(((TextView) b).getText().toString()))) {
					b.performClick();
					settle();
					return true;
				}
			}
		}
		return tap(what);
	}

	/** Hands a file to the picture picker, or back to the screen that asked outside the app for a file or a picture. */
	public boolean pick(String path) throws java.io.IOException {
		File file = new File(path);
		if (!file.isFile()) {
			out.println("no file " + path);
			return false;
		}
		if (cn.finalteam.galleryfinal.GalleryFinal.pickPicture(file.getPath())) {
			settle();
			return true;
		}
		if (outsideRequest == null || outsideActivity == null || outsideActivity != top()) {
			out.println("nobody is waiting for a file");
			return false;
		}
		Intent asked = outsideRequest.intent;
		Intent data = new Intent();
		Uri output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		if (output != null && output.getPath() != null) {
			Files.copy(file.toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			data = null;
		} else {
			data.setData(Uri.fromFile(file));
		}
		shadowOf(outsideActivity).callOnActivityResult(outsideRequest.requestCode, Activity.RESULT_OK, data);
		outsideRequest = null;
		settle();
		return true;
	}

	/** Sets where the device is: for the map stand-in's location client and for the location service. */
	public void location(double lat, double lng, String address) {
		com.amap.api.location.AMapLocationClient.setDeviceLocation(lat, lng, address);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location l = new Location(provider);
			l.setLatitude(lat);
			l.setLongitude(lng);
			l.setTime(System.currentTimeMillis());
			shadowOf(lm).setProviderEnabled(provider, true);
			shadowOf(lm).simulateLocation(l);
		}
		settle();
	}

	/** Opens the activity the app started (the first, or the one whose name is given), waiting a while for one. */
	public boolean follow(String name) {
		if (started.isEmpty() && !ended) {
			waitFor(() -> !started.isEmpty() || ended, maxMillis); // the app may still be on its way there
		}
		for (int k = 0; k < started.size(); k++) {
			Intent i = started.get(k);
			if (name == null || i.getComponent().getClassName().endsWith(name)) {
				started.remove(k);
				int code = i.getIntExtra("phone.requestCode", -1);
				i.removeExtra("phone.requestCode");
				Activity caller = top();
				open(i, code >= 0 ? caller : null, code);
				settle();
				return true;
			}
		}
		out.println("no activity was started");
		return false;
	}

	/** Puts a file on the device's storage (its top folder), where the app's file chooser finds it. */
	public File store(String path) throws java.io.IOException {
		File file = new File(path), to = new File(Environment.getExternalStorageDirectory(), file.getName());
		to.getParentFile().mkdirs();
		Files.copy(file.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		out.println("stored " + to);
		return to;
	}

	/** Another app shares a text, or a picture put on the storage, with the app: the share sheet's choice opens. */
	public boolean share(String what, String value) throws java.io.IOException {
		Intent i = new Intent(Intent.ACTION_SEND);
		if ("picture".equals(what)) {
			i.setType("image/" + (value.endsWith(".png") ? "png" : "jpeg")).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(store(value)));
		} else {
			i.setType("text/plain").putExtra(Intent.EXTRA_TEXT, value);
		}
		List<ResolveInfo> to = app.getPackageManager().queryIntentActivities(i, 0);
		if (to.isEmpty()) {
			out.println("the app takes no such share");
			return false;
		}
		background = false;
		start(i.setClassName(app.getPackageName(), to.get(0).activityInfo.name));
		return true;
	}

	/** A page's script calls the app's bridge, NAME.FUNCTION(args as a JSON array), through the web view's chrome client. */
	public boolean script(String call, String args) {
		List<WebView> views = top() == null ? new ArrayList<WebView>() : webViews(top().getWindow().getDecorView(), new ArrayList<WebView>());
		WebChromeClient chrome = views.isEmpty() ? null : shadowOf(views.get(0)).getWebChromeClient();
		int dot = call.indexOf('.');
		if (chrome == null || dot < 0) {
			out.println(chrome == null ? "no web page with a bridge on the screen" : "script NAME.FUNCTION [JSON ARRAY]");
			return false;
		}
		String message = "{\"obj\":\"" + call.substring(0, dot) + "\",\"func\":\"" + call.substring(dot + 1) + "\",\"args\":"
				+ (args == null ? "[]" : args) + "}";
		JsPromptResult result = new JsPromptResult(r -> { });
		chrome.onJsPrompt(views.get(0), views.get(0).getUrl(), message, "", result);
		out.println("the bridge answers: " + result.getStringResult());
		settle();
		return true;
	}

	public boolean ended() {
		return ended;
	}
}
