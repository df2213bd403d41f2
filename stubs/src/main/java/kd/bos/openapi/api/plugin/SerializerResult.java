// Stand-in for the platform's OpenAPI serializer result (stubs/): content type and body.
package kd.bos.openapi.api.plugin;

public class SerializerResult {

    private final String contentType;
    private final String content;

    public SerializerResult(String contentType, String content) {
        this.contentType = contentType;
        this.content = content;
    }

    public String getContentType() {
        return contentType;
    }

    public String getContent() {
        return content;
    }
}
