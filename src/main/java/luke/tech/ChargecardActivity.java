/*
 * Takes a credit card charge against an invoice whose details an earlier screen left in shared
 * preferences. onCreate reads those values, prefills the form and fetches the customer's saved
 * cards into a list. A radio group switches between charging a saved card picked from that list
 * and a new card typed in or swiped on a Bluetooth reader, whose callbacks arrive through the
 * OnReceiveListener methods and are split into form fields by GetCardInfoFromMag. chargeOnClick
 * checks the form and the amount, asks for confirmation, then ChargeCard builds a JSON request
 * from the saved card or the form and ChargeCreditCardWithInfo posts it and shows the reply. The
 * fields savedCard, cardInfo, magStr and authCode carry state between these steps.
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
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargecardActivity extends AppCompatActivity implements OnReceiveListener {
    /**
     * Stays null unless the saved-cards reply holds at least one card; only then is it built and
     * attached to the list.
     */
    private MyCustomAdapter dataAdapter = null;

    /**
     * The values below are filled from shared preferences in onCreate; logintech and ipAddress
     * shape every request URL, and logintech also goes into the "Created By Tech#" note.
     */
    private String logintech="";
    private String ipAddress="";
    private String pBillTo="";
    private String invoiceAmountStr="";
    private String smName="";
    private String invoiceNum="";
    private String magStr="";
    /**
     * Holds the last charge reply text; null until a reply arrives or the mode switch resets it to
     * an empty string.
     */
    private String authCode=null;

    /**
     * Raw array from the saved-cards reply; list positions index straight into it because each
     * entry adds exactly one list row.
     */
    private JSONArray cardInfo=null;
    /**
     * The saved card picked from the list; null means none is picked, which chargeOnClick refuses
     * in existing-card mode.
     */
    private JSONObject savedCard=null;
    
    private IDTechOpenHelper mIDTechHelper = null;

    private TextView edit_mag = null;
    private TextView mStatus = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        /* Create a IDTechOpenHelper object */
        mIDTechHelper = new IDTechOpenHelper(this);
		
		/* Set a OnReceiveListener */
        mIDTechHelper.setOnReceiveListener(this);
        // The activity is registered as listener first, so the connection and swipe callbacks
        // further down land in this class.
        mIDTechHelper.onCreatedDeviceOption();
        
        //Get Server IP Address from previous screen
        SharedPreferences prefs = getSharedPreferences(Utils.APP_PREFERENCE, MODE_PRIVATE);
        // Each missing key reads as an empty string, so later concatenations and comparisons never
        // see null.
        logintech = prefs.getString(Utils.LOGIN_TECH, "");
        ipAddress = prefs.getString(Utils.IP_ADDRESS, "");
        pBillTo = prefs.getString(Utils.BILL_TO,"");
        smName = prefs.getString(Utils.SM_NAME,"");
        invoiceNum = prefs.getString(Utils.INVOICE_NUMBER,"");
        
        // These three bare host names get a domain suffix, so the URLs built below use the full
        // host name.
        if (ipAddress.equals("demohost") || ipAddress.equals("demohost1") || ipAddress.equals("demohost2")) {
            ipAddress = ipAddress + ".example";
        }
        
        //Get Service Order Address and Zip from previous screen
        String pZipcode = prefs.getString(Utils.ZIP_CODE,"");
        String smAddress = prefs.getString(Utils.SM_ADDRESS,"");
        
        //Get Invoice Amount from previous screen
        invoiceAmountStr = prefs.getString(Utils.INVOICE_AMOUNT,"");
        
        edit_mag = (TextView) findViewById(R.id.charge_text_mag);
        // mStatus points at the same view as the charge result label, so reader ON/OFF status and
        // the auth code share one text field.
        mStatus = (TextView) findViewById(R.id.charge_authcode);
        
        EditText edit_zip = (EditText)findViewById(R.id.charge_edit_zipcode);
        edit_zip.setText(pZipcode);
        
        EditText edit_amount = (EditText)findViewById(R.id.charge_edit_amount);
        edit_amount.setText(invoiceAmountStr);
        
        EditText edit_address = (EditText)findViewById(R.id.charge_edit_address);
        edit_address.setText(smAddress);
        
        // New-card mode is the starting state; the visibility and layout rule set below must match
        // it.
        RadioButton existBtn = (RadioButton)findViewById(R.id.button21);
        existBtn.setChecked(false);
        RadioButton newBtn = (RadioButton)findViewById(R.id.button22);
        newBtn.setChecked(true);

        final ListView savedList = (ListView)findViewById(R.id.charge_saved_credit);
        final LinearLayout switchContainer = (LinearLayout)findViewById(R.id.switch_container);
        final LinearLayout buttonContainer = (LinearLayout)findViewById(R.id.button_container);

        savedList.setVisibility(View.GONE);
        switchContainer.setVisibility(View.VISIBLE);
        // The button row is kept directly below whichever pane is visible, here the new-card
        // inputs.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)buttonContainer.getLayoutParams();
        params.addRule(RelativeLayout.BELOW, R.id.switch_container);
        buttonContainer.setLayoutParams(params);
        GetCardInfoFromMag("");

        RadioGroup radioGroup = findViewById(R.id.segmented2);
        // Every mode switch clears the form, the swipe, the selected saved card and the last
        // result, so nothing from one mode leaks into a charge in the other.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            EditText edit_name = (EditText)findViewById(R.id.charge_edit_name);
            EditText edit_credit = (EditText)findViewById(R.id.charge_edit_credit);
            EditText edit_year = (EditText)findViewById(R.id.charge_edit_year);
            EditText edit_month = (EditText)findViewById(R.id.charge_edit_month);
            EditText edit_cvv = (EditText)findViewById(R.id.charge_edit_cvv);
            TextView edit_auth = (TextView)findViewById(R.id.charge_authcode);
            edit_name.setText("");
            edit_credit.setText("");
            edit_year.setText("");
            edit_month.setText("");
            edit_cvv.setText("");
            edit_mag.setText("");
            edit_auth.setText("");
            savedCard = null;
            authCode = "";
            magStr = "";

            // Existing-card mode shows the saved list and moves the button row under it; new-card
            // mode shows the input pane and moves the row back under that.
            if(checkedId == R.id.button21) {
                savedList.setVisibility(View.VISIBLE);
                switchContainer.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)buttonContainer.getLayoutParams();
                params1.addRule(RelativeLayout.BELOW, R.id.charge_saved_credit);
                buttonContainer.setLayoutParams(params1);
            } else if(checkedId == R.id.button22) {
                savedList.setVisibility(View.GONE);
                switchContainer.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)buttonContainer.getLayoutParams();
                params2.addRule(RelativeLayout.BELOW, R.id.switch_container);
                buttonContainer.setLayoutParams(params2);
                GetCardInfoFromMag("");
            }
        });
        // The saved-card list fills in later, when the asynchronous request returns.
        displayListView();
    }

    private void displayListView() {
        // The dialog is indeterminate and cannot be cancelled, so the user waits until one of the
        // callbacks below dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.notification_login_wait_title), "", true, false);
        progressDialog.show();

        final EditText edit_name = (EditText)findViewById(R.id.charge_edit_name);
        final EditText edit_address = (EditText)findViewById(R.id.charge_edit_address);
        final EditText edit_zipcode = (EditText)findViewById(R.id.charge_edit_zipcode);
        final EditText edit_month = (EditText)findViewById(R.id.charge_edit_month);
        final EditText edit_year = (EditText)findViewById(R.id.charge_edit_year);
        final EditText edit_cvv = (EditText)findViewById(R.id.charge_edit_cvv);

        // Row data for the list, built in the same order as the JSON array so a clicked position
        // maps to the same cardInfo entry.
        final ArrayList<SavedCreditInfo> infoList = new ArrayList<>();

        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Accept", "application/json");
        // The request is scoped to the logged-in tech in the path and to the bill-to account in
        // the query string.
        String url = "https://".concat(ipAddress).concat(":290/api/CreditCard/GetSavedCreditCards/").concat(logintech).concat("?pBillTo=").concat(pBillTo);
        client.get(url, new JsonReplyHandler() {

            @Override
            public void onSuccess(int status, Header[] headers, JSONArray response) {
                progressDialog.dismiss();

                // If any entry lacks a key, getString throws, the loop stops and no adapter is
                // set, so the list stays empty.
                cardInfo = response;
                try {
                    for(int i = 0; i < response.length(); i++) {
                        JSONObject json_data = response.getJSONObject(i);

                        String crTitle = json_data.getJSONObject("Customer").getString("name");
                        // For last4 "1234", expiryYear "2027" and expiryMonth "09" the row
                        // subtitle reads "1234, 2027 - 09".
                        String crSubtitle = json_data
                                .getString("last4")
                                .concat(", ")
                                .concat(json_data.getString("expiryYear"))
                                .concat(" - ")
                                .concat(json_data.getString("expiryMonth"));

                        SavedCreditInfo info = new SavedCreditInfo(crTitle, crSubtitle);
                        infoList.add(info);
                    }

                    // An empty reply leaves the list without an adapter and the click handler
                    // unset.
                    if (!infoList.isEmpty()) {
                        dataAdapter = new MyCustomAdapter(ChargecardActivity.this,
                                R.layout.card_list_content, infoList);
                        ListView cardList = findViewById(R.id.charge_saved_credit);
                        cardList.setAdapter(dataAdapter);

                        cardList.setOnItemClickListener((parent, view, position, id) -> {
                            try {
                                // The position indexes cardInfo directly, which holds because rows
                                // and array entries were added one for one.
                                JSONObject jsonInfo = cardInfo.getJSONObject(position);

                                JSONObject json_data1 = jsonInfo.getJSONObject("Customer");
                                // The card number field is not filled here; an existing-card
                                // charge takes its details from savedCard, not from the form.
                                edit_name.setText(json_data1.getString("name"));
                                edit_address.setText(jsonInfo.getString("avsStreet"));
                                edit_zipcode.setText(jsonInfo.getString("avsZip"));
                                edit_month.setText(jsonInfo.getString("expiryMonth"));
                                edit_year.setText(jsonInfo.getString("expiryYear"));
                                edit_cvv.setText(jsonInfo.getString("cvv"));
                                // savedCard is assigned only after every field has been read, so a
                                // parse failure keeps the previous selection, or null.
                                savedCard = jsonInfo;

                            } catch (JSONException e1) {
                                Toast.makeText(getApplicationContext(), "Failure to Parse", Toast.LENGTH_LONG).show();
                                Log.e("omg android", "Failure to Parse");
                            }
                            Log.e("omg android", "Success");
                        });
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "Failure to Parse", Toast.LENGTH_LONG).show();
                    Log.e("omg android", "Failure to Parse");
                }


            }

            @Override
            public void onFailure(int status, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                // The library calls one of these two overloads depending on whether the error body
                // parsed as an array or an object; both dismiss the dialog.
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Error: " + status + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                Log.e("omg android", status + " " + throwable.getMessage());
            }

            @Override
            public void onFailure(int status, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Error: " + status + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                Log.e("omg android", status + " " + throwable.getMessage());
            }
        });
    }

    //Destroy id tech connection
    @Override
    protected void onDestroy() {
        // The reader connection is closed before the activity is torn down.
        mIDTechHelper.close();
        super.onDestroy();
    }

    @Override
    public void onConnecting() {
        Toast.makeText(this, "Connecting..，please wait……", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnectedError(int errorType, String errorMsg) {
        Toast.makeText(this, "Connect error，for：[" + errorMsg + "]", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDisconnected() {
        Toast.makeText(this, "BlueTooth device is unconnected。", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnected() {
        Toast.makeText(this, "Connect Success", Toast.LENGTH_LONG).show();
        // Swipes are reported only after reading is switched on; the success callback then writes
        // "ON" into mStatus.
        mIDTechHelper.setMSRReading(IDTechReader.MSR_READING_ENABLE);
    }

    /**
     * Callback function for receiving data from id tech
     * */
    @Override
    public void onReceivedData(int funcType, byte[] reviewDatas) {
        switch (funcType) {
            default:
                RadioButton existBtn = (RadioButton)findViewById(R.id.button21);
                // The bytes are decoded with the platform default charset before the swipe pattern
                // check; funcType is not examined.
                String Result = new String(reviewDatas, 0, reviewDatas.length);
                // Data is taken only in new-card mode and only in the form GetCardInfoFromMag
                // splits (Utils.SWIPE_FORM); anything else is ignored.
                if (existBtn.isChecked() == false && Result.matches(Utils.SWIPE_FORM)) {
                    // The last accepted swipe is kept and later sent as "magstripe" with a
                    // new-card charge of the number it read; it stays empty until a swipe is
                    // accepted.
                    magStr=Result;
                    GetCardInfoFromMag(magStr);
                    edit_mag.setText(magStr);
                }
                break;
        }
    }

    @Override
    public void onReceivedFailed(int funcType) {
        switch (funcType) {
            default:
                Toast.makeText(this, "Operation failed", Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public void onReceivedSuccess(int funcType) {
        switch (funcType) {
            // if turn off MSR function is successful，show OFF。
            case IDTechReader.TYPE_OF_MSR_READING_DISABLE:
                // Because mStatus is the result label, these states overwrite any auth code shown
                // there.
                mStatus.setText("OFF");
                break;
            // if turn on MSR function is successful，show ON。
            case IDTechReader.TYPE_OF_MSR_READING_ENABLE:
                mStatus.setText("ON");
                break;
            default:
                break;
        }
        // Shown after every success type, including ones the switch ignores.
        Toast.makeText(this, "Operation success", Toast.LENGTH_LONG).show();
    }

    private void GetCardInfoFromMag(String cardData) {
        // An empty string returns at once without touching the form. For a swipe such as
        // "xB1234^SMITH/ANN^2709..." the split on "/" gives "xB1234^SMITH" and "ANN^2709...",
        // yielding number "1234", name "ANN SMITH", year "2027" and month "09".
        if (cardData.length() >= 1) {
            String[] preslashStr = cardData.split("/");
            // The last caret in the first part separates the card number prefix from the last
            // name.
            int breakLocFirst = preslashStr[0].lastIndexOf("^");
            String prefirstStr = preslashStr[0].substring(0, breakLocFirst);
            String lastName = preslashStr[0].substring(breakLocFirst + 1);

            // The last caret in the second part separates the first name from the expiry digits.
            int breakLocSec = preslashStr[1].lastIndexOf("^");
            String firstName = preslashStr[1].substring(0, breakLocSec);
            String aftersecStr = preslashStr[1].substring(breakLocSec + 1);

            // The card number is whatever follows the last "B" in the prefix.
            String cardNum = prefirstStr.substring(prefirstStr.lastIndexOf("B") + 1);
            // The first two expiry digits are the year and the next two the month, so "2709" gives
            // year "2027" and month "09".
            String expiryYear = "20" + aftersecStr.substring(0, 2);
            String expiryMonth = aftersecStr.substring(2, 4);

            EditText edit_month = (EditText)findViewById(R.id.charge_edit_month);
            EditText edit_year = (EditText)findViewById(R.id.charge_edit_year);
            EditText edit_credit = (EditText)findViewById(R.id.charge_edit_credit);
            EditText edit_name = (EditText)findViewById(R.id.charge_edit_name);
            EditText edit_cvv = (EditText)findViewById(R.id.charge_edit_cvv);

            edit_credit.setText(cardNum);
            edit_name.setText(new StringBuilder().append(firstName).append(" ").append(lastName).toString());
            edit_month.setText(expiryMonth);
            edit_year.setText(expiryYear);
            // CVV is cleared because a swipe does not supply one.
            edit_cvv.setText("");
        }
    }
    
    public void chargeOnClick(View view) {
        final EditText edit_month = (EditText)findViewById(R.id.charge_edit_month);
        final EditText edit_year = (EditText)findViewById(R.id.charge_edit_year);
        final EditText edit_amount = (EditText)findViewById(R.id.charge_edit_amount);

        // Only month and year are required here; name, number and CVV are not checked.
        if (edit_month.getText().length() == 0 || edit_year.getText().length() == 0){
            Toast.makeText(getApplicationContext(), R.string.warning_fill_info, Toast.LENGTH_LONG).show();
            return;
        }

        RadioButton existBtn = (RadioButton)findViewById(R.id.button21);
        // Existing-card mode with nothing picked stops here with a warning and no dialog.
        if(existBtn.isChecked() && savedCard == null) {
            //If existing credit card was selected, but no one selected from the list
            Toast.makeText(getApplicationContext(), R.string.warning_existing_card, Toast.LENGTH_LONG).show();
        } else {
            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked, Charge Credit Card
                        ChargeCard();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        Toast.makeText(getApplicationContext(), "No", Toast.LENGTH_LONG).show();
                        break;
                }
            };

            // The amount only has to contain a digit before it is parsed.
            if  (edit_amount.getText().toString().matches(".*[0-9].*")) {
                // US symbols force a "." decimal separator and two decimals, so "12.5" becomes
                // "12.50" whatever the device locale.
                DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
                String edit_amount_str = df.format(Double.parseDouble(edit_amount.getText().toString()));

                // With invoice "100.00", an entry of "100.004" formats to "100.00" and passes to
                // the confirmation, while "100.01" is over the limit and only a toast is shown.
                if (Double.parseDouble(invoiceAmountStr) < Double.parseDouble(edit_amount_str)) {
                    String alertStr = "Amount to charge (".concat(edit_amount_str).concat(") cannot be more than invoice amount (").concat(invoiceAmountStr).concat(")");
                    Toast.makeText(getApplicationContext(), alertStr, Toast.LENGTH_LONG).show();
                } else {
                    String alertStr = "Do you want to charge this amount(".concat(edit_amount_str).concat(")?");
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(alertStr).setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Please input amount value.", Toast.LENGTH_LONG).show();
            }
        }
    }
    
    public void ChargeCard() {
        // Request body filled by one of the two branches below and posted at the end.
        final JSONObject MainInfo   = new JSONObject();
        RadioButton existBtn        = (RadioButton)findViewById(R.id.button21);
        EditText edit_amount = (EditText)findViewById(R.id.charge_edit_amount);
        DecimalFormat df            = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
        // The amount is reformatted the same way as in chargeOnClick, so the value sent equals the
        // one the user confirmed.
        String invoiceAmount = df.format(Double.parseDouble(edit_amount.getText().toString()));
        
        // Existing-card mode relies on chargeOnClick having checked that savedCard is not null.
        if(existBtn.isChecked()) {
            //For existing credit card
            try {
                // Every card and customer value in this branch comes from savedCard, so edits typed
                // into the form are not sent.
                JSONObject creditCardCustomerInfo   = savedCard.getJSONObject("Customer");

                // Both branches add this note to the customer record.
                String CreditCardNotes      = "Created By Tech# ".concat(logintech);
                String nameOnTheCard        = creditCardCustomerInfo.getString("name");
                String priorityCustomerId   = creditCardCustomerInfo.getString("id");
                JSONObject CustomerInfoDict = new JSONObject();

                try {
                    CustomerInfoDict.put("id", priorityCustomerId);
                    CustomerInfoDict.put("number", pBillTo);
                    CustomerInfoDict.put("name", nameOnTheCard);
                    CustomerInfoDict.put("note", CreditCardNotes);
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "Error: Failed to create JSON", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

                String cardStreet   = savedCard.getString("avsStreet");
                String cardZip      = savedCard.getString("avsZip");
                String cardCVV      = savedCard.getString("cvv");
                String cardExpiryMonth  = savedCard.getString("expiryMonth");
                String cardExpiryYear   = savedCard.getString("expiryYear");
                String cardLastFourDigits   = savedCard.getString("last4");
                String priorityCreditCardId = savedCard.getString("id");
                String cardType     = savedCard.getString("cardType");
                JSONObject CreditCardDict = new JSONObject();
                
                try {
                    CreditCardDict.put("id", priorityCreditCardId);
                    CreditCardDict.put("avsStreet", cardStreet);
                    CreditCardDict.put("avsZip", cardZip);
                    CreditCardDict.put("Customer", CustomerInfoDict);
                    CreditCardDict.put("cvv", cardCVV);
                    CreditCardDict.put("expiryMonth", cardExpiryMonth);
                    CreditCardDict.put("expiryYear", cardExpiryYear);
                    CreditCardDict.put("last4", cardLastFourDigits);
                    // This branch sends the fixed number "000" with the saved card's id and last4,
                    // while the new-card branch sends the typed number and no id.
                    CreditCardDict.put("number", "000");
                    CreditCardDict.put("cardType", cardType);
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "Error: Failed to create JSON", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

                try {
                    MainInfo.put("CreditCardInfo", CreditCardDict);
                    MainInfo.put("ARName", nameOnTheCard);
                    MainInfo.put("InvoiceNumber", invoiceNum);
                    MainInfo.put("SMName", smName);
                    // InvoiceAmount goes out as a JSON number parsed from the two-decimal string.
                    MainInfo.put("InvoiceAmount", Double.parseDouble(invoiceAmount));
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "Error: Failed to create JSON", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), "Error: Failed to get Customer Information", Toast.LENGTH_LONG).show();
                Log.e("omg android", "Error: Failed to get Customer Information");
                // A saved card missing a customer field ends the charge here, before anything is
                // posted.
                return;
            }
        }
        else{
            //For new credit card
            final EditText edit_name = (EditText)findViewById(R.id.charge_edit_name);
            final EditText edit_address = (EditText)findViewById(R.id.charge_edit_address);
            final EditText edit_zipcode = (EditText)findViewById(R.id.charge_edit_zipcode);
            final EditText edit_cvv = (EditText)findViewById(R.id.charge_edit_cvv);
            final EditText edit_month = (EditText)findViewById(R.id.charge_edit_month);
            final EditText edit_year = (EditText)findViewById(R.id.charge_edit_year);
            final EditText edit_credit = (EditText)findViewById(R.id.charge_edit_credit);
            final EditText edit_email = (EditText)findViewById(R.id.charge_edit_email);

            String CreditCardNotes      = "Created By Tech# ".concat(logintech);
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

            String cardStreet   = edit_address.getText().toString();
            String cardZip      = edit_zipcode.getText().toString();
            String cardCVV      = edit_cvv.getText().toString();
            String cardExpiryMonth      = edit_month.getText().toString();
            String cardExpiryYear       = edit_year.getText().toString();
            // Takes up to the last four characters: "12345678" gives "5678", and "12" gives "12"
            // because the start index is clamped at 0.
            String cardLastFourDigits   = txtCredit.substring(Math.max(txtCredit.length() - 4, 0));
            String holderEmail          = edit_email.getText().toString();
            String cardType             = "NEW";
            JSONObject CreditCardDict   = new JSONObject();
            
            try {
                CreditCardDict.put("avsStreet", cardStreet);
                CreditCardDict.put("avsZip", cardZip);
                CreditCardDict.put("Customer", CustomerInfoDict);
                CreditCardDict.put("cvv", cardCVV);
                CreditCardDict.put("expiryMonth", cardExpiryMonth);
                CreditCardDict.put("expiryYear", cardExpiryYear);
                CreditCardDict.put("last4", cardLastFourDigits);
                CreditCardDict.put("number", txtCredit);
                CreditCardDict.put("cardType", cardType);
                // The swipe is sent only if it still contains the typed number followed by a
                // caret; if the number was edited after swiping, or no swipe was taken, an empty
                // string is sent.
                CreditCardDict.put("magstripe", magStr.contains(txtCredit + "^") ? magStr : "");
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), "Error: Failed to create JSON", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
            
            try {
                MainInfo.put("CreditCardInfo", CreditCardDict);
                MainInfo.put("ARName", edit_name.getText().toString());
                MainInfo.put("InvoiceNumber", invoiceNum);
                MainInfo.put("SMName", smName);
                MainInfo.put("InvoiceAmount", Double.parseDouble(invoiceAmount));
                // Email is sent only for new cards.
                MainInfo.put("Email", holderEmail);
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), "Error: Failed to create JSON", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
        
        TextView text_authcode = (TextView)findViewById(R.id.charge_authcode);
        ChargeCreditCardWithInfo(MainInfo);
        
        // The reply comes later and its handler shows it; until then the label is blank.
        text_authcode.setText("");
    }
    
    public String ChargeCreditCardWithInfo(JSONObject creditInfo) {
        // Same blocking wait dialog as the saved-card fetch, dismissed in either callback.
        final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.notification_login_wait_title), "", true, false);
        progressDialog.show();

        AsyncHttpClient client = new AsyncHttpClient();

        String url = "https://".concat(ipAddress).concat(":290/api/CreditCard/CreateCardAndChargeCCNoStore/").concat(logintech);
        // The JSON is sent as a UTF-8 body with the content type passed to post below.
        StringEntity entity = new StringEntity(creditInfo.toString(), "UTF-8");

        client.post(getApplicationContext(), url, entity, "application/json", new AsyncHttpResponseHandler() {
            
            @Override
            public void onSuccess(int status, Header[] headers, byte[] bytes) {
                progressDialog.dismiss();
                
                try {
                    // authCode first holds the raw body, so if it is not JSON the label below
                    // shows that body without the "Approved: " prefix.
                    authCode = new String(bytes, "UTF-8");
                    String approved = "";
                    try {
                        JSONObject responseCode   = new JSONObject(authCode);
                        // An empty AuthCode means the server's Result text is shown in its place;
                        // a missing AuthCode key throws and goes to the catch below. Only an
                        // AuthCode is shown as approved.
                        if (responseCode.getString("AuthCode").length() == 0) {
                            // A reply such as {"AuthCode":"","Result":"Declined"} shows
                            // "Declined"; {"AuthCode":"A1"} shows "Approved: A1".
                            authCode = responseCode.getString("Result");
                        } else {
                            authCode = responseCode.getString("AuthCode");
                            approved = "Approved: ";
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), "Error: Failed to Converting", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }

                    try {
                        TextView text_authcode = (TextView)findViewById(R.id.charge_authcode);
                        text_authcode.setText(approved+authCode);
                    } catch (NullPointerException e) {
                        Toast.makeText(getApplicationContext(), "Error: Failed to get data from server", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    Toast.makeText(getApplicationContext(), "Error: Failed to Encoding", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
            
            @Override
            public void onFailure(int status, Header[] headers, byte[] bytes, Throwable throwable)
            {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Error: Failed to post JSON", Toast.LENGTH_LONG).show();
                Log.e("omg android", status + " " + throwable.getMessage());
            }
        });
        // Returns authCode as it stands when the post starts; the reply handler updates the field
        // and the label later.
        return authCode;
    }

    /**
     * List adapter showing each saved card's holder name and last4/expiry line in
     * card_list_content rows.
     */
    private class MyCustomAdapter extends ArrayAdapter<SavedCreditInfo> {

        private ArrayList<SavedCreditInfo> infoList = new ArrayList<>();

        public MyCustomAdapter(Context context, int textViewResourceId, ArrayList<SavedCreditInfo> infoList) {
            super(context, textViewResourceId, infoList);
            // The adapter keeps its own copy of the rows, and getView reads from that copy.
            this.infoList.addAll(infoList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;

            SavedCreditInfo info = infoList.get(position);
            // Recycled row views are reused, and a new row is inflated only when none is offered.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.card_list_content, null);
            }

            TextView crTitle = v.findViewById(R.id.credit_card_title);
            crTitle.setText(info.getCrTitle());
            TextView crSubtitle = v.findViewById(R.id.credit_card_subtitle);
            crSubtitle.setText(info.getCrSubtitle());

            return v;
        }
    }
}
