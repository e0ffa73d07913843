/*
 * Validates order lines against products and the order's saved lines, and checks stock before an
 * order is served. prepare checks each requested line's shape, keeps a saved quote or builds a
 * fresh one through CartPolicy, then checks currency over the display form of the result.
 * stockIssue reports the first stock problem as text, which validateStock turns into an exception.
 */
package com.valbelix.inventoryworkspace;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OrderPolicy {
    private OrderPolicy() { }

    /**
     * An order here is a non-null record of type "order" whose data has either a lines array or an
     * order_state key.
     */
    public static boolean cart(JSONObject record) { return record!=null && "order".equals(record.optString("type")) && record.optJSONObject("data")!=null && (record.optJSONObject("data").optJSONArray("lines")!=null || record.optJSONObject("data").has("order_state")); }
    /**
     * Adds revision and name copies of product_revision and product_name, reversing the renaming
     * done in quote.
     */
    public static JSONArray display(JSONArray lines) { JSONArray out=new JSONArray(); for(int i=0;i<lines.length();i++){ JSONObject line=Json.copy(Json.at(lines,i)); Json.put(line,"revision",line.optLong("product_revision")); Json.put(line,"name",line.optString("product_name")); out.put(line);} return out; }
    /**
     * Only order records can throw: one passes when its state is "pending" and it is not archived.
     */
    public static void editable(JSONObject order){ if(cart(order)&&(!"pending".equals(order.optJSONObject("data").optString("order_state"))||order.optBoolean("archived"))) throw new IllegalArgumentException("This order cannot be edited or served again."); }

    public static JSONArray prepare(JSONArray requested, JSONArray current, Function<String,JSONObject> productById){
        if(requested==null||requested.length()<1||requested.length()>50)throw new IllegalArgumentException("Choose 1 to 50 products.");
        JSONArray out=new JSONArray();Set<String>ids=new HashSet<>();
        // Each line must have exactly the six listed keys: every key seen is removed from fields,
        // so an extra key fails at once, a missing one leaves fields non-empty, and a repeated
        // product_id fails too. If the current order holds this product at the same price kind,
        // its saved quote must match and only the quantity changes; otherwise a fresh quote from
        // the product must match what was sent, so a price changed since selection is rejected.
        for(int i=0;i<requested.length();i++){JSONObject line=Json.at(requested,i);Set<String>fields=new HashSet<>(Arrays.asList("product_id","product_revision","quantity_milli","price_kind","amount_minor","currency"));Iterator<String>keys=line.keys();while(keys.hasNext())if(!fields.remove(keys.next()))throw new IllegalArgumentException("Unexpected order line property.");if(!fields.isEmpty()||!ids.add(line.optString("product_id")))throw new IllegalArgumentException("Use one complete order line per product.");SalesPolicy.quantity(line.opt("quantity_milli"));SalesPolicy.quantity(line.opt("product_revision"));PricePolicy.kind(Json.make("price_kind",line.optString("price_kind")));SalesPolicy.validateMoney(line);if(line.isNull("amount_minor"))throw new IllegalArgumentException("Save a price before adding this product.");JSONObject previous=previous(current,line.optString("product_id"));JSONObject quote;if(previous!=null&&previous.optString("price_kind").equals(line.optString("price_kind"))){if(!sameQuote(previous,line))throw new IllegalArgumentException("Keep this order's saved quote when changing quantity.");quote=Json.copy(previous);Json.put(quote,"quantity_milli",line.opt("quantity_milli"));}else{quote=quote(productById.apply(line.optString("product_id")),line.optLong("quantity_milli"),line.optString("price_kind"));if(!sameQuote(quote,line))throw new IllegalArgumentException("Product or price changed. Select this line again before saving the order.");}out.put(quote);}CartPolicy.currency(display(out));return out;}

    public static JSONObject previous(JSONArray lines,String productId){ if(lines!=null)for(int i=0;i<lines.length();i++){JSONObject line=Json.at(lines,i);if(productId.equals(line.optString("product_id")))return line;}return null;}
    public static JSONObject quote(JSONObject product,long quantity,String kind){JSONObject line=CartPolicy.line(product,quantity,kind);Json.put(line,"product_revision",line.optLong("revision"));line.remove("revision");Json.put(line,"product_name",line.optString("name"));line.remove("name");return line;}
    /**
     * Fields compare by their String.valueOf text, so 5 and "5" match and a field absent on both
     * sides matches as "null"; quantity is not compared.
     */
    public static boolean sameQuote(JSONObject left,JSONObject right){for(String field:new String[]{"product_id","product_revision","price_kind","amount_minor","currency"})if(!String.valueOf(left.opt(field)).equals(String.valueOf(right.opt(field))))return false;return true;}

    public static String stockIssue(JSONArray lines, Function<String,JSONObject> productById){
        if(lines==null)return "Sync to load saved order items.";Map<String,Long>needed=new LinkedHashMap<>();
        try{
            // Quantities are summed per product first, so two lines of 1500 and 2000 for one
            // product are checked as 3500 against its stock_milli; addExact turns an overflow into
            // the generic message in the catch below.
            for(int i=0;i<lines.length();i++){JSONObject line=Json.at(lines,i);String identity=line.optString("product_id");long total=Math.addExact(needed.containsKey(identity)?needed.get(identity):0L,SalesPolicy.quantity(line.opt("quantity_milli")));if(total>Rules.MAX)return "Order quantity exceeds the supported limit.";needed.put(identity,total);}
            // A missing, non-product or archived record ends the check; the stock figure in the
            // message comes from NumberText.scaled at scale 3.
            for(Map.Entry<String,Long>entry:needed.entrySet()){JSONObject product=productById.apply(entry.getKey());if(product==null||!"product".equals(product.optString("type"))||product.optBoolean("archived"))return "An order product is unavailable.";JSONObject data=product.optJSONObject("data");if(entry.getValue()>data.optLong("stock_milli"))return data.optString("name")+": order quantity exceeds available stock ("+NumberText.scaled(data.optLong("stock_milli"),3)+").";}
            return "";
        }catch(ArithmeticException|IllegalArgumentException e){return "Enter a valid order quantity within available stock.";}
    }
    public static void validateStock(JSONArray lines,Function<String,JSONObject>productById){String issue=stockIssue(lines,productById);if(!issue.isEmpty())throw new IllegalArgumentException(issue);}

    public static JSONArray wire(JSONArray local){JSONArray out=new JSONArray();for(int i=0;i<local.length();i++)out.put(wireLine(Json.at(local,i)));return out;}
    public static JSONObject wireLine(JSONObject line){JSONObject out=new JSONObject();for(String field:new String[]{"product_id","product_revision","quantity_milli","price_kind","amount_minor","currency"})Json.put(out,field,line.opt(field));return out;}
}
