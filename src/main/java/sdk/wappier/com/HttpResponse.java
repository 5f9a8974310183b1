/*
 * Status code and body filled in by HttpClient.post. The body may be null.
 */
package sdk.wappier.com;

public class HttpResponse {
    public int statusCode;
    public String body;
}
