/*
 * Validates and applies workspace deletions for one account and origin: it reads deleted-workspace
 * entries, recognises deletion from a 410 failure or a receipt, removes a workspace from a config
 * and hands each marker id to Store.eraseConfirmed. Each deletion check needs a positive
 * whole-number deleted_at.
 */
package com.valbelix.inventoryworkspace;

import android.content.Context;

import java.io.IOException;
import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StoreDeletion{
private StoreDeletion(){}
/**
 * An account mismatch or any bad entry throws, so the whole list is rejected rather than the bad
 * entry skipped.
 */
public static JSONArray bootstrap(JSONObject d,String a){JSONObject account=d.optJSONObject("account");if(account==null||!a.equals(account.optString("id")))throw new SecurityException("Account identity differs; store data retained.");JSONArray r=new JSONArray();JSONArray old=d.optJSONArray("deleted_workspaces");if(old!=null)for(int i=0;i<old.length();i++){JSONObject m=Json.at(old,i);if(m.optString("id").isEmpty()||!timestamp(m.opt("deleted_at")))throw new IllegalArgumentException("Invalid deleted-store metadata; store data retained.");r.put(m);}return r;}
/**
 * A mismatched origin or account returns the input as is; otherwise Json.copy's result is edited,
 * and a selection of the removed workspace is cleared.
 */
public static JSONObject forget(JSONObject c,String o,String a,String w){if(c==null||!o.equals(c.optString("origin"))||!a.equals(c.optString("account_id")))return c;c=Json.copy(c);JSONArray r=new JSONArray();JSONArray old=c.optJSONArray("workspaces");if(old!=null)for(int i=0;i<old.length();i++)if(!w.equals(Json.at(old,i).optString("id")))r.put(Json.at(old,i));Json.put(c,"workspaces",r);if(w.equals(c.optString("selected_workspace")))Json.put(c,"selected_workspace","");return c;}
public static boolean marker(Api.Failure f,String w){return f.http==410&&"workspace_deleted".equals(f.code)&&w.equals(f.body.optString("workspace_id"))&&timestamp(f.body.opt("deleted_at"));}
public static void purgeMarkers(Context c,String a,String o,JSONArray markers)throws IOException{for(int i=0;i<markers.length();i++)Store.eraseConfirmed(c,o,a,Json.at(markers,i).optString("id"));}
public static boolean receipt(JSONObject r,String w){return r!=null&&w.equals(r.optString("workspace_id"))&&"deleted".equals(r.optString("status"))&&timestamp(r.opt("deleted_at"));}
/**
 * A fraction such as 1.5 makes longValueExact throw, which is caught as false; zero and negatives
 * also fail.
 */
private static boolean timestamp(Object v){try{return v instanceof Number&&new BigDecimal(v.toString()).longValueExact()>0;}catch(Exception e){return false;}}}
