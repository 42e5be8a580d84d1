package com.zalviren.carbon.model.entity.jsonapi.base;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * A resource of a type no class is registered for.
 */
@JsonApi(type = "default")
public class Unknown extends Resource {
}
