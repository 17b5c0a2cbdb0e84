package com.alralia;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The host's runner: android-all still holds a few classes of the old org.apache.http that the
 * device dropped, and the sandbox would take them before those of httpclient 4.5 (the app's
 * library), mixing two versions (IncompatibleClassChangeError in DefaultHttpClient). The whole
 * package is therefore loaded from the class path, where httpclient and httpcore come first.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
