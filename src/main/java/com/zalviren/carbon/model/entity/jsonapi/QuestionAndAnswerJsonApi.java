/*
 * Maps a JSON:API resource of type question_and_answers and exposes only its name attribute
 * through a read-only getter.
 */
package com.zalviren.carbon.model.entity.jsonapi;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "question_and_answers")
public class QuestionAndAnswerJsonApi extends Resource {

    @Json(name = "name")
    private String name;

    public String getName() {
        return name;
    }
}
