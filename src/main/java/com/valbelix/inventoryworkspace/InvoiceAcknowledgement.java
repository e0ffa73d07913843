/*
 * Checks whether a server copy of an invoice acknowledges a locally saved pending one, and derives
 * a hash stamp for an invoice.
 */
package com.valbelix.inventoryworkspace;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public final class InvoiceAcknowledgement {
  private InvoiceAcknowledgement(){}

  public static boolean confirms(JSONObject saved,JSONObject server){
    try{
      // Only a server status of "applied" or "duplicate" can confirm.
      if(saved==null||server==null||!"pending".equals(saved.optString("status"))||!Arrays.asList("applied","duplicate").contains(server.optString("status")))return false;
      // Both records must pass SalesInvoice.create, whose result is discarded. Any
      // RuntimeException, including one from a missing events array, ends in false through the
      // catch.
      SalesInvoice.create(saved);SalesInvoice.create(server);
      for(String field:new String[]{"checkout_id","business","client_time"})if(!saved.optString(field).equals(server.optString(field)))return false;
      JSONArray a=saved.optJSONArray("events"),b=server.optJSONArray("events");
      if(a.length()!=b.length())return false;
      for(int i=0;i<a.length();i++){
        JSONObject left=Json.at(a,i),right=Json.at(b,i);
        // Events are matched by position, so the same events in another order fail. Each saved
        // event must be pending and its counterpart confirmed.
        if(!"pending".equals(left.optString("status"))||!"confirmed".equals(right.optString("status")))return false;
        for(String field:new String[]{"id","sale_id","product_id","client_time"})if(!left.optString(field).equals(right.optString(field)))return false;
        // Quantities are compared after SalesPolicy.integer, not as raw text.
        if(!SalesPolicy.integer(left.opt("quantity_milli")).equals(SalesPolicy.integer(right.opt("quantity_milli"))))return false;
      }
      return true;
    }catch(RuntimeException error){return false;}
  }

  /**
   * The hash of the canonical text changes whenever any field that the canonical form covers
   * changes.
   */
  public static String stamp(JSONObject invoice){return Rules.hash(CartPolicy.canonical(invoice));}
}
