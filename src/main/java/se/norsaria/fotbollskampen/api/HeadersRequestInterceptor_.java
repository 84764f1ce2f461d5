/*
 * Gives HeadersRequestInterceptor a static factory that hands the context to the parent and keeps
 * a second reference in context_; rebind swaps only that field, since init_ is empty.
 */
package se.norsaria.fotbollskampen.api;

import android.content.Context;

public final class HeadersRequestInterceptor_
    extends HeadersRequestInterceptor
{

    private Context context_;

    private HeadersRequestInterceptor_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static HeadersRequestInterceptor_ getInstance_(Context context) {
        return new HeadersRequestInterceptor_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
