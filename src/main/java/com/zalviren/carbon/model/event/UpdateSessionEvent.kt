/*
 * Update event for a Session that may be null; isRemoved defaults to false, also for Java callers.
 */
package com.zalviren.carbon.model.event

import com.zalviren.carbon.model.entity.Session

class UpdateSessionEvent @JvmOverloads constructor(session: Session?, isRemoved: Boolean = false) : BaseUpdateEvent<Session>(session, isRemoved)
