/*
 * Maps a price kind, standard or discounted, to its amount and currency fields in a pricing
 * object, and validates price and sale payloads. pair reads the kind's two fields into a neutral
 * amount_minor and currency object, with JSON null for absent ones, so the same money checks serve
 * both kinds.
 */
package com.valbelix.inventoryworkspace;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONObject;

public final class PricePolicy {
    private PricePolicy() { }
    public static String amount(String kind){return "discounted".equals(kind)?"discount_amount_minor":"amount_minor";}
    public static String currency(String kind){return "discounted".equals(kind)?"discount_currency":"currency";}
    /**
     * A missing price_kind means standard; any value other than the two kinds is rejected.
     */
    public static String kind(JSONObject input){String kind=input.has("price_kind")?input.optString("price_kind"):"standard";if(!"standard".equals(kind)&&!"discounted".equals(kind))throw new IllegalArgumentException("Choose regular or discounted price.");return kind;}
    /** A price pair is known only when it is valid and both amount and currency exist. */
    public static boolean known(JSONObject pricing,String kind){try{JSONObject pair=pair(pricing,kind);SalesPolicy.validateMoney(pair);return !pair.isNull("amount_minor")&&!pair.isNull("currency");}catch(Exception e){return false;}}
    public static JSONObject pair(JSONObject pricing,String kind){return Json.make("amount_minor",pricing.opt(amount(kind))==null?JSONObject.NULL:pricing.opt(amount(kind)),"currency",pricing.opt(currency(kind))==null?JSONObject.NULL:pricing.opt(currency(kind)));}
    /**
     * Only amount_minor, currency and price_kind are allowed, and amount and currency must both be
     * present as keys, though either may hold JSON null for validateMoney to judge.
     */
    public static void pricePayload(JSONObject data){kind(data);Iterator<String>keys=data.keys();while(keys.hasNext())if(!Arrays.asList("amount_minor","currency","price_kind").contains(keys.next()))throw new IllegalArgumentException("Unexpected price property.");if(!data.has("amount_minor")||!data.has("currency"))throw new IllegalArgumentException("Price and currency are required together.");SalesPolicy.validateMoney(data);}
    public static void salePayload(JSONObject data){kind(data);Iterator<String>keys=data.keys();while(keys.hasNext())if(!Arrays.asList("price_kind","quantity_milli").contains(keys.next()))throw new IllegalArgumentException("A sale selects only price and quantity.");if(data.has("quantity_milli"))SalesPolicy.quantity(data.opt("quantity_milli"));}

    /** Returns the Standard or Discounted pair selected by the caller;
     * a discounted pair must be known. */
    public static JSONObject selected(JSONObject pricing,String kind){
        // A standard pair is returned even with a null amount if validateMoney accepts it; only
        // the discounted kind must be known.
        JSONObject out=pair(pricing,kind);
        if("discounted".equals(kind)&&!known(pricing,kind))
            throw new IllegalArgumentException("Discounted price unavailable. Uncheck Use discounted price or restore that price.");
        SalesPolicy.validateMoney(out);return out;
    }

    /** Enforces that a changed kind has its exact pair and the workspace currency. */
    public static void validate(JSONObject data,String kind,String currency){
        String amountField=amount(kind),currencyField=currency(kind);
        // Nothing is checked when the kind's fields are absent; otherwise, for discounted,
        // discount_amount_minor 500 with discount_currency EUR passes under workspace currency
        // EUR, while a null amount or another currency fails.
        if(data.has(amountField)||data.has(currencyField)){
            JSONObject pair=pair(data,kind);SalesPolicy.validateMoney(pair);
            if(pair.isNull("amount_minor"))throw new IllegalArgumentException("Use Remove price to clear a saved price.");
            if(!pair.optString("currency").equals(currency))throw new IllegalArgumentException("Choose the matching workspace currency before setting prices.");
        }
    }
}
