/*
 * Wraps Volley's string request so each response body is decoded as UTF-8 and, unless validation
 * is turned off, rejected when it parses as neither a JSON object nor a JSON array. Form
 * parameters and request priority live in fields that Volley reads back through getParams and
 * getPriority. When a cache lifetime in minutes is set, it overrides the expiry of the cache entry
 * parsed from the headers. With validation off, bodies holding a closing html tag are cut back
 * before delivery.
 */
package com.miraren.kdovp.network;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiStringRequest extends StringRequest {

    /**
     * Form fields that Volley reads through getParams. The map starts empty and setParams replaces
     * it outright.
     */
    private Map<String, String> params;
    private Request.Priority priority = Request.Priority.NORMAL;
    /**
     * HTTP status of the most recent parsed response, recorded in parseNetworkResponse.
     */
    private int statusCode = 0;
    private boolean jsonValidation = true;
    /**
     * A value of zero or less leaves the expiry taken from the response headers untouched.
     */
    private long cacheTtlMinutes = 0;

    public ApiStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        this(Method.GET, url, listener, errorListener);
    }

    /**
     * Allows skipping the json validation test (for urls that return web pages)
     */
    public ApiStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener, boolean jsonValidationReq) {
        this(Method.GET, url, listener, errorListener, jsonValidationReq);
    }

    public ApiStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        this(method, url, listener, errorListener, true);
    }

    /**
     * Every other constructor ends here. Validation defaults to true unless this package-private
     * form is passed false.
     */
    ApiStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, boolean jsonValidationReq) {
        super(method, url, listener, errorListener);

        setJsonValidation(jsonValidationReq);
        params = new HashMap<>();
    }

    private Map<String, String> getParamMap() {
        return params;
    }

    private void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    private void setJsonValidation(boolean jsonValidationReq) {
        this.jsonValidation = jsonValidationReq;
    }

    /**
     * Only true with validation off. trimHtml depends on this check, because it cuts at a closing
     * html tag and needs one to exist.
     */
    private boolean isCompleteHtml(String response) {
        return !isJsonValidation() && response.contains("</html>");
    }

    private long getCacheTtlMinutes() {
        return cacheTtlMinutes;
    }

    /**
     * Removes trailing content from an html result:
     * <ol>
     * <li>If the result string does not end with the html tag, the part beyond
     * </html> is trimmed</li>
     * <li>If the result string contains <!--EndHere--> but does not end
     * with it, the part beyond is trimmed</li>
     * </ol>
     *
     * @param result
     * @return cleared file result
     */
    private String trimHtml(String result) {

        // Example: "<html>a</html>b</html>x" becomes "<html>a</html>", since indexOf finds the
        // first closing tag.
        String clearedResult = result;

        // Trim if </html> is found in the middle
        if (!clearedResult.endsWith("</html>"))
            clearedResult = clearedResult.substring(0, clearedResult.indexOf("</html>")) + "</html>";

        // Trim if <!--EndHere--> is found in the middle
        if (clearedResult.contains("<!--EndHere-->") && !clearedResult.endsWith("<!--EndHere--></body></html>"))
            clearedResult = clearedResult.substring(0, clearedResult.indexOf("<!--EndHere-->")) + "<!--EndHere--></body></html>";

        return clearedResult;
    }

    private boolean isJsonValidation() {
        return jsonValidation;
    }

    /**
     * Tries a JSONObject first and falls back to a JSONArray. It returns false only when both
     * throw, and it always returns true with validation off.
     */
    private boolean isValidJson(String response) {

        try {
            if (isJsonValidation()) {
                try {
                    new JSONObject(response);
                } catch (JSONException ex) {
                    new JSONArray(response);
                }
            }
        } catch (JSONException ignored) {
            return false;
        }

        return true;
    }

    void setCacheTtlMinutes(long cacheTtlMinutes) {
        this.cacheTtlMinutes = cacheTtlMinutes;
    }

    public void setPriority(Request.Priority priority) {
        this.priority = priority;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() {
        return getParamMap();
    }

    @Override
    public Request.Priority getPriority() {
        return priority;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {

        // The ServerError thrown for invalid JSON is caught below and rewrapped, so the error
        // listener receives a ParseError in both failure cases.
        try {
            String result = new String(response.data, "UTF-8");
            setStatusCode(response.statusCode);

            if (!isValidJson(result))
                throw new ServerError(response);

            Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);

            // Setup the cache
            if (getCacheTtlMinutes() > 0 && cacheEntry != null) {
                // Converts minutes to milliseconds; for example, 5 gives 300000. ttl then becomes
                // an absolute time: now plus that span.
                long cacheExpiration = getCacheTtlMinutes() * 60 * 1000;
                cacheEntry.ttl = System.currentTimeMillis() + cacheExpiration;
            }

            // Trimming only changes the delivered string. The cache entry set up above still comes
            // from the headers alone.
            String clearedResult = isCompleteHtml(result) ? trimHtml(result) : result;

            return Response.success(clearedResult, cacheEntry);

        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (VolleyError e) {
            return Response.error(new ParseError(e));
        }

    }
}
