package com.zalviren.carbon.provider.network.service

/**
 * Handed to AttendeeInteractorImpl by the network manager (getAttendeeService()); the first commit calls
 * none of its methods.
 */
interface AttendeeService
