package com.drarolix.ctl.util;

/**
 * The object that pages in AWWebViewActivity reach as "Android".
 */
public class AWWebViewJavascriptInterface
{
}
