/*
 * Maps item types between their forms: enum constants, string type names such as
 * "passwords.Password", integer type ids, template category UUIDs from
 * Enumerations.TemplateTypesEnum, and drawable and plural resource ids. String names resolve
 * through a map filled once at class load. Before the lookup, a prefix step folds suffixed email
 * and bank names, and saved-search folder names, onto their base types. getEnumValue builds a new
 * item object on each call, and the caption, icon, type id and sort ranking are all read from such
 * an object. Integer ids and category UUIDs convert both ways through parallel switch and if-else
 * chains, which have to be kept in step when a type is added.
 */
package com.landeria.onepassword.enums;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.item.Airport;
import com.landeria.onepassword.item.AmazonS3;
import com.landeria.onepassword.item.ApiCredential;
import com.landeria.onepassword.item.BankAccount;
import com.landeria.onepassword.item.CreditCard;
import com.landeria.onepassword.item.CryptoWallet;
import com.landeria.onepassword.item.DatabaseRecord;
import com.landeria.onepassword.item.DriverLicense;
import com.landeria.onepassword.item.EmailAccount;
import com.landeria.onepassword.item.Folder;
import com.landeria.onepassword.item.FtpAccount;
import com.landeria.onepassword.item.GenericAccount;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.HuntingLicense;
import com.landeria.onepassword.item.IdentityRecord;
import com.landeria.onepassword.item.InstantMessenger;
import com.landeria.onepassword.item.InternetProvider;
import com.landeria.onepassword.item.Itunes;
import com.landeria.onepassword.item.License;
import com.landeria.onepassword.item.MedicalRecord;
import com.landeria.onepassword.item.Membership;
import com.landeria.onepassword.item.MobileMe;
import com.landeria.onepassword.item.Passport;
import com.landeria.onepassword.item.Password;
import com.landeria.onepassword.item.Rewards;
import com.landeria.onepassword.item.SecureNoteRecord;
import com.landeria.onepassword.item.SinUS;
import com.landeria.onepassword.item.SshKey;
import com.landeria.onepassword.item.UnixServer;
import com.landeria.onepassword.item.WebForm;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wrapper class for item types
 *
 */
public enum CategoryEnum implements EntityEnum, Comparable<CategoryEnum>  {
    /**
     * Declaration order matters: getValues returns the kept constants in this order, and enum
     * comparison uses the ordinal, which follows it. A constant's integer id is not stored here
     * but read from the item that getEnumValue builds.
     */
    AIRPORT, 
    AMAZON, 
    DATABASE, 
    EMAIL_ACCT, 
    FTP_ACCT, 
    GENERIC_ACCT, 
    INSTANT_MSG, 
    INTERNET_PROVIDER, 
    MOBILE_ME, 
    PASSPORT, 
    REWARDS, 
    LICENSE, 
    MEMBERSHIP, 
    SECURE_NOTE, 
    SIN_US, 
    ITUNES, 
    BANK_ACCT, 
    API_CREDENTIAL, 
    MEDICAL_RECORD, 
    SSH_KEY,
    CRYPTO_WALLET, 
    DRIVER_LICENSE, 
    UNIX_SERVER, 
    HUNTING_LICENSE, 
    PASSWORD, 
    IDENTITY, 
    CREDIT_CARD, 
    WEB_FORM, 
    FOLDER, 
    TOMBSTONE, 
    /**
     * GENERIC_ITEM_B5 has no key in mItemsMapping, so no type string resolves to it; it can only
     * be used directly, and its item is a plain GenericItem, the same as TOMBSTONE's.
     */
    GENERIC_ITEM_B5;

    /**
     * Tombstone and folder use negative ids, outside the positive range of the other types. These
     * constants are case labels in getCategoryUuidForItemTypeId, so two of them sharing a value
     * there would fail to compile.
     */
    public static final int ITEM_TYPE_ID_TOMBSTONE =          -999;
    public static final int ITEM_TYPE_ID_FOLDER =             -1;
    public static final int ITEM_TYPE_ID_SECURE_NOTE =        7;
    public static final int ITEM_TYPE_ID_PASSWORD=            22;
    public static final int ITEM_TYPE_ID_IDENTITY =           6;
    public static final int ITEM_TYPE_ID_CCARD =              10;
    public static final int ITEM_TYPE_ID_DRIVERS_LICENSE =    9;
    public static final int ITEM_TYPE_ID_WEBFORM =            1;
    public static final int ITEM_TYPE_ID_UNIX_SERVER =        3;
    public static final int ITEM_TYPE_ID_PASSPORT =           4;
    public static final int ITEM_TYPE_ID_BANK_ACCT =          24;
    public static final int ITEM_TYPE_ID_SSN_US =             5;
    public static final int ITEM_TYPE_ID_REWARDS =            14;
    public static final int ITEM_TYPE_ID_DATABASE =           11;
    public static final int ITEM_TYPE_ID_LICENSE =            2;
    public static final int ITEM_TYPE_ID_HUNTING_LICENSE =    12;
    public static final int ITEM_TYPE_ID_MEMBERSHIP =         13;
    public static final int ITEM_TYPE_ID_DOTMAC =             20;
    public static final int ITEM_TYPE_ID_EMAIL=               23;
    public static final int ITEM_TYPE_ID_API_CREDENTIAL =     25;
    public static final int ITEM_TYPE_ID_MEDICAL_RECORD =     26;
    public static final int ITEM_TYPE_ID_SSH_KEY =            27;
    public static final int ITEM_TYPE_ID_CRYPTO_WALLET =      28;

