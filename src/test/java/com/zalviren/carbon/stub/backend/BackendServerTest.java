package com.zalviren.carbon.stub.backend;

import com.google.gson.Gson;
import com.zalviren.carbon.model.entity.Account;
import com.zalviren.carbon.model.request.BaseAccountRequest;
import com.zalviren.carbon.provider.network.service.AccountService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.file.Paths;
import java.util.List;

import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/** The backend stand-in run from its sample data file, through the app's own AccountService. */
public class BackendServerTest {

    private static BackendServer server;
    private static AccountService accountService;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer(new BackendStore(Paths.get(BackendServer.DEFAULT_DATA_FILE)));
        server.start(0);
        accountService = new Retrofit.Builder()
                .baseUrl("http://127.0.0.1:" + server.port() + "/")
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .build()
                .create(AccountService.class);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void accountsAreReadAddedAndAnUnknownOneIsNotFound() {
        List<Account> before = accountService.getAccountList().blockingFirst().getAccounts();
        assertEquals("ada@example.com", before.get(0).getDetail());

        BaseAccountRequest request = new BaseAccountRequest();
        request.setTypeId(8);
        request.setDetail("+1 555 0100");
        Account added = accountService.addAccount(request).blockingFirst().getAccount();
        assertEquals(8, added.getTypeId());
        assertEquals(before.size() + 1, accountService.getAccountList().blockingFirst().getAccounts().size());

        HttpException notFound = assertThrows(HttpException.class,
                () -> accountService.getAccount(added.getId() + 1000).blockingFirst());
        assertEquals(404, notFound.code());
    }
}
