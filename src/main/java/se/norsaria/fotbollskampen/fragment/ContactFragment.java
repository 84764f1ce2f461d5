/*
 * Contact screen whose only step after its views are bound is telling the hosting MainActivity
 * which section index is showing; that index defaults to 0 and is taken from the fragment
 * arguments by ContactFragment_.
 */
package se.norsaria.fotbollskampen.fragment;

import android.os.Handler;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.j256.ormlite.dao.Dao;

import se.norsaria.fotbollskampen.MainActivity;
import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.Team;

public class ContactFragment extends BaseFragment {

	int fragmentIndex = 0;
	Handler handler = new Handler();
	ImageView background;
	RelativeLayout root;
	Account acc;
	protected Dao<Account, Long> accountDao;
	protected Dao<Team, Long> teamDao;


	protected void afterViews() {
		((MainActivity) getActivity()).onSectionAttached(fragmentIndex);

	}

}