    /**
     * Of ids 8 and 15 to 21, only the router id (15) has a case in getCategoryUuidForItemTypeId;
     * the rest get a null category UUID.
     */
    public static final int ITEM_TYPE_ID_GENERIC_ACCT =       21;
    public static final int ITEM_TYPE_ID_ROUTER =             15;
    public static final int ITEM_TYPE_ID_FTP =                17;
    public static final int ITEM_TYPE_ID_INSTANT_MGR =        18;
    public static final int ITEM_TYPE_ID_ISP =                19;
    public static final int ITEM_TYPE_ID_AMAZON =             16;
    public static final int ITEM_TYPE_ID_ITUNES =             8;

    /**
     * The saved-search folder string has no entry in mItemsMapping. Lookups fold any type that
     * starts with it onto ITEM_TYPE_FOLDER, so it comes back as FOLDER.
     */
    public static final String ITEM_TYPE_ACTIVE_FOLDER        ="system.folder.SavedSearch";
    public static final String ITEM_TYPE_FOLDER               ="system.folder.Regular";
    public static final String ITEM_TYPE_SECURE_NOTE          ="securenotes.SecureNote";
    public static final String ITEM_TYPE_PASSWORD=            "passwords.Password";
    public static final String ITEM_TYPE_IDENTITY =           "identities.Identity";
    public static final String ITEM_TYPE_CCARD =              "wallet.financial.CreditCard";
    public static final String ITEM_TYPE_DRIVERS_LICENSE =    "wallet.government.DriversLicense";
    public static final String ITEM_TYPE_WEBFORM =            "webforms.WebForm";
    public static final String ITEM_TYPE_UNIX_SERVER =        "wallet.computer.UnixServer";
    public static final String ITEM_TYPE_PASSPORT =           "wallet.government.Passport";
    public static final String ITEM_TYPE_BANK_ACCT =          "wallet.financial.BankAccount";
    /**
     * The "b5." names here and at the API credential and medical record constants belong to the
     * four ids collected in ITEM_TYPE_ID_B5.
     */
    public static final String ITEM_TYPE_SSH_KEY =            "b5.SshKey";
    public static final String ITEM_TYPE_CRYPTO_WALLET =      "b5.CryptoWallet";

    public static final String ITEM_TYPE_SSN_US =             "wallet.government.SsnUS";
    public static final String ITEM_TYPE_REWARDS =            "wallet.membership.RewardProgram";
    public static final String ITEM_TYPE_DATABASE =           "wallet.computer.Database";
    public static final String ITEM_TYPE_LICENSE =            "wallet.computer.License";
    public static final String ITEM_TYPE_API_CREDENTIAL =     "b5.ApiCredential";
    public static final String ITEM_TYPE_MEDICAL_RECORD =     "b5.MedicalRecord";
    public static final String ITEM_TYPE_HUNTING_LICENSE =    "wallet.government.HuntingLicense";
    public static final String ITEM_TYPE_MEMBERSHIP =         "wallet.membership.Membership";
    public static final String ITEM_TYPE_DOTMAC =             "wallet.onlineservices.DotMac";
    public static final String ITEM_TYPE_EMAIL=               "wallet.onlineservices.Email";
    public static final String ITEM_TYPE_AMAZON =             "wallet.onlineservices.AmazonS3";
    public static final String ITEM_TYPE_GENERIC_ACCT =       "wallet.onlineservices.GenericAccount";
    public static final String ITEM_TYPE_ROUTER =             "wallet.computer.Router";
    public static final String ITEM_TYPE_FTP =                "wallet.onlineservices.FTP";
    public static final String ITEM_TYPE_INSTANT_MGR =        "wallet.onlineservices.InstantMessenger";
    public static final String ITEM_TYPE_ISP =                "wallet.onlineservices.ISP";
    public static final String ITEM_TYPE_ITUNES =             "wallet.onlineservices.iTunes";

    public static final String ITEM_TYPE_TOMBSTONE =          "system.Tombstone";

