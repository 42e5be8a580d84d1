/*
 * Runs a local HTTP server that answers two account paths with 500 and 404, builds AccountService
 * over it with Retrofit and passes each call's failure to checkIfServerError. When the server is
 * stopped partway through the test, the same call becomes a connection failure with no HTTP
 * status.
 */
package com.zalviren.carbon.provider.manager.error;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zalviren.carbon.provider.network.service.AccountService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetSocketAddress;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * A failed call of one of the app's services, as Retrofit reports it: only the backend's own
 * failures (5xx) count as server errors, which the version check and the splash screen pass over.
 */
public class InternalServerErrorManagerTest {

    private HttpServer server;
    private AccountService accountService;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v4/accounts/500", exchange -> {
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.createContext("/v4/accounts/404", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        accountService = new Retrofit.Builder()
                .baseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/")
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(AccountService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Throwable failureOf(long accountId) {
        // ignoreElement makes the call a Completable, and blockingGet returns its error, or null
        // if the call succeeded.
        return accountService.getAccount(accountId).singleOrError().ignoreElement().blockingGet();
    }

    @Test
    public void aBackendFailureIsAServerErrorAndAMissingResourceOrNoConnectionIsNot() {
        assertTrue(InternalServerErrorManager.checkIfServerError(failureOf(500)));
        assertFalse(InternalServerErrorManager.checkIfServerError(failureOf(404)));

        server.stop(0);
        // Nothing listens on the port any more, so the call fails before any status arrives.
        assertFalse(InternalServerErrorManager.checkIfServerError(failureOf(500)));
    }
}
