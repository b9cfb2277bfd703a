/*
 * Manages signed-in state: the session cookie in HttpHelper, a per-user private cache path in
 * FileHelper, and login info saved as JSON in the app_user_info file and cached in memory.
 * updateUserInfo records a login, updateAuthentication restores it from the file, and
 * logoutAndClean undoes both and also clears notifications and most preferences. The invalid flag
 * set by markUserInfoInvalid makes isLoggedIn, getLoginUserInfo and checkAuthentication report no
 * user until updateUserInfo or logoutAndClean resets it. It also provides a device id kept in
 * external storage.
 */
package com.qualeto.android.model.service;

import android.app.Application;
import android.app.NotificationManager;
import android.content.res.TypedArray;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.PushType;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@Singleton
public class UserService {
    private static final String DEVICE_ID_FILENAME = "libs/com.qualeto.android.deviceId.db";
    private static final Logger logger = new Logger(UserService.class);

    public static final String APP_USER_INFO_FILENAME = "app_user_info";

    private Application application;
    private HttpHelper httpHelper;
    private FileHelper fileHelper;
    private PreferencesHelper prefHelper;
    private NetworkHelper networkHelper;
    private JacksonMapper jacksonMapper;
    private NotificationManager notificationManager;

    /**
     * Set only for login infos that carry a user; other user infos leave it unchanged.
     */
    private LoginUserInfo cachedLoginUserInfo;
    /**
     * Takes precedence over the cookie and the cached login: while true, the user counts as logged
     * out.
     */
    private boolean userInfoInvalid;

    @Inject
    public UserService(Application application,
                       HttpHelper httpHelper,
                       FileHelper fileHelper,
                       PreferencesHelper prefHelper,
                       NetworkHelper networkHelper,
                       JacksonMapper jacksonMapper,
                       NotificationManager notificationManager) {
        super();
        this.application = application;
        this.httpHelper = httpHelper;
        this.fileHelper = fileHelper;
        this.prefHelper = prefHelper;
        this.networkHelper = networkHelper;
        this.jacksonMapper = jacksonMapper;
        this.notificationManager = notificationManager;
    }

    public void logoutAndClean() {
        cachedLoginUserInfo = null;
        userInfoInvalid = false;
        httpHelper.setCookie(null);
        fileHelper.setPrivateCachePath(null);
        fileHelper.delete(APP_USER_INFO_FILENAME, false);
        notificationManager.cancel(PushType.NEWS.notificationId());
        notificationManager.cancel(PushType.NOTIFICATION.notificationId());

        // remove preferences, keeping the keys configured in extra_undeletable_preference_keys
        final TypedArray attr = application.getResources().obtainTypedArray(R.array.extra_undeletable_preference_keys);
        final int length = attr.length();
        final List<String> unDeletableKeys = new ArrayList<String>(length);
        for (int i = 0; i < length; i++) {
            // getResourceId turns each array item into its resource id, so the kept keys are those
            // ids as decimal strings, with "0" for any item that is not a resource.
            unDeletableKeys.add(String.valueOf(attr.getResourceId(i, 0)));
        }
        // recycle must come after the last read from the typed array.
        attr.recycle();
        prefHelper.remove(unDeletableKeys);
    }

    public void markUserInfoInvalid() {
        userInfoInvalid = true;
    }

    public boolean isUserInfoInvalid() {
        return userInfoInvalid;
    }

    public void updateUserInfo(AppUserInfo userInfo) throws IOException {
        userInfoInvalid = false;
        httpHelper.setCookie(userInfo.getCookie());

        // A login info with a user gets a cache path named after that user and becomes the cached
        // login; any other info uses its identifier as the path. Because the JSON is written last,
        // an IOException still leaves the cookie and path updated.
        if (userInfo instanceof LoginUserInfo && ((LoginUserInfo) userInfo).getUser() != null) {
            LoginUserInfo loginUserInfo = (LoginUserInfo) userInfo;
            fileHelper.setPrivateCachePath(loginUserInfo.getUser().getName());
            cachedLoginUserInfo = loginUserInfo;
        } else {
            fileHelper.setPrivateCachePath(userInfo.getIdentifier());
        }

        fileHelper.write(jacksonMapper.toJson(userInfo), APP_USER_INFO_FILENAME, false);
    }

    /**
     * The invalid flag is checked first, then a cookie already in memory, and only then the stored
     * file.
     */
    public boolean checkAuthentication() {
        if (isUserInfoInvalid())
            return false;

        // cookie is already available
        if (httpHelper.getCookie() != null) {
            return true;
        }

        return updateAuthentication();
    }