    /**
     * The same four types are left out of getValues and have no branch in
     * getIconResIdForCategoryType.
     */
    public static final int[] ITEM_TYPE_ID_B5 =               new int[] {ITEM_TYPE_ID_API_CREDENTIAL, ITEM_TYPE_ID_MEDICAL_RECORD,
                                                                   ITEM_TYPE_ID_SSH_KEY, ITEM_TYPE_ID_CRYPTO_WALLET};
    public static final int[] READ_ONLY_ITEM_TYPE_IDS =       new int[] {ITEM_TYPE_ID_SSH_KEY};

    /**
     * Enum constants are single instances, so a value set on a constant is seen by every holder of
     * that constant. It stays null until setLocalizedString is called.
     */
    String mLocalizedString;
    
    /**
     * The map is private and written only by the static block below during class initialisation,
     * which runs after the constants exist; after that it is read-only. Keys are exact type
     * strings, so a suffixed name matches only after the prefix fold in the lookup methods. Every
     * value put is a non-null constant.
     */
    private static Map<String, CategoryEnum> mItemsMapping = new HashMap<String, CategoryEnum>();
    static {
        // special item type - tombstone
        mItemsMapping.put(ITEM_TYPE_TOMBSTONE, TOMBSTONE);

        // normal items
        mItemsMapping.put(ITEM_TYPE_WEBFORM, WEB_FORM);
        mItemsMapping.put(ITEM_TYPE_LICENSE, LICENSE);
        mItemsMapping.put(ITEM_TYPE_UNIX_SERVER, UNIX_SERVER);
        mItemsMapping.put(ITEM_TYPE_PASSPORT, PASSPORT);
        mItemsMapping.put(ITEM_TYPE_SSN_US, SIN_US);
        mItemsMapping.put(ITEM_TYPE_IDENTITY, IDENTITY);
        mItemsMapping.put(ITEM_TYPE_SECURE_NOTE, SECURE_NOTE);
        mItemsMapping.put(ITEM_TYPE_ITUNES, ITUNES);
        mItemsMapping.put(ITEM_TYPE_DRIVERS_LICENSE, DRIVER_LICENSE);
        mItemsMapping.put(ITEM_TYPE_CCARD, CREDIT_CARD);
        mItemsMapping.put(ITEM_TYPE_DATABASE, DATABASE);
        mItemsMapping.put(ITEM_TYPE_HUNTING_LICENSE, HUNTING_LICENSE);
        mItemsMapping.put(ITEM_TYPE_MEMBERSHIP, MEMBERSHIP);
        mItemsMapping.put(ITEM_TYPE_REWARDS, REWARDS);
        // Three keys resolve to constants with different names: the router string goes to AIRPORT,
        // SSN_US to SIN_US, and DOTMAC to MOBILE_ME.
        mItemsMapping.put(ITEM_TYPE_ROUTER, AIRPORT);
        mItemsMapping.put(ITEM_TYPE_AMAZON, AMAZON);
        mItemsMapping.put(ITEM_TYPE_FTP, FTP_ACCT);
        mItemsMapping.put(ITEM_TYPE_INSTANT_MGR, INSTANT_MSG);
        mItemsMapping.put(ITEM_TYPE_ISP, INTERNET_PROVIDER);
        mItemsMapping.put(ITEM_TYPE_DOTMAC, MOBILE_ME);
        mItemsMapping.put(ITEM_TYPE_GENERIC_ACCT, GENERIC_ACCT);
        mItemsMapping.put(ITEM_TYPE_PASSWORD, PASSWORD);
        mItemsMapping.put(ITEM_TYPE_FOLDER, FOLDER);
        mItemsMapping.put(ITEM_TYPE_EMAIL, EMAIL_ACCT);
        mItemsMapping.put(ITEM_TYPE_BANK_ACCT, BANK_ACCT);
        mItemsMapping.put(ITEM_TYPE_API_CREDENTIAL, API_CREDENTIAL);
        mItemsMapping.put(ITEM_TYPE_MEDICAL_RECORD, MEDICAL_RECORD);
        mItemsMapping.put(ITEM_TYPE_SSH_KEY, SSH_KEY);
        mItemsMapping.put(ITEM_TYPE_CRYPTO_WALLET, CRYPTO_WALLET);
    }

    /**
     * Leaves mLocalizedString null; constants carry no data of their own beyond it.
     */
    private CategoryEnum() {

    }

    /**
     * Builds a temporary item through getItemForType only to read its mTypeId, so it throws the
     * same Exception for unknown types. Example: "passwords.Password" resolves to PASSWORD, a new
     * Password is built, and its mTypeId is returned.
     */
    public static int getItemTypeId(String itemType) throws Exception {
        return getItemForType(itemType).mTypeId;
    }
    
