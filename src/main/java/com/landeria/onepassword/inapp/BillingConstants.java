package com.landeria.onepassword.inapp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Google Play subscription SKUs of the account plans: monthly and yearly, for individual and for
 * family accounts.
 */
public class BillingConstants {
    public static final String SKU_INDIVIDUAL_MONTHLY = "onepass_individual_monthly";
    public static final String SKU_INDIVIDUAL_YEARLY = "onepass_individual_yearly";
    public static final String SKU_FAMILY_MONTHLY = "onepass_family_monthly";
    public static final String SKU_FAMILY_YEARLY = "onepass_family_yearly";

    private static final String[] INDIVIDUAL_SKUS = {SKU_INDIVIDUAL_MONTHLY, SKU_INDIVIDUAL_YEARLY};
    private static final String[] FAMILY_SKUS = {SKU_FAMILY_MONTHLY, SKU_FAMILY_YEARLY};

    /**
     * The SKUs to query for the account type: its monthly and its yearly plan.
     */
    public static List<String> getSubscriptionSkuList(boolean isIndividual) {
        return new ArrayList<>(Arrays.asList(isIndividual ? INDIVIDUAL_SKUS : FAMILY_SKUS));
    }

    public static String getMonthlySku(boolean isIndividual) {
        return isIndividual ? SKU_INDIVIDUAL_MONTHLY : SKU_FAMILY_MONTHLY;
    }

    public static String getYearlySku(boolean isIndividual) {
        return isIndividual ? SKU_INDIVIDUAL_YEARLY : SKU_FAMILY_YEARLY;
    }

    public static boolean isYearlySku(String sku) {
        return SKU_INDIVIDUAL_YEARLY.equals(sku) || SKU_FAMILY_YEARLY.equals(sku);
    }

    /**
     * True when the SKU is one of the plans of the account type (individual or family).
     */
    public static boolean isSubscriptionSkuValidForAccountType(String sku, boolean isIndividual) {
        return getSubscriptionSkuList(isIndividual).contains(sku);
    }
}
