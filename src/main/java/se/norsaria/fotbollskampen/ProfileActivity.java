package se.norsaria.fotbollskampen;

import android.support.v4.app.FragmentManager;
import android.util.Log;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

import se.norsaria.fotbollskampen.Objects.Player;
import se.norsaria.fotbollskampen.fragment.ProfileFragment_;

/**
 * Shows the profile of another player outside the main screen.
 */
@EActivity(R.layout.activity_main_base)
public class ProfileActivity extends BaseABActivity {

    @Extra Player player;

    @AfterViews
    public void afterViews() {
        enableHomeAsUp();
        // Without a player extra, only an error is logged and the container stays empty.
        if (player == null){
            Log.e("error","player is null (holderfragment)");
        }
        else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.container, ProfileFragment_.builder().player(player).build()).commit();
        }
    }
}
