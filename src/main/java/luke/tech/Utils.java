package luke.tech;

/**
 * Shared preferences file name and keys. ZIP_CODE and INVOICE_NUMBER are also read as field names
 * from the service call JSON, so renaming them changes parsing too. SWIPE_FORM is the reader data
 * both charge screens take.
 */
public class Utils {
    public static final String APP_PREFERENCE = "TechApp";
    public static final String LOGIN_TECH = "login_tech";
    public static final String IP_ADDRESS = "ip_address";
    public static final String TECH_TYPE = "tech_type";
    public static final String BILL_TO = "pBillTo";
    public static final String ZIP_CODE = "smZip";
    public static final String INVOICE_AMOUNT = "invoiceAmount";
    public static final String INVOICE_NUMBER = "invoiceNum";
    public static final String SM_NAME = "smName";
    public static final String SM_ADDRESS = "smAddress";
    public static final String AR_NAME = "arName";
    public static final String AR_ADDRESS = "arAddress";
    public static final String AR_ZIPCODE = "arZip";
    public static final String AR_BILL_TO = "arBillTo";
    /**
     * The form GetCardInfoFromMag splits: a '^' before the first '/', and after it a last '^' with
     * at least four characters (YYMM) before any next '/'.
     */
    public static final String SWIPE_FORM = "(?s)[^/]*\\^[^/]*/[^/]*\\^[^/^]{4}[^/^]*(/.*)?";
}
