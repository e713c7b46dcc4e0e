package com.belrelin.caiwang;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import stubs.BackendStub;
import stubs.ModelStub;

/** Starts the backend and model-service stand-ins for the tests and waits on the main looper. */
public final class TestSupport {

    private static BackendStub backend;
    private static ModelStub model;

    private TestSupport() {}

    /**
     * Starts the backend stand-in once and points BuildConfig.API_BASE_URL at it: call it before
     * anything touches ApiClient.
     */
    public static synchronized BackendStub backend() throws Exception {
        if (backend == null) {
            // Has to run before any other code loads retrofit2.Platform, because a class is
            // initialised only once and would keep whatever VM name it saw first.
            deliverRetrofitCallbacksOnMainLooper();
            backend = BackendStub.start(0);
            System.setProperty("caiwang.api.base", backend.baseUrl());
            // Called here rather than by the tests, because the model address must already be set
            // when the backend address is first read.
            model(); // BuildConfig reads both addresses at once
        }
        return backend;
    }

    /** Starts the model-service stand-in once and points BuildConfig.MODEL_BASE_URL at it. */
    private static void model() throws Exception {
        if (model == null) {
            model = ModelStub.start(0);
            System.setProperty("caiwang.model.base", model.baseUrl());
        }
    }

    /**
     * Retrofit picks its callback executor once, from java.vm.name: "Dalvik" on a device gives the
     * main looper, the JVM's name under Robolectric gives OkHttp's threads (views then throw
     * CalledFromWrongThreadException). Its Platform class is initialised here as on a device.
     */
    private static void deliverRetrofitCallbacksOnMainLooper() throws Exception {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            // Passing true forces static initialisation now, while java.vm.name still reads
            // "Dalvik".
            Class.forName("retrofit2.Platform", true, TestSupport.class.getClassLoader());
        } finally {
            // Restores the real VM name even if loading throws, so later code sees the JVM as it
            // is.
            System.setProperty("java.vm.name", vm);
        }
    }

    /** Runs the main looper until the condition holds, or fails after ten seconds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock deadline: ten seconds from the first check, whatever the looper is doing.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                // fail throws an AssertionError, which is the only way out of the loop besides the
                // condition becoming true.
                fail("condition not met in time");
            }
            // Runs the tasks queued on the main looper, such as Retrofit callbacks; the sleep then
            // gives OkHttp's own threads time to deliver more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