    /**
     * A stored null cookie gives false with nothing changed; stored info without a user uses its
     * identifier as the cache path, and a parse failure is rethrown unchecked.
     */
    public boolean updateAuthentication() {
        boolean result;

        try {
            LoginUserInfo userInfo = fileHelper.read(APP_USER_INFO_FILENAME, LoginUserInfo.class);

            // cookie is unavailable
            if (userInfo.getCookie() == null) {
                result = false;
            } else {
                httpHelper.setCookie(userInfo.getCookie());

                MobileUser user = userInfo.getUser();
                if (user != null) {
                    fileHelper.setPrivateCachePath(user.getName());
                    cachedLoginUserInfo = userInfo;
                } else {
                    fileHelper.setPrivateCachePath(userInfo.getIdentifier());
                }

                result = true;
            }

        } catch (JacksonMapper.JacksonException e) {
            logger.d(e);
            throw new RuntimeException(e);
        }

        return result;
    }

    /**
     * Call only while isLoggedIn is true, since getLoginUserInfo returns null otherwise; the
     * changed info is saved again through updateUserInfo.
     */
    public void updateUser(MobileUser user) throws IOException {
        LoginUserInfo info = getLoginUserInfo();
        info.setUser(user);
        updateUserInfo(info);
    }

    public boolean isLoggedIn() {
        return (isUserInfoInvalid()) ? false : cachedLoginUserInfo != null;
    }

    public LoginUserInfo getLoginUserInfo() {
        return (isUserInfoInvalid()) ? null : cachedLoginUserInfo;
    }

    /**
     * Reads straight from the file, ignoring the invalid flag and the cached login; a stored null
     * cookie gives null.
     */
    public AppUserInfo getAppUserInfo() {
        try {
            AppUserInfo userInfo = fileHelper.read(APP_USER_INFO_FILENAME, AppUserInfo.class);
            return userInfo.getCookie() == null ? null : userInfo;
        } catch (JacksonMapper.JacksonException e) {
            logger.d(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Tries the stored id first; after a read error or when nothing is stored, it uses the MD5 hex
     * of the MAC address, and if that is null a random UUID, prefixed with # when external storage
     * is unavailable. A new id is saved, but a failed save is only logged, so the next call makes
     * a new id, which differs if it is random.
     */
    public String getDeviceId() {
        String deviceId = null;
        try {
            deviceId = fileHelper.readFromExternalStorage(DEVICE_ID_FILENAME);
        } catch (IOException e) {
            // ignore, a new deviceId is generated below
        }

        if (deviceId == null) {
            String macAddress = networkHelper.getMacAddress();
            deviceId = Utils.getMD5Hex(macAddress);
            if (deviceId == null) { // generate random uuid if no Mac address
                                    // available (uses 36 bytes)
                deviceId = UUID.randomUUID().toString();
                if (!fileHelper.isExtStorageAvailable()) {
                    deviceId = "#" + deviceId;
                }
            }

            try {
                fileHelper.writeToExternalStorage(deviceId, DEVICE_ID_FILENAME);
            } catch (IOException e) {
                logger.e("Fail to save deviceId: " + deviceId, e);
            }
        }

        return deviceId;
    }

    /**
     * Login info with the signed-in user and an email; a null email marks a foreign user.
     */
    public static final class LoginUserInfo extends AppUserInfo {
        private MobileUser user;
        private String email;

        LoginUserInfo() {
        }

        public LoginUserInfo(MobileUser user, String email, String cookie, String identifier) {
            super(cookie, identifier);
            this.user = user;
            this.email = email;
        }

        public MobileUser getUser() {
            return user;
        }

        public void setUser(MobileUser user) {
            this.user = user;
        }

        public String getEmail() {
            return email;
        }

        public boolean isForeignUser() {
            return email == null;
        }
    }

    /**
     * Base info stored for any app user: the session cookie, plus an identifier used as the cache
     * path when there is no user. getCookie is package-private, so only this package reads it.
     */
    public static class AppUserInfo {
        private String cookie;
        private String identifier;

        AppUserInfo() {
        }

        public AppUserInfo(String cookie, String identifier) {
            this.cookie = cookie;
            this.identifier = identifier;
        }

        String getCookie() {
            return cookie;
        }

        public void setCookie(String cookie) {
            this.cookie = cookie;
        }

        public String getIdentifier() {
            return identifier;
        }

    }
}
