/*
 * Declares the `event_apps` JSON:API type, with no attributes of its own.
 */
package com.zalviren.carbon.model.entity.jsonapi;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "event_apps")
public class EventAppJsonApi extends Resource {
}
