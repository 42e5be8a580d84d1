/*
 * Update event for a Connection that may be null; isRemoved defaults to false, also for Java
 * callers.
 */
package com.zalviren.carbon.model.event

import com.zalviren.carbon.model.entity.Connection

class UpdateConnectionEvent @JvmOverloads constructor(connection: Connection?, isRemoved: Boolean = false) : BaseUpdateEvent<Connection>(connection, isRemoved)
