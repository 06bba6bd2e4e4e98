package com.ralratra.helper.web;

import android.support.v4.util.Pair;

import com.ralratra.util.IOUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds script URLs from protocol, hostname and scripts directory, signs every request with an
 * "h" parameter and returns the reply parsed as JSON.
 */
public class HttpRequestHelper {
    private String protocol;
    private String hostname;
    private String scriptsDirectory;

    private HmacMaker hmacMaker;

    /**
     * Configures helper with the default protocol, hostname and scripts directory
     * (protocol and hostname as mapped by serverUrl)
     */
    public HttpRequestHelper() {
        this (serverUrl("https://app-server.example").split("://")[0],
              serverUrl("https://app-server.example").split("://")[1],
              "/scripts/version-18/");
    }

    /**
     * Returns url with its protocol and host replaced by the system property "ralratra.server"
     * (e.g. "http://127.0.0.1:8080") when that is set, else url unchanged.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("ralratra.server");
        return server == null ? url : server + url.replaceFirst("^[^:/]+://[^/]*", "");
    }

    public HttpRequestHelper(String protocol, String hostname, String scriptsDirectory) {
        this.protocol = protocol;
        this.hostname = hostname;
        this.scriptsDirectory = scriptsDirectory;

        hmacMaker = new HmacMaker();
    }

    /**
     * Returns null when the method is neither POST nor GET, the status is not 200, an IOException
     * occurs or the body is not a JSON object; errors are only printed. Appends "h" to the
     * caller's list, so reusing that list adds a second "h".
     */
    public JSONObject makeHttpRequest(String scriptName, String method, List<Pair<String, String>> urlParameters) {
        JSONObject responseInJSON = null;

        String urlAsString = protocol + "://" + hostname + scriptsDirectory + scriptName;

        // The HMAC is made from the URL without query and from the parameters before "h" is
        // appended; afterwards the list is never empty.
        addHmacParameter(urlAsString, method, urlParameters);

        String response = null;

        try {
            HttpURLConnection connection = null;

            if (method.equals("POST")) {
                String urlParametersEncoded = encodeUrlParameters(urlParameters);
                byte[] urlParametersEncodedAsByteArray = urlParametersEncoded.getBytes();

                connection = openHttpURLConnection(urlAsString, method);

                connection.setDoOutput(true);

                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Length counts the encoded bytes, so it matches what is written below.
                connection.setRequestProperty("Content-Length", "" + urlParametersEncodedAsByteArray.length);

                DataOutputStream requestStream = new DataOutputStream(connection.getOutputStream());
                requestStream.write(urlParametersEncodedAsByteArray);
                requestStream.flush();
                requestStream.close();
            } else if (method.equals("GET")) {
                // Since "h" is always present, the "?" is always followed by at least one pair.
                urlAsString += "?" + encodeUrlParameters(urlParameters);
                connection = openHttpURLConnection(urlAsString, method);
            }

            // Only a 200 reply is read; any other status leaves response null.
            if (connection != null && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream responseStream = connection.getInputStream();
                response = IOUtils.toString(responseStream);
                responseStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (response != null) {
            try {
                responseInJSON = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return responseInJSON;
    }

    /**
     * Opens connection using HttpURLConnection with request url and method
     * @param url request url
     * @param method POST or GET
     * @return opened HttpURLConnection
     */
    private HttpURLConnection openHttpURLConnection(String url, String method) throws IOException {
        URL urlParsed = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) urlParsed.openConnection();
        connection.setRequestMethod(method);
        connection.setUseCaches(false);
        return connection;
    }

    /**
     * Creates hmac for request url and method and adds it to url parameters
     * @param url request url
     * @param method POST or GET
     * @param urlParameters list of pairs with url key and value
     */
    private void addHmacParameter(String url, String method, List<Pair<String, String>> urlParameters) {
        String hmac = hmacMaker.make(url, method, urlParameters);
        urlParameters.add(new Pair<>("h", hmac));
    }

    /**
     * Encodes url parameters (with url encoding)
     * @param urlParameters list of pairs with url key and value
     * @return parameters joined as key=value pairs separated by '&' (values url encoded)
     * @throws UnsupportedEncodingException if utf-8 encoding is not supported
     */
    private String encodeUrlParameters(List<Pair<String, String>> urlParameters) throws UnsupportedEncodingException {
        StringBuilder parametersStringBuilder = new StringBuilder();

        int urlParametersCount = urlParameters.size();
        for (int i = 0; i < urlParametersCount; ++i) {
            Pair<String, String> pair = urlParameters.get(i);

            parametersStringBuilder.append(pair.first)
                                   .append('=')
                                   .append(URLEncoder.encode(pair.second, "utf-8"));

            // No trailing '&': three pairs give "a=1&b=2&h=x". Keys are appended unencoded; only
            // values are URL encoded.
            if (! (i == urlParametersCount - 1)) {
                parametersStringBuilder.append('&');
            }
        }

        return parametersStringBuilder.toString();
    }
}
