/*
 * Bootstraps the app process: it builds the RoboGuice base injector from the configured Guice
 * stage and the subclass's module, then installs ACRA crash reporting and the image cache
 * directory. Subclasses supply the module and the unread-notification counter.
 */
package com.qualeto.android.config;

import android.app.Application;

import com.androidquery.util.AQUtility;
import com.google.inject.Stage;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.UnreadNotificationCount;
import com.qualeto.android.model.helper.FileHelper;

import java.io.File;

import org.acra.ACRA;

import roboguice.RoboGuice;

public abstract class AbstractMainApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// The conf_stage string must name a Stage constant exactly, or valueOf throws. The
		// injector must exist before the ErrorSender below is built, because that constructor
		// injects its members from it.
		RoboGuice.setBaseApplicationInjector(this,
				Stage.valueOf(getString(R.string.conf_stage)),
				RoboGuice.newDefaultRoboModule(this), moduleConfig());
		ACRA.init(this);
		ACRA.getErrorReporter().setReportSender(new ErrorSender(this));

		AQUtility.setCacheDir(new File(FileHelper.getStorageDirectory(this),
				"images"));
	}

	public abstract ModuleConfig moduleConfig();

	public abstract UnreadNotificationCount getUnreadNotificationCount();
}
