package ee.melvenia.travelmm;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as the device runs the app: from Android 9 on the old org.apache.http classes are
 * off the boot class path, so the app runs its own HttpClient 4.5 (XMLfunctions' posts). Robolectric's
 * android-all still carries the old ones and would mix them in; here they come from the class path.
 */
public class HostTestRunner extends RobolectricTestRunner {
	public HostTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// one class is named too: Robolectric tells its cached sandboxes apart by classes, not packages
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").doNotAcquireClass("org.apache.http.client.HttpClient").build();
	}
}
