/*
 * Guice module for the app. It binds shared instances (a Jackson mapper extended with a key
 * deserializer, AQuery and application info) and provides singleton helpers, services and tasks
 * built from each other. The HttpHelper provider reads manifest meta-data and package info to
 * attach default request headers, and subclasses can extend these by overriding
 * getHttpExtraHeaders. The context passed in is captured at construction and handed to the objects
 * that need it.
 */
package com.qualeto.android.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.androidquery.AQuery;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.qualeto.android.controller.task.AuthenticateTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.RecordArticleViewTask;
import com.qualeto.android.model.domain.ProcessItem;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.ApplicationInfoService;
import com.qualeto.android.model.service.ArticleBatchDownloadService;
import com.qualeto.android.model.service.ArticlePageFactory;
import com.qualeto.android.model.service.ImageDownloadService;
import com.qualeto.android.model.service.UserService;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.deser.std.StdKeyDeserializer;
import org.codehaus.jackson.map.module.SimpleModule;

public class ModuleConfig extends AbstractModule {

	protected final Context context;
	
	public ModuleConfig(Context context) {
		this.context = context;
	}
	
	// Parses map keys of the form "...[channelId=..., ...=...]" into ProcessItem
	private static final StdKeyDeserializer PROCESS_ITEM_DESERIALIZER = new StdKeyDeserializer(ProcessItem.class) {

		@Override
		protected Object _parse(String key, DeserializationContext ctxt)
				throws Exception {
			// Worked example: for the key "X[channelId=null, k=v]", the text between the first "["
			// and the first "]" splits on commas into "channelId=null" and " k=v". The first value
			// becomes null and the second becomes "v". A key with fewer than two pairs, or a pair
			// without "=", throws an index exception.
			String[] paris = key.substring(key.indexOf("[") + 1, key.indexOf("]")).split(",");
			String channelIdStr = paris[0].split("=")[1];
			if ("null".equals(channelIdStr)) {
				channelIdStr = null;
			}
			return new ProcessItem(channelIdStr, paris[1].split("=")[1]);
		}
	};

	@Override
	protected void configure() {
		// Jackson Mapper
				bind(JacksonMapper.class).toInstance(
						new JacksonMapper(false) {
							@Override
							protected SimpleModule createModule() {
								// Keeps the base module's registrations and adds ProcessItem as a
								// map-key type, so JSON objects keyed by ProcessItem strings can
								// be read.
								SimpleModule module = super.createModule();
								module.addKeyDeserializer(ProcessItem.class,
										PROCESS_ITEM_DESERIALIZER);
								return module;
							}
						});
				
				// These toInstance bindings are created eagerly here, once per module, using the
				// module's context.
				bind(AQuery.class).toInstance(new AQuery(context));
				bind(ApplicationInfoService.class).toInstance(new ApplicationInfoService(context));
	}
	
	@Provides
	@Singleton
	ArticlePageFactory articlePageFactory(ActivityService activityService) {
		return new ArticlePageFactory(activityService);
	}
	
	@Provides
	@Singleton
	AuthenticateTask authenticateTask(HttpHelper httpHelper,
			UserService userService) {
		return new AuthenticateTask(httpHelper, userService);
	}

	@Provides
	@Singleton
	DisplayMetrics displayMetrics(WindowManager windowManager) {
		// Filled once from the default display when first requested. Because it is a singleton,
		// every consumer, including ArticleBatchDownloadService, shares this same metrics object.
		DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	@Provides
	@Singleton
	RecordArticleViewTask recordArticleViewTask(final HttpHelper httpHelper) {
		return new RecordArticleViewTask(context, httpHelper);
	}

	@Provides
	@Singleton
	ImageDownloadService imageDownloadService() {
		return new ImageDownloadService(context);
	}

	@Provides
	@Singleton
	LoadUserDetailInfoTask loadUserDetailInfoTask(HttpHelper httpHelper,
			FileHelper fileHelper, JacksonMapper jacksonMapper,
			UserService userService) {
		return new LoadUserDetailInfoTask(httpHelper, fileHelper,
				jacksonMapper, userService);
	}

	@Provides
	@Singleton
	ArticleBatchDownloadService articleBatchDownloadService(
			NetworkHelper networkHelper,
			HttpHelper httpHelper,
			FileHelper fileHelper, JacksonMapper jacksonMapper,
			DisplayMetrics displayMetrics,
			Resources resources) {
		return new ArticleBatchDownloadService(networkHelper, httpHelper,
				fileHelper, jacksonMapper, displayMetrics,
				resources);
	}
	
	@Provides
	@Singleton
	HttpHelper httpHelper(JacksonMapper jacksonMapper, NetworkHelper networkHelper,
			ApplicationInfoService applicationInfoService) {
		// HttpHelper
		HttpHelper httpHelper = new HttpHelper(jacksonMapper, networkHelper);
		// Calls the overridable getHttpExtraHeaders, so a subclass such as AppModuleConfig adds
		// its own headers here.
		Map<String, String> extraHeaders = getHttpExtraHeaders(applicationInfoService.getMetaData());
		
		httpHelper.setExtraHeaders(extraHeaders);
		return httpHelper;
	}

	public Map<String, String> getHttpExtraHeaders(Bundle metaData) {
		Map<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("X-App-Store", metaData.getString("UMENG_CHANNEL"));
		// The running app's own package always exists, so the checked exception is rethrown
		// unchecked, which makes HttpHelper creation fail.
		try {
			extraHeaders.put("X-Mobile-App-Version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
		return extraHeaders;
	}
}
