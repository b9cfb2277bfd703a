/*
 * Restores shared request state: it first makes sure an authentication cookie is in place through
 * UserService, then fills in the HTTP extra headers from the module configuration if none are set.
 * The boolean from checkAuthentication is not used, so the headers are filled either way.
 */
package com.qualeto.android.model.service;

import android.app.Application;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.config.AbstractMainApplication;
import com.qualeto.android.model.helper.HttpHelper;

import java.util.Map;

@Singleton
public class AppStateService {
    private Application application;
    private UserService userService;
    private HttpHelper httpHelper;
    private ApplicationInfoService applicationInfoService;

    @Inject
    public AppStateService(Application application,
                           UserService userService,
                           HttpHelper httpHelper,
                           ApplicationInfoService applicationInfoService) {
        super();
        this.application = application;
        this.userService = userService;
        this.httpHelper = httpHelper;
        this.applicationInfoService = applicationInfoService;
    }

    public void check() {
        // ensure user authentication
        userService.checkAuthentication();

        // ensure http extra headers
        Map<String, String> extraHeaders = httpHelper.getExtraHeaders();
        // Headers are rebuilt from the manifest meta-data only when missing or empty; the cast
        // requires the injected Application to be an AbstractMainApplication.
        if (extraHeaders == null || extraHeaders.isEmpty()) {
            httpHelper.setExtraHeaders(((AbstractMainApplication) application).moduleConfig().getHttpExtraHeaders(
                    applicationInfoService.getMetaData()));
        }
    }
}
