/*
 * Event class with no fields, so its type alone is the message.
 */
package com.zalviren.carbon.model.event

class ClearSessionEvent
