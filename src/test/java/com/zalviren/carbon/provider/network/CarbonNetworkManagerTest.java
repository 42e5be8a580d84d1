/*
 * Runs the app's network manager against a local BackendServer that is started on a free port
 * before each test and stopped after it. Each test puts a token into a SessionManager and then
 * calls getMyself. The first test uses unsigned tokens built by idToken and checks which user the
 * backend answers for. The second uses a malformed token and checks that the refusal comes back as
 * a 401 HttpException, which InternalServerErrorManager does not count as a server error.
 */
package com.zalviren.carbon.provider.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drarerex.frame.TestFrameApp;
import com.google.gson.Gson;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.model.entity.jsonapi.UserJsonApi;
import com.zalviren.carbon.model.response.CarbonObjectDocument;
import com.zalviren.carbon.provider.manager.error.InternalServerErrorManager;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.zalviren.carbon.stub.backend.BackendServer;
import com.zalviren.carbon.stub.backend.BackendStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Base64;

import retrofit2.HttpException;

/**
 * The app's network client against the backend stand-in: each request carries the session's
 * token, so the backend answers for the signed-in user; a refused token fails the call with an
 * HTTP error that is not taken for a server failure.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrameApp.class)
public class CarbonNetworkManagerTest {

    private BackendServer backend;
    private CarbonNetworkManager networkManager;
    private SessionManager sessionManager;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer(new BackendStore(Paths.get(BackendServer.DEFAULT_DATA_FILE)));
        // Port 0 lets the server choose a free port, which port() reads back for the base URL, so
        // the manager can only be built after start.
        backend.start(0);
        networkManager = new CarbonNetworkManager.Builder(RuntimeEnvironment.getApplication())
                .gson(new Gson())
                .baseUrl("http://127.0.0.1:" + backend.port() + "/")
                .build();
        // The tests only use this to set the token between calls. A token set after the manager is
        // built is what the next request carries.
        sessionManager = new SessionManager(null);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * A sign-in ID token (unsigned here) naming the user by uid.
     */
    private static String idToken(String uid) {
        // URL-safe Base64 without padding, as JWT segments use. The result is header.payload. with
        // an empty signature; for example, uid-ben gives a payload of {"sub":"uid-ben"}.
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        return base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(("{\"sub\":\"" + uid + "\"}").getBytes(StandardCharsets.UTF_8)) + ".";
    }

    private User myself() {
        // blockingFirst waits for the first emitted document, so a failed request throws here
        // instead of returning.
        CarbonObjectDocument<UserJsonApi> document = networkManager.getUserService().getMyself().blockingFirst();
        return User.fromJsonApi(document.get());
    }

    @Test
    public void theSessionsTokenNamesTheUserTheBackendAnswersFor() {
        sessionManager.setToken(idToken("uid-ben"));
        // Each call to myself sends a fresh request, so these two asserts fetch the user twice.
        assertEquals(2, myself().getId());
        assertEquals("Ben", myself().getFirstName());

        // The token changes between calls on the same manager, which shows it is read for each
        // request and not fixed when the service is built.
        sessionManager.setToken(idToken("uid-cleo"));
        assertEquals(3, myself().getId());
    }

    @Test
    public void aRefusedTokenFailsWithAnHttpErrorThatIsNoServerFailure() {
        sessionManager.setToken("not-a-token");
        // singleOrError().ignoreElement() reduces the call to a Completable, and blockingGet
        // returns its error instead of throwing it. It returns null if the call succeeds, and then
        // the instanceof check fails.
        Throwable error = networkManager.getUserService().getMyself().singleOrError().ignoreElement().blockingGet();
        assertTrue(error instanceof HttpException);
        assertEquals(401, ((HttpException) error).code());
        assertFalse(InternalServerErrorManager.checkIfServerError(error));
    }
}
