package top.facey.app.configurations;

import org.apache.http.impl.client.HttpClientBuilder;

/**
 * The builder that every request to the backend builds its client from.
 */
public class HttpHelper {

    public static HttpClientBuilder getHttpClientBuilder() {
        return HttpClientBuilder.create();
    }
}
