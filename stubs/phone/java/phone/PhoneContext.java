// Stand-in for the phone's system side of services: Robolectric records startService/bindService but runs no
// service; on a phone the system creates the app's own service once, starts it, binds it and destroys it when it is
// neither started nor bound. This shadow of ContextImpl does that for the services the app's manifest declares.
package phone;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class PhoneContext extends ShadowContextImpl {

	/** One running service of the app. */
	public static final class Running {
		public final Service service;
		boolean started;
		int startId;
		IBinder binder;
		final Set<ServiceConnection> connections = new LinkedHashSet<ServiceConnection>();

		Running(Service service) {
			this.service = service;
		}
	}

	static final Map<ComponentName, Running> running = new LinkedHashMap<ComponentName, Running>();

	/** The running services, by component (the phone's "services" command). */
	public static Map<ComponentName, Running> running() {
		return running;
	}

	/** Drops every service without calling it: the process is gone. */
	public static void killAll() {
		running.clear();
	}

	private static ComponentName appService(Intent intent) {
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
					.resolveService(intent, PackageManager.GET_META_DATA);
			if (info == null || info.serviceInfo == null) {
				return null;
			}
			cn = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
		}
		return RuntimeEnvironment.getApplication().getPackageName().equals(cn.getPackageName()) ? cn : null;
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private static Running create(ComponentName cn, Intent intent) {
		Running r = running.get(cn);
		if (r == null) {
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(cn.getClassName());
				r = new Running(Robolectric.buildService(cls, intent).create().get());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("no service class " + cn.getClassName(), e);
			}
			running.put(cn, r);
		}
		return r;
	}

	private static void destroyIfIdle(ComponentName cn, Running r) {
		if (!r.started && r.connections.isEmpty() && running.remove(cn) != null) {
			r.service.onDestroy();
		}
	}

	@Implementation
	@Override
	protected ComponentName startService(final Intent intent) {
		final ComponentName cn = appService(intent);
		if (cn == null) {
			return super.startService(intent);
		}
		post(new Runnable() {
			@Override
			public void run() {
				Running r = create(cn, intent);
				r.started = true;
				r.service.onStartCommand(intent, 0, ++r.startId);
			}
		});
		return cn;
	}

	@Implementation
	@Override
	protected boolean stopService(Intent intent) {
		ComponentName cn = appService(intent);
		if (cn == null) {
			return super.stopService(intent);
		}
		Running r = running.get(cn);
		if (r == null) {
			return false;
		}
		r.started = false;
		destroyIfIdle(cn, r);
		return true;
	}

	@Implementation
	@Override
	protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
		final ComponentName cn = appService(intent);
		if (cn == null) {
			return super.bindService(intent, connection, flags);
		}
		post(new Runnable() {
			@Override
			public void run() {
				Running r = create(cn, intent);
				if (r.binder == null) {
					r.binder = r.service.onBind(intent);
				}
				r.connections.add(connection);
				connection.onServiceConnected(cn, r.binder);
			}
		});
		return true;
	}

	@Implementation
	@Override
	protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
		return bindService(intent, connection, flags);
	}

	@Implementation
	@Override
	protected void unbindService(ServiceConnection connection) {
		for (Map.Entry<ComponentName, Running> e : running.entrySet()) {
			if (e.getValue().connections.remove(connection)) {
				destroyIfIdle(e.getKey(), e.getValue());
				return;
			}
		}
		super.unbindService(connection);
	}
}
