/*
 * Builds the web address of the gamification page by collecting query parameters into a
 * LinkedHashMap and passing it with a base address from string resources to
 * OpenUriProvider.buildUrl. The parameters are the session token, the accent colour, app identity
 * and version, the event and component the page is for, the locale and a fixed platform value. The
 * method keeps no state, but the result depends on the current SessionManager singleton and on app
 * resources at call time.
 */
package com.zalviren.carbon.provider.helper;

import com.zalviren.carbon.R;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.drarerex.frame.provider.helper.AppInfoHelper;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.helper.ResourceHelper;
import com.drarerex.frame.provider.manager.OpenUriProvider;
import com.drarerex.frame.provider.utils.TextUtilsFrame;

import java.util.LinkedHashMap;

public class GamificationHelper {

    protected static final String TAG = "GamificationHelper";

    public static final String PLATFORM = "android";

    public static final String KEY_TOKEN = "token";
    public static final String KEY_LOCALE = "locale";
    public static final String KEY_COLOR = "color";
    public static final String KEY_PLATFORM = "platform";
    public static final String KEY_APP_ID = "app_id";
    public static final String KEY_APP_NAME = "app_name";
    public static final String KEY_APP_VERSION = "app_version";
    public static final String KEY_EVENT_ID = "event_id";
    public static final String KEY_EVENT_NAME = "event_name";
    public static final String KEY_COMPONENT_ID = "component_id";

    /**
     * A LinkedHashMap keeps entries in the order they are put, so the map hands the parameters to
     * buildUrl in the order written below. The event name is put as given, even if null.
     */
    public static String getGamificationPageUrl(long eventId, String eventName, long componentId) {
        Logger.debug(TAG, "getGamificationPageUrl() called");

        String baseUrl = ResourceHelper.getString(R.string.socio_gamification_url);

        LinkedHashMap<String, String> paramMap = new LinkedHashMap<>();

        // Add token if not empty.
        SessionManager sessionManager = SessionManager.getInstance();
        // With no session or an empty token the token key is left out of the map entirely, rather
        // than sent with an empty value.
        if (sessionManager != null) {
            String token = sessionManager.getToken();
            if (TextUtilsFrame.isNotEmpty(token)) {
                paramMap.put(KEY_TOKEN, token);
            }
        }

        // Add color
        String colorHexString = ResourceHelper.getColorString(R.color.color_accent);
        // Drops the first three characters of the resource colour string and puts a "#" back in
        // front; a string of the form "#FF3F51B5" becomes "#3F51B5", and a string shorter than
        // three characters throws StringIndexOutOfBoundsException.
        paramMap.put(KEY_COLOR, "#" + colorHexString.substring(3));

        // Add app_id
        paramMap.put(KEY_APP_ID, String.valueOf(CarbonAppInfoHelper.getAppId()));

        // Add app_name
        paramMap.put(KEY_APP_NAME, ResourceHelper.getString(R.string.app_name));

        // Add app_version
        paramMap.put(KEY_APP_VERSION, AppInfoHelper.getVersionName());

        // Add event id.
        paramMap.put(KEY_EVENT_ID, String.valueOf(eventId));

        // Add event name.
        paramMap.put(KEY_EVENT_NAME, eventName);

        // Add component id.
        paramMap.put(KEY_COMPONENT_ID, String.valueOf(componentId));

        // Add locale.
        paramMap.put(KEY_LOCALE, AppInfoHelper.getLanguage());

        // Add platform.
        paramMap.put(KEY_PLATFORM, PLATFORM);

        return OpenUriProvider.buildUrl(baseUrl, paramMap);
    }

}
