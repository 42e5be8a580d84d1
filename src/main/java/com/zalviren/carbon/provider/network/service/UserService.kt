/*
 * Retrofit interface for the account, mostly on v4/users/me paths. Sign-up posts a
 * CreateUserRequest, and profile read and update go through UserJsonApi documents. Logout,
 * deletion and the custom token reply with BaseResponse, while the terms version is read and set
 * through TermsVersionResponse.
 */
package com.zalviren.carbon.provider.network.service

import com.zalviren.carbon.model.entity.jsonapi.UserJsonApi
import com.zalviren.carbon.model.entity.User
import com.zalviren.carbon.model.request.CreateUserRequest
import com.zalviren.carbon.model.response.BaseResponse
import com.zalviren.carbon.model.response.CarbonObjectDocument
import com.zalviren.carbon.model.response.TermsVersionResponse
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The signed-in user (UserInteractorImpl): profile, custom sign-in token, terms, logout and
 * account deletion, and sign-up (createUser).
 */
interface UserService {

    @POST("v4/users")
    fun createUser(@Body createUserRequest: CreateUserRequest): Observable<CarbonObjectDocument<UserJsonApi>>

    @GET("v4/users/me")
    fun getMyself(): Observable<CarbonObjectDocument<UserJsonApi>>

    /**
     * The body is the User entity itself, not a request type as in createUser, so the converter
     * serializes its fields directly.
     */
    @PUT("v4/users/me")
    fun updateUser(@Body user: User): Observable<CarbonObjectDocument<UserJsonApi>>

    /**
     * Takes an explicit user id rather than the me segment the other user paths use.
     */
    @DELETE("v4/users/{user_id}")
    fun deleteUser(@Path("user_id") userId: Long): Observable<BaseResponse>

    /** A custom sign-in token (BaseResponse.getToken()) for a user signed in with another provider. */
    @POST("v4/users/custom_token")
    fun loginWithCustom(
        @Query("uid") uid: String,
        @Query("email") email: String?,
        @Query("provider") provider: String,
        @Query("access_token") accessToken: String
    ): Observable<BaseResponse>

    @POST("v4/users/logout")
    fun logout(): Observable<BaseResponse>

    @GET("v4/users/me/terms_version")
    fun getTermsVersion(): Observable<TermsVersionResponse>

    /**
     * The version travels in the query string of the PUT, and no body is sent.
     */
    @PUT("v4/users/me/terms_version")
    fun setUserTermsVersion(@Query("version") version: Long): Observable<TermsVersionResponse>
}
