package com.zalviren.carbon.provider.manager.segment

/**
 * Runs the block only when the receiver is true; null otherwise.
 */
fun <T> Boolean.whenItsTrue(block: () -> T): T? = if (this) block() else null
