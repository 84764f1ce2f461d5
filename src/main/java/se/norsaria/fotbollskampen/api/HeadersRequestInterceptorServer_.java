/*
 * Wraps the server request interceptor in a static factory; the context goes both to the parent
 * constructor and to its own context_ field, which rebind replaces while init_ does nothing.
 */
package se.norsaria.fotbollskampen.api;

import android.content.Context;

public final class HeadersRequestInterceptorServer_
    extends HeadersRequestInterceptorServer
{

    private Context context_;

    private HeadersRequestInterceptorServer_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static HeadersRequestInterceptorServer_ getInstance_(Context context) {
        return new HeadersRequestInterceptorServer_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
