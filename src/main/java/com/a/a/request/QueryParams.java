/*
 * Collects query parameters in insertion order, flattening nested maps into bracketed keys, and
 * encodes them into a percent-escaped query string.
 */
package com.a.a.request;

import com.google.api.client.escape.PercentEscaper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class QueryParams {
  ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

  public QueryParams() {}
  
  @SuppressWarnings("unchecked")
  public QueryParams(Map map) {
	  addParams(map, null);
  }
  
  private void addParams(Map<String,Object> map,
		  String namespace) {
	  for (Map.Entry<String,Object> entry : map.entrySet()) {
		  String key = entry.getKey();
		  Object value = entry.getValue();
		  // Nested keys take their parent as prefix, so {"user": {"name": "x"}} becomes
		  // user[name]=x, and one more level gives a[b][c].
		  if (namespace != null) {
			  key = namespace + "[" + key + "]";
		  }

		  if (value instanceof Map<?,?>) {
			  @SuppressWarnings("unchecked")
			  Map<String,Object> objectMap =
					  (Map<String,Object>)value;
			  addParams(objectMap, key);

		  } else {
			  add(key, value.toString());
		  }
	  }
  }

  public final String encode() {
    List<NameValuePair> parameters = params;
    // Letters, digits and "-_.*" stay as they are, spaces become '+', and everything else,
    // brackets included, is percent-escaped, so user[name] is written as user%5Bname%5D.
    PercentEscaper escaper = new PercentEscaper("-_.*", true);
    StringBuilder builder = null;
    for (NameValuePair parameter : parameters) {
      if (builder == null) {
        builder = new StringBuilder();
      } else {
        builder.append('&');
      }
      builder.append(escaper.escape(parameter.getName()));
      builder.append('=');
      if (parameter.getValue() != null) {
        builder.append(escaper.escape(parameter.getValue()));
      }
    }
    // No parameters gives null rather than an empty string; a parameter with a null value still
    // writes "name=".
    return builder == null ? null : builder.toString();
  }

  public final void add(String name, String value) {
    params.add(new BasicNameValuePair(name, value));
  }
}
