/*
 * Runs Apollo GraphQL queries as RxJava streams that fail on GraphQL errors. toSingle and
 * querySingle take the Observable built by queryObservable and require exactly one emission.
 * queryObservable wraps the query call with Rx2Apollo, subscribes on one scheduler (io by default)
 * and delivers on another (Android main thread by default). Each response passes through
 * checkErrors, and its exception ends the stream with onError instead of emitting the response.
 */
package com.drarerex.frame.provider.network.helper

import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.Query
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.rx2.Rx2Apollo
import com.drarerex.frame.provider.utils.ListUtils
import com.drarerex.frame.provider.utils.exception.OnPurposeException
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object ApolloHelper {
    private val ioScheduler: Scheduler = Schedulers.io()
    private val mainScheduler: Scheduler = AndroidSchedulers.mainThread()

    /** The single response of the query, subscribed on io and observed on the main thread. */
    @JvmStatic
    fun <T> toSingle(apolloClient: ApolloClient, query: Query<*, T, *>): Single<Response<T>> =
        querySingle(apolloClient, query)

    /**
     * singleOrError signals an error if the query emits no response or more than one.
     */
    @JvmStatic
    fun <T> querySingle(
        apolloClient: ApolloClient,
        query: Query<*, T, *>,
        subscribeScheduler: Scheduler = ioScheduler,
        observeScheduler: Scheduler = mainScheduler
    ): Single<Response<T>> =
        queryObservable(
            apolloClient,
            query,
            subscribeScheduler,
            observeScheduler
        ).singleOrError()

    @JvmStatic
    fun <T> queryObservable(
        apolloClient: ApolloClient,
        query: com.apollographql.apollo.api.Query<*, T, *>,
        subscribeScheduler: Scheduler,
        observeScheduler: Scheduler
    ): Observable<Response<T>> =
        Rx2Apollo.from(apolloClient.query(query))
            .subscribeOn(subscribeScheduler)
            .observeOn(observeScheduler)
            .flatMap { response: Response<T> ->
                checkErrors(response)
                Observable.just(response)
            }

    @Throws(Exception::class)
    fun <T> checkErrors(response: Response<T>) {
        if (response.hasErrors()) {
            val errors = response.errors
            // A response flagged with errors but holding a null or empty list is passed on
            // unchanged. Otherwise only the first error's message is used, and the whole response
            // is handed to the exception.
            if (errors != null && ListUtils.isNotEmptyCollection(errors)) {
                throw OnPurposeException(errors[0].message, response)
            }
        }
    }
}
