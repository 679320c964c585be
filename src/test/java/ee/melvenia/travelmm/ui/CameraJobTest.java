package ee.melvenia.travelmm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.TestSupport;
import ee.melvenia.travelmm.comp.CameraPreview;
import ee.melvenia.travelmm.data.DatabaseHelper;
import ee.melvenia.travelmm.data.DatabaseManager;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.PlayeritemPoster;
import ee.melvenia.travelmm.obj.ErrorEvent;
import ee.melvenia.travelmm.serv.UploadService;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Itemtype;

/**
 * The camera job: a poster's "takephoto" touch link opens CameraActivity, the photo taken is saved,
 * accepted in CameraPhotoAccept, and UploadService posts it to the URL the poster gives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraJobTest.DeviceCamera.class)
public class CameraJobTest {
	static byte[] jpeg;

	/** The device camera: Robolectric's, focusing at once and giving a real JPEG. */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		static int previews;
		@RealObject Camera camera;

		@Implementation
		protected void startPreview() {
			super.startPreview();
			previews++;
		}

		@Implementation
		protected void autoFocus(Camera.AutoFocusCallback cb) {
			cb.onAutoFocus(true, camera);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpg) {
			jpg.onPictureTaken(jpeg, camera);
		}
	}

	private HttpServer server;
	private Player_poster poster;
	private final List<String> requests = new ArrayList<>();
	private volatile byte[] body;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		DatabaseManager.initializeInstance(new DatabaseHelper(RuntimeEnvironment.getApplication())); // as Main does
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		jpeg = out.toByteArray();
		DeviceCamera.previews = 0;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			body = ex.getRequestBody().readAllBytes();
			synchronized (requests) {
				requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
			}
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		poster.Close();
		server.stop(0);
	}

	private static String object(String id, String text, String touchevent) {
		String dim = "{\"width\":50,\"height\":20,\"padding\":{\"left\":0,\"top\":0,\"right\":0,\"bottom\":0},"
				+ "\"margin\":{\"left\":0,\"top\":0,\"right\":0,\"bottom\":0}}";
		String font = "{\"size\":20,\"color\":\"#000000\",\"align\":{\"right\":false,\"center\":false,\"left\":true,"
				+ "\"top\":true,\"middle\":false,\"bottom\":false}}";
		return "{\"id\":\"" + id + "\",\"type\":\"textbox\",\"text\":\"" + text + "\",\"datafield\":\"\",\"pos\":{},"
				+ "\"effects\":{},\"font\":" + font + ",\"dim\":" + dim
				+ (touchevent == null ? "" : ",\"touchevent\":" + touchevent) + "}";
	}

	@Test
	public void posterPhotoIsTakenAcceptedAndUploaded() throws Exception {
		AppState ap = (AppState) RuntimeEnvironment.getApplication();
		ap.camera_photoaccept = true;
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
		String touch = "{\"link\":\"takephoto\",\"method\":\"POST\",\"type\":\"photo\",\"url\":\"" + url + "\","
				+ "\"params\":{\"order\":\"txtOrder\"},\"bodyparams\":{\"photo\":\"11111111-1111-1111-1111-111111111111\"}}";
		String template = "{\"rw\":800,\"rh\":480,\"data\":[{\"slots\":[{\"id\":\"slot1\",\"orientation\":1,\"parentid\":\"\","
				+ "\"dim\":[{\"asc\":1.67,\"width\":\"100%\",\"height\":\"100%\",\"objects\":["
				+ object("txtOrder", "A17", null) + "," + object("cmdPhoto", "Photo", touch) + "]}]}]}]}";

		// the poster on a player screen
		Activity player = Robolectric.buildActivity(Activity.class).setup().get();
		String downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
		PlayeritemPoster item = new PlayeritemPoster("", "poster.json", downloads + "/poster.json", 31, 0, 0, 0,
				Itemtype.POSTER, 30, 0, null, null, 0, false, downloads, player);
		item.setPosterTemplate(template, 0);
		poster = new Player_poster(player, item, 800, 480);
		poster.Prepare();
		TestSupport.find(poster.screen, v -> "cmdPhoto".equals(String.valueOf(v.getContentDescription()))).performClick();

		// the camera: take the photo, which is shown for accepting
		ShadowActivity.IntentForResult camera = shadowOf(player).getNextStartedActivityForResult();
		assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
		ActivityController<CameraActivity> cam = Robolectric.buildActivity(CameraActivity.class, camera.intent).setup();
		CameraPreview preview = (CameraPreview) ((ViewGroup) cam.get().findViewById(R.id.camera_preview)).getChildAt(0);
		preview.surfaceCreated(preview.getHolder()); // as Android does once the surface exists
		assertEquals(1, DeviceCamera.previews);
		cam.get().findViewById(R.id.button_capture).performClick();
		ShadowActivity.IntentForResult accept = shadowOf(cam.get()).getNextStartedActivityForResult();
		CameraPhotoAccept acc = Robolectric.buildActivity(CameraPhotoAccept.class, accept.intent).setup().get();
		acc.findViewById(R.id.cmdPhotoAccept).performClick();
		shadowOf(cam.get()).receiveResult(accept.intent, shadowOf(acc).getResultCode(), shadowOf(acc).getResultIntent());
		ShadowLooper.idleMainLooper();
		assertTrue(cam.get().isFinishing()); // one photo closes the camera
		cam.pause().stop().destroy();

		// the upload
		Intent upload = TestSupport.startedService(UploadService.class); // the poster asked for its data first
		Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
		File photos = new File(downloads, "uploadphotos");
		TestSupport.waitFor(() -> photos.list().length == 0 && Eventlog.fetchWSHttpRequestUnsent().isEmpty());

		assertEquals("[POST /upload?order=A17]", requests.toString());
		assertTrue(new String(body, "ISO-8859-1").contains("name=\"photo\"; filename=\"A17_"));
		assertTrue(new String(body, "ISO-8859-1").contains(new String(jpeg, "ISO-8859-1")));
		for (ErrorEvent e : ap.getLogEvent())
			assertTrue("error logged: " + e.Tag() + " " + e.Message() + " " + e.Description(), e.TypeID() != 0);
	}
}
