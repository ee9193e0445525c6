/*
 * Sends HTTP GET and POST requests to one base URL with HttpURLConnection and returns the status
 * and text body in a Response. The instance keeps session state between calls: the base URL from
 * parseBaseUrl, a KSES-Token taken from POST replies, and a basic auth header, each added to every
 * later request once set. logout clears all three. A failure to build the URL or to connect and
 * read returns null instead of throwing.
 */
package com.elranix.glamble.Network;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Rest_Interface {

    private static final String TAG = Rest_Interface.class.getSimpleName();
    private static final boolean DEBUG_ENABLED = false;


    public static final String CONTENT_TYPE_JSON = "application/json";
    public static final String CONTENT_TYPE_X_WWW = "application/x-www-form-urlencoded";

    /**
     * In milliseconds; applied only to connecting, not to reading.
     */
    private static final int TIMEOUT = 5000;

    /**
     * Null before parseBaseUrl and after logout; a request then targets "null" plus the path,
     * which fails to parse as a URL and returns null.
     */
    private String baseUrl = null;
    private String ksesToken = null;
    private String basicAuth = null;

    public Rest_Interface() {

    }

    public void setBasicAuth(String basicAuth) {
        // Callers pass only the encoded credentials; the scheme word is added here.
        this.basicAuth = "Basic " + basicAuth;
    }

    public void setKsesToken(String ksesToken) {
        this.ksesToken = ksesToken;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void logout() {
        baseUrl = null;
        ksesToken = null;
        basicAuth = null;
    }

    public void parseBaseUrl(String IP, String port) {
        baseUrl = "";
        if (!IP.toLowerCase().contains("http://") && !IP.toLowerCase().contains("https://"))
            baseUrl += "http://";
        baseUrl += IP + ":" + port;
    }


    public Response post(String url, String content) {
        return post(url, content, CONTENT_TYPE_JSON);
    }

    public Response post(String url, String content, String contentType) {

        String address = baseUrl + url;

        URL urlObject;
        try {
            urlObject = new URL(address);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        HttpURLConnection connection;
        OutputStream os;
        BufferedWriter writer;
        Response response = new Response();

        try {
            connection = (HttpURLConnection) urlObject.openConnection();
            connection.addRequestProperty("Content-Type", contentType);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setConnectTimeout(TIMEOUT);

            if (ksesToken != null) {
                connection.addRequestProperty("KSES-Token", ksesToken);
            }

            if (basicAuth != null) {
                connection.addRequestProperty("Authorization", basicAuth);
            }

            os = connection.getOutputStream();
            // The body is written as UTF-8 and the streams are closed before getResponseCode,
            // which completes the request and waits for the status.
            writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(content);
            writer.close();
            os.close();
            response.setResponseCode(connection.getResponseCode());

            // An error status has no body to read; the caller gets its code
            if (response.getResponseCode() >= 400)
                return response;

            // Every status from 200 to 399 reaches this point and has its body read, though isGood
            // is true only for 200.
            InputStream inputStream = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            StringBuilder buffer = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                // Each line, the last included, is followed by a newline character, so bodies end
                // with a newline and any original line endings become that single character.
                buffer.append(line).append("\n");
            }

            inputStream.close();

            // Only POST replies update the token; a reply without the header keeps the previous
            // token.
            String sToken = connection.getHeaderField("KSES-Token");
            if (sToken != null) {
                setKsesToken(sToken);
            }

            response.setResponseBody(buffer.toString());

            return response;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public Response get(String url) {

        String address = baseUrl + url;

        URL urlObject;
        try {
            urlObject = new URL(address);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        HttpURLConnection connection;
        Response response = new Response();

        try {
            connection = (HttpURLConnection) urlObject.openConnection();
            connection.addRequestProperty("Content-Type", CONTENT_TYPE_JSON);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setConnectTimeout(TIMEOUT);

            if (ksesToken != null) {
                connection.addRequestProperty("KSES-Token", ksesToken);
            }

            if (basicAuth != null) {
                connection.addRequestProperty("Authorization", basicAuth);
            }

            response.setResponseCode(connection.getResponseCode());

            // GET reads a body only for 200; any other status returns with the body left null.
            if (!response.isGood())
                return response;

            InputStream inputStream = connection.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                buffer.append(line).append("\n");
            }

            inputStream.close();

            response.setResponseBody(buffer.toString());

            return response;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static class Response {
        public static final int RESPONSE_GOOD = 200;
        public static final int RESPONSE_UNAUTHORIZED = 401;

        /**
         * Stays -1 until a status is received; isGood is true only for exactly 200.
         */
        private int responseCode = -1;
        private String responseBody = null;

        public Response() {

        }

        public boolean isGood() {
            return responseCode == RESPONSE_GOOD;
        }

        public void setResponseBody(String responseBody) {
            this.responseBody = responseBody;
        }

        public String getResponseBody() {
            return responseBody;
        }

        public void setResponseCode(int responseCode) {
            this.responseCode = responseCode;
        }

        public int getResponseCode() {
            return responseCode;
        }
    }
}
