package com.zalviren.carbon.provider.network.service

/**
 * Handed to FirestoreInteractorImpl by the network manager (getFirestoreService()); the first commit calls
 * none of its methods.
 */
interface FirestoreService
