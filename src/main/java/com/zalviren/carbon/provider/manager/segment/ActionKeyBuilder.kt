package com.zalviren.carbon.provider.manager.segment

/**
 * Builds a Segment action key from its parts, in the order they are added.
 */
class ActionKeyBuilder {

    private val parts = ArrayList<String>()

    fun addPart(part: String): ActionKeyBuilder {
        parts.add(part)
        return this
    }

    fun build(): String = parts.joinToString(" ")
}
