/*
 * Covers the new-match screen reached through a button in the main screen's list. The tests cover
 * random pairing, the open-match limit, opening without a stored account, finding and challenging
 * a player, Facebook friends, recycled adapter rows and the invite intents. newMatch returns to
 * the main screen when another screen is showing, then taps the button. random follows the loading
 * screen through to the match screen. The random-pairing test starts from an empty queue, so the
 * first player's join waits instead of filling someone else's match.
 */
package se.norsaria.fotbollskampen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;

import com.facebook.GraphRequest;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.table.TableUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import se.norsaria.fotbollskampen.Objects.Player;
import se.norsaria.fotbollskampen.adapters.FBFriendsAdapter;
import se.norsaria.fotbollskampen.adapters.FBFriendsAdapter_;
import se.norsaria.fotbollskampen.adapters.SearchPlayerAdapter;
import se.norsaria.fotbollskampen.adapters.SearchPlayerAdapter_;
import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.helpers.ORMLiteHelper;
import standin.GameServer;
import standin.Host;

/** Job 9: a new match from the main screen's new-match button. */
@Config(qualifiers = "w400dp-h1600dp")
public class NewMatchTest extends AppRun {

    @Test
    public void randomOpponentWaitsThenIsPairedWithTheNextPlayer() {
        // With nobody waiting, Frans's random match waits and shows his turn. Greta's random join
        // then pairs with him, so both players have the same matches.
        emptyRandomQueue();
        String first = unique("first");
        int firstId = GameServer.addPlayer(first, "password", "Frans", 1);
        String second = unique("second");
        int secondId = GameServer.addPlayer(second, "password", "Greta", 2);
        login(first, "password");
        assertTrue(Host.texts(random()).contains("Din tur"));
        login(second, "password");
        assertTrue(Host.texts(random()).contains("Frans"));
        assertEquals(GameServer.matchesOf(firstId), GameServer.matchesOf(secondId));
    }

