package com.pelmerex.util;

import com.pelmerex.GeoQSDK;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Scanner;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Singleton wrapping one shared DefaultHttpClient; every request made through this class uses that
 * same client.
 */
public class Utility {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static Utility instance = new Utility();
    private DefaultHttpClient client = null;

    private Utility() {
        // A pooling manager lets requests on several threads overlap on the shared client.
        client = new DefaultHttpClient(new PoolingClientConnectionManager());
    }

    public static Utility getInstance() {
        return instance;
    }

    /**
     * Returns the response body stream only for HTTP 200. Any other status or any exception gives
     * null, so callers cannot tell an error status from a network failure.
     */
    public InputStream retrieveGetStream(String url, String token, boolean isAsync, String scheduled, String timezone, List<NameValuePair> params) {
        InputStream res = null;
        HttpGet getRequest = null;

        try {
            if (params != null) {
                url += "?";
                url += URLEncodedUtils.format(params, "UTF-8");
            }
            getRequest = new HttpGet(url);

            // -1 means no timeout is configured and the client defaults apply. Otherwise the read
            // timeout is twice the connect timeout: 5000 gives 5000 ms to connect and 10000 ms to
            // wait for data.
            if (GeoQSDK.getInstance().getTimeout() != -1) {
                int CONNECTION_TIMEOUT_MS = GeoQSDK.getInstance().getTimeout();

                HttpParams httpParameters = new BasicHttpParams();
                // Set the timeout in milliseconds until a connection is established.
                HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT_MS);
                // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
                HttpConnectionParams.setSoTimeout(httpParameters, CONNECTION_TIMEOUT_MS * 2);

                getRequest.setParams(httpParameters);
            }

            // Null or empty header values are left out rather than sent blank.
            if (token != null && token.length() > 0)
                getRequest.setHeader("token", token);
            
            if (isAsync) {
            	getRequest.setHeader("async", "true");
            }

            if (scheduled != null && scheduled.length() > 0) {
                getRequest.setHeader("scheduled", scheduled);
            }

            if (timezone != null && timezone.length() > 0) {
                getRequest.setHeader("timezone", timezone);
            }

            HttpResponse getResponse = client.execute(getRequest);
            final int statusCode = getResponse.getStatusLine().getStatusCode();

            // Only 200 counts as success; other 2xx codes such as 201 or 204 also return null.
            if (statusCode != HttpStatus.SC_OK) {
                // Consuming the reply hands its connection back to the pool.
                EntityUtils.consumeQuietly(getResponse.getEntity());
                res = null;
            }
            else {
                HttpEntity getResponseEntity = getResponse.getEntity();
                res = getResponseEntity.getContent();
            }

        } catch (Exception e) {
            // getRequest is still null if building the URL or the HttpGet failed, so there is
            // nothing to abort.
            if (getRequest != null) {
                getRequest.abort();
            }
        }
        return res;
    }

    /**
     * Form-encoded POST. params must not be null, because the form entity is built from it without
     * a check.
     */
    public InputStream retrievePostStream(String url, String token, boolean isAsync, String scheduled, String timezone, List<NameValuePair> params) {

        InputStream res = null;

        HttpPost postRequest = new HttpPost(url);

        // Timeout setup runs before the try, so anything it throws reaches the caller.
        if (GeoQSDK.getInstance().getTimeout() != -1) {
            int CONNECTION_TIMEOUT_MS = GeoQSDK.getInstance().getTimeout();

            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT_MS);
            // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
            HttpConnectionParams.setSoTimeout(httpParameters, CONNECTION_TIMEOUT_MS * 2);

            postRequest.setParams(httpParameters);
        }

        try {

            if (token != null && token.length() > 0)
                postRequest.setHeader("token", token);
            
            if (isAsync) {
            	postRequest.setHeader("async", "true");
            }

            if (scheduled != null && scheduled.length() > 0) {
                postRequest.setHeader("scheduled", scheduled);
            }

            if (timezone != null && timezone.length() > 0) {
                postRequest.setHeader("timezone", timezone);
            }

            postRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            HttpResponse getResponse = client.execute(postRequest);
            final int statusCode = getResponse.getStatusLine().getStatusCode();

            if (statusCode != HttpStatus.SC_OK) {
                // Consuming the reply hands its connection back to the pool.
                EntityUtils.consumeQuietly(getResponse.getEntity());
                res = null;
            }
            else {
                HttpEntity getResponseEntity = getResponse.getEntity();
                res = getResponseEntity.getContent();
            }

        } catch (IOException e) {
            postRequest.abort();
        }

        return res;
    }

    /**
     * Multipart POST. Each param becomes a UTF-8 text/plain part, and the file, if given, goes in a part
     * named "file" under its own file name.
     */
    public InputStream retrievePostStream(String url, String token, boolean isAsync, String scheduled, String timezone, List<NameValuePair> params, File fileToUpload) {

        InputStream res = null;
        HttpPost httpPost = new HttpPost(url);

        if (GeoQSDK.getInstance().getTimeout() != -1) {
            int CONNECTION_TIMEOUT_MS = GeoQSDK.getInstance().getTimeout();

            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT_MS);
            // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
            HttpConnectionParams.setSoTimeout(httpParameters, CONNECTION_TIMEOUT_MS * 2);

            httpPost.setParams(httpParameters);
        }

        try {

            if (token != null && token.length() > 0)
                httpPost.setHeader("token", token);
            
            if (isAsync) {
            	httpPost.setHeader("async", "true");
            }

            if (scheduled != null && scheduled.length() > 0) {
                httpPost.setHeader("scheduled", scheduled);
            }

            if (timezone != null && timezone.length() > 0) {
                httpPost.setHeader("timezone", timezone);
            }

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setContentType(ContentType.MULTIPART_FORM_DATA);

            if (params != null) {
                for (NameValuePair nameValuePair : params) {
                    builder.addPart(nameValuePair.getName(), new StringBody(nameValuePair.getValue(), ContentType.create("text/plain", Consts.UTF_8)));
                }
            }

            if (fileToUpload != null) {
                // The whole file is buffered in memory. Its length is cast to int, so the file
                // must be smaller than 2 GiB.
                byte[] fileBytes = new byte[(int) fileToUpload.length()];
                FileInputStream fileInputStream = null;

                try {
                    fileInputStream = new FileInputStream(fileToUpload);
                    // read file into bytes[]
                    new DataInputStream(fileInputStream).readFully(fileBytes);
                } finally {
                    try {
                        fileInputStream.close();
                    } catch (Exception e) {}
                }

                ByteArrayBody fileBody = new ByteArrayBody(fileBytes, fileToUpload.getName());
                builder.addPart("file", fileBody);
            }

            HttpEntity httpEntity = builder.build();

            httpPost.setEntity(httpEntity);

            HttpResponse getResponse = client.execute(httpPost);
            final int statusCode = getResponse.getStatusLine().getStatusCode();

            if (statusCode != HttpStatus.SC_OK) {
                // Consuming the reply hands its connection back to the pool.
                EntityUtils.consumeQuietly(getResponse.getEntity());
                res = null;
            }
            else {
                HttpEntity getResponseEntity = getResponse.getEntity();
                res = getResponseEntity.getContent();
            }

        } catch (IOException e) {
            httpPost.abort();
        }

        return res;
    }

    /**
     * The delimiter \A matches only at the start of input, so the single token is the whole
     * stream, and an empty stream yields "". The stream must not be null, which means results from
     * the retrieve methods need a null check first. Bytes are decoded as UTF-8, and the stream is
     * left open.
     */
    public String convertStreamToString(InputStream inputStream) {
        @SuppressWarnings("resource")
		Scanner s = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }
}
