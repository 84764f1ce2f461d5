package se.norsaria.fotbollskampen.adapters;

import android.content.Context;

/**
 * Sets the context of TableIndividAdapter. getInstance_ builds a new adapter on every call.
 */
public final class TableIndividAdapter_
    extends TableIndividAdapter
{

    private Context context_;

    private TableIndividAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static TableIndividAdapter_ getInstance_(Context context) {
        return new TableIndividAdapter_(context);
    }

    private void init_() {
        context = context_;
    }

}
