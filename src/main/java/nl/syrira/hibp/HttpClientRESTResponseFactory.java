/*
 * Fetches a resource over HTTP GET by appending a prefix of a SHA-1 hash string to a base URL.
 * Each thread gets one HttpClient, built lazily from an injected HttpProxyClient. The whole
 * response body is buffered in memory and handed back as a stream. Read failures and non-success
 * statuses yield null.
 */
package nl.syrira.hibp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import nl.syrira.core.util.http.HttpProxyClient;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.AbstractHttpClientResponseHandler;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.util.Timeout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This implementation uses a separate <tt>ThreadLocal</tt> HttpClient
 * instance in each thread.
 *
 */
public class HttpClientRESTResponseFactory extends RESTResponseFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpClientRESTResponseFactory.class);

    HttpProxyClient httpClientFactory;

    /**
     * initialValue runs on each thread's first get, so the factory must be set before that
     * thread's first request; clients already built keep the factory they were made with.
     */
    private final ThreadLocal<HttpClient> pooledClients = new ThreadLocal<HttpClient>(){
        @Override
        protected HttpClient initialValue() {
            return httpClientFactory.createHttpClient();
        }
    };

    public HttpClientRESTResponseFactory() {
        super();
        userAgent = "SyriRa Client 9th gen[HttpClient5]/1.0";
    }

    public HttpClientRESTResponseFactory(HttpProxyClient factory) {
        this();
        this.httpClientFactory=factory;
    }

    public void setHttpClientFactory(HttpProxyClient httpClientFactory) {
        this.httpClientFactory = httpClientFactory;
    }

    public InputStream create(String url, String passwordSHA1, int prefixSize) {
        try {
            // With prefixSize 5 and a hash starting "ABCDE", the request goes to url + "ABCDE". A
            // prefixSize larger than the hash length throws StringIndexOutOfBoundsException, which
            // is not caught here.
            return openViaClient(url + passwordSHA1.substring(0, prefixSize));
        } catch(MalformedURLException e){
            throw new RuntimeException(e);
        } catch(IOException e){
            LOGGER.debug("Swallowing exception: {}", e.getMessage());
            return null;
        }
    }

    private InputStream openViaClient(String address) throws IOException {
        // One timeout value bounds both the wait for a pooled connection and the wait for the
        // response.
        Timeout timeoutInMillis = Timeout.ofMilliseconds(getConnectionTimoutMillis());
        HttpClient client = pooledClients.get();
        HttpGet getRequest = new HttpGet(address);
        getRequest.setHeader("User-Agent", userAgent);
        getRequest.setHeader("Add-Padding", "true");

        // cookies sent by the server are ignored
        RequestConfig requestConfig = RequestConfig.custom().
                setCookieSpec("ignore")
                .setResponseTimeout(timeoutInMillis)
                .setConnectionRequestTimeout(timeoutInMillis)
                .build();
        getRequest.setConfig(requestConfig);

        // This handler raises HttpResponseException for status codes of 300 and above, which
        // create turns into null. Buffering the entity keeps the returned stream readable after
        // the connection is released.
        return client.execute(getRequest, new AbstractHttpClientResponseHandler<InputStream>() {
            @Override
            public InputStream handleEntity(HttpEntity httpEntity) throws IOException {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                httpEntity.writeTo(outputStream);
                return new ByteArrayInputStream(outputStream.toByteArray());
            }
        });
    }
}
