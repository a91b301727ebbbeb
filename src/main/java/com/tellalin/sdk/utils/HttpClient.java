/*
 * Runs HTTP calls through HttpURLConnection, with makeRequest choosing the path by method. GET
 * goes to fetchUrl with postData appended directly to the URL. Other methods go to sendRequest,
 * which writes postData as a form-encoded body. Both paths check connectivity through DeviceInfo,
 * take both timeouts from Store, accept only the codes in isSuccessCode and read the body through
 * readStream. Their finally blocks close the stream and disconnect. appendParam builds the
 * parameter strings that are passed in as postData.
 */
package com.tellalin.sdk.utils;

import android.content.Context;
import android.os.Build;
import android.webkit.URLUtil;

import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.ErrorCode;
import com.tellalin.sdk.exceptions.TellalinException;
import com.tellalin.sdk.net.RequestMethodType;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Blocking HttpURLConnection helpers; call them off the main thread. Every failure is reported as
 * a TellalinException carrying an ErrorCode string.
 */
public class HttpClient {

    /**
     * Reads line by line and rejoins the lines with "\n", then trims. Line endings are therefore
     * normalised and outer whitespace is dropped; for example "{\"a\":1}\r\n" becomes "{\"a\":1}".
     * The reader uses the platform default charset, and closing it also closes the given stream.
     */
    private static String readStream(final InputStream responseStream) throws IOException {
        StringBuilder sb = new StringBuilder();
        final InputStreamReader resultStreamReader = new InputStreamReader(responseStream);
        BufferedReader resultStreamBufferedReader = new BufferedReader(resultStreamReader);
        String line;
        while ((line = resultStreamBufferedReader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        resultStreamBufferedReader.close();
        return sb.toString().trim();
    }

    public static String fetchUrl(String requestUrl, Context context) throws TellalinException {
        if (!Validator.isUsableString(requestUrl)) {
            throw new TellalinException("Invalid request URL ! " + requestUrl);
        }
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            // Connectivity is checked before anything is opened, so with no network the call fails
            // with ERROR_NO_CONNECTION and no connection is created.
            if (DeviceInfo.isNetworkConnected(context)) {
                conn = (HttpURLConnection) new URL(requestUrl).openConnection();
            } else {
                throw new TellalinException(ErrorCode.ERROR_NO_CONNECTION.toString());
            }

            // The same Store value serves as both the read and the connect timeout, and
            // HttpURLConnection takes it in milliseconds.
            conn.setReadTimeout(Store.getInstance(context).getHttpTimeout());
            conn.setConnectTimeout(Store.getInstance(context).getHttpTimeout());
            conn.setRequestMethod(RequestMethodType.GET.getValue());
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setInstanceFollowRedirects(true);
            conn.setDoInput(true);
            conn.connect();
            int responseCode = conn.getResponseCode();
            // isRedirectCode matches only 301 and 302; other 3xx codes fall into the error branch.
            // The first Location value is followed by a fresh recursive call, and the finally
            // block still disconnects this connection.
            if (isRedirectCode(responseCode)) {
                final Map<String, List<String>> headerFields = conn.getHeaderFields();
                List<String> locations = headerFields.get("Location");
                Logger.i("Test Redirect header : " + locations);
                String redirectUrl = locations.get(0);
                return fetchUrl(redirectUrl, context);
            } else if (!isSuccessCode(responseCode)) {
                Logger.e("Response Code : " + responseCode);
                throw new TellalinException(ErrorCode.ERROR_SERVER.toString());
            }
            is = conn.getInputStream();
            return readStream(is);
        } catch (MalformedURLException mue) {
            Logger.printStackTrace(mue);
            throw new TellalinException(ErrorCode.ERROR_INVALID_URL.toString());
        } catch (EOFException eof) {
            Logger.printStackTrace("EOF Exception !", eof);
            throw new TellalinException(ErrorCode.ERROR_CONNECTION.toString());
        } catch (IOException ioe) {
            Logger.printStackTrace("IOException !", ioe);
            throw new TellalinException(ErrorCode.ERROR_CONNECTION.toString());
        } catch (Exception exc) {
            Logger.printStackTrace("HTTP Request Failed !", exc);

            // A TellalinException that lands here, such as the no-connection or server error
            // thrown above, is rethrown as is so its ErrorCode survives; any other exception
            // becomes ERROR_UNKNOWN.
            if (exc instanceof TellalinException) {
                throw (TellalinException) exc;
            } else {
                throw new TellalinException(ErrorCode.ERROR_UNKNOWN.toString());
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.printStackTrace(e);
                }
            }

            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static String makeRequest(String requestUrl, String postData, RequestMethodType requestMethodType, Context context) throws TellalinException {
        if (requestMethodType == RequestMethodType.GET) {
            return fetchUrl(requestUrl + postData, context);
        }
        return sendRequest(requestUrl, postData, requestMethodType, context);
    }

    /**
     * The key is appended verbatim and is expected to include its delimiter and "=". The value is
     * trimmed and URL-encoded; for example key "&name=" with value " a b " appends "&name=a+b". An
     * invalid value becomes "", so the key still appears with an empty value. Failures are logged,
     * not thrown.
     */
    public static void appendParam(StringBuilder builder, String key, String value) {
        try {
            if (!StringUtils.isValidString(value)) {
                value = "";
            }
            builder.append(key).append(URLEncoder.encode(value.trim(), "UTF-8"));
        } catch (Throwable t) {
            Logger.printStackTrace("Could not add " + key + " to request with value " + value, t);
        }
    }

    /**
     * Accepts exactly 200 through 206; every other code, including redirects, counts as failure
     * for the callers.
     */
    public static boolean isSuccessCode(int responseCode) {
        return responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED
                || responseCode == HttpURLConnection.HTTP_ACCEPTED
                || responseCode == HttpURLConnection.HTTP_NOT_AUTHORITATIVE || responseCode == HttpURLConnection.HTTP_NO_CONTENT
                || responseCode == HttpURLConnection.HTTP_RESET || responseCode == HttpURLConnection.HTTP_PARTIAL;
    }

    /**
     * Null or empty input is false, and any scheme other than http or https is rejected.
     */
    public static boolean isValidUrl(String url) {
        return url != null && url.length() != 0
                && (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url));
    }

    public static String sendRequest(String requestUrl, String postData, RequestMethodType requestMethodType, Context context) throws TellalinException {
        if (!Validator.isUsableString(requestUrl)) {
            throw new TellalinException("Invalid request URL ! " + requestUrl);
        }
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            if (DeviceInfo.isNetworkConnected(context)) {
                conn = (HttpURLConnection) new URL(requestUrl).openConnection();
            } else {
                throw new TellalinException(ErrorCode.ERROR_NO_CONNECTION.toString());
            }

            // The fixed length is the byte count of the body as written below.
            conn.setFixedLengthStreamingMode(postData.getBytes().length);

            conn.setReadTimeout(Store.getInstance(context).getHttpTimeout());
            conn.setConnectTimeout(Store.getInstance(context).getHttpTimeout());
            conn.setRequestMethod(requestMethodType.getValue());
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Above API 13, "Connection: close" is sent so the socket is not kept for reuse after
            // the request.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                conn.setRequestProperty("Connection", "close");
            }
            conn.setDoInput(true);
            // Output must be enabled before getOutputStream; the body is written and closed before
            // getResponseCode, which completes the exchange. There is no redirect branch here, so
            // a 3xx code ends as ERROR_SERVER.
            conn.setDoOutput(true);

            OutputStream os = new BufferedOutputStream(conn.getOutputStream());
            // A null postData would already fail at the getBytes call above, and that
            // NullPointerException is reported as ERROR_UNKNOWN.
            os.write(postData.getBytes());

            os.flush();
            os.close();

            int responseCode = conn.getResponseCode();
            if (!isSuccessCode(responseCode)) {
                Logger.e("Response Code : " + responseCode);
                throw new TellalinException(ErrorCode.ERROR_SERVER.toString());
            }
            is = conn.getInputStream();
            return readStream(is);
        } catch (MalformedURLException mue) {
            Logger.printStackTrace(mue);
            throw new TellalinException(ErrorCode.ERROR_INVALID_URL.toString());
        } catch (EOFException eof) {
            Logger.printStackTrace("EOF Exception !", eof);
            throw new TellalinException(ErrorCode.ERROR_CONNECTION.toString());
        } catch (IOException ioe) {
            Logger.printStackTrace(ioe);
            throw new TellalinException(ErrorCode.ERROR_CONNECTION.toString());
        } catch (Exception exc) {
            Logger.printStackTrace("HTTP Request Failed !", exc);

            if (exc instanceof TellalinException) {
                throw (TellalinException) exc;
            } else {
                throw new TellalinException(ErrorCode.ERROR_UNKNOWN.toString());
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.printStackTrace(e);
                }
            }

            if (conn != null) {
                conn.disconnect();
            }

        }
    }

    public static boolean isRedirectCode(int responseCode) {
        return responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM;
    }

}
