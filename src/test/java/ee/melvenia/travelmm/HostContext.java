package ee.melvenia.travelmm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's contexts: each test runs the program in a new application, as a new process, but the
 * threads of an earlier one run on in this JVM, and Robolectric would start what they ask for in the
 * program now running. A service asked for from the context of an earlier application is not started:
 * that process has ended. Registered for every run in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContext extends ShadowContextImpl {
	/** The intents the program bound services with: Robolectric lists them with the started services,
	 *  but Android binds a service without starting it. */
	static final Set<Intent> binds = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
	@RealObject private Context real;

	private boolean ended() {
		Context app = real.getApplicationContext();
		return app != null && app != RuntimeEnvironment.getApplication();
	}

	@Implementation
	@Override
	protected ComponentName startService(Intent service) {
		return ended() ? null : super.startService(service);
	}

	@Implementation
	@Override
	protected ComponentName startForegroundService(Intent service) {
		return ended() ? null : super.startForegroundService(service);
	}

	@Implementation
	@Override
	protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
		binds.add(service);
		return super.bindService(service, conn, flags);
	}
}
