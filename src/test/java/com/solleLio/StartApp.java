package com.solleLio;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on this machine: with the media server stand-in on port 8765, each launcher
 * screen of the manifest is started by its launcher intent under Robolectric, left to settle and
 * drawn into target/screens/&lt;Class&gt;.png.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		MediaServerStub server = new MediaServerStub(new File("stubs/media"), 8765);
		server.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
			for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
				Host host = new Host(app);
				Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
				ActivityController<? extends Activity> controller =
						Robolectric.buildActivity(screen, new Intent(launcher).setClassName(app, info.activityInfo.name)).setup();
				host.settle();
				draw(controller.get(), new File("target/screens/" + screen.getSimpleName() + ".png"));
				controller.pause().stop().destroy();
				host.settle();
			}
		} finally {
			server.stop();
		}
	}

	private static void draw(Activity activity, File png) throws Exception {
		View decor = activity.getWindow().getDecorView();
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Android's part that Robolectric leaves out: services started by the app get their intents
	 * (an IntentService handles each at once), and binding AudioService hands out its binder.
	 */
	static class Host {
		final AudioService audioService;
		final List<String> delivered = new ArrayList<>();
		private final Application app;
		private final Map<Class<?>, Service> services = new HashMap<>();
		private int startId;

		Host(Application app) {
			this.app = app;
			audioService = Robolectric.buildService(AudioService.class).create().get();
			services.put(AudioService.class, audioService);
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
		}

		/** Delivers the started services' intents and runs the main looper, 2 s of app time. */
		void settle() throws Exception {
			for (int i = 0; i < 20; i++) {
				deliver();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
		}

		/** As settle, until the condition holds (background tasks get real time too), at most 10 s. */
		void settleUntil(java.util.function.BooleanSupplier condition) throws Exception {
			long end = System.currentTimeMillis() + 10000;
			do {
				settle();
				Thread.sleep(20);
			} while (!condition.getAsBoolean() && System.currentTimeMillis() < end);
		}

		@SuppressWarnings("unchecked")
		private void deliver() throws Exception {
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				delivered.add(intent.getAction());
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				if (IntentService.class.isAssignableFrom(type)) {
					Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
				} else {
					Service service = services.get(type);
					if (service == null) {
						service = Robolectric.buildService(type).create().get();
						services.put(type, service);
					}
					service.onStartCommand(intent, 0, ++startId);
				}
			}
		}
	}
}