    /**
     * Only the first matching prefix is applied, and any suffix after it is dropped; exact names
     * pass through unchanged. A null itemType throws NullPointerException at the first startsWith.
     * An empty string passes the checks, misses the map and is reported as "NULL". Each call
     * returns a new item object that the caller owns.
     */
    public static GenericItem getItemForType(String itemType) throws Exception{
        // workaround for item types like this "wallet.onlineservices.Email.1q2w3e"
        if(itemType.startsWith(ITEM_TYPE_EMAIL))        itemType = ITEM_TYPE_EMAIL;
        else if(itemType.startsWith(ITEM_TYPE_BANK_ACCT))    itemType = ITEM_TYPE_BANK_ACCT;
        else if(itemType.startsWith(ITEM_TYPE_ACTIVE_FOLDER)) itemType = ITEM_TYPE_FOLDER;
        
        LogUtils.logMsg("get item for type:"+itemType);
        // containsKey followed by get is enough because no value in the map is null, so get never
        // returns null here.
        if(mItemsMapping.containsKey(itemType)){
            return mItemsMapping.get(itemType).getEnumValue();
        }else{
            // This method throws a plain Exception, while getEnumValueForItemType throws
            // AppInternalError for the same input, so callers have to catch them differently.
            throw new Exception("unknown item type ("+(TextUtils.isEmpty(itemType) ? "NULL" : itemType)+")");
        }
    }
    /**
     * Uses the same prefix fold as getItemForType, and the two must be changed together. It
     * returns the shared constant rather than a new item, so nothing is built.
     */
    public static CategoryEnum getEnumValueForItemType(String itemType) throws AppInternalError{
        // workaround for item types like this "wallet.onlineservices.Email.1q2w3e"
        if(itemType.startsWith(ITEM_TYPE_EMAIL))                itemType = ITEM_TYPE_EMAIL;
        else if(itemType.startsWith(ITEM_TYPE_BANK_ACCT))       itemType = ITEM_TYPE_BANK_ACCT;
        else if(itemType.startsWith(ITEM_TYPE_ACTIVE_FOLDER))   itemType = ITEM_TYPE_FOLDER;
        
        LogUtils.logMsg("get item for type:"+itemType);
        if(mItemsMapping.containsKey(itemType)){
            return mItemsMapping.get(itemType);
        }else{
            throw new AppInternalError("Unsupported item type ("+(TextUtils.isEmpty(itemType) ? "NULL" : itemType)+")");
        }
    }
    
    /**
     * Builds a new list on each call in declaration order, skipping 14 of the constants; 17
     * remain, from AIRPORT first to WEB_FORM last. A newly added constant is included unless it is
     * added to the exclusion test.
     */
    public static List<CategoryEnum> getValues(){
        List<CategoryEnum> list = new ArrayList<CategoryEnum>();
        for (CategoryEnum actionCategory : values()) {
            // Exclude some item types
            if(actionCategory == FOLDER
            || actionCategory == TOMBSTONE
            || actionCategory == AMAZON
            || actionCategory == ITUNES
            || actionCategory == FTP_ACCT
            || actionCategory == GENERIC_ACCT
            || actionCategory == MOBILE_ME
            || actionCategory == INSTANT_MSG
            || actionCategory == INTERNET_PROVIDER
            || actionCategory == GENERIC_ITEM_B5
            || actionCategory == API_CREDENTIAL
            || actionCategory == MEDICAL_RECORD
            || actionCategory == SSH_KEY
            || actionCategory == CRYPTO_WALLET
            ){
                //Excluded item types
            }else{
                list.add(actionCategory);                
            }
        }
        return list;
    }

    @Override
    public GenericItem getEnumValue() {
        // Each call creates a new object, so changes made to one returned item never reach another
        // caller. Every constant has a case of its own.
        switch (this) {
            case AIRPORT:
                return new Airport();
            case API_CREDENTIAL:
                return new ApiCredential();
            case FOLDER:
                return new Folder();
            case AMAZON:
                return new AmazonS3();
            case CRYPTO_WALLET:
                return new CryptoWallet();
            case DATABASE:
                return new DatabaseRecord();
            case EMAIL_ACCT:
                return new EmailAccount();
            case FTP_ACCT:
                return new FtpAccount();
            case GENERIC_ACCT:
                return new GenericAccount();
            case INSTANT_MSG:
                return new InstantMessenger();
            case INTERNET_PROVIDER:
                return new InternetProvider();
            case MEDICAL_RECORD:
                return new MedicalRecord();
            case MOBILE_ME:
                return new MobileMe();
            case PASSPORT:
                return new Passport();
            case REWARDS:
                return new Rewards();
            case LICENSE:
                return new License();
            case MEMBERSHIP:
                return new Membership();
            case SECURE_NOTE:
                return new SecureNoteRecord();
            case ITUNES:
                return new Itunes();
            case DRIVER_LICENSE:
                return new DriverLicense();
            case SIN_US:
                return new SinUS();
            case SSH_KEY:
                return new SshKey();

            case BANK_ACCT:
                return new BankAccount();
            case UNIX_SERVER:
                return new UnixServer();
            case PASSWORD:
                return new Password();
            case HUNTING_LICENSE:
                return new HuntingLicense();
            case IDENTITY:
                return new IdentityRecord();
            case CREDIT_CARD:
                return new CreditCard();
            case WEB_FORM:
                return new WebForm();

            // The default also gives a plain GenericItem for any constant added later without a
            // case of its own.
            case GENERIC_ITEM_B5:
            case TOMBSTONE:
            default:
                return new GenericItem();
        }
    }

