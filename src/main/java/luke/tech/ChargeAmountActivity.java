/*
 * Lets a technician charge an amount to a customer's card. Either a saved card is picked from a
 * list loaded from the server, or a new card is typed in or swiped on a Bluetooth stripe reader.
 * onCreate reads the login, host, tech type, bill-to and name from preferences, which later build
 * the request URLs and payloads. It also wires the reader's callbacks and starts loading saved
 * cards. chargeOnClick checks the form and asks for confirmation, ChargeCard builds the JSON from
 * savedCard or the form, and ChargeCreditCardWithInfo posts it. The reader callbacks, list clicks,
 * radio listener and HTTP handlers share savedCard, magStr, authCode and cardInfo.
 */
package luke.tech;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlalio.bluetooth.IDTechOpenHelper;
import com.evlalio.bluetooth.IDTechReader;
import com.evlalio.bluetooth.OnReceiveListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargeAmountActivity  extends AppCompatActivity implements OnReceiveListener {
    /**
     * Set only when a saved-card reply parses into at least one row; stays null otherwise.
     */
    private MyCustomAdapter dataAdapter = null;
    /**
     * Preference values loaded once in onCreate; logintech and pBillTo go into URLs and payloads,
     * techType picks the charge endpoint, smName goes into the payload.
     */
    private String logintech = "";
    private String ipAddress = "";
    private String techType = "";
    private String pBillTo = "";
    private String smName = "";
    /**
     * Last swipe accepted in new-card mode; cleared on every mode switch and sent as "magstripe"
     * only when it contains the charged card number.
     */
    private String magStr = "";
    /**
     * Null until the first charge reply or mode switch; then "" or the auth code, Result text or
     * raw reply body.
     */
    private String authCode = null;
    /**
     * Raw saved-card array from the server; list row positions index straight into it.
     */
    private JSONArray cardInfo = null;
    /**
     * Saved card chosen by tapping a row; null means none chosen, which chargeOnClick rejects in
     * saved-card mode.
     */
    private JSONObject savedCard = null;
    private IDTechOpenHelper mIDTechHelper = null;
    private TextView edit_mag = null;
    /**
     * Bound to the same view id as the auth code label, so the reader's ON/OFF status and the
     * charge result overwrite each other.
     */
    private TextView mStatus = null;

    /**
     * Loads settings, prepares the reader and the form in new-card mode, then starts the
     * saved-card request, whose reply arrives later through displayListView's handler.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.charge_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Enable Bluetooth card reader
        mIDTechHelper = new IDTechOpenHelper(this);
        mIDTechHelper.setOnReceiveListener(this);
        mIDTechHelper.onCreatedDeviceOption();
        // Check settings of App
        final SharedPreferences sharedPref = this.getSharedPreferences(Utils.APP_PREFERENCE, Context.MODE_PRIVATE);
        // Empty defaults mean a missing setting becomes an empty segment in the URLs built later.
        logintech = sharedPref.getString(Utils.LOGIN_TECH, "");
        ipAddress = sharedPref.getString(Utils.IP_ADDRESS, "");
        techType = sharedPref.getString(Utils.TECH_TYPE, "");
        pBillTo = sharedPref.getString(Utils.AR_BILL_TO, "");
        smName = sharedPref.getString(Utils.AR_NAME, "");
        // Complete the short host names with their domain
        if(ipAddress.equals("demohost") || ipAddress.equals("demohost1") || ipAddress.equals("demohost2")) {
            // For example "demohost1" becomes "demohost1.example"; any other host is used exactly
            // as stored.
            ipAddress += ".example";
        }
        // Initialize variables
        String pZipcode = sharedPref.getString(Utils.AR_ZIPCODE, "");
        String smAddress = sharedPref.getString(Utils.AR_ADDRESS, "");
        edit_mag = (TextView) findViewById(R.id.amount_text_mag);
        mStatus = (TextView) findViewById(R.id.amount_authcode);

        EditText edit_zip = (EditText) findViewById(R.id.amount_edit_zipcode);
        edit_zip.setText(pZipcode);
        EditText edit_address = (EditText) findViewById(R.id.amount_edit_address);
        edit_address.setText(smAddress);
        // New-card mode is the start state, matching the list hidden and form shown below. The
        // radio listener is set after these calls, so they don't trigger its clearing logic.
        RadioButton existBtn = (RadioButton) findViewById(R.id.amount_button21);
        existBtn.setChecked(false);
        RadioButton newBtn = (RadioButton) findViewById(R.id.amount_button22);
        newBtn.setChecked(true);

        final ListView savedList = (ListView) findViewById(R.id.amount_saved_credit);
        final LinearLayout switchContainer = (LinearLayout) findViewById(R.id.amount_switch_container);
        final LinearLayout buttonContainer = (LinearLayout) findViewById(R.id.amount_button_container);
        savedList.setVisibility(View.GONE);
        switchContainer.setVisibility(View.VISIBLE);

        RadioGroup radioGroup = (RadioGroup) this.findViewById(R.id.amount_segmented2);
        // Runs on each mode switch. It blanks the form and resets savedCard, authCode and magStr
        // so values from one mode never reach a charge made in the other. The address and zip code
        // fields are not cleared here.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                EditText edit_name = (EditText) findViewById(R.id.amount_edit_name);
                EditText edit_credit = (EditText) findViewById(R.id.amount_edit_credit);
                EditText edit_year = (EditText) findViewById(R.id.amount_edit_year);
                EditText edit_month = (EditText) findViewById(R.id.amount_edit_month);
                EditText edit_cvv = (EditText) findViewById(R.id.amount_edit_cvv);
                TextView edit_auth = (TextView) findViewById(R.id.amount_authcode);
                EditText edit_comments = (EditText) findViewById(R.id.amount_edit_comments);
                EditText edit_email = (EditText) findViewById(R.id.amount_edit_email);

                // Clear all edit text box after changing
                edit_name.setText("");
                edit_credit.setText("");
                edit_year.setText("");
                edit_month.setText("");
                edit_cvv.setText("");
                edit_mag.setText("");
                edit_auth.setText("");
                edit_comments.setText("");
                edit_email.setText("");

                savedCard = null;
                authCode = "";
                magStr = "";

                // The buttons are re-anchored below whichever block is now visible. addRule with
                // BELOW replaces the earlier BELOW anchor, so switching back and forth many times
                // keeps one rule.
                if (checkedId == R.id.amount_button21) { // GO EXIST CREDIT
                    savedList.setVisibility(View.VISIBLE);
                    switchContainer.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttonContainer.getLayoutParams();
                    params.addRule(RelativeLayout.BELOW, R.id.amount_saved_credit);
                    buttonContainer.setLayoutParams(params);
                } else if (checkedId == R.id.amount_button22) { // GO NEW CREDIT
                    savedList.setVisibility(View.GONE);
                    switchContainer.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttonContainer.getLayoutParams();
                    params.addRule(RelativeLayout.BELOW, R.id.amount_switch_container);
                    buttonContainer.setLayoutParams(params);
                }
            }
        });

        // Generate list View from ArrayList
        displayListView();
    }

    /**
     * Shows a progress dialog that the user can't cancel, then GETs the saved cards. Each reply
     * path dismisses the dialog. On success it builds the list rows and a click listener that
     * copies a card into the form.
     */
    private void displayListView() {
        final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.notification_login_wait_title), "", true, false);
        progressDialog.show();

        // Final so the row click listener below can fill these fields later.
        final EditText edit_name = (EditText) findViewById(R.id.amount_edit_name);
        final EditText edit_address = (EditText) findViewById(R.id.amount_edit_address);
        final EditText edit_zipcode = (EditText) findViewById(R.id.amount_edit_zipcode);
        final EditText edit_month = (EditText) findViewById(R.id.amount_edit_month);
        final EditText edit_year = (EditText) findViewById(R.id.amount_edit_year);
        final EditText edit_cvv = (EditText) findViewById(R.id.amount_edit_cvv);

        // Array list of saved cards
        final ArrayList<SavedCreditInfo> infoList = new ArrayList<SavedCreditInfo>();
        // AsyncHttpClient for getting the saved cards from the server
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Accept", "application/json");
        // Generate URL
        String getUrl = "https://".concat(ipAddress).concat(":290/api/CreditCard/GetSavedCreditCards/");
        getUrl = getUrl.concat(logintech).concat("?pBillTo=").concat(pBillTo);
        client.get(getUrl, new JsonReplyHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // Dismiss Uploading progress
                progressDialog.dismiss();
                // Stored before parsing so row clicks can read the full card objects, including
                // fields not shown in the rows.
                cardInfo = response;
                // Converting JSONArray to ArrayList
                try {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject jobj = response.getJSONObject(i);
                        JSONObject jCustomer = jobj.getJSONObject("Customer");
                        String crTitle = jCustomer.getString("name");
                        // Subtitle reads "<last4>, <expiryYear> - <expiryMonth>". Any missing key
                        // throws and ends the loop, so no adapter is set even for cards already
                        // parsed.
                        String crSubtitle = jobj.getString("last4").concat(", ").concat(jobj.getString("expiryYear")).concat(" - ").concat(jobj.getString("expiryMonth"));
                        SavedCreditInfo sci = new SavedCreditInfo(crTitle, crSubtitle);
                        infoList.add(sci);
                    }

                    // An empty array leaves the list with no adapter, so nothing can be picked and
                    // chargeOnClick's saved-card check will refuse to charge.
                    if (infoList.isEmpty() != true) {
                        // create an ArrayAdapter from the saved card list
                        dataAdapter = new MyCustomAdapter(ChargeAmountActivity.this, R.layout.charge_list_content, infoList);
                        ListView listView = (ListView) findViewById(R.id.amount_saved_credit);
                        // Assign adapter to ListView
                        listView.setAdapter(dataAdapter);
                        // ListView Item Click Listener
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                try {
                                    // Get the selected item
                                    JSONObject obj = cardInfo.getJSONObject(position);
                                    JSONObject jCustomer = obj.getJSONObject("Customer");

                                    // The card number field is not filled from a saved card;
                                    // ChargeCard reads the rest of the card from savedCard, not
                                    // from these fields.
                                    edit_name.setText(jCustomer.getString("name"));
                                    edit_address.setText(obj.getString("avsStreet"));
                                    edit_zipcode.setText(obj.getString("avsZip"));
                                    edit_month.setText(obj.getString("expiryMonth"));
                                    edit_year.setText(obj.getString("expiryYear"));
                                    edit_cvv.setText(obj.getString("cvv"));
                                    // Set last, so if any field is missing savedCard keeps its
                                    // previous value.
                                    savedCard = obj;
                                } catch (JSONException e) {
                                    Toast.makeText(getApplicationContext(), "Failure to Parse", Toast.LENGTH_LONG).show();
                                    Log.e("omg android", "Failure to Parse");
                                }
                                Log.e("omg android", "Success");
                            }
                        });
                    }
                }
                catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "Failure to Parse", Toast.LENGTH_LONG).show();
                    Log.e("omg android", "Failure to Parse");
                }
            }

            // JsonHttpResponseHandler calls the overload that matches the error body's type, and
            // JsonReplyHandler sends every other reply to one of them. Both are kept so the dialog
            // closes either way.
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                // called when the request fails
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                Log.e("omg android", statusCode + " " + throwable.getMessage());
            }

            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // called when the request fails
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                Log.e("omg android", statusCode + " " + throwable.getMessage());
            }
        });
    }

    @Override
    protected void onDestroy(){
        // Releases the reader connection before the activity is torn down.
        mIDTechHelper.close();
        super.onDestroy();
    }

    @Override
    public void onConnecting(){
        Toast.makeText(this, "Connecting..，please wait……", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnectedError(int errorType,String errorMsg){
        Toast.makeText(this, "Connect error，for：[" + errorMsg + "]", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDisconnected(){
        Toast.makeText(this, "BlueTooth device is unconnected。", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnected(){
        Toast.makeText(this, "Connect Success", Toast.LENGTH_LONG).show();
        // Start magnetic stripe reading
        mIDTechHelper.setMSRReading(IDTechReader.MSR_READING_ENABLE);
    }

    @Override
    public void onReceivedData(int funcType, byte[] reviewDatas){
        // Every funcType goes through the default branch, so any received data is treated as a
        // possible swipe.
        switch(funcType){
            default:
                RadioButton existBtn = (RadioButton) findViewById(R.id.amount_button21);
                // Decodes the bytes with the platform default charset, UTF-8 on Android.
                String Result=new String(reviewDatas,0,reviewDatas.length);
                // Readings are ignored in saved-card mode. In new-card mode, only data in the form
                // GetCardInfoFromMag splits (Utils.SWIPE_FORM) is taken.
                if (!(existBtn.isChecked()) && Result.matches(Utils.SWIPE_FORM)) {
                    // Kept so that ChargeCard sends it as "magstripe" with new-card charges of the
                    // number it read.
                    magStr = Result;
                    // Parses first, then shows the raw track text in its own label.
                    GetCardInfoFromMag(magStr);
                    edit_mag.setText(magStr);
                }

                break;
        }
    }

    @Override
    public void onReceivedFailed(int funcType) {
        switch(funcType){
            default:
                // The same toast is shown for every failed function type.
                Toast.makeText(this,"Operation failed",Toast.LENGTH_LONG).show();
                break;

        }
    }

    @Override
    public void onReceivedSuccess(int funcType)   {
        switch(funcType){
            // Only turning MSR reading off or on changes the status label; every other success
            // just shows the toast.
            case IDTechReader.TYPE_OF_MSR_READING_DISABLE:
                mStatus.setText("OFF");
                break;
            case IDTechReader.TYPE_OF_MSR_READING_ENABLE:
                mStatus.setText("ON");
                break;
            default:
                break;
        }
        Toast.makeText(this,"Operation success",Toast.LENGTH_LONG).show();
    }

    /**
     * Example: "%B1234567890^DOE/JANE^3104..." splits at "/" into "%B1234567890^DOE" and
     * "JANE^3104...". That gives lastName "DOE", firstName "JANE", card number "1234567890", year
     * "2031" and month "04".
     */
    private void GetCardInfoFromMag(String cardData) {
        // Track data: ...B<number>^<last name>/<first name>^<YYMM>...
        String[] preslashStr = cardData.split("/");

        // Precondition: the text before the first "/" must contain a "^". Otherwise lastIndexOf
        // gives -1 and substring(0, -1) throws. onReceivedData passes only data that meets this
        // and the expiry's precondition below.
        int breakLocFirst = preslashStr[0].lastIndexOf("^");
        String prefirstStr = preslashStr[0].substring(0, breakLocFirst);
        String lastName = preslashStr[0].substring(breakLocFirst + 1);

        // The second part needs a "^" with at least four characters after it. lastIndexOf takes
        // the last "^", so any later "^" moves the expiry point.
        int breakLocSec = preslashStr[1].lastIndexOf("^");
        String firstName = preslashStr[1].substring(0, breakLocSec);
        String aftersecStr = preslashStr[1].substring(breakLocSec + 1);

        // If there is no "B", lastIndexOf gives -1 and the whole prefix becomes the number.
        String cardNum = prefirstStr.substring(prefirstStr.lastIndexOf("B") + 1);
        // The century is always taken as 20.
        String expiryYear = "20" + aftersecStr.substring(0, 2);
        String expiryMonth = aftersecStr.substring(2, 4);

        EditText edit_month = (EditText) findViewById(R.id.amount_edit_month);
        EditText edit_year = (EditText) findViewById(R.id.amount_edit_year);
        EditText edit_credit = (EditText) findViewById(R.id.amount_edit_credit);
        EditText edit_name = (EditText) findViewById(R.id.amount_edit_name);
        EditText edit_cvv = (EditText) findViewById(R.id.amount_edit_cvv);

        edit_credit.setText(cardNum);
        edit_name.setText(firstName + " " + lastName);
        edit_month.setText(expiryMonth);
        edit_year.setText(expiryYear);
        // CVV is blanked so a value typed for an earlier card isn't sent with the swiped one.
        edit_cvv.setText("");
    }

    /**
     * Checks in order: expiry month and year present, a saved card chosen when in saved-card mode,
     * an amount containing a digit, and that amount above zero after rounding. Only then does it
     * ask for confirmation. ChargeCard runs only on Yes.
     */
    public void chargeOnClick(View v) {
        EditText edit_month = (EditText) findViewById(R.id.amount_edit_month);
        EditText edit_year = (EditText) findViewById(R.id.amount_edit_year);
        EditText edit_amount = (EditText) findViewById(R.id.amount_edit_amount);

        if ((edit_month.getText().length() == 0 || edit_year.getText().length() == 0)) {
            Toast.makeText(getApplicationContext(), R.string.warning_fill_info, Toast.LENGTH_LONG).show();
        }
        else {
            RadioButton existBtn = (RadioButton) findViewById(R.id.amount_button21);
            if (existBtn.isChecked() && (savedCard == null)) {
                Toast.makeText(getApplicationContext(), R.string.warning_existing_card, Toast.LENGTH_LONG).show();
            }
            else {
                // Notification after charge button is clicked
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                ChargeCard();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                Toast.makeText(getApplicationContext(), "No", Toast.LENGTH_LONG).show();
                                break;
                        }
                    }
                };
                String alertStr = "";
                String edit_amount_str = "";
                // The only check before parsing is that at least one digit is present.
                if(edit_amount.getText().toString().matches(".*[0-9].*")) {
                    // Locale.US fixes "." as the decimal separator, so parseDouble can read the
                    // formatted string back on any device locale.
                    DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
                    // Rounds to two places with DecimalFormat's default half-even rounding. For
                    // example "0.004" becomes "0.00" and is refused below even though the typed
                    // value was positive.
                    edit_amount_str = df.format(Double.parseDouble(edit_amount.getText().toString()));
                    if (Double.parseDouble(edit_amount_str) <= 0.00) {
                        // Also reached when the amount rounds to exactly 0.00.
                        alertStr = "Amount to charge (".concat(edit_amount_str).concat(") cannot be less than 0");
                        Toast.makeText(getApplicationContext(), alertStr, Toast.LENGTH_LONG).show();
                    }
                    else {
                        alertStr = "Do you want to charge this amount(".concat(edit_amount_str).concat(")?");
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(alertStr).setPositiveButton("Yes", dialogClickListener)
                                .setNegativeButton("No", dialogClickListener).show();
                    }
                }
                else {
                    Toast.makeText(getApplicationContext(), "Please input amount value.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Hides the charge button, builds MainInfo from the saved card or from the form, and hands it
     * to ChargeCreditCardWithInfo. The reply is handled in that method's callback, not here.
     */
    public void ChargeCard() {
        JSONObject MainInfo = new JSONObject();
        EditText invoiceEdit = (EditText) findViewById(R.id.amount_edit_amount);
        RadioButton existBtn = (RadioButton) findViewById(R.id.amount_button21);
        LinearLayout buttonContainer = (LinearLayout) findViewById(R.id.amount_button_container);
        TextView chargeBtn = (TextView) buttonContainer.findViewById(R.id.amount_button);
        EditText edit_comments = (EditText) findViewById(R.id.amount_edit_comments);
        EditText edit_email = (EditText) findViewById(R.id.amount_edit_email);

        // Hidden to block a second submit while the post is pending. onSuccess shows it again only
        // when no auth code came back; onFailure and a saved card that can't be read always do.
        chargeBtn.setVisibility(View.GONE);
        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
        // Formatted the same way as in chargeOnClick, so the amount sent matches the one the user
        // confirmed.
        String invoiceAmount = df.format(Double.parseDouble(invoiceEdit.getText().toString()));
        String comments = edit_comments.getText().toString();
        String holderEmail = edit_email.getText().toString();

        // Check if existing card is selected
        if (existBtn.isChecked()) {
            try {
                // savedCard is non-null here because chargeOnClick refuses saved-card mode without
                // a selection. A missing key in it jumps to the outer catch, which restores the
                // button and returns without posting.
                JSONObject creditCardCustomerInfo = savedCard.getJSONObject("Customer");

                // Generate note info
                String CreditCardNotes = "Created By Tech# ".concat(logintech);
                String nameOnTheCard = creditCardCustomerInfo.getString("name");
                JSONObject CustomerInfoDict = new JSONObject();
                try {
                    CustomerInfoDict.put("number", pBillTo);
                    CustomerInfoDict.put("name", nameOnTheCard);
                    CustomerInfoDict.put("note", CreditCardNotes);
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "Error: Failed to create JSON", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

                Calendar c = Calendar.getInstance();
                // Creation date in the device's default time zone and locale, as year/month/day
                // with slashes.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                String formattedDate = sdf.format(c.getTime());
                String CardInfoAvsStreet = savedCard.getString("avsStreet");
                String CardInfoAvsZip = savedCard.getString("avsZip");
                String CardInfoCvv = savedCard.getString("cvv");
                String CardInfoExpiryMonth = savedCard.getString("expiryMonth");
                String CardInfoExpiryYear = savedCard.getString("expiryYear");
                String CardInfoLast4 = savedCard.getString("last4");
                // The saved card must carry an id
                savedCard.getString("id");
                // The saved-card payload carries no full card number; this fixed value fills the
                // "number" field.
                String CardInfoCardNumber = "000";
                String CardInfoType = savedCard.getString("cardType");

                JSONObject CreditCardDict = new JSONObject();
                try {
                    CreditCardDict.put("avsStreet", CardInfoAvsStreet);
                    CreditCardDict.put("avsZip", CardInfoAvsZip);
                    CreditCardDict.put("created", formattedDate);
                    CreditCardDict.put("Customer", CustomerInfoDict);
                    CreditCardDict.put("cvv", CardInfoCvv);
                    CreditCardDict.put("expiryMonth", CardInfoExpiryMonth);
                    CreditCardDict.put("expiryYear", CardInfoExpiryYear);
                    CreditCardDict.put("last4", CardInfoLast4);
                    CreditCardDict.put("number", CardInfoCardNumber);
                    CreditCardDict.put("cardType", CardInfoType);
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "Error: Failed to create JSON", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

                // Unlike the new-card branch, no Email or Comments keys are added, though both
                // fields were read above.
                try {
                    MainInfo.put("CreditCardInfo", CreditCardDict);
                    MainInfo.put("ARName", nameOnTheCard);
                    MainInfo.put("InvoiceNumber", "");
                    MainInfo.put("SMName", smName);
                    MainInfo.put("AmountToCharge", Double.parseDouble(invoiceAmount));
                    MainInfo.put("ARNum", pBillTo);
                    MainInfo.put("CompanyCode", "");
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "Error: Failed to create JSON", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), "Error: Failed to get Customer Information", Toast.LENGTH_LONG).show();
                Log.e("omg android", "Error: Failed to get Customer Information");
                chargeBtn.setVisibility(View.VISIBLE);
                return;
            }
        }
        else {
            EditText edit_name = (EditText) findViewById(R.id.amount_edit_name);
            EditText edit_address = (EditText) findViewById(R.id.amount_edit_address);
            EditText edit_zipcode = (EditText) findViewById(R.id.amount_edit_zipcode);
            EditText edit_cvv = (EditText) findViewById(R.id.amount_edit_cvv);
            EditText edit_month = (EditText) findViewById(R.id.amount_edit_month);
            EditText edit_year = (EditText) findViewById(R.id.amount_edit_year);
            EditText edit_credit = (EditText) findViewById(R.id.amount_edit_credit);
            // Generate note info
            String CreditCardNotes = "Created By Tech# ".concat(logintech);
            String txtCredit = edit_credit.getText().toString();
            JSONObject CustomerInfoDict = new JSONObject();
            try {
                CustomerInfoDict.put("number", pBillTo);
                CustomerInfoDict.put("name", edit_name.getText().toString());
                CustomerInfoDict.put("note", CreditCardNotes);
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), "Error: Failed to create JSON", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }

            Calendar c = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
            String formattedDate = sdf.format(c.getTime());
            String CardInfoAvsStreet = edit_address.getText().toString();
            String CardInfoAvsZip = edit_zipcode.getText().toString();
            String CardInfoCvv = edit_cvv.getText().toString();
            String CardInfoExpiryMonth = edit_month.getText().toString();
            String CardInfoExpiryYear = edit_year.getText().toString();
            // Last four characters of the typed number: "1234567890" gives "7890", "12" gives
            // "12", and empty gives "".
            String CardInfoLast4 = txtCredit.substring(Math.max(txtCredit.length() - 4, 0));
            String CardInfoType = "NEW";

            JSONObject CreditCardDict = new JSONObject();
            try {
                CreditCardDict.put("avsStreet", CardInfoAvsStreet);
                CreditCardDict.put("avsZip", CardInfoAvsZip);
                CreditCardDict.put("created", formattedDate);
                CreditCardDict.put("Customer", CustomerInfoDict);
                CreditCardDict.put("cvv", CardInfoCvv);
                CreditCardDict.put("expiryMonth", CardInfoExpiryMonth);
                CreditCardDict.put("expiryYear", CardInfoExpiryYear);
                CreditCardDict.put("last4", CardInfoLast4);
                CreditCardDict.put("number", txtCredit);
                CreditCardDict.put("cardType", CardInfoType);
                // The swipe goes with the charge only when it contains the typed number followed
                // by "^". If the number is edited after a swipe, "" is sent.
                CreditCardDict.put("magstripe", magStr.contains(txtCredit + "^") ? magStr : "");
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), "Error: Failed to create JSON", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }

            try {
                MainInfo.put("CreditCardInfo", CreditCardDict);
                MainInfo.put("ARName", edit_name.getText().toString());
                MainInfo.put("InvoiceNumber", "");
                MainInfo.put("SMName", smName);
                MainInfo.put("AmountToCharge", Double.parseDouble(invoiceAmount));
                MainInfo.put("ARNum", pBillTo);
                MainInfo.put("CompanyCode", "");
                MainInfo.put("Email", holderEmail);
                MainInfo.put("Comments", comments);
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), "Error: Failed to create JSON", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }

        TextView text_authcode = (TextView) findViewById(R.id.amount_authcode);
        // ChargeCreditCardWithInfo returns before the server replies, so the label is blank until
        // onSuccess shows the reply.
        ChargeCreditCardWithInfo(MainInfo);
        text_authcode.setText("");
    }

    /**
     * Posts the payload to the salesman or technician endpoint by techType and returns at once. On
     * any other techType, url stays null when passed to post.
     */
    public String ChargeCreditCardWithInfo(JSONObject creditInfo) {
        final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.notification_login_wait_title), "", true, false);
        progressDialog.show();

        AsyncHttpClient client = new AsyncHttpClient();
        String url = null;
        if (techType.equals("S")) {
            // Generate URL for Salesman
            url = "https://".concat(ipAddress).concat(":290/api/CreditCard/CreateCardNoStoreUnapplied_Salesman/");
            url = url.concat(logintech);
        }
        else if (techType.equals("T")) {
            // Generate URL for Technician
            url = "https://".concat(ipAddress).concat(":290/api/CreditCard/CreateCardNoStoreUnapplied_Tech/");
            url = url.concat(logintech);
        }
        // The JSON text is sent as the body, encoded as UTF-8 and labelled application/json by the
        // post call.
        StringEntity entity = new StringEntity(creditInfo.toString(), "UTF-8");
        client.post(getApplicationContext(), url, entity, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressDialog.dismiss();
                boolean isSuccess = false;
                try {
                    // The raw body is kept first, so if it isn't JSON or lacks a key, that raw
                    // text is what the label shows.
                    authCode = new String(responseBody, "UTF-8");
                    try {
                        JSONObject jChecker = new JSONObject(authCode);
                        // A non-empty AuthCode means approval. An empty one shows the server's
                        // Result text instead; for example {"AuthCode":"","Result":"Declined"}
                        // puts "Declined" in the label and brings the button back.
                        if (jChecker.getString("AuthCode").length() == 0) {
                            authCode = jChecker.getString("Result");
                        }
                        else {
                            authCode = jChecker.getString("AuthCode");
                            isSuccess = true;
                        }
                    }
                    catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), "Error: Failed to Converting", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                    try {
                        TextView text_authcode = (TextView) findViewById(R.id.amount_authcode);
                        // The "Approved: " prefix is shown only with an auth code, not with the
                        // Result text or a body that is no JSON.
                        text_authcode.setText((isSuccess ? "Approved: " : "") + authCode);
                    }
                    catch (NullPointerException e) {
                        Toast.makeText(getApplicationContext(), "Error: Failed to get data from server", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
                catch (UnsupportedEncodingException e) {
                    Toast.makeText(getApplicationContext(), "Error: Failed to Encoding", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                // After an approval nothing else in this activity shows the button again, not even
                // a mode switch.
                if (!isSuccess) {
                    LinearLayout buttonContainer = (LinearLayout) findViewById(R.id.amount_button_container);
                    TextView chargeBtn = (TextView) buttonContainer.findViewById(R.id.amount_button);
                    chargeBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Error: Failed to post JSON", Toast.LENGTH_LONG).show();
                Log.e("omg android", statusCode + " " + error.getMessage());
                // Looks the button up from the activity root rather than its container; both find
                // the same id.
                findViewById(R.id.amount_button).setVisibility(View.VISIBLE);
            }
        });

        // Returns whatever authCode held before this request's reply; ChargeCard ignores the
        // return value.
        return authCode;
    }

    /**
     * Shows each saved card as a title (cardholder name) and subtitle (last four and expiry) using
     * the charge_list_content row layout.
     */
    private class MyCustomAdapter extends ArrayAdapter<SavedCreditInfo> {

        private ArrayList<SavedCreditInfo> infoList;

        public MyCustomAdapter(Context context, int textViewResourceId,
                               ArrayList<SavedCreditInfo> infoList) {
            super(context, textViewResourceId, infoList);
            // Keeps its own copy of the rows, so getView reads from this list whatever happens to
            // the caller's list later.
            this.infoList = new ArrayList<SavedCreditInfo>();
            this.infoList.addAll(infoList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            SavedCreditInfo info = infoList.get(position);

            // Reuses a recycled row when the list supplies one; otherwise inflates a new row. A
            // null parent means the row's root layout attributes are not applied.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.charge_list_content, null);
            }

            TextView crTitle = (TextView) convertView.findViewById(R.id.amount_card_title);
            crTitle.setText(info.getCrTitle());

            TextView crSubtitle = (TextView) convertView.findViewById(R.id.amount_card_subtitle);
            crSubtitle.setText(info.getCrSubtitle());

            return convertView;

        }

    }
}
