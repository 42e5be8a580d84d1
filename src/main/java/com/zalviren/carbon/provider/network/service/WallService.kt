package com.zalviren.carbon.provider.network.service

/**
 * Handed to WallInteractorImpl by the network manager (getWallService()); the first commit calls
 * none of its methods.
 */
interface WallService
