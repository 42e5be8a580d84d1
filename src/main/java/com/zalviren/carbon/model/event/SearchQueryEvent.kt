/*
 * Event carrying a single search query string to its observers.
 */
package com.zalviren.carbon.model.event

class SearchQueryEvent(val query: String)
