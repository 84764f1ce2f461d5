/*
 * Checks the in-app store. The store opened from the drawer and PremiumActivity_ each list three
 * premium products. Tapping the first product's buy button keeps the player on the store screen,
 * sends no transaction to GameServer and leaves the locally stored Account not premium. The static
 * store helper reads the product rows that both checks compare.
 */
package se.norsaria.fotbollskampen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Shadows;

import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.helpers.ORMLiteHelper;
import standin.GameServer;
import standin.Host;

public class PremiumTest extends AppRun {

    /** The store items a screen shows, each as "description price". */
    private static List<String> store(Activity screen) {
        List<String> items = new ArrayList<>();
        ViewGroup holder = (ViewGroup) screen.findViewById(R.id.storeObjects);
        // The holder null check returns an empty list before the store layout exists. Host.until,
        // which polls for size() == 3, then keeps waiting instead of failing on a null view.
        for (int i = 0; holder != null && i < holder.getChildCount(); i++) {
            View item = holder.getChildAt(i);
            items.add(((TextView) item.findViewById(R.id.desc_text)).getText() + " " + ((TextView) item.findViewById(R.id.button)).getText());
        }
        return items;
    }

    @Test
    public void storeShowsTheProductsAndAPurchaseStaysUnpaid() throws SQLException {
        String name = unique("buy");
        int me = GameServer.addPlayer(name, "password", name, 1);
        MainActivity main = login(name, "password");
        // Drawer row 3 shows the store inside MainActivity itself, so store(main) finds its rows
        // in the main screen.
        Shadows.shadowOf((ListView) main.findViewById(R.id.listview)).performItemClick(3);
        assertTrue(Host.until(() -> store(main).size() == 3));
        assertEquals("[premium_1_month 29,00 kr, premium_6_months 29,00 kr, premium_12_months 29,00 kr]", store(main).toString());

        Activity premium = open(PremiumActivity_.class);
        assertTrue(Host.until(() -> store(premium).size() == 3));
        ((ViewGroup) premium.findViewById(R.id.storeObjects)).getChildAt(0).findViewById(R.id.button).performClick();
        Host.follow();
        assertEquals(premium, Host.current);
        // The trailing comma stops another user id from matching by prefix: with me = 12,
        // "user=12," does not match an entry for user 123.
        assertFalse(GameServer.received().toString().contains("kind=transaction, user=" + me + ","));
        // Reads the Account through the app's own ORMLite helper, so this checks what the device
        // stored rather than what the server holds.
        Dao<Account, Long> accounts = OpenHelperManager.getHelper(premium, ORMLiteHelper.class).getDao(Account.class);
        assertFalse(accounts.queryForId((long) me).is_premium());
    }
}
