/*
 * Concrete application that plugs AppModuleConfig into the base bootstrap and owns the
 * unread-notification counter.
 */
package com.qualeto.android.config;

import com.qualeto.android.model.domain.AppUnreadNotificationCount;

import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "")
public class MainApplication extends AbstractMainApplication {

	private ModuleConfig moduleConfig;
	
	private AppUnreadNotificationCount unreadNotificationCount;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created after super.onCreate, so getUnreadNotificationCount returns null while base
		// initialization runs.
		unreadNotificationCount = new AppUnreadNotificationCount();
	}
	
	@Override
	public ModuleConfig moduleConfig() {
		// Created lazily because super.onCreate calls moduleConfig() before this class's own
		// onCreate body runs; later calls return the same instance.
		if (moduleConfig == null) {
			moduleConfig = new AppModuleConfig(this);
		}
		return moduleConfig;
	}

	@Override
	public AppUnreadNotificationCount getUnreadNotificationCount() {
		return unreadNotificationCount;
	}
}
