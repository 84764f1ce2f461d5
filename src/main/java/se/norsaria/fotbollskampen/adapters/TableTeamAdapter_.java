package se.norsaria.fotbollskampen.adapters;

import android.content.Context;

/**
 * Sets the context of TableTeamAdapter. getInstance_ builds a new adapter on every call.
 */
public final class TableTeamAdapter_
    extends TableTeamAdapter
{

    private Context context_;

    private TableTeamAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static TableTeamAdapter_ getInstance_(Context context) {
        return new TableTeamAdapter_(context);
    }

    private void init_() {
        context = context_;
    }

}
