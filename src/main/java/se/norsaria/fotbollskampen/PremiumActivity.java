package se.norsaria.fotbollskampen;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

import se.norsaria.fotbollskampen.fragment.PremiumFragment;
import se.norsaria.fotbollskampen.fragment.PremiumFragment_;

/**
 * Shows the premium store outside the main screen.
 */
@EActivity(R.layout.activity_main_base)
public class PremiumActivity extends BaseABActivity {

    @AfterViews
    public void afterViews() {
        enableHomeAsUp();
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.container, PremiumFragment_.builder().build()).commit();
    }

    /**
     * The purchase flow is started from the activity, so its result arrives here and is handed to
     * the PremiumFragment in the container, as MainActivity does.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);

        if (f instanceof PremiumFragment)
            f.onActivityResult(requestCode, resultCode, data);
    }
}
