// The phone's command line: runs the app under Robolectric (one JUnit run is one power-on of the phone) and reads
// typed commands from stdin; see "help" and the README.
package phone;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

@ConscryptMode(ConscryptMode.Mode.OFF) // the XMPP stream's TLS runs on the JDK's provider here
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneContext.class)
public class Phone {
	static final String HELP = String.join("\n",
			"show                      the views on the screen (id, type, text), dialogs and popups on top",
			"type VIEW TEXT            types TEXT into a field (VIEW: id, id#2, or its text)",
			"tap VIEW / long VIEW      taps / long-presses a view, a list row, a tab or a link inside a text",
			"hold VIEW SECONDS [OVER]  presses VIEW that long, then lifts the finger (moved over the view OVER first)",
			"swipe VIEW DIRECTION      drags across VIEW: left/right turns a page, up scrolls on, down pulls a list down",
			"back                      the back key",
			"menu [ITEM]               lists the options menu / picks an item (menu up: the action bar's arrow)",
			"answer BUTTON             a dialog's button or item (ok/cancel or its text); allow/deny/never for permissions",
			"pick PATH                 hands a file or a picture to the screen waiting for one",
			"location LAT LNG [ADDR]   sets where the device is (and its street address)",
			"file PATH                 puts a file on the device's storage (for the app's file chooser)",
			"share text TEXT           another app shares a text with the app (share picture PATH: a picture)",
			"script NAME.FUNC [ARGS]   the page on the screen calls the app's bridge (ARGS: a JSON array)",
			"follow [NAME]             opens the activity the app started",
			"start                     opens the app (the launcher activity)",
			"wait [SECONDS]            lets the app run a while (network replies)",
			"services                  the app's running services",
			"quit                      switches the phone off");

	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result r = new JUnitCore().run(Phone.class);
		for (Failure f : r.getFailures()) {
			System.err.println(f.getTrace());
		}
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Device d = new Device(System.out);
		System.out.println("phone on; type help for the commands");
		d.start(null);
		d.show();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(() -> { // the phone runs on while no command comes
			try {
				for (String l; (l = in.readLine()) != null;) {
					lines.add(l);
				}
			} catch (java.io.IOException e) {
				// no more input
			}
			lines.add("quit");
		}, "phone keys");
		reader.setDaemon(true);
		reader.start();
		String line;
		boolean typed = System.console() != null; // typed: a prompt; piped: each command echoed
		prompt(typed);
		while (true) {
			line = lines.poll(25, TimeUnit.MILLISECONDS);
			line = line == null ? null : line.trim();
			if ("quit".equals(line) || "exit".equals(line)) {
				break;
			}
			if (line != null && !line.isEmpty() && !line.startsWith("#") && !typed) {
				System.out.println("> " + line);
			}
			try {
				if (line == null) {
					d.step();
				} else if (!line.isEmpty() && !line.startsWith("#")) {
					command(d, line);
				}
			} catch (RuntimeException e) {
				System.out.println("the app threw: " + e);
				e.printStackTrace(System.out);
			}
			if (line != null) {
				prompt(typed);
			}
		}
		System.out.println();
	}

	private static void prompt(boolean typed) {
		if (typed) {
			System.out.print("> ");
			System.out.flush();
		}
	}

	private static void command(Device d, String line) throws Exception {
		String[] w = line.split("\\s+", 3);
		String arg = w.length > 1 ? line.substring(w[0].length()).trim() : null;
		switch (w[0]) {
		case "help":
			System.out.println(HELP);
			break;
		case "show":
			d.show();
			break;
		case "type":
			if (w.length < 2) {
				System.out.println("type VIEW TEXT");
			} else {
				d.type(w[1], w.length > 2 ? w[2] : "");
			}
			break;
		case "tap":
			d.tap(arg);
			break;
		case "long":
			d.longPress(arg);
			break;
		case "hold":
			String[] h = line.split("\\s+", 4);
			d.hold(h[1], Double.parseDouble(h[2]), h.length > 3 ? h[3] : null);
			break;
		case "swipe":
			d.swipe(w[1], w.length > 2 ? w[2] : "");
			break;
		case "file":
			d.store(arg);
			break;
		case "share":
			d.share(w[1], w.length > 2 ? w[2] : "");
			break;
		case "script":
			d.script(w[1], w.length > 2 ? w[2] : null);
			break;
		case "back":
			d.back();
			break;
		case "menu":
			if (arg == null) {
				d.showMenu();
			} else {
				d.menu(arg);
			}
			break;
		case "answer":
			d.answer(arg);
			break;
		case "pick":
			d.pick(arg);
			break;
		case "location":
			String[] l = line.split("\\s+", 4);
			d.location(Double.parseDouble(l[1]), Double.parseDouble(l[2]), l.length > 3 ? l[3] : "");
			break;
		case "follow":
			d.follow(arg);
			break;
		case "start":
			d.start(null);
			break;
		case "wait":
			d.settle(arg == null ? d.quietMillis : (long) (Double.parseDouble(arg) * 1000));
			break;
		case "services":
			for (java.util.Map.Entry<android.content.ComponentName, PhoneContext.Running> e : PhoneContext.running().entrySet()) {
				System.out.println("  " + e.getKey().getShortClassName() + (e.getValue().started ? " started" : "")
						+ (e.getValue().connections.isEmpty() ? "" : " bound " + e.getValue().connections.size()));
			}
			break;
		default:
			System.out.println("unknown command; type help");
		}
	}
}
