package top.facey.app.configurations;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.TreeMap;

/**
 * The builder that every request to the backend builds its client from.
 */
public class HttpHelper {

    /**
     * A new builder on each call, so no client is shared between requests.
     */
    public static HttpClientBuilder getHttpClientBuilder() {
        return HttpClientBuilder.create();
    }

    /**
     * Sends the request and returns its status code mapped to the answer's body; the map is
     * empty when the request failed before an answer arrived.
     */
    public static TreeMap<Integer, String> execute(HttpPost httppost) {
        TreeMap<Integer, String> responseMap = new TreeMap<>();
        final CloseableHttpClient httpClient = getHttpClientBuilder().build();
        try {
            final CloseableHttpResponse response = httpClient.execute(httppost);
            // One entry at most. The body is read in full before the response is closed.
            responseMap.put(response.getStatusLine().getStatusCode(),
                    EntityUtils.toString(response.getEntity()));
            response.close();
        } catch (IOException ex) {
            // No entry: the request failed before an answer arrived
        } finally {
            // Closed on every path, whether an answer arrived or not.
            HttpClientUtils.closeQuietly(httpClient);
        }
        return responseMap;
    }
}
