/*
 * Turns a question from its JSON:API form into a plain object, and a list of them by running the
 * single-item conversion on each through JsonApiIds.convert. The asker's name and picture are
 * copied only when the question is not anonymous and the payload carries a user, so otherwise
 * these fields stay null. The SerializedName keys let Gson fill the same fields from snake_case
 * JSON.
 */
package com.zalviren.carbon.model.entity;

import com.google.gson.annotations.SerializedName;
import com.zalviren.carbon.model.entity.jsonapi.QuestionJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.QuestionUserJsonApi;

import java.util.List;

/**
 * A question asked in a Q&A, at createdAt (epoch seconds); an anonymous question shows no asker.
 */
public class Question {

    private long id;
    private String text;
    private boolean anonymous;
    @SerializedName("created_at")
    private long createdAt;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    @SerializedName("picture_url")
    private String pictureUrl;

    public Question() {
    }

    public static Question fromJsonApi(QuestionJsonApi jsonApi) {
        // A null payload yields null rather than an empty question.
        if (jsonApi == null) return null;
        Question question = new Question();
        question.id = JsonApiIds.idOf(jsonApi);
        question.text = jsonApi.getText();
        question.anonymous = jsonApi.isAnonymous();
        question.createdAt = jsonApi.getCreatedAt();
        QuestionUserJsonApi user = jsonApi.getQuestionUserJsonApi();
        // anonymous is already set at this point, so an anonymous question that arrives with a
        // user attached still keeps no asker details.
        if (user != null && !question.anonymous) {
            question.firstName = user.getFirstName();
            question.lastName = user.getLastName();
            question.pictureUrl = user.getPictureUrl();
        }
        return question;
    }

    public static List<Question> fromJsonApi(List<QuestionJsonApi> jsonApis) {
        return JsonApiIds.convert(jsonApis, (QuestionJsonApi jsonApi) -> fromJsonApi(jsonApi));
    }

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
