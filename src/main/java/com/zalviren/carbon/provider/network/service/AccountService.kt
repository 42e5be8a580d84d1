/*
 * Retrofit declarations for creating, reading, updating and deleting under v4/accounts, each an
 * Observable that sends its request when subscribed. The collection path lists or adds accounts,
 * and the id path reads, replaces or deletes a single one.
 */
package com.zalviren.carbon.provider.network.service

import com.zalviren.carbon.model.entity.Account
import com.zalviren.carbon.model.request.BaseAccountRequest
import com.zalviren.carbon.model.response.AccountListResponse
import com.zalviren.carbon.model.response.BaseAccountResponse
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/** The signed-in user's contact accounts (e-mail, phone, website, ...). */
interface AccountService {

    @POST("v4/accounts")
    fun addAccount(@Body baseAccountRequest: BaseAccountRequest): Observable<BaseAccountResponse>

    @DELETE("v4/accounts/{account_id}")
    fun deleteAccount(@Path("account_id") accountId: Long): Observable<BaseAccountResponse>

    @GET("v4/accounts/{account_id}")
    fun getAccount(@Path("account_id") accountId: Long): Observable<BaseAccountResponse>

    @GET("v4/accounts")
    fun getAccountList(): Observable<AccountListResponse>

    /**
     * Sends a whole Account as the body, whereas addAccount sends a BaseAccountRequest.
     */
    @PUT("v4/accounts/{account_id}")
    fun updateAccount(@Path("account_id") accountId: Long, @Body account: Account): Observable<BaseAccountResponse>
}
