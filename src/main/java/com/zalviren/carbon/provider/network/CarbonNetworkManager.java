/*
 * Fills in FrameNetworkManager's hooks to build the app's HTTP stack: an RxJava2 call adapter, a
 * JSON:API converter, a response unwrapper, the Retrofit service proxies and the GraphQL
 * announcement service. Each outgoing request passes through initRequest, which adds a bearer
 * token from SessionManager. Each response passes through handleResponse, which reports
 * unsuccessful ones to the telemetry listener before the base class processes them. The Builder
 * carries two optional extras, which the constructor copies after super returns, and getters
 * expose the services to interactors.
 */
package com.zalviren.carbon.provider.network;

import android.content.Context;

import com.zalviren.carbon.provider.manager.firebase.FirebaseAuthInteractor;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener;
import com.zalviren.carbon.provider.network.helper.MoshiHelper;
import com.zalviren.carbon.provider.network.service.AccountService;
import com.zalviren.carbon.provider.network.service.AnnouncementGraphQlService;
import com.zalviren.carbon.provider.network.service.AttendeeService;
import com.zalviren.carbon.provider.network.service.ConnectionService;
import com.zalviren.carbon.provider.network.service.EventService;
import com.zalviren.carbon.provider.network.service.FirestoreService;
import com.zalviren.carbon.provider.network.service.ItemService;
import com.zalviren.carbon.provider.network.service.MeetingService;
import com.zalviren.carbon.provider.network.service.SessionService;
import com.zalviren.carbon.provider.network.service.UserService;
import com.zalviren.carbon.provider.network.service.VideoChatService;
import com.zalviren.carbon.provider.network.service.WallService;
import com.apollographql.apollo.ApolloClient;
import com.google.gson.Gson;
import com.drarerex.frame.provider.network.FrameNetworkManager;
import com.drarerex.frame.provider.network.converter.holder.ResponseHolder;
import com.drarerex.frame.provider.network.error.exception.NoConnectionException;
import com.drarerex.frame.provider.utils.TextUtilsFrame;
import com.drarerex.frame.provider.widget.OnAsyncGetter;

import java.io.IOException;

import io.reactivex.schedulers.Schedulers;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.moshi.MoshiConverterFactory;

/**
 * The app's network client: Retrofit services on the base URL, JSON:API bodies through Moshi and
 * the rest through Gson, the session token on every request, and failed responses reported to
 * telemetry.
 * The super constructor calls the init methods, so the fields set from the Builder are read only
 * inside requests and responses, never in those methods.
 */
public class CarbonNetworkManager extends FrameNetworkManager {

    /**
     * This is the header name initRequest sets; it is package-private, so other classes in this
     * package can share the constant.
     */
    static final String HEADER_AUTHORIZATION = "Authorization";

    private FirebaseAuthInteractor firebaseAuthInteractor;
    /**
     * Null unless the Builder was given one; handleResponse checks for that before reporting.
     */
    private CarbonTelemetryListener telemetryListener;

    /**
     * These fields have no initializer. Java runs field initializers only after the super
     * constructor returns, so adding one such as = null would overwrite values that initServices
     * sets whenever the super constructor calls it.
     */
    private AccountService accountService;
    private AttendeeService attendeeService;
    private ConnectionService connectionService;
    private EventService eventService;
    private FirestoreService firestoreService;
    private ItemService itemService;
    private MeetingService meetingService;
    private SessionService sessionService;
    private UserService userService;
    private VideoChatService videoChatService;
    private WallService wallService;
    private AnnouncementGraphQlService announcementGraphQlService;

    protected CarbonNetworkManager(Builder builder) {
        super(builder);
        // These two are assigned after super(builder), so any hook the super constructor runs sees
        // them as null.
        this.firebaseAuthInteractor = builder.firebaseAuthInteractor;
        this.telemetryListener = builder.telemetryListener;
    }