    @Override
    public int getCaptionResId() {
        // Builds a new item on every call just to read its name resource id.
        return getEnumValue().getItemNameResId();
    }

    @Override
    public int getIconResId() {
        // Builds a new item on every call and returns its icon resource id.
        GenericItem genericItem = getEnumValue();
        genericItem.getItemNameResId();
        return genericItem.getIconResId();
    }

    @Override
    public String getLocalizedString() {
        return mLocalizedString;
    }

    @Override
    public void setLocalizedString(String localizedString) {
        // Sets the value on the shared constant, replacing whatever another caller stored before.
        mLocalizedString = localizedString;
    }

    /**
     * Ids with no case return null, among them folder (-1), iTunes (8), and Amazon through generic
     * account (16 to 21).
     */
    public static String getCategoryUuidForItemTypeId(int itemTypeId) {
        // Stays null for any id without a case, and that leads to a null return below.
        Enumerations.TemplateTypesEnum templateType = null;
        switch (itemTypeId) {
            case ITEM_TYPE_ID_WEBFORM:
                templateType = Enumerations.TemplateTypesEnum.LOGIN;
                break;
            case ITEM_TYPE_ID_LICENSE:
                templateType = Enumerations.TemplateTypesEnum.SW_LICENSE;
                break;
            case ITEM_TYPE_ID_UNIX_SERVER:
                templateType = Enumerations.TemplateTypesEnum.SERVER;
                break;
            case ITEM_TYPE_ID_PASSPORT:
                templateType = Enumerations.TemplateTypesEnum.PASSPORT;
                break;
            case ITEM_TYPE_ID_SSN_US:
                templateType = Enumerations.TemplateTypesEnum.SSN_US;
                break;
            case ITEM_TYPE_ID_IDENTITY:
                templateType = Enumerations.TemplateTypesEnum.IDENTITY;
                break;
            case ITEM_TYPE_ID_SECURE_NOTE:
                templateType = Enumerations.TemplateTypesEnum.SECURE_NOTE;
                break;
            case ITEM_TYPE_ID_CCARD:
                templateType = Enumerations.TemplateTypesEnum.CCARD;
                break;
            case ITEM_TYPE_ID_DRIVERS_LICENSE:
                templateType = Enumerations.TemplateTypesEnum.DRIVERS_LICENSE;
                break;
            case ITEM_TYPE_ID_DATABASE:
                templateType = Enumerations.TemplateTypesEnum.DATABASE;
                break;
            case ITEM_TYPE_ID_HUNTING_LICENSE:
                templateType = Enumerations.TemplateTypesEnum.OUTDOOR_LICENSE;
                break;
            case ITEM_TYPE_ID_MEMBERSHIP:
                templateType = Enumerations.TemplateTypesEnum.MEMBERSHIP;
                break;
            case ITEM_TYPE_ID_REWARDS:
                templateType = Enumerations.TemplateTypesEnum.REWARDS;
                break;
            case ITEM_TYPE_ID_ROUTER:
                templateType = Enumerations.TemplateTypesEnum.ROUTER;
                break;
            case ITEM_TYPE_ID_PASSWORD:
                templateType = Enumerations.TemplateTypesEnum.PASSWORD;
                break;
            case ITEM_TYPE_ID_EMAIL:
                templateType = Enumerations.TemplateTypesEnum.EMAIL;
                break;
            case ITEM_TYPE_ID_BANK_ACCT:
                templateType = Enumerations.TemplateTypesEnum.BANK_ACCT;
                break;
            case ITEM_TYPE_ID_API_CREDENTIAL:
                templateType = Enumerations.TemplateTypesEnum.API_CREDENTIAL;
                break;
            case ITEM_TYPE_ID_MEDICAL_RECORD:
                templateType = Enumerations.TemplateTypesEnum.MEDICAL_RECORD;
                break;
            case ITEM_TYPE_ID_SSH_KEY:
                templateType = Enumerations.TemplateTypesEnum.SSH_KEY;
                break;
            case ITEM_TYPE_ID_CRYPTO_WALLET:
                templateType = Enumerations.TemplateTypesEnum.CRYPTO_WALLET;
                break;
            // The tombstone id (-999) does have a template, unlike folder (-1).
            case CategoryEnum.ITEM_TYPE_ID_TOMBSTONE:
                templateType = Enumerations.TemplateTypesEnum.TOMBSTONE;
                break;
            default:
        }
        return templateType != null ? templateType.getUuid() : null;
    }
    /**
     * Checks the UUID against each template in turn and returns the first match, or null when none
     * matches. A null categoryUuid throws NullPointerException at the first equals. This chain
     * covers the same templates the switch above produces. Note the renamings: LOGIN gives the web
     * form string, SERVER gives the Unix server string, and OUTDOOR_LICENSE gives the hunting
     * licence string. Example: the ROUTER UUID returns "wallet.computer.Router".
     */
    public static String getItemTypeNameForCategoryUuid(String categoryUuid) {
        String itemType = null;
        if(categoryUuid.equals(Enumerations.TemplateTypesEnum.LOGIN.getUuid())) {
            itemType = ITEM_TYPE_WEBFORM;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.CCARD.getUuid())) {
            itemType = ITEM_TYPE_CCARD;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.SECURE_NOTE.getUuid())) {
            itemType = ITEM_TYPE_SECURE_NOTE;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.IDENTITY.getUuid())) {
            itemType = ITEM_TYPE_IDENTITY;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.PASSWORD.getUuid())) {
            itemType = ITEM_TYPE_PASSWORD;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.TOMBSTONE.getUuid())) {
            itemType = ITEM_TYPE_TOMBSTONE;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.SW_LICENSE.getUuid())) {
            itemType = ITEM_TYPE_LICENSE;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.BANK_ACCT.getUuid())) {
            itemType = ITEM_TYPE_BANK_ACCT;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.DATABASE.getUuid())) {
            itemType = ITEM_TYPE_DATABASE;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.DRIVERS_LICENSE.getUuid())) {
            itemType = ITEM_TYPE_DRIVERS_LICENSE;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.OUTDOOR_LICENSE.getUuid())) {
            itemType = ITEM_TYPE_HUNTING_LICENSE;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.MEMBERSHIP.getUuid())) {
            itemType = ITEM_TYPE_MEMBERSHIP;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.PASSPORT.getUuid())) {
            itemType = ITEM_TYPE_PASSPORT;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.REWARDS.getUuid())) {
            itemType = ITEM_TYPE_REWARDS;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.SSN_US.getUuid())) {
            itemType = ITEM_TYPE_SSN_US;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.ROUTER.getUuid())) {
            itemType = ITEM_TYPE_ROUTER;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.SERVER.getUuid())) {
            itemType = ITEM_TYPE_UNIX_SERVER;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.EMAIL.getUuid())) {
            itemType = ITEM_TYPE_EMAIL;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.API_CREDENTIAL.getUuid())) {
            itemType = ITEM_TYPE_API_CREDENTIAL;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.MEDICAL_RECORD.getUuid())) {
            itemType = ITEM_TYPE_MEDICAL_RECORD;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.SSH_KEY.getUuid())) {
            itemType = ITEM_TYPE_SSH_KEY;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.CRYPTO_WALLET.getUuid())) {
            itemType = ITEM_TYPE_CRYPTO_WALLET;
        }
        return itemType;
    }

    /**
     * Same chain as getItemTypeNameForCategoryUuid, but it throws AppInternalError instead of
     * returning a default. Every branch either assigns or throws, so the initial 0 is never
     * returned. For an id that has a case in getCategoryUuidForItemTypeId, the two methods give
     * back the id itself, as long as the template UUIDs are distinct. Example: 22 gives the
     * PASSWORD UUID, and that UUID gives 22.
     */
    public static int getItemTypeIdForCategoryUuid(String categoryUuid) throws AppInternalError{
        int itemTypeId = 0;
        if(categoryUuid.equals(Enumerations.TemplateTypesEnum.LOGIN.getUuid())) {
            itemTypeId = ITEM_TYPE_ID_WEBFORM;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.CCARD.getUuid())) {
            itemTypeId = ITEM_TYPE_ID_CCARD;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.SECURE_NOTE.getUuid())) {
            itemTypeId = ITEM_TYPE_ID_SECURE_NOTE;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.IDENTITY.getUuid())) {
            itemTypeId = ITEM_TYPE_ID_IDENTITY;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.PASSWORD.getUuid())) {
            itemTypeId = ITEM_TYPE_ID_PASSWORD;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.TOMBSTONE.getUuid())) {
            itemTypeId = ITEM_TYPE_ID_TOMBSTONE;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.SW_LICENSE.getUuid())) {
            itemTypeId = ITEM_TYPE_ID_LICENSE;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.BANK_ACCT.getUuid())) {
            itemTypeId = ITEM_TYPE_ID_BANK_ACCT;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.DATABASE.getUuid())) {
            itemTypeId = ITEM_TYPE_ID_DATABASE;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.DRIVERS_LICENSE.getUuid())) {
            itemTypeId = ITEM_TYPE_ID_DRIVERS_LICENSE;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.OUTDOOR_LICENSE.getUuid())) {
            itemTypeId = ITEM_TYPE_ID_HUNTING_LICENSE;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.MEMBERSHIP.getUuid())) {
            itemTypeId = ITEM_TYPE_ID_MEMBERSHIP;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.PASSPORT.getUuid())) {
            itemTypeId = ITEM_TYPE_ID_PASSPORT;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.REWARDS.getUuid())) {
            itemTypeId = ITEM_TYPE_ID_REWARDS;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.SSN_US.getUuid())) {
            itemTypeId = ITEM_TYPE_ID_SSN_US;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.ROUTER.getUuid())) {
            itemTypeId = ITEM_TYPE_ID_ROUTER;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.SERVER.getUuid())) {
            itemTypeId = ITEM_TYPE_ID_UNIX_SERVER;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.EMAIL.getUuid())) {
            itemTypeId = ITEM_TYPE_ID_EMAIL;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.API_CREDENTIAL.getUuid())) {
            itemTypeId = ITEM_TYPE_ID_API_CREDENTIAL;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.MEDICAL_RECORD.getUuid())) {
            itemTypeId = ITEM_TYPE_ID_MEDICAL_RECORD;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.SSH_KEY.getUuid())) {
            itemTypeId = ITEM_TYPE_ID_SSH_KEY;
        } else if(categoryUuid.equals(Enumerations.TemplateTypesEnum.CRYPTO_WALLET.getUuid())) {
            itemTypeId = ITEM_TYPE_ID_CRYPTO_WALLET;
        } else {
            throw new AppInternalError("Unsupported item type: "+categoryUuid);
        }
        return itemTypeId;
    }

    /**
     * Bank and email names match by prefix, like the lookup fold, so suffixed variants get the
     * right icon. A null categoryType passes the first three equals tests and then throws
     * NullPointerException at the bank startsWith. API credential, medical record, tombstone and
     * saved-search folder names have no branch and get generic_template.
     */
    public static int getIconResIdForCategoryType(String categoryType){
        if( ITEM_TYPE_WEBFORM.equals( categoryType)){
            return R.drawable.type_login;
        }else if( ITEM_TYPE_AMAZON.equals( categoryType)){
            return R.drawable.type_login;
        }else if( ITEM_TYPE_ROUTER.equals( categoryType)){
            return R.drawable.type_airport;
        }else if( categoryType.startsWith(ITEM_TYPE_BANK_ACCT)){
            return R.drawable.type_bank;
        }else if( ITEM_TYPE_CCARD.equals( categoryType)){
            return R.drawable.type_credit_card;
        }else if( ITEM_TYPE_DATABASE.equals( categoryType)){
            return R.drawable.type_database;
        }else if( ITEM_TYPE_DRIVERS_LICENSE.equals( categoryType)){
            return R.drawable.type_driver_license;
        }else if( ITEM_TYPE_FOLDER.equals( categoryType)){
            return R.drawable.folder_full;
        }else if( categoryType.startsWith(ITEM_TYPE_EMAIL)){
            return R.drawable.type_email;
        }else if( ITEM_TYPE_FTP.equals( categoryType)){
            return R.drawable.type_login;
        }else if( ITEM_TYPE_GENERIC_ACCT.equals( categoryType)){
            return R.drawable.type_login;
        }else if( ITEM_TYPE_HUNTING_LICENSE.equals( categoryType)){
            return R.drawable.type_hunting_license;
        }else if( ITEM_TYPE_IDENTITY.equals( categoryType)){
            return R.drawable.type_identity;
        }else if( ITEM_TYPE_INSTANT_MGR.equals( categoryType)){
            return R.drawable.type_login;
        }else if( ITEM_TYPE_ISP.equals( categoryType)){
            return R.drawable.type_login;
        }else if( ITEM_TYPE_ITUNES.equals( categoryType)){
            return R.drawable.type_login;
        }else if( ITEM_TYPE_LICENSE.equals( categoryType)){
            return R.drawable.type_software;
        }else if( ITEM_TYPE_MEMBERSHIP.equals( categoryType)){
            return R.drawable.type_membership;
        }else if( ITEM_TYPE_DOTMAC.equals( categoryType)){
            return R.drawable.type_login;
        }else if( ITEM_TYPE_PASSPORT.equals( categoryType)){
            return R.drawable.type_passport;
        }else if( ITEM_TYPE_PASSWORD.equals( categoryType)){
            return R.drawable.type_password;
        }else if( ITEM_TYPE_REWARDS.equals( categoryType)){
            return R.drawable.type_rewards;
        }else if( ITEM_TYPE_SECURE_NOTE.equals( categoryType)){
            return R.drawable.type_note;
        }else if( ITEM_TYPE_SSN_US.equals( categoryType)){
            return R.drawable.type_ssn;
        }else if( ITEM_TYPE_UNIX_SERVER.equals( categoryType)){
            return R.drawable.type_unix_server;
        }else if( ITEM_TYPE_SSH_KEY.equals( categoryType)){
            return R.drawable.type_ssh_key;
        }else if( ITEM_TYPE_CRYPTO_WALLET.equals( categoryType)){
            return R.drawable.type_crypto_wallet;
        }
        
        return R.drawable.generic_template;
    }

    /**
     * Uses the same bank and email prefix matching and the same null failure as the icon method.
     * Unlike the icon method, it has branches for API credential and medical record. Tombstone and
     * saved-search folder names fall through to R.plurals.Unknown.
     */
    public static int getNameResIdForCategoryType(String categoryType){
        if (ITEM_TYPE_WEBFORM.equals(categoryType)) {
            return R.plurals.WebForm;
        } else if (ITEM_TYPE_AMAZON.equals(categoryType)) {
            return R.plurals.AmazonS3;
        } else if (ITEM_TYPE_ROUTER.equals(categoryType)) {
            return R.plurals.Router;
        } else if (categoryType.startsWith(ITEM_TYPE_BANK_ACCT)) {
            return R.plurals.BankAccount;
        } else if (ITEM_TYPE_CCARD.equals(categoryType)) {
            return R.plurals.CreditCard;
        } else if (ITEM_TYPE_DATABASE.equals(categoryType)) {
            return R.plurals.Database;
        } else if (ITEM_TYPE_DRIVERS_LICENSE.equals(categoryType)) {
            return R.plurals.DriversLicense;
        } else if (ITEM_TYPE_FOLDER.equals(categoryType)) {
            return R.plurals.Folder;
        } else if (categoryType.startsWith(ITEM_TYPE_EMAIL)) {
            return R.plurals.Email;
        } else if (ITEM_TYPE_FTP.equals(categoryType)) {
            return R.plurals.FTP;
        } else if (ITEM_TYPE_GENERIC_ACCT.equals(categoryType)) {
            return R.plurals.GenericAccount;
        } else if (ITEM_TYPE_HUNTING_LICENSE.equals(categoryType)) {
            return R.plurals.HuntingLicense;
        } else if (ITEM_TYPE_IDENTITY.equals(categoryType)) {
            return R.plurals.Identity;
        } else if (ITEM_TYPE_INSTANT_MGR.equals(categoryType)) {
            return R.plurals.InstantMessenger;
        } else if (ITEM_TYPE_ISP.equals(categoryType)) {
            return R.plurals.ISP;
        } else if (ITEM_TYPE_ITUNES.equals(categoryType)) {
            return R.plurals.ITunes;
        } else if (ITEM_TYPE_LICENSE.equals(categoryType)) {
            return R.plurals.License;
        } else if (ITEM_TYPE_MEMBERSHIP.equals(categoryType)) {
            return R.plurals.Membership;
        } else if (ITEM_TYPE_DOTMAC.equals(categoryType)) {
            return R.plurals.DotMac;
        } else if (ITEM_TYPE_PASSPORT.equals(categoryType)) {
            return R.plurals.Passport;
        } else if (ITEM_TYPE_PASSWORD.equals(categoryType)) {
            return R.plurals.Password;
        } else if (ITEM_TYPE_REWARDS.equals(categoryType)) {
            return R.plurals.RewardProgram;
        } else if (ITEM_TYPE_SECURE_NOTE.equals(categoryType)) {
            return R.plurals.SecureNote;
        } else if (ITEM_TYPE_SSN_US.equals(categoryType)) {
            return R.plurals.SsnUS;
        } else if (ITEM_TYPE_UNIX_SERVER.equals(categoryType)) {
            return R.plurals.UnixServer;
        } else if (ITEM_TYPE_API_CREDENTIAL.equals(categoryType)) {
            return R.plurals.ApiCredential;
        } else if (ITEM_TYPE_MEDICAL_RECORD.equals(categoryType)) {
            return R.plurals.MedicalRecord;
        } else if (ITEM_TYPE_SSH_KEY.equals(categoryType)) {
            return R.plurals.SshKey;
        } else if (ITEM_TYPE_CRYPTO_WALLET.equals(categoryType)) {
            return R.plurals.CryptoWallet;
        } else {
            return R.plurals.Unknown;
        }
    }

    @Override
    public int getSortRanking() {
        // Builds a new item, maps its mTypeId to a category UUID, and asks Utils to rank that
        // UUID. For an id without a case in getCategoryUuidForItemTypeId, the UUID passed on is
        // null.
        return Utils.getSortRankingByCategoryUuid(getCategoryUuidForItemTypeId(getEnumValue().mTypeId));
    }

    @Override
    public Bitmap getIconBitmap() {
        // Returns null for every constant; the icon is given only by getIconResId.
        return null;
    }

    @Override
    public boolean usePluralsForCaptionId() {
        // Returns true for every constant, in line with getNameResIdForCategoryType, which returns
        // R.plurals ids.
        return true;
    }
}
