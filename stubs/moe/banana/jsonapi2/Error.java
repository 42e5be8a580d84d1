/*
 * Stand-in for moshi-jsonapi (moe.banana:moshi-jsonapi, package moe.banana.jsonapi2), which no
 * registry here serves: a small JSON:API reader and writer on Moshi with the members the project calls.
 */
package moe.banana.jsonapi2;

/** An entry of a document's "errors". */
public class Error {

    private String id;
    private String status;
    private String code;
    private String title;
    private String detail;
    private JsonBuffer<Object> source;
    private JsonBuffer<Object> meta;
    private JsonBuffer<Object> links;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public JsonBuffer<Object> getSource() {
        return source;
    }

    public JsonBuffer<Object> getMeta() {
        return meta;
    }

    public void setMeta(JsonBuffer<Object> meta) {
        this.meta = meta;
    }

    public JsonBuffer<Object> getLinks() {
        return links;
    }
}
