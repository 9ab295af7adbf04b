/*
 * Maps template field names to Android string resource ids for display labels, and a few field
 * names to array resource ids for choice lists. Both maps are static, are filled only by the two
 * static initializer blocks when the class loads, and are read afterwards by the two lookup
 * methods. Label lookup matches the name exactly, while array lookup ignores case. Both lookups
 * log a message and return -999 when nothing matches, so callers must check for that value before
 * using the id as a resource.
 */
package com.landeria.onepassword.b5.dataobj.templates;

import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.support.LogUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class FieldNameToLabelMapping {

    /**
     * Keys are exact, case-sensitive field names and values are string resource ids. A repeated
     * put with the same key replaces the earlier value, so the last put for a key in the
     * initializer decides its label.
     */
    private static Map<String, Integer> mNameToLabelMappings = new HashMap<>();
    /**
     * Keys are field names whose values come from a fixed set of choices, and values are array
     * resource ids. No two keys are equal once lowercased, which getArrayResId relies on.
     */
    private static Map<String, Integer> mNameToSelectorMappings = new HashMap<>();

    static {
        mNameToLabelMappings.put("cardholder", R.string.lbl_CardHolderName);
        mNameToLabelMappings.put("type", R.string.lbl_Type);
        mNameToLabelMappings.put("ccnum", R.string.lbl_Number);
        mNameToLabelMappings.put("cvv", R.string.lbl_VerificationNumber);
        mNameToLabelMappings.put("expiry", R.string.lbl_ExpiryDate);
        // Exact matching means this camel-case key and "valid_from" are separate entries, though
        // both lead to the same label.
        mNameToLabelMappings.put("validFrom", R.string.lbl_ValidFrom);
        mNameToLabelMappings.put("bank", R.string.lbl_IssuingBank);
        mNameToLabelMappings.put("phoneLocal", R.string.lbl_Phone_local);
        // Kept apart from "phone_tollfree" for the same reason: spelling and case must match
        // exactly.
        mNameToLabelMappings.put("phoneTollFree", R.string.lbl_Phone_toll_free);
        mNameToLabelMappings.put("phoneIntl", R.string.lbl_Phone_international);
        mNameToLabelMappings.put("pin", R.string.lbl_Pin);
        mNameToLabelMappings.put("creditLimit", R.string.lbl_CreditLimit);
        mNameToLabelMappings.put("cashLimit", R.string.lbl_CashWithdrawalLimit);
        mNameToLabelMappings.put("interest", R.string.lbl_InterestRate);
        mNameToLabelMappings.put("issuenumber", R.string.lbl_IssueNumber);
        mNameToLabelMappings.put("firstname", R.string.lbl_FirstName);
        mNameToLabelMappings.put("initial", R.string.lbl_Initial);
        mNameToLabelMappings.put("lastname", R.string.lbl_LastName);
        // "sex" also has an entry in the selector map, so such a field gets both a label and a
        // list of choices.
        mNameToLabelMappings.put("sex", R.string.lbl_Sex);
        mNameToLabelMappings.put("birthdate", R.string.lbl_BirthDate);
        mNameToLabelMappings.put("occupation", R.string.lbl_Occupation);
        mNameToLabelMappings.put("company", R.string.lbl_Company);
        mNameToLabelMappings.put("department", R.string.lbl_Department);
        mNameToLabelMappings.put("jobtitle", R.string.lbl_JobTitle);
        mNameToLabelMappings.put("address", R.string.lbl_Address);
        mNameToLabelMappings.put("street", R.string.lbl_Street);
        mNameToLabelMappings.put("city", R.string.lbl_CityTownSuburb);
        mNameToLabelMappings.put("zip", R.string.lbl_PostalZip);
        // "state" is put again in later groups with the same id, so the final entry is still this
        // label.
        mNameToLabelMappings.put("state", R.string.lbl_State);
        // "defphone" shares the local phone label with "phoneLocal".
        mNameToLabelMappings.put("defphone", R.string.lbl_Phone_local);
        mNameToLabelMappings.put("homephone", R.string.lbl_PhoneHome);
        mNameToLabelMappings.put("cellphone", R.string.lbl_PhoneCell);
        mNameToLabelMappings.put("busphone", R.string.lbl_PhoneBusiness);
        mNameToLabelMappings.put("username", R.string.lbl_UserName);
        mNameToLabelMappings.put("reminderq", R.string.lbl_ReminderQuestion);
        mNameToLabelMappings.put("remindera", R.string.lbl_ReminderAnswer);
        mNameToLabelMappings.put("email", R.string.lbl_Email);
        mNameToLabelMappings.put("website", R.string.lbl_Website);
        mNameToLabelMappings.put("aim", R.string.lbl_Aol);
        mNameToLabelMappings.put("icq", R.string.lbl_ICQ);
        mNameToLabelMappings.put("skype", R.string.lbl_Skype);
        mNameToLabelMappings.put("yahoo", R.string.lbl_Yahoo);
        mNameToLabelMappings.put("msn", R.string.lbl_Msn);
        mNameToLabelMappings.put("forumsig", R.string.lbl_ForumSignature);
        // Software License
        mNameToLabelMappings.put("product_version", R.string.lbl_Prod_ver);
        mNameToLabelMappings.put("reg_code", R.string.lbl_LicenseKey);
        mNameToLabelMappings.put("reg_name", R.string.lbl_LicensedTo);
        mNameToLabelMappings.put("reg_email", R.string.lbl_RegisteredEmaiil);
        // Same key and value as the earlier "company" put, so the map is unchanged.
        mNameToLabelMappings.put("company", R.string.lbl_Company);
        mNameToLabelMappings.put("download_link", R.string.lbl_DownloadPage);
        mNameToLabelMappings.put("publisher_name", R.string.lbl_Publisher);
        mNameToLabelMappings.put("publisher_website", R.string.lbl_Website);
        mNameToLabelMappings.put("retail_price", R.string.lbl_RetailPrice);
        mNameToLabelMappings.put("support_email", R.string.lbl_SupportEmail);
        mNameToLabelMappings.put("order_date", R.string.lbl_PurchaseDate);
        mNameToLabelMappings.put("order_number", R.string.lbl_OrderNumber);
        mNameToLabelMappings.put("order_total", R.string.lbl_OrderTotal);
        //Bank Account
        mNameToLabelMappings.put("bankName", R.string.lbl_BankName);
        mNameToLabelMappings.put("owner", R.string.lbl_AccountName);
        // Also has a selector array, so the account type is chosen from a list rather than typed.
        mNameToLabelMappings.put("accountType", R.string.lbl_Account_type);
        mNameToLabelMappings.put("routingNo", R.string.lbl_RoutingNumber);
        mNameToLabelMappings.put("accountNo", R.string.lbl_AccountNumber);
        mNameToLabelMappings.put("swift", R.string.lbl_SwiftCode);
        mNameToLabelMappings.put("iban", R.string.lbl_IbanNumber);
        mNameToLabelMappings.put("telephonePin", R.string.lbl_Pin);
        mNameToLabelMappings.put("branchPhone", R.string.lbl_Phone);
        mNameToLabelMappings.put("branchAddress", R.string.lbl_Address);
        //Database
        mNameToLabelMappings.put("database_type", R.string.lbl_DatabaseType);
        // Shares the server label with "pop_server" and "smtp_server"; the labels do not tell
        // these apart.
        mNameToLabelMappings.put("hostname", R.string.lbl_Server);
        mNameToLabelMappings.put("port", R.string.lbl_Port);
        mNameToLabelMappings.put("database", R.string.lbl_Database);
        mNameToLabelMappings.put("password", R.string.lbl_Pwd);
        mNameToLabelMappings.put("sid", R.string.lbl_Sid);
        mNameToLabelMappings.put("alias", R.string.lbl_Alias);
        mNameToLabelMappings.put("options", R.string.lbl_Connection_options);
        //DriverLicense
        mNameToLabelMappings.put("fullname", R.string.lbl_FullName);
        mNameToLabelMappings.put("address", R.string.lbl_Address);
        mNameToLabelMappings.put("birthdate", R.string.lbl_BirthDate);
        mNameToLabelMappings.put("sex", R.string.lbl_Sex);
        mNameToLabelMappings.put("height", R.string.lbl_Height);
        mNameToLabelMappings.put("number", R.string.lbl_Number);
        mNameToLabelMappings.put("class", R.string.lbl_LicenseClass);
        mNameToLabelMappings.put("conditions", R.string.lbl_Conditions);
        mNameToLabelMappings.put("state", R.string.lbl_State);
        mNameToLabelMappings.put("country", R.string.lbl_Country);
        mNameToLabelMappings.put("expiry_date", R.string.lbl_ExpiryDate);
        //Passport
        mNameToLabelMappings.put("name", R.string.lbl_FullName);
        mNameToLabelMappings.put("valid_from", R.string.lbl_ValidFrom);
        mNameToLabelMappings.put("expires", R.string.lbl_ExpiryDate);
        mNameToLabelMappings.put("game", R.string.lbl_ApprovedWildLife);
        mNameToLabelMappings.put("quota", R.string.lbl_MaximumQuota);
        mNameToLabelMappings.put("state", R.string.lbl_State);
        mNameToLabelMappings.put("org_name", R.string.lbl_Company);
        // A later put for "phone" with the local phone label replaces this one, so
        // getLabelResId("phone") returns the local phone label, not this one.
        mNameToLabelMappings.put("phone", R.string.lbl_Phone);
        mNameToLabelMappings.put("member_name", R.string.lbl_MemberName);
        mNameToLabelMappings.put("member_since", R.string.lbl_MembershipSince);
        mNameToLabelMappings.put("expiry_date", R.string.lbl_ExpiryDate);
        mNameToLabelMappings.put("membership_no", R.string.lbl_MembershipNo);

        mNameToLabelMappings.put("issuing_country", R.string.lbl_IssuingCountry);
        mNameToLabelMappings.put("nationality", R.string.lbl_Nationality);
        mNameToLabelMappings.put("issuing_authority", R.string.lbl_IssuingAuthority);
        mNameToLabelMappings.put("birthplace", R.string.lbl_BirthPlace);
        mNameToLabelMappings.put("issue_date", R.string.lbl_IssuedDate);
        mNameToLabelMappings.put("company_name", R.string.lbl_Company);
        mNameToLabelMappings.put("member_name", R.string.lbl_MemberName);
        mNameToLabelMappings.put("membership_no", R.string.lbl_MembershipNo);
        mNameToLabelMappings.put("additional_no", R.string.lbl_MembershipNoAdditional);
        mNameToLabelMappings.put("member_since", R.string.lbl_MembershipSince);
        mNameToLabelMappings.put("customer_service_phone", R.string.lbl_PhoneCustService);
        mNameToLabelMappings.put("reservations_phone", R.string.lbl_PhoneReservations);
        // Uses the same label as "url".
        mNameToLabelMappings.put("server", R.string.lbl_ServerIpAddress);
        mNameToLabelMappings.put("airport_id", R.string.lbl_AirPort_Id);
        //Wireless Router
        mNameToLabelMappings.put("network_name", R.string.lbl_Network_Name);
        mNameToLabelMappings.put("wireless_security", R.string.lbl_Wireless_Security);
        mNameToLabelMappings.put("wireless_password", R.string.lbl_Wireless_network_pwd);
        mNameToLabelMappings.put("disk_password", R.string.lbl_Attached_Storage_pwd);
        //Server
        mNameToLabelMappings.put("url", R.string.lbl_ServerIpAddress);
        mNameToLabelMappings.put("admin_console_url", R.string.lbl_AdmConsoleUrl);
        mNameToLabelMappings.put("admin_console_username", R.string.lbl_AdmConsoleUsername);
        mNameToLabelMappings.put("admin_console_password", R.string.lbl_AdminConsolePwd);
        mNameToLabelMappings.put("support_contact_url", R.string.lbl_SupportUrl);
        mNameToLabelMappings.put("support_contact_phone", R.string.lbl_SupportPhone);
        // Email Account
        mNameToLabelMappings.put("pop_type", R.string.lbl_Type);
        mNameToLabelMappings.put("pop_username", R.string.lbl_UserName);
        mNameToLabelMappings.put("pop_server", R.string.lbl_Server);
        mNameToLabelMappings.put("pop_port", R.string.lbl_Port);
        mNameToLabelMappings.put("pop_password", R.string.lbl_Pwd);
        // Labeled as an SSL yes/no question, matching its yes/no selector array.
        mNameToLabelMappings.put("pop_security", R.string.lbl_UsesSSL);
        mNameToLabelMappings.put("pop_authentication", R.string.lbl_AuthenticationMethod);
        mNameToLabelMappings.put("smtp_server", R.string.lbl_Server);
        mNameToLabelMappings.put("smtp_port", R.string.lbl_Port);
        mNameToLabelMappings.put("smtp_username", R.string.lbl_UserName);
        mNameToLabelMappings.put("smtp_security", R.string.lbl_UsesSSL);
        mNameToLabelMappings.put("smtp_password", R.string.lbl_Pwd);
        mNameToLabelMappings.put("smtp_authentication", R.string.lbl_AuthenticationMethod);

        mNameToLabelMappings.put("provider", R.string.lbl_Provider);
        mNameToLabelMappings.put("provider_website", R.string.lbl_Provider_Website);
        // Overwrites the earlier "phone" entry, so this value is the one that lookups return.
        mNameToLabelMappings.put("phone", R.string.lbl_Phone_local);
        mNameToLabelMappings.put("phone_tollfree", R.string.lbl_Phone_toll_free);
    }

    static {
        //Array selectors
        mNameToSelectorMappings.put("accountType", R.array.bankTypesArr);
        // These keys have no uppercase letters except "accountType", whose lowercase form
        // "accounttype" is still unique among the keys.
        mNameToSelectorMappings.put("database_type", R.array.dbTypesArr);
        mNameToSelectorMappings.put("sex", R.array.sexArr);
        mNameToSelectorMappings.put("wireless_security", R.array.wirelessSecurityArr);
        mNameToSelectorMappings.put("pop_type", R.array.popTypeArr);
        mNameToSelectorMappings.put("smtp_authentication", R.array.authMthdArr);
        mNameToSelectorMappings.put("smtp_security", R.array.yesNoArr);
        // "cctype" has a selector but no label entry, so getLabelResId("cctype") returns -999
        // while getArrayResId("cctype") finds the array.
        mNameToSelectorMappings.put("cctype", R.array.CCardTypesArr);
        mNameToSelectorMappings.put("pop_authentication", R.array.authMthdArr);
        mNameToSelectorMappings.put("pop_security", R.array.yesNoArr);
    }

    /**
     * Returns the string resource id for an exact field name, or -999 after logging when the name
     * is unknown.
     */
    public static int getLabelResId(final String name) {

        // Checking the key first matters because get returns null for a missing key, and unboxing
        // that null to int would throw a NullPointerException. A null name reaches the log as
        // "null".
        if (mNameToLabelMappings.containsKey(name)) {
            return mNameToLabelMappings.get(name);
        }

        LogUtils.logFrameworkMsg(">>>Cannot get label for property \"" + name + "\"");
        // -999 is the not-found value that callers must test for before passing the id to resource
        // methods.
        return -999;
    }

    /**
     * Finds the array resource id for a field name regardless of case, e.g. "POP_Type" or
     * "pop_type" both return the popTypeArr id; unknown, null or empty names give -999.
     */
    public static int getArrayResId(final String name) {

        // A null or empty name skips the scan and falls through to the log and -999.
        if (!TextUtils.isEmpty(name)) {
            // Both the argument and each key are lowercased with the same default locale, so the
            // comparison is symmetric.
            String valName = name.toLowerCase(Locale.getDefault());
            Set<String> keys = mNameToSelectorMappings.keySet();
            // Linear scan over the keys instead of a map get, since the keys keep their original
            // case. Because no two keys collide when lowercased, at most one key matches, so the
            // unspecified HashMap iteration order cannot change the result.
            for (String key : keys) {
                if (valName.equals(key.toLowerCase(Locale.getDefault())))
                    return mNameToSelectorMappings.get(key);
            }
        }

        LogUtils.logFrameworkMsg(">>>Cannot get array for property \"" + name + "\"");
        return -999;
    }
}
