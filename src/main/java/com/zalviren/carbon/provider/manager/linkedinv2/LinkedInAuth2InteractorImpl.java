/*
 * One OkHttp client with redirects turned off requests the authorisation endpoint, reads the code
 * from the Location header and posts it for a token. It then makes two authorised GETs and merges
 * their JSON into one object that Gson turns into a LinkedInUser. The token lives in a volatile
 * field that login, the authorised reads, getCurrentAccessToken and logout all share. Any failing
 * step throws inside the callable, so the returned Single fails.
 */
package com.zalviren.carbon.provider.manager.linkedinv2;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalviren.carbon.R;
import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.model.entity.LinkedInUser;
import com.zalviren.carbon.provider.manager.linkedin.LinkedInAuthInteractor;
import com.drarerex.frame.provider.helper.ResourceHelper;
import com.drarerex.frame.provider.utils.PropertyUtils;
import com.drarerex.frame.provider.utils.exception.OnPurposeException;

import java.io.IOException;
import java.util.UUID;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * LinkedIn sign-in through OAuth 2.0 and the v2 API: the authorisation of the member signed in at
 * LinkedIn comes back as a code on the redirect, the code is traded for an access token, and the
 * token reads the member's id, name and photo (v2/me) and email (v2/emailAddress). LinkedIn is
 * reached at linkedin_base_url of url.properties.
 */
public class LinkedInAuth2InteractorImpl implements LinkedInAuthInteractor {

    /**
     * Space-separated OAuth scopes covering the profile fields and the email address that login
     * reads.
     */
    private static final String SCOPE = "r_liteprofile r_emailaddress";

    /**
     * Redirects are not followed, so authorize can read the Location header of the authorisation
     * response itself.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).build();
    /**
     * Written by login on an io thread and read by getCurrentAccessToken from any thread; null
     * until login succeeds and again after logout.
     */
    private volatile String accessToken;

    @Override
    public Single<LinkedInUser> login() {
        // The blocking calls run on the io scheduler and the user is delivered on the main thread.
        return Single.fromCallable(() -> {
            // The token must be stored before the two GETs below, because get reads it for the
            // Bearer header.
            accessToken = requestAccessToken(authorize());
            JsonObject me = get("v2/me?projection=(id,localizedFirstName,localizedLastName,profilePicture(displayImage~:playableStreams))");
            JsonObject email = get("v2/emailAddress?q=members&projection=(elements*(handle~))");
            JsonObject user = new JsonObject();
            user.add("uid", me.get("id"));
            user.add("first_name", me.get("localizedFirstName"));
            user.add("last_name", me.get("localizedLastName"));
            // The email is taken from elements[0].handle~.emailAddress; an empty elements array
            // makes JsonArray.get throw and fails the Single.
            user.add("email", email.getAsJsonArray("elements").get(0).getAsJsonObject().getAsJsonObject("handle~").get("emailAddress"));
            // The picture is optional: without profilePicture, picture_url is left out. Otherwise
            // the first display image's first identifier is used.
            if (me.has("profilePicture")) {
                user.add("picture_url", me.getAsJsonObject("profilePicture").getAsJsonObject("displayImage~").getAsJsonArray("elements")
                        .get(0).getAsJsonObject().getAsJsonArray("identifiers").get(0).getAsJsonObject().get("identifier"));
            }
            // The keys set above must match the fields Gson fills in LinkedInUser.
            return new Gson().fromJson(user, LinkedInUser.class);
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Completable logout() {
        // Only the local token is dropped; LinkedIn is not called.
        return Completable.fromAction(() -> accessToken = null);
    }

    @Override
    public String getCurrentAccessToken() {
        return accessToken;
    }

    @Override
    public Single<String> retrievePhoto() {
        // Runs the whole login again, so the stored token is replaced as well.
        return login().map(LinkedInUser::getPictureUrl);
    }

    private static HttpUrl url(String path) {
        return HttpUrl.get(PropertyUtils.getProperty(CarbonApp.getInstance(), "url.properties", "linkedin_base_url")).resolve(path);
    }

    private static String setting(int id) {
        return ResourceHelper.getString(id);
    }

    /** The authorisation code that LinkedIn's redirect hands back, checked against the state sent. */
    private String authorize() throws IOException {
        // A fresh random state for each attempt; the redirect is accepted only if it carries the
        // same value back.
        String state = UUID.randomUUID().toString();
        HttpUrl authorization = url("oauth/v2/authorization").newBuilder()
                .addQueryParameter("response_type", "code")
                .addQueryParameter("client_id", setting(R.string.linkedin_client_id))
                .addQueryParameter("redirect_uri", setting(R.string.linkedin_redirect_uri))
                .addQueryParameter("state", state)
                .addQueryParameter("scope", SCOPE).build();
        // try-with-resources closes the response whichever way the block exits.
        try (Response response = client.newCall(new Request.Builder().url(authorization).build()).execute()) {
            String location = response.header("Location");
            HttpUrl redirect = location == null ? null : HttpUrl.parse(location);
            // Any of these rejects the reply: no Location header, an unparsable URL, a URL outside
            // the configured redirect_uri, a missing code, or a state that differs.
            if (redirect == null || !redirect.toString().startsWith(setting(R.string.linkedin_redirect_uri))
                    || redirect.queryParameter("code") == null || !state.equals(redirect.queryParameter("state"))) {
                throw new OnPurposeException(ResourceHelper.getFormattedStringById(R.string.retrieving_from_provider_error, "LinkedIn"));
            }
            return redirect.queryParameter("code");
        }
    }

    private String requestAccessToken(String code) throws IOException {
        // Exchanges the code for a token with a form POST; call rejects a non-2xx reply before
        // access_token is read from the JSON.
        return call(new Request.Builder().url(url("oauth/v2/accessToken")).post(new FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("code", code)
                .add("redirect_uri", setting(R.string.linkedin_redirect_uri))
                .add("client_id", setting(R.string.linkedin_client_id))
                .add("client_secret", setting(R.string.linkedin_client_secret)).build()).build())
                .get("access_token").getAsString();
    }

    private JsonObject get(String path) throws IOException {
        // Every authorised read sends the current token; login has set it just before.
        return call(new Request.Builder().url(url(path)).header("Authorization", "Bearer " + accessToken).build());
    }

    private JsonObject call(Request request) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            // Any non-2xx status becomes an OnPurposeException with the provider-error message
            // naming LinkedIn.
            if (!response.isSuccessful()) {
                throw new OnPurposeException(ResourceHelper.getFormattedStringById(R.string.retrieving_from_provider_error, "LinkedIn"));
            }
            // The body must be a JSON object; getAsJsonObject throws on an array or a primitive.
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }
}
