/*
 * Event carrying one search query string taken from voice input.
 */
package com.zalviren.carbon.model.event

class SearchQueryByVoiceEvent(val query: String)
