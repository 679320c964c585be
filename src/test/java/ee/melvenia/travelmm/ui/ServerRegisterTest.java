package ee.melvenia.travelmm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import ee.melvenia.travelmm.HostTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.TestSupport;
import ee.melvenia.travelmm.data.DatabaseHelper;
import ee.melvenia.travelmm.data.DatabaseManager;
import stubserver.ContentServer;

/** Register and sign up against the stand-in content server, through the program's screens. */
@RunWith(HostTestRunner.class)
public class ServerRegisterTest {
	private static final String LISTED = "0f6e2c1a-3b4d-4e5f-8a9b-0c1d2e3f4a5b";
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final Context app = RuntimeEnvironment.getApplication();
	private ContentServer server;
	private File data;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		DatabaseManager.initializeInstance(new DatabaseHelper(app));
		data = tmp.getRoot();
		server = TestSupport.startServer(data,
				"users.properties", "ann@example.com=secret1\n",
				"devicegroups.xml", "<results><Customerdevicegroups><CustomerdevicegroupUID>g-1</CustomerdevicegroupUID><Name>Lobby</Name></Customerdevicegroups></results>",
				"devices/" + LISTED + ".properties", "User=ann@example.com\nNumber=12\n");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private Service_login login(String password) {
		Service_login a = Robolectric.buildActivity(Service_login.class).setup().get();
		((TextView) a.findViewById(R.id.txtUsername)).setText("ann@example.com");
		((TextView) a.findViewById(R.id.txtPassword)).setText(password);
		a.findViewById(R.id.cmdLogin).performClick();
		return a;
	}

	private String customerkey() {
		return TestSupport.prefs().getString("customerkey", "");
	}

	@Test
	public void loginRefusesWrongPasswordListsGroupsAndJoinsAsNewDevice() throws Exception {
		Service_login refused = login("wrong");
		Service_login a = login("secret1");
		Spinner groups = a.findViewById(R.id.spnDeviceroup);
		TestSupport.waitFor(() -> groups.getAdapter() != null && a.findViewById(R.id.cmdDeviceNew).getVisibility() == View.VISIBLE);
		// the tasks run one after another, so the refused login's replies came first
		assertEquals(View.GONE, refused.findViewById(R.id.cmdDeviceNew).getVisibility());
		assertEquals(View.VISIBLE, refused.findViewById(R.id.cmdLogin).getVisibility());
		assertEquals("Lobby", groups.getAdapter().getItem(0));
		assertEquals(View.VISIBLE, a.findViewById(R.id.cmdDeviceReplace).getVisibility());

		((TextView) a.findViewById(R.id.txtNumber)).setText("7");
		a.findViewById(R.id.cmdDeviceNew).performClick();
		TestSupport.waitFor(a::isFinishing);

		String key = customerkey();
		UUID.fromString(key);
		assertNotEquals(LISTED, key);
		String device = TestSupport.read(new File(data, "devices/" + key + ".properties"));
		assertTrue(device, device.contains("Number=7") && device.contains("Devicegroup=g-1"));
		assertEquals(3, TestSupport.options().getInt("mode", 0));
		// Main's LOGIN branch acts on RESULT_OK
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void replaceTakesOverTheListedDevicesKey() throws Exception {
		Service_login a = login("secret1");
		TestSupport.waitFor(() -> a.findViewById(R.id.cmdDeviceReplace).getVisibility() == View.VISIBLE);
		a.findViewById(R.id.cmdDeviceReplace).performClick();
		Intent list = shadowOf(a).getNextStartedActivityForResult().intent;
		Service_replace r = Robolectric.buildActivity(Service_replace.class, list).setup().get();
		assertEquals("12", r.getListAdapter().getItem(0));
		r.getListView().performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(r::isFinishing);

		assertEquals(LISTED, customerkey());
		assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
		shadowOf(a).receiveResult(list, Activity.RESULT_OK, null);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	private void signup(Signup s, String email, String password1, String password2) {
		((TextView) s.findViewById(R.id.txtEmail)).setText(email);
		((TextView) s.findViewById(R.id.txtPassword1)).setText(password1);
		((TextView) s.findViewById(R.id.txtPassword2)).setText(password2);
		s.findViewById(R.id.cmdSignup).performClick();
	}

	@Test
	public void signupRefusesWrongRepeatAndExistingUserThenWelcomesNewOne() throws Exception {
		Signup s = Robolectric.buildActivity(Signup.class).setup().get();
		((CheckBox) s.findViewById(R.id.chkDemocontent)).setChecked(false);
		signup(s, "bob@example.com", "secret2", "secret3");
		assertEquals(s.getString(R.string.PASSWORDSNOMATCH), ShadowToast.getTextOfLatestToast());

		signup(s, "ann@example.com", "secret1", "secret1");
		TestSupport.waitFor(() -> s.findViewById(R.id.cmdSignup).getVisibility() == View.VISIBLE);
		assertEquals(s.getString(R.string.USEREXISTS), ShadowToast.getTextOfLatestToast());
		assertEquals("", customerkey());

		signup(s, "bob@example.com", "secret2", "secret2");
		TestSupport.waitFor(s::isFinishing);
		assertEquals(s.getString(R.string.SIGNUPSUCCESS), ShadowToast.getTextOfLatestToast());
		assertEquals(Signupwelcome.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		assertTrue(new File(data, "devices/" + customerkey() + ".properties").isFile());
		assertTrue(TestSupport.read(new File(data, "users.properties")).contains("bob@example.com=secret2"));
	}
}
