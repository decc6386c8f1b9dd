package com.zenremex.zayn.malik.songs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app's services under Robolectric, where startService only records
 * the intent: it creates each service on its first start, hands it each intent, lets an
 * IntentService finish its work and then destroys it, delivers the local broadcasts, and starts in
 * turn each service that they start. It records the local broadcasts of the given actions.
 */
class ServiceHost {
	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<Intent>();
	private final Map<String, ServiceController<Service>> running = new HashMap<String, ServiceController<Service>>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private int startId;

	ServiceHost(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	/** Starts the service that the intent names, then each service that is started in turn. */
	@SuppressWarnings("unchecked")
	<T extends Service> T start(Intent intent) throws Exception {
		String name = intent.getComponent().getClassName();
		ServiceController<Service> controller = running.get(name);
		if (controller == null) {
			controller = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create();
			running.put(name, controller);
		}
		Service service = controller.withIntent(intent).startCommand(0, ++startId).get();
		idle(service);
		if (service instanceof IntentService) {
			controller.destroy();
			running.remove(name);
		}
		runStarted();
		return (T) service;
	}

	/** Starts each service whose start has been recorded. */
	void runStarted() throws Exception {
		Intent next = shadowOf(app).getNextStartedService();
		if (next != null) {
			start(next);
		}
	}

	/** Lets an IntentService's worker finish what it was handed, then delivers the broadcasts. */
	static void idle(Service service) {
		if (service instanceof IntentService) {
			shadowOf(ReflectionHelpers.<Looper>getField(service, "mServiceLooper")).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper and the started services until the condition holds. */
	void until(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			runStarted();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/** Returns the recorded broadcasts of the given action. */
	List<Intent> sent(String action) {
		List<Intent> sent = new ArrayList<Intent>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().endsWith(action)) {
				sent.add(intent);
			}
		}
		return sent;
	}

	/** Destroys the services that are still running and stops recording. */
	void close() {
		for (ServiceController<Service> controller : running.values()) {
			controller.destroy();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
	}
}
