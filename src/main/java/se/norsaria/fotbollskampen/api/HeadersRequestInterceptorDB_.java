/*
 * Factory-built subclass of HeadersRequestInterceptorDB: getInstance_ creates a new instance on
 * every call, and rebind replaces only context_, not the inherited context field.
 */
package se.norsaria.fotbollskampen.api;

import android.content.Context;

public final class HeadersRequestInterceptorDB_
    extends HeadersRequestInterceptorDB
{

    private Context context_;

    private HeadersRequestInterceptorDB_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static HeadersRequestInterceptorDB_ getInstance_(Context context) {
        return new HeadersRequestInterceptorDB_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
