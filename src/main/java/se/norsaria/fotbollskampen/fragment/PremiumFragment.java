/*
 * Shows the premium store and runs in-app purchases through the Play billing service. onCreate
 * binds the service, whose callback sets mService. afterViews loads store items from the API, asks
 * billing for each item's price and description, inflates one card per item, and consumes any
 * purchases still owned. Buy buttons launch the purchase flow with request code 100;
 * onActivityResult Base64-encodes the result and passes it to verifyReceipt. verifyReceipt posts
 * it, marks the account premium and restarts from the splash screen, or, on failure, stores the
 * receipt, shows an alert and retries once.
 */
package se.norsaria.fotbollskampen.fragment;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.comscore.analytics.comScore;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.PurchaseEvent;
import com.crashlytics.android.answers.StartCheckoutEvent;
import com.j256.ormlite.dao.Dao;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

import se.norsaria.fotbollskampen.MainActivity;
import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.StoreObject;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.R;
import se.norsaria.fotbollskampen.SplashActivity_;
import se.norsaria.fotbollskampen.api.FKResponse;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;
import se.norsaria.fotbollskampen.helpers.IabHelper;
import se.norsaria.fotbollskampen.helpers.IabResult;

public class PremiumFragment
extends BaseFragment
{

    /**
     * Holds the same literal that the buy button passes to getBuyIntent as its developer payload.
     */
    public static String data_signature = "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ";
    /**
     * Account of the signed-in user, loaded at the end of afterViews from prefs.userId. initViews
     * reads its avatar, and the error path of verifyReceipt saves to it.
     */
    Account acc;

    protected Dao<Account, Long> accountDao;

    protected Dao<Team, Long> teamDao;

    @ViewById(R.id.premiumTop)
    TextView premiumTop;

    @ViewById(R.id.premium1) 
    TextView premium1;

    @ViewById(R.id.textBottom)
    TextView textBottom;

    @ViewById(R.id.number_of_games)
    TextView numberOfMatches;

    @ViewById(R.id.auto_fill_tips)
    TextView premiumBold;

    @ViewById(R.id.auto_deactivate)
    TextView teamBackround;

    @ViewById(R.id.store)
    LinearLayout storeObjects;

    LayoutInflater inflater;

    /**
     * Passed to MainActivity.onSectionAttached when the fragment is shown inside that activity.
     */
    int fragmentIndex = 1;

    /**
     * When non-null, each store card shows this team's logo as a small overlay; otherwise the
     * small logo is hidden.
     */
    Team team = null;

    /**
     * Billing service proxy, non-null only between onServiceConnected and onServiceDisconnected.
     * Every billing call here depends on it.
     */
    IInAppBillingService mService;

    ServiceConnection mServiceConn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, 
                IBinder service) {
            // Converts the raw binder into the typed billing interface.
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * Built in onCreate from the stored key. afterViews uses it only to run startSetup, whose
     * callback does the purchase consumption.
     */
    IabHelper mHelper;

    @AfterViews
    public void afterViews() {
        sendStatistics("PremiumFragment", "");
        Answers.getInstance().logCustom(new CustomEvent("PremiumFragment shown"));
        // Fills the bullet's format argument with 20 as the number of games.
        numberOfMatches.setText(getString(R.string.BECOME_PREMIUM_FEATURE_NUMBER_OF_GAMES_BULLET,20));

        if("Fotbollskampen".equals("Trivia40")){
            teamBackround.setVisibility(View.GONE);
        }

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).onSectionAttached(fragmentIndex);
        }

        try{
            // Loads store items and builds the cards before billing setup starts. An exception
            // there is printed inside getIdentifiers, and setup still proceeds.
            getIdentifiers();

            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) 
                {
                    // A failed setup is only logged; the consumption below still runs.
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        Log.e("", "Problem setting up In-app Billing: " + result);
                    }

                    // Consume every purchase that is still owned
                    try {
                        // Uses API version 3 with a null continuation token, so only the first
                        // page of owned in-app items is returned.
                        Bundle test = mService.getPurchases(3, getActivity().getPackageName(), "inapp", null);
                        int response = test.getInt("RESPONSE_CODE");
                        Log.e("", "response is " + response);

                        // Response code 0 means the request succeeded. Any other code skips
                        // consumption, and only the bundle is logged.
                        if (response == 0) {
                            ArrayList<String> purchaseDataList =
                                    test.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                            for (int i = 0; i < purchaseDataList.size(); ++i) {
                                JSONObject purchaseData = new JSONObject(purchaseDataList.get(i));
                                Log.e("", "purchaseData: " + purchaseData);
                                // Consuming by purchaseToken releases ownership, so the same
                                // product can be bought again. Every owned item in the list is
                                // consumed.
                                int res = mService.consumePurchase(3, getActivity().getPackageName(), purchaseData.getString("purchaseToken"));
                                Log.e("", "res: " + res);
                            }
                        }
                        Log.e("", "test: " + test.toString());
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }

                    Log.e("", "hooray: " + result.getMessage());
                }
            });
        }
        catch(NullPointerException e){
            e.printStackTrace();
        }

        try {
            // The stored Integer user id is widened to long to match the DAO's id type. queryForId
            // yields null when no row matches.
            acc = accountDao.queryForId((long) prefs.userId().get().intValue());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("", "code" + requestCode);
        // 100 is the request code passed to startIntentSenderForResult by the buy button; other
        // request codes are ignored.
        if (requestCode == 100) {           
            data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == android.app.Activity.RESULT_OK) {
                try {
                    Log.e("data", "data" + purchaseData);
                    // The purchase data is parsed only to read productId. A malformed string lands
                    // in the catch, and the method returns without verifying.
                    JSONObject jo = new JSONObject(purchaseData);
                    jo.getString("productId");

                    JSONObject json = new JSONObject();
                    // The server payload holds the signature from the billing result, plus the raw
                    // purchase JSON as Base64 under receipt.
                    json.put("signature",dataSignature);

                    // Base64.DEFAULT wraps output lines at 76 characters. For example, 200 UTF-8
                    // bytes become 268 characters (67 four-character groups), plus line breaks.
                    String encodedString = Base64.encodeToString(purchaseData.getBytes("UTF-8"),Base64.DEFAULT);

                    json.put("receipt", encodedString);
                    // verifyReceipt catches its own exceptions, so the purchase event below is
                    // still logged with the product id when verification fails.
                    verifyReceipt(json);

                    if("Fotbollskampen".equals("Trivia40")){
                        comScore.setAutoStartLabel("Purchase", "Purchase");
                    }

                    Answers.getInstance().logPurchase(new PurchaseEvent()
                            .putItemName(jo.getString("productId")));

                }
                catch (JSONException | UnsupportedEncodingException e1) {
                    Log.e("", "Failed to parse purchase data.");
                    e1.printStackTrace();
                    return;
                } 
            } 
            else {
                // A non-OK result, such as the user cancelling, is only logged and nothing is
                // stored.
                Log.e("", "canceled");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The value read from GcmId is handed to IabHelper as its public key.
        String base64EncodedPublicKey = prefs.GcmId().get();
        mHelper = new IabHelper(getActivity(), base64EncodedPublicKey);
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the bind intent explicit, which bindService requires from
        // Android 5.0 onward.
        serviceIntent.setPackage("com.android.vending");
        // BIND_AUTO_CREATE starts the service if needed. mService stays null until
        // onServiceConnected runs asynchronously.
        getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only while connected; after a lost connection mService is null and the unbind is
        // skipped.
        if (mService != null) {
            getActivity().unbindService(mServiceConn);
        }
    }

    public void verifyReceipt(JSONObject json){

        try{
            // This local shadows the field and exists only inside the try. The catch block below
            // therefore works on the field loaded in afterViews.
            Account acc;
            // Looks up the account by the stored user id. If none matches, acc is null, and
            // setIs_premium throws into the catch after the post has already been made.
            acc = accountDao.queryForFirst(accountDao.queryBuilder().where().eq("id", prefs.userId().get()).prepare());
            Log.e("", "json receipt: " + json.toString());
            // Posts the JSON payload to the server. Any exception from here on goes to the catch,
            // which keeps the receipt for later validation.
            String response = api.postPurchaseData(json.toString());

            acc.setIs_premium(true);

            accountDao.createOrUpdate(acc);

            Log.e("", "response" + response);

            // NEW_TASK with CLEAR_TASK discards the current task's activities and starts the
            // splash screen as the root of a new task.
            SplashActivity_.intent(getActivity()).flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).start();
        }

        catch (Exception e){
            Answers.getInstance().logCustom(new CustomEvent("PurchaseError")
                    .putCustomAttribute("error", e.getMessage()));
            // Keep the receipt so it can be validated later
            try {
                // Stores the user id and receipt in preferences and on the account so a later
                // attempt can validate them. A SQLException while saving is only printed.
                prefs.NotValidatedUserId().put(acc.getId());
                prefs.VerifyReceipt().put(json.toString());
                acc.setReceipt(json.toString());
                accountDao.createOrUpdate(acc);
            }
            catch(SQLException f){
                f.printStackTrace();
            }
            // failed is set before the retry, so the alert and the single retry happen at most
            // once per fragment instance. A second failure only stores the receipt again.
            if(failed ==false){
                showErrorAlert();
                failed= true;
                verifyReceipt(json);
            }
            e.printStackTrace();
        }
    }

    boolean failed = false;
    /**
     * Shows a cancelable dialog with the transaction failure message. The OK handler is empty, so
     * the button only dismisses the dialog.
     */
    public  void showErrorAlert(){
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
        dlgBuilder.setCancelable(true);
        dlgBuilder.setMessage(R.string.BECOME_PREMIUM_TRANSACTION_FAILURE_MESSAGE);
        dlgBuilder.setPositiveButton(R.string.OK_BUTTON_TITLE,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { 
            }
        });
        dlgBuilder.show();
    }

    FKPreferences_ prefs;

    public void getIdentifiers(){
        try{
            // Any failure fetching or building the store is printed and leaves the store list as
            // it is.
            FKResponse<StoreObject> items = api.getStoreItems();

            initViews(items);

        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public void initViews(FKResponse<StoreObject> items){
        try{
            LayoutInflater inflater = (LayoutInflater)getActivity().getLayoutInflater();

            // Builds one card per store item, using each item's first identifier as its SKU.
            for(int i = 0; i < items.getResults().length;i++){

                ArrayList<String> temp = items.getResults()[i].getIdentifiers();

                // An empty identifier list makes get(0) throw IndexOutOfBoundsException. That is
                // not caught below, so it reaches getIdentifiers' catch and stops the remaining
                // items.
                Log.e("", "identifier:" + temp.get(0).toString());


                // These stay empty when the SKU query fails or returns no details, and the card
                // then shows a blank description and price.
                String sku = "";  
                String prodId = "";  
                String price = "";  

                ArrayList<String> skuList = new ArrayList<>();
                skuList.add(temp.get(0).toString());
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

                Bundle skuDetails = null;
                try {
                    // Asks for details of this single SKU. If mService is null, the
                    // NullPointerException is caught and skuDetails stays null.
                    skuDetails = mService.getSkuDetails(3, getActivity().getPackageName(), "inapp", querySkus);
                }
                catch (RemoteException | NullPointerException e2) {
                    e2.printStackTrace();
                }


                // With skuDetails null this throws a NullPointerException that the outer catch
                // absorbs, ending the loop with the cards added so far.
                int response = skuDetails.getInt("RESPONSE_CODE");
                if (response == 0) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                    Log.e("", "List length() = "+responseList.size());
                    // With several detail entries, the last one's description, productId and price
                    // are kept.
                    for (String thisResponse : responseList) {
                        JSONObject object;
                        try {
                            object = new JSONObject(thisResponse);
                            Log.e("", "response" + thisResponse.toString());
                            sku = object.getString("description");
                            prodId = object.getString("productId");
                            price = object.getString("price");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }


                }

                // Final copy so the click listener below buys this card's product id.
                final String pId = prodId;
                // Inflated with storeObjects as parent so its layout params apply, but not
                // attached until addView at the end of the iteration.
                View view = inflater.inflate(R.layout.store_item_layout, storeObjects, false);

                ImageView logo = (ImageView)view.findViewById(R.id.logo);
                ImageView banner = (ImageView)view.findViewById(R.id.banner);
                ImageView smallLogo = (ImageView)view.findViewById(R.id.smallLogo);
                Button button = (Button)view.findViewById(R.id.button);
                TextView desc = (TextView)view.findViewById(R.id.desc_text);

                desc.setText(sku);

                if(acc.getAvatar() != null){
                    // Avatar URLs containing team_logotypes are shown as they are, and other
                    // avatars are cropped to a circle. A load error shows ic_container.
                    if(acc.getAvatar().contains("team_logotypes")){
                        Picasso.with(getActivity()).load(acc.getAvatar()).error(R.drawable.ic_container).into(logo);
                    }
                    else{
                        Picasso.with(getActivity()).load(acc.getAvatar()).error(R.drawable.ic_container).transform(new CropCircleTransformation()).into(logo);
                    }

                    if(team != null){
                        smallLogo.setVisibility(View.VISIBLE);
                        Picasso.with(getActivity()).load(team.getLogo()).into(smallLogo);
                    }
                    else{
                        smallLogo.setVisibility(View.GONE);
                    }
                }
                else{
                    Picasso.with(getActivity()).load(R.drawable.ic_container).into(logo);
                    smallLogo.setVisibility(View.GONE);
                }

                // Badge names PremiumLevel1 to PremiumLevel3 choose the banner image; any other
                // name leaves the banner as inflated.
                if(items.getResults()[i].getBadge_image_name().equals("PremiumLevel1") ){
                    Picasso.with(getActivity()).load(R.drawable.banner1).into(banner);
                }
                else if (items.getResults()[i].getBadge_image_name().equals("PremiumLevel2")){
                    Picasso.with(getActivity()).load(R.drawable.banner2).into(banner);
                }
                else if (items.getResults()[i].getBadge_image_name().equals("PremiumLevel3")){
                    Picasso.with(getActivity()).load(R.drawable.banner3).into(banner);
                }
                button.setBackgroundResource(R.drawable.rounded_button_no_color);                        
                // The cast needs rounded_button_no_color to be a shape drawable, which setColor
                // then tints. Color.parseColor throws IllegalArgumentException on an unparseable
                // string, and getIdentifiers catches it.
                GradientDrawable drawable = (GradientDrawable) button.getBackground();
                drawable.setColor(Color.parseColor(items.getResults()[i].getColor()));
                button.setText(price);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Before the billing service connects, a tap only logs.
                        if (mService == null) {
                            Log.e("", "null :(((");
                        }
                        else {
                            Bundle buyIntentBundle;
                            try {
                                Answers.getInstance().logStartCheckout(new StartCheckoutEvent());
                                // Requests a purchase intent for this card's product id as an
                                // in-app item, passing the literal held in data_signature as
                                // developer payload.
                                buyIntentBundle = mService.getBuyIntent(3, getActivity().getPackageName(),
                                        pId, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                                PendingIntent pendingIntent = 
                                        buyIntentBundle.getParcelable("BUY_INTENT");
                                // Starts the purchase screen with request code 100, which
                                // onActivityResult matches, and no extra intent flags.
                                getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), 
                                        100,new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                            } catch (RemoteException | IntentSender.SendIntentException | NullPointerException  e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                // The card is added only once fully filled, so a failure earlier in the iteration
                // leaves that item out.
                storeObjects.addView(view);
            }


        }
        catch(NullPointerException ex){
            ex.printStackTrace();
        }

    }

}
