package com.pelravo.js_view_app.parser;

import com.pelravo.js_view_app.bean.MiniAppParams;

/**
 * Answer of MiniAppParamsParser.parseUrl; params == null means the URL could not be resolved.
 */
public interface ParserCallback {
    void onParsed(MiniAppParams params, String baseUrl);
}
