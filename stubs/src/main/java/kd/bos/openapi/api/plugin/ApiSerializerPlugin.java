// Stand-in for the platform's OpenAPI serializer plug-in (stubs/): turns an API's answer into the response body.
package kd.bos.openapi.api.plugin;

public interface ApiSerializerPlugin {

    SerializerResult serialize(Object response, String accept, String contentType);
}
