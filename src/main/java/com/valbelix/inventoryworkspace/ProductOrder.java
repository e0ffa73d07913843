/*
 * Validates and rearranges product display orders, stored as JSON arrays of product identities.
 * validated is the shared gate: it rejects non-string or repeated entries and passes each through
 * NotePolicy.identity. canonical checks a server view's order against its product records; merge,
 * grouped and move derive new orders, and rows sorts product records by an order.
 */
package com.valbelix.inventoryworkspace;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProductOrder {
    public static final String PERSONAL = "product_personal_order_v1";
    public static final String SERVER = "product_server_order_v1";
    public static final String REVISION = "product_order_revision_v1";
    public static final String CREATION = "product_creation_order_v1";

    private ProductOrder() { }
    public static JSONArray array(Collection<String> identities) {
        JSONArray out=new JSONArray(); for(String identity:identities)out.put(identity); return out;
    }
    public static JSONObject canonical(JSONObject view) {
        // An absent or JSON-null order yields null; a non-object order, missing permissions or
        // insufficient inventory access is rejected.
        if(view.isNull("product_order"))return null; JSONObject order=view.optJSONObject("product_order");
        JSONObject permissions=view.optJSONObject("permissions");
        if(order==null||permissions==null||!Rules.can(permissions.optString("inventory"),false))
            throw new IllegalArgumentException("Product order access or shape is invalid.");
        Object revision=order.opt("revision");if(!(revision instanceof Number))
            throw new IllegalArgumentException("Product order revision is missing.");
        // BigDecimal accepts only whole values: 3 and 3.0 become 3, while 3.5 fails
        // longValueExact; the result must then lie between 0 and 9,000,000,000,000.
        long value;try{value=new BigDecimal(revision.toString()).longValueExact();}
        catch(ArithmeticException e){throw new IllegalArgumentException("Invalid product order revision.");}
        if(value<0||value>9_000_000_000_000L)throw new IllegalArgumentException("Invalid product order revision.");
        JSONArray rawIdentities=order.optJSONArray("ids");
        Set<String> required=new HashSet<>(validated(rawIdentities));
        Set<String> observed=new HashSet<>();
        JSONArray records=view.optJSONArray("records");if(records==null)throw new IllegalArgumentException("Product order records are missing.");
        for(int i=0;i<records.length();i++){JSONObject record=Json.at(records,i);if("product".equals(record.optString("type"))&&!observed.add(NotePolicy.optionalIdentity(record,"id")))throw new IllegalArgumentException("Product snapshot repeats an identity.");}
        // The ids must be exactly the set of product record identities, so a missing or extra
        // product fails.
        if(!required.equals(observed))throw new IllegalArgumentException("Product order does not match the complete product snapshot.");
        return Json.make("revision",value,"ids",array(validated(rawIdentities)));
    }

    public static JSONArray grouped(JSONArray current,Map<String,String> groupByProduct){
        Map<String,List<String>> products=new LinkedHashMap<>();
        // Groups follow the order of their first product in current, and ids without a group are
        // dropped: current [a,b,c] with a and c in X and b in Y gives [a,c,b].
        for(String identity:validated(current))if(groupByProduct.containsKey(identity))products.computeIfAbsent(groupByProduct.get(identity),ignored->new ArrayList<>()).add(identity);
        List<String> out=new ArrayList<>();for(List<String> values:products.values())out.addAll(values);return array(out);
    }
    public static JSONArray merge(JSONArray saved,Collection<String> current){
        Set<String> remaining=new LinkedHashSet<>(current); List<String>out=new ArrayList<>();
        // Saved ids still current keep their saved order, then new ids follow in current's
        // iteration order: saved [b,x,a] with current [a,b,c] gives [b,a,c].
        for(String identity:validated(saved))if(remaining.remove(identity))out.add(identity);
        out.addAll(remaining); return array(out);
    }
    public static JSONArray move(JSONArray current,String dragging,String target,boolean after){
        List<String> values=validated(current); if(!values.contains(dragging)||!values.contains(target))
            throw new IllegalArgumentException("A product changed. Review the list before rearranging.");
        if(dragging.equals(target))return array(values); values.remove(dragging);
        // The target index is taken after removing dragging: moving a after c in [a,b,c,d] leaves
        // [b,c,d], c sits at 1, so a goes to 2, giving [b,c,a,d].
        values.add(values.indexOf(target)+(after?1:0),dragging); return array(values);
    }
    public static JSONArray read(String value){
        if(value==null||value.isEmpty())return new JSONArray();
        // Only JSON syntax errors are wrapped; an identity rejected by validated propagates
        // unchanged.
        try{JSONArray out=new JSONArray(value);validated(out);return out;}
        catch(JSONException e){throw new IllegalArgumentException("Saved product order is unreadable; it has been retained.",e);}
    }
    public static JSONArray rows(JSONArray products,JSONArray ids){
        Map<String,Integer> positions=new HashMap<>();List<String> values=validated(ids);
        for(int i=0;i<values.size();i++)positions.put(values.get(i),i);
        List<JSONObject> sorted=new ArrayList<>();for(int i=0;i<products.length();i++)sorted.add(Json.at(products,i));
        sorted.sort((left,right)->{
            // Products missing from ids sort last, and ties, including among those, fall back to
            // id order.
            int result=Integer.compare(positions.getOrDefault(left.optString("id"),Integer.MAX_VALUE),
                    positions.getOrDefault(right.optString("id"),Integer.MAX_VALUE));
            return result==0?left.optString("id").compareTo(right.optString("id")):result;
        });
        JSONArray out=new JSONArray();for(JSONObject product:sorted)out.put(product);return out;
    }
    public static List<String> validated(JSONArray array){
        if(array==null)throw new IllegalArgumentException("Product order is missing.");
        List<String> out=new ArrayList<>();Set<String> seen=new HashSet<>();
        // Duplicates are checked on the raw strings, before NotePolicy.identity is applied.
        for(int i=0;i<array.length();i++){Object value=array.opt(i);if(!(value instanceof String)||!seen.add((String)value))throw new IllegalArgumentException("Product order has an invalid or duplicate identity.");out.add(NotePolicy.identity((String)value));}
        return out;
    }
}
