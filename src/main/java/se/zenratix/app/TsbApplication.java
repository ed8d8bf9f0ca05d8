package se.zenratix.app;

import android.app.Application;
import android.content.Context;

import se.zenratix.app.utils.ApiHandler;
import se.zenratix.app.utils.HttpManager;
import se.zenratix.app.utils.UserHandler;

public class TsbApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();

		Context context = getApplicationContext();

		// Runs once per process, before any activity is created, so the handlers are ready when
		// screens use them.
		HttpManager.init(context);
		// The saved user is restored before ApiHandler sends its first pages request, whose auth
		// headers are read on a network thread.
		UserHandler.init(context);
		ApiHandler.init(context);
	}
}