    @Override
    protected CallAdapter.Factory initCallAdapterFactory() {
        // createWithScheduler applies subscribeOn(Schedulers.io()) to every Rx-returning call, so
        // the HTTP call runs on the io pool and results stay there unless an observeOn moves them,
        // as ConnectionInteractorImpl.getConnection does.
        return RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io());
    }

    /**
     * The array holds one factory, which returns a converter only for Document types and null for
     * the rest, letting Retrofit ask the factories after it.
     */
    @Override
    protected Converter.Factory[] initConverterFactoryArray() {
        // JSON:API documents first; everything else falls through to Gson.
        return new Converter.Factory[]{new JsonApiConverterFactory(MoshiConverterFactory.create(MoshiHelper.getInstance().getMoshiInstance()))};
    }

    @Override
    protected OnAsyncGetter<?, ResponseHolder> initAsyncResponseConverter() {
        // Unwraps the ResponseHolder passed in and returns the wrapped response object as is.
        return new OnAsyncGetter<Object, ResponseHolder>() {
            @Override
            public Object onGet(ResponseHolder responseHolder) {
                return responseHolder.getResponse();
            }
        };
    }

    @Override
    protected void initServices(Retrofit retrofit) {
        // Each create builds a proxy over the given Retrofit, so every service shares its base
        // URL, call adapter and converters.
        accountService = retrofit.create(AccountService.class);
        attendeeService = retrofit.create(AttendeeService.class);
        connectionService = retrofit.create(ConnectionService.class);
        eventService = retrofit.create(EventService.class);
        firestoreService = retrofit.create(FirestoreService.class);
        itemService = retrofit.create(ItemService.class);
        meetingService = retrofit.create(MeetingService.class);
        sessionService = retrofit.create(SessionService.class);
        userService = retrofit.create(UserService.class);
        videoChatService = retrofit.create(VideoChatService.class);
        wallService = retrofit.create(WallService.class);
    }

    @Override
    protected void initServices(ApolloClient apolloClient) {
        // The GraphQL service wraps the Apollo client instead of coming from Retrofit, so it does
        // not pass through the Retrofit converters set above.
        announcementGraphQlService = new AnnouncementGraphQlService(apolloClient);
    }

    /**
     * Adds the session's token to each request.
     */
    @Override
    protected Request initRequest(Request request) throws NoConnectionException {
        // The base check runs first and may throw NoConnectionException, in which case no header
        // is added and no request is built here.
        Request checked = super.initRequest(request);
        Request.Builder builder = checked.newBuilder();
        SessionManager sessionManager = SessionManager.getInstance();
        // If SessionManager has no instance, token is null; only a token that
        // TextUtilsFrame.isNotEmpty accepts is sent, so token abc becomes the value Bearer abc.
        String token = sessionManager != null ? sessionManager.getToken() : null;
        if (TextUtilsFrame.isNotEmpty(token)) {
            // header replaces any Authorization value already on the request instead of adding a
            // second one.
            builder.header(HEADER_AUTHORIZATION, "Bearer " + token);
        }
        return builder.build();
    }

    /**
     * A failed response is reported to telemetry before Retrofit turns it into an HttpException.
     */
    @Override
    protected Response handleResponse(Response response, Gson gson) throws IOException {
        // isSuccessful covers codes 200 to 299, so a 404 is reported while a 204 is not; reporting
        // happens before super, so it runs even if super then throws.
        if (!response.isSuccessful() && telemetryListener != null) {
            telemetryListener.logBackendError(response);
        }
        return super.handleResponse(response, gson);
    }

    /**
     * Returns the interactor given to the Builder, or null if none was set.
     */
    public FirebaseAuthInteractor getFirebaseAuthInteractor() {
        return firebaseAuthInteractor;
    }

    /**
     * Service getters return null until initServices has run.
     */
    public AccountService getAccountService() {
        return accountService;
    }

    public AttendeeService getAttendeeService() {
        return attendeeService;
    }

    public ConnectionService getConnectionService() {
        return connectionService;
    }

    public EventService getEventService() {
        return eventService;
    }

    public FirestoreService getFirestoreService() {
        return firestoreService;
    }

    public ItemService getItemService() {
        return itemService;
    }

    public MeetingService getMeetingService() {
        return meetingService;
    }

    public SessionService getSessionService() {
        return sessionService;
    }

    public UserService getUserService() {
        return userService;
    }

    public VideoChatService getVideoChatService() {
        return videoChatService;
    }

    public WallService getWallService() {
        return wallService;
    }

    public AnnouncementGraphQlService getAnnouncementGraphQlService() {
        return announcementGraphQlService;
    }

    /**
     * Both extras are optional; build passes the whole Builder, so the constructor reads them
     * directly.
     */
    public static class Builder extends FrameNetworkManager.Builder<CarbonNetworkManager, Builder> {

        private FirebaseAuthInteractor firebaseAuthInteractor;
        private CarbonTelemetryListener telemetryListener;

        public Builder(Context context) {
            super(context);
        }

        public Builder firebaseAuthInteractor(FirebaseAuthInteractor firebaseAuthInteractor) {
            this.firebaseAuthInteractor = firebaseAuthInteractor;
            return this;
        }

        public Builder telemetryListener(CarbonTelemetryListener telemetryListener) {
            this.telemetryListener = telemetryListener;
            return this;
        }

        @Override
        public CarbonNetworkManager build() {
            return new CarbonNetworkManager(this);
        }
    }
}
