/*
 * Shows the one team passed in as the extra by placing a team fragment built from it into the
 * container of the shared base layout.
 */
package se.norsaria.fotbollskampen;

import android.support.v4.app.FragmentManager;
import android.util.Log;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.fragment.TeamFragment_;

@EActivity(R.layout.activity_main_base)
public class TeamActivity extends BaseABActivity {

    @Extra Team team;

    @AfterViews
    public void afterViews() {
        enableHomeAsUp();
        // A missing extra is only logged, so the screen opens with an empty container.
        if (team == null){
            Log.e("error","player is null (holderfragment)");
        }
        else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.container, TeamFragment_.builder().team(team).build()).commit();
        }
    }
}