    @Test
    public void randomOpponentBeyondTheOpenMatchLimitShowsTheToast() {
        String me = unique("me");
        int id = GameServer.addPlayer(me, "password", me, 1);
        // Five challenges from new players give Mia five open matches before she asks for a random
        // one.
        for (int i = 0; i < 5; i++) {
            GameServer.challenge(GameServer.addPlayer(unique("x"), "password", "X", 2), id);
        }
        login(me, "password");
        newMatch().findViewById(R.id.randomButton).performClick();
        // The random button leads to the premium screen with the limit toast, and no further match
        // is made.
        assertTrue(Host.until(() -> Host.current instanceof PremiumActivity));
        assertEquals("Du har nått gränsen på 30 pågående matcher. Bli premium för att spela fler samtidigt.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(5, GameServer.matchesOf(id).size());
    }

    @Test
    public void screenOpensWhenTheAccountIsNotStoredOnTheDevice() throws Exception {
        String me = unique("me");
        GameServer.addPlayer(me, "password", me, 1);
        login(me, "password");
        // Empties the device's Account table after login. getHelper and releaseHelper are paired,
        // so the helper's use count returns to where it was.
        TableUtils.clearTable(OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), ORMLiteHelper.class)
                .getConnectionSource(), Account.class);
        OpenHelperManager.releaseHelper();
        Activity screen = open(NewMatchActivity_.class);
        // The new-match screen must stay open even with no stored account.
        assertTrue(Host.current == screen && !screen.isFinishing());
    }

    @Test
    public void searchedPlayerIsChallengedAndSeesTheChallenge() {
        String me = unique("me");
        GameServer.addPlayer(me, "password", "Hugo", 1);
        String other = unique("sigge");
        GameServer.addPlayer(other, "password", "Sigge Sökt", 2);
        login(me, "password");
        newMatch().findViewById(R.id.searchOpponent).performClick();
        assertTrue(Host.until(() -> Host.current instanceof SearchPlayerActivity));
        // A search with no hit shows the no-results toast.
        search("nobody by this name");
        assertTrue(Host.until(() -> "Inga resultat ännu".equals(ShadowToast.getTextOfLatestToast())));
        // A partial, lower-case query finds Sigge Sökt.
        search("sigge s");
        assertTrue(Host.until(() -> Host.texts(Host.current).contains("Sigge Sökt")));
        // Tapping the hit challenges that player and returns to the main screen. Sigge then sees
        // Hugo under the incoming-challenges heading.
        clickFirst(R.id.playerList);
        assertTrue(Host.until(() -> Host.current instanceof MainActivity));
        login(other, "password");
        assertTrue(Host.until(() -> Host.texts(Host.current).contains("Hugo")));
        assertTrue(Host.texts(Host.current).contains("Utmaningar"));
    }

    @Test
    public void facebookFriendsWithAccountsAreListedAndOpenTheirProfile() {
        String me = unique("me");
        GameServer.addPlayer(me, "password", me, 1);
        String friend = unique("fb");
        GameServer.addFacebookPlayer(friend, "Frida Vän");
        login(me, "password");
        newMatch().findViewById(R.id.fbFriends).performClick();
        assertTrue(Host.until(() -> Host.current instanceof FbFriendsActivity));
        // With no friend registered, the list shows the empty message.
        assertTrue(Host.texts(Host.current).contains("Inga Facebook-vänner spelar ännu."));

        // One friend has an account and one has none; only the friend with an account is listed.
        GraphRequest.registerFriend(friend, "Frida Vän");
        GraphRequest.registerFriend(unique("fb"), "Utan Konto");
        // newMatch goes back to the main screen and opens the friends screen again, so the list is
        // built anew with the registered friends.
        newMatch().findViewById(R.id.fbFriends).performClick();
        assertTrue(Host.until(() -> Host.texts(Host.current).contains("Frida Vän")));
        assertFalse(Host.texts(Host.current).contains("Utan Konto"));
        assertFalse(Host.texts(Host.current).contains("Inga Facebook-vänner spelar ännu."));
        clickFirst(R.id.fbfriends);
        assertTrue(Host.until(() -> Host.current instanceof ProfileActivity));
        // Tapping the friend opens that player's profile.
        assertEquals("Frida Vän", ((ProfileActivity) Host.current).player.getDisplay_name());
    }

    @Test
    public void searchRowRecycledForAPlainPlayerDropsTheBannerAndTeamBadge() {
        newPlayerLoggedIn(unique("me"));
        SearchPlayerAdapter search = SearchPlayerAdapter_.getInstance_(Host.current);
        search.init(new ArrayList<>(Arrays.asList(pictured(), plain())));
        ListView parent = new ListView(Host.current);
        View row = search.getView(0, null, parent);
        ImageView banner = row.findViewById(R.id.bannerOp);
        // The banner loads asynchronously, so the test waits for a drawable before reusing the
        // row.
        assertTrue(Host.until(() -> banner.getDrawable() != null));
        // Rebinding the same row to the plain player must clear the banner and hide the team badge
        // rather than keep the first player's.
        search.getView(1, row, parent);
        Host.follow();
        assertEquals("banner and badge", Arrays.asList(null, View.GONE),
                Arrays.asList(banner.getDrawable(), row.findViewById(R.id.smallTeam).getVisibility()));
    }

    @Test
    public void friendRowRecycledForAPlainPlayerDropsTheTeamBadge() {
        newPlayerLoggedIn(unique("me"));
        FBFriendsAdapter friends = FBFriendsAdapter_.getInstance_(Host.current);
        friends.init(new Player[]{pictured(), plain()});
        ListView parent = new ListView(Host.current);
        // The row made for position 0 is passed back as the recycled view for position 1.
        View row = friends.getView(1, friends.getView(0, null, parent), parent);
        assertEquals(View.GONE, row.findViewById(R.id.smallTeam).getVisibility());
    }

    @Test
    public void inviteHandsTheTextToSmsMailFacebookAndTwitter() {
        String me = unique("me");
        GameServer.addPlayer(me, "password", "Ivar", 1);
        login(me, "password");
        newMatch().findViewById(R.id.invite).performClick();
        assertTrue(Host.until(() -> Host.current instanceof InviteActivity));
        Activity invite = Host.current;
        // The invite screen offers no WhatsApp option.
        assertFalse(Host.texts(invite).contains("WhatsApp"));
        String text = "Ivar utmanar dig i Fotbollskampen";
        assertTrue(sent(invite, R.id.InviteSms).getStringExtra("sms_body").startsWith(text));
        // The mail intent arrives wrapped under EXTRA_INTENT of the started intent; it carries the
        // rfc822 type and the text.
        Intent mail = sent(invite, R.id.InviteMail).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(text));
        assertTrue(sent(invite, R.id.InviteFacebook).getStringExtra(Intent.EXTRA_TEXT).startsWith(text));
        assertTrue(sent(invite, R.id.InviteTwitter).getStringExtra(Intent.EXTRA_TEXT).startsWith(text));
    }

    /** A premium player with a picture of their own, whose team badge shows beside it. */
    private static Player pictured() {
        Player p = new Player();
        p.setDisplay_name("Med Bild");
        // The avatar URL is built from the fk.rootURL system property.
        p.setAvatar(System.getProperty("fk.rootURL") + "media/avatars/1.png");
        p.setTeam(1);
        p.setBadge_image_name("PremiumLevel1");
        return p;
    }

    /**
     * A player with only a name: no avatar, team or badge.
     */
    private static Player plain() {
        Player p = new Player();
        p.setDisplay_name("Utan Bild");
        return p;
    }

    /** Leaves no random match waiting for a player: two new players pair up only when none waits. */
    private static void emptyRandomQueue() {
        String a;
        String b;
        // Two new players join random on each pass. If a filled a waiting match, b starts another
        // and the ids differ. They are equal only when a started a match and b joined it, which
        // leaves none waiting.
        do {
            a = GameServer.joinRandom(GameServer.addPlayer(unique("q"), "password", "Q", 1));
            b = GameServer.joinRandom(GameServer.addPlayer(unique("q"), "password", "Q", 1));
        } while (!a.equals(b));
    }

    /** The new-match screen, opened with the main screen's button. */
    private static Activity newMatch() {
        // Any other screen is finished and a new main screen is opened in its place.
        if (!(Host.current instanceof MainActivity)) {
            Host.current.finish();
            Host.current = open(MainActivity_.class);
        }
        // Waits for the new-match row, then taps the button found inside the list.
        assertTrue(Host.until(() -> Host.texts(Host.current).contains("Ny match")));
        ((ListView) Host.current.findViewById(R.id.listView)).findViewById(R.id.button).performClick();
        assertTrue(Host.until(() -> Host.current instanceof NewMatchActivity));
        return Host.current;
    }

    /** Random opponent: the loading screen fills, then the match screen opens. */
    private static Activity random() {
        newMatch().findViewById(R.id.randomButton).performClick();
        assertTrue(Host.until(() -> Host.current instanceof LoadingMatchActivity));
        // The progress bar is taken from the loading screen before that screen is replaced, and it
        // must read 100 once the match screen shows.
        ProgressBar progress = Host.current.findViewById(R.id.loadprogress);
        assertTrue(Host.until(() -> Host.current instanceof ActiveMatchActivity));
        assertEquals(100, progress.getProgress());
        return Host.current;
    }

    private static void search(String query) {
        ((SearchView) Host.current.findViewById(R.id.searchField)).setQuery(query, true);
    }

    private static void clickFirst(int list) {
        ListView view = Host.current.findViewById(list);
        // Takes child 0 as position 0, so the list must be scrolled to the top.
        View row = view.getChildAt(0);
        view.performItemClick(row, 0, 0);
    }

    private static Intent sent(Activity screen, int button) {
        screen.findViewById(button).performClick();
        // Returns the intent the tap started, taken from the activity's queue of started
        // activities.
        return shadowOf(screen).getNextStartedActivity();
    }
}
