package com.meltetra.project.oem.activity.clockingin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClient;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.meltetra.project.oem.BeemService;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.activity.ScanlifeActivity;
import com.meltetra.project.oem.database.DatabaseHelper;
import com.meltetra.project.oem.utils.UserConfig;
import com.ralsaria.framework2.utils.AppInitializer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import phone.Device;
import phone.PhoneContext;
import standin.ServerStandIn;

/** Clocking in: the capture screen's view finder over the camera, the QR code it reads, the server's record. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneContext.class)
public class ClockInTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void switchOff() {
		BeemService.close();
		DatabaseHelper.getHelper(app).close();
		ServerStandIn.stop();
		UserConfig.clear();
	}

	@Test
	public void aScannedCodeClocksInWhereTheCodeIs() throws Exception {
		ServerStandIn server = ServerStandIn.start(ServerStandIn.DATA, new File("target/clock-in-test-server"), 15224, 12123, 14136);
		// Clearing comes first and the saved name and password follow, so alice is the stored
		// login; the server record checked at the end starts with this name.
		UserConfig.clearLoginConfig();
		AppInitializer.getPrefsHelper().savePref("login_name", "alice");
		AppInitializer.getPrefsHelper().savePref("login_pwd", "alice123");
		// Device output goes to an in-memory buffer that nothing reads, which keeps it out of the
		// test log.
		Device phone = new Device(new PrintStream(new ByteArrayOutputStream(), true));
		phone.quietMillis = 300;
		phone.start(new Intent(app, ClockingInActivity.class));
		// The fix is set before the tap so the capture flow has a location; its latitude,
		// longitude and place name reappear verbatim in the server record asserted at the end.
		phone.location(31.23, 121.47, "Office");
		phone.tap("relativethree");
		// The tap must lead to CaptureActivity, or the test stops here.
		assertTrue(phone.follow("CaptureActivity"));

		// the view finder over the preview: the mask around the frame, then its corners
		View finder = phone.find("viewfinder_view");
		Canvas canvas = new Canvas(Bitmap.createBitmap(finder.getWidth(), finder.getHeight(), Bitmap.Config.ARGB_8888));
		finder.draw(canvas);
		ShadowLegacyCanvas drawn = Shadow.extract(canvas);
		// The finder draws twelve rects: four mask bands around the frame plus eight corner
		// pieces; any change to how the finder draws changes this count.
		assertEquals(4 + 8, drawn.getRectPaintHistoryCount());
		assertEquals(app.getResources().getColor(R.color.viewfinder_mask), drawn.getDrawnRect(0).paint.getColor());
		// The first rect is the top mask band starting at y 0, and the second starts at its
		// bottom, so the two bands meet with no gap.
		assertEquals(0, drawn.getDrawnRect(0).top, 0);
		assertEquals(drawn.getDrawnRect(0).bottom, drawn.getDrawnRect(1).top, 0);

		// the camera's picture: the code in its middle, as one holds it inside the frame
		BitMatrix code = new QRCodeWriter().encode("127.0.0.1:14132/index.php/plugins/interface/attendance/clockin?lnt=31.23&long=121.47",
				BarcodeFormat.QR_CODE, 240, 240);
		// The picture is 640 by 640 and white, with the 240 by 240 code at offset 200. Pixel
		// (200,200) reads code cell (0,0), pixel (439,439) reads (239,239), and pixels such as
		// (100,100) or (500,500) stay white, which leaves a 200-pixel border on every side.
		BufferedImage picture = new BufferedImage(640, 640, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 640; x++) {
			for (int y = 0; y < 640; y++) {
				// The range test comes first and && short-circuits, so code.get only ever sees
				// x-200 and y-200 within 0..239.
				boolean dark = x >= 200 && y >= 200 && x < 440 && y < 440 && code.get(x - 200, y - 200);
				picture.setRGB(x, y, dark ? 0 : 0xFFFFFF);
			}
		}
		File file = new File("target/clock-in-code.png");
		// The PNG is written under target so that pick can hand the device a file path.
		ImageIO.write(picture, "png", file);
		phone.pick(file.getPath());
		assertTrue(phone.follow("ScanlifeActivity"));
		assertTrue(phone.top() instanceof ScanlifeActivity);
		// The tip appears only after the server has answered, so the test waits up to 15 s for it.
		assertTrue(phone.waitFor(() -> phone.find("scan_tip") != null, 15000));
		String tip = ((TextView) phone.find("scan_tip")).getText().toString();
		assertTrue(tip, tip.startsWith("Clocked in"));
		// The record is pipe-separated: alice, 1, any middle field, mobile, then the coordinates
		// and place name set earlier. The record itself is the assertion message, so a mismatch
		// shows it.
		assertTrue(server.company.clockIns.get(0), server.company.clockIns.get(0).matches("alice\\|1\\|.*\\|mobile\\|31.23,121.47 Office"));
		phone.off();
	}

	/** The screen left before the device had a fix, and shown again, still reads the fix that comes then. */
	@Test
	public void aFixAfterTheScreenCameBackIsRead() {
		// The static located flag is cleared by reflection before the screen is built, so the
		// screen starts without a fix.
		ReflectionHelpers.setStaticField(AMapLocationClient.class, "located", false); // no fix yet
		// The URL's coordinates, 30.0 and 120.0, differ from the fix of 31.23 and 121.47 given
		// later.
		Intent scanned = new Intent(app, ScanlifeActivity.class).putExtra("whereFrom", 1)
				.putExtra("url", "127.0.0.1:14132/index.php/plugins/interface/attendance/clockin?lnt=30.0&long=120.0");
		ActivityController<ScanlifeActivity> screen = Robolectric.buildActivity(ScanlifeActivity.class, scanned).setup();
		// The screen goes to the background and comes back while there is still no fix.
		screen.pause().stop().restart().start().resume();

		// The fix arrives only now. Idling the main looper runs what was posted to it, and the tip
		// then shows the text asserted below, which shows that the returned screen read this fix.
		AMapLocationClient.setDeviceLocation(31.23, 121.47, "Office");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("非法打卡", ((TextView) screen.get().findViewById(R.id.scan_tip)).getText().toString());
	}
}
