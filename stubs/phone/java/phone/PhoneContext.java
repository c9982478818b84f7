// Stand-in for the phone's system side of services: Robolectric records startService/bindService but runs no
// service; on a phone the system creates the app's own service once, starts it, binds it and destroys it when it is
// neither started nor bound. This shadow of ContextImpl does that for the services the app's manifest declares.
// Microphone stands in for the device's microphone: a recording writes a real sound file; played() gives the media
// player (and the recording's metadata) a sound file's real duration.
package phone;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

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
			// This goes straight to onDestroy and never calls onUnbind, unlike Android, which
			// calls onUnbind once the last client has unbound.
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
		// Flags are not read here: every bind creates the service if it is not running, whereas
		// Android creates it for a bind only with BIND_AUTO_CREATE.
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
		// The executor is ignored: the connection is called on the main looper, where Android
		// would call it on the executor given.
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

	/** The microphone: a recording writes, when it stops, an MPEG-4 sound file (AAC, 8 kHz mono, silence) as long as it ran. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		private long started; // real time: the app's clock may run ahead while the phone works

		@Implementation
		@Override
		protected void start() {
			super.start();
			started = System.nanoTime();
			try {
				if (getOutputPath() != null) {
					Files.write(Paths.get(getOutputPath()), new byte[0]); // the recorder opens its file as it starts
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Implementation
		@Override
		protected void stop() {
			super.stop();
			if (getOutputPath() != null && Files.exists(Paths.get(getOutputPath()))) { // one deleted while recording stays gone
				try {
					Files.write(Paths.get(getOutputPath()), m4a((System.nanoTime() - started) / 1000000)); // real time
					ShadowMediaMetadataRetriever.addMetadata(getOutputPath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
							String.valueOf(duration(getOutputPath())));
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		}

		/** An MPEG-4 file of so many milliseconds: frames of 1024 samples, each a silent AAC frame of 4 bytes. */
		static byte[] m4a(long millis) {
			int frames = (int) Math.max(1, millis * 8 / 1024), samples = frames * 1024;
			byte[] data = new byte[frames * 4];
			for (int k = 0; k < frames; k++) {
				data[4 * k + 1] = (byte) 0xC8; // global gain 100; no bands; then the end element
				data[4 * k + 3] = 7;
			}
			int[] matrix = { 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000 };
			byte[] ftyp = box("ftyp", "M4A ", 0, "isomM4A mp42");
			byte[] esds = box("esds", 0, new byte[] { 3, 25, 0, 0, 0, 4, 17, 0x40, 0x15, 0, 6, 0, 0, 0, 0x7D, 0, 0, 0, 0x7D, 0,
					5, 2, 0x15, (byte) 0x88, 6, 1, 2 });
			byte[] stbl = box("stbl", box("stsd", 0, 1, box("mp4a", new byte[6], (short) 1, new byte[8], (short) 1, (short) 16,
					0, 8000 << 16, esds)), box("stts", 0, 1, frames, 1024), box("stsc", 0, 1, 1, frames, 1),
					box("stsz", 0, 4, frames), box("stco", 0, 1, ftyp.length + 8));
			byte[] mdia = box("mdia", box("mdhd", 0, 0, 0, 8000, samples, (short) 0x55C4, (short) 0),
					box("hdlr", 0, 0, "soun", new byte[12], "Sound\0"), box("minf", box("smhd", 0, 0),
							box("dinf", box("dref", 0, 1, box("url ", 1))), stbl));
			byte[] moov = box("moov", box("mvhd", 0, 0, 0, 1000, samples / 8, 0x10000, (short) 0x100, new byte[10], matrix,
					new byte[24], 2), box("trak", box("tkhd", 7, 0, 0, 1, 0, samples / 8, new byte[8], 0, (short) 0x100,
							(short) 0, matrix, 0, 0), mdia));
			return box(null, ftyp, box("mdat", data), moov);
		}

		/** A box: its size, its type and its parts (ints, shorts, text, bytes, int arrays); no type: the parts only. */
		private static byte[] box(String type, Object... parts) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (Object p : parts) {
				byte[] bytes = p instanceof byte[] ? (byte[]) p : p instanceof String ? ((String) p).getBytes(StandardCharsets.ISO_8859_1)
						: p instanceof Short ? new byte[] { (byte) ((Short) p >> 8), (byte) (short) (Short) p } : null;
				if (bytes != null) {
					b.write(bytes, 0, bytes.length);
				}
				for (int v : p instanceof Integer ? new int[] { (Integer) p } : p instanceof int[] ? (int[]) p : new int[0]) {
					b.write(v >>> 24);
					b.write(v >>> 16);
					b.write(v >>> 8);
					b.write(v);
				}
			}
			if (type == null) {
				return b.toByteArray();
			}
			return box(null, b.size() + 8, type, b.toByteArray());
		}
	}

	/** What the media player finds in a sound file: its duration; a file it can't read gives no player. */
	public static ShadowMediaPlayer.MediaInfo played(DataSource source) {
		String uri = ReflectionHelpers.getField(source, "dataSource");
		long millis = duration(uri.startsWith("file:") ? android.net.Uri.parse(uri).getPath() : uri);
		if (millis < 0) {
			return null;
		}
		System.out.println("media player: " + uri + ", " + millis + " ms");
		return new ShadowMediaPlayer.MediaInfo((int) millis, 0);
	}

	/** A sound file's duration in milliseconds, from its MPEG-4 header (-1: none). */
	static long duration(String path) {
		try {
			byte[] f = Files.readAllBytes(Paths.get(path));
			for (int k = 0; k + 32 < f.length; k++) {
				if (f[k] == 'm' && f[k + 1] == 'v' && f[k + 2] == 'h' && f[k + 3] == 'd') {
					java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(f, k + 4, f.length - k - 4);
					boolean v1 = b.getInt() >>> 24 == 1;
					b.position(b.position() + (v1 ? 16 : 8));
					long scale = b.getInt() & 0xFFFFFFFFL, duration = v1 ? b.getLong() : b.getInt() & 0xFFFFFFFFL;
					return duration * 1000 / scale;
				}
			}
		} catch (IOException | RuntimeException e) {
			// no such file
		}
		return -1;
	}
}
