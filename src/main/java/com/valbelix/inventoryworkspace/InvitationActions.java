/*
 * Keeps a per-account queue of invitation requests (create, accept or decline, cancel) in storage
 * so each request can be resent with the same body until the service's reply is checked. create,
 * decide and cancel build a request body and hand it to prepare, which returns the entry already
 * saved under the same key or appends a new one. execute posts a saved entry, checks the reply
 * with verify and then removes the entry; on a failed post it drops the entry only for client
 * errors other than 401, 403, 408 and 429. The queue lives under a scope hashed from the service
 * endpoint and account id, and queue rewrites are serialized on one static lock.
 */
package com.valbelix.inventoryworkspace;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class InvitationActions {
  /**
   * Static rather than per instance, so read-modify-write of a queue is serialized across every
   * InvitationActions object, not just within one.
   */
  private static final Object LOCK = new Object();
  /**
   * pending treats a null result from load as an empty queue.
   */
  public interface Storage { JSONObject load(String scope) throws Exception; void save(String scope, JSONObject state) throws Exception; }
  private final Storage disk;
  public InvitationActions(Storage storage){disk=storage;}
  /**
   * Calls permissions first, so an invalid level throws instead of being printed. Each section
   * whose level is not "none" gives one line with a capitalized name; for example, a section named
   * "stock" at "view" would read "Stock: view".
   */
  public static String access(JSONObject raw){JSONObject p=permissions(raw);StringBuilder sb=new StringBuilder();for(String s:Rules.SECTIONS){if(!"none".equals(p.optString(s))){if(sb.length()>0)sb.append("\n");sb.append(s.substring(0,1).toUpperCase(Locale.ROOT)).append(s.substring(1)).append(": ").append(p.optString(s));}}return sb.length()==0?"No section access":sb.toString();}
  /**
   * Both account_id and token must be present. The scope hashes the endpoint derived from origin
   * together with the account id, joined by a newline, so the same account id on another origin
   * gets a separate queue.
   */
  public static String accountScope(JSONObject state){if(state==null||state.optString("account_id").isEmpty()||state.optString("token").isEmpty())throw new IllegalArgumentException("Connect your verified account first.");return Rules.hash(Rules.endpoint(state.optString("origin"))+"\n"+state.optString("account_id"));}
  /**
   * The store's account id must match the session's before any workspace is looked at. Rows that
   * are not objects become empty objects through Json.at, and their status is never "active", so
   * they never match. A missing workspaces array or no active match throws IOException.
   */
  public static JSONObject activeMembership(JSONObject store,JSONObject state,String workspaceId)throws IOException{JSONObject a=store.optJSONObject("account");if(a==null||!state.optString("account_id").equals(a.optString("id")))throw new IOException("Account identity differs. Reconnect before opening a store.");JSONArray rows=store.optJSONArray("workspaces");if(rows!=null)for(int i=0;i<rows.length();i++){JSONObject workspace=Json.at(rows,i);if(workspaceId.equals(workspace.optString("id"))&&"active".equals(workspace.optString("status")))return workspace;}throw new IOException("The service has not confirmed current membership. Refresh account stores.");}
  // Key-sorted, length-prefixed encoding so records compare independently of key order.
  private static String canonical(JSONObject object){TreeMap<String,String> sorted=new TreeMap<>();Iterator<String> it=object.keys();while(it.hasNext()){String k=it.next();Object v=object.opt(k);sorted.put(k,v instanceof JSONObject?canonical((JSONObject)v):String.valueOf(v));}StringBuilder sb=new StringBuilder();for(Map.Entry<String,String> e:sorted.entrySet())sb.append(e.getKey().length()).append(":").append(e.getKey()).append(e.getValue().length()).append(":").append(e.getValue());return sb.toString();}
  public static String email(String raw){String e=raw.trim().toLowerCase(Locale.ROOT);if(e.length()>254||!e.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+"))throw new IllegalArgumentException("Enter the member's Google email address.");return e;}
  /**
   * The result has one entry per name in Rules.SECTIONS. A null raw object or a missing section
   * gives "none", keys outside the list are dropped, and a non-string value such as 1 is read as
   * text "1" and rejected.
   */
  public static JSONObject permissions(JSONObject raw){JSONObject p=new JSONObject();for(String s:Rules.SECTIONS){String v=raw==null?"none":raw.optString(s,"none");if(!Arrays.asList("none","view","edit").contains(v))throw new IllegalArgumentException("Invalid section access.");Json.put(p,s,v);}return p;}

  // Returns the saved action for this key, or records a new one; a differing request under the same key is refused.
  private JSONObject prepare(JSONObject session,String key,String path,JSONObject body,JSONObject preview)throws Exception{synchronized(LOCK){JSONArray actions=pending(session);for(int i=0;i<actions.length();i++){JSONObject action=Json.at(actions,i);if(!key.equals(action.optString("key")))continue;JSONObject previousBody=action.optJSONObject("body");if("/v1/invitations".equals(path)&&previousBody!=null)Json.put(body,"invitation_id",previousBody.optString("invitation_id"));if(!path.equals(action.optString("path"))||!canonical(body).equals(canonical(previousBody)))throw new IllegalArgumentException("A previous invitation request is unresolved. Retry its saved decision first.");return Json.copy(action);}JSONObject action=Json.make("key",key,"path",path,"body",Json.copy(body),"preview",Json.copy(preview));actions.put(action);save(session,actions);return Json.copy(action);}}
  /**
   * Rebuilds the queue without every entry whose canonical form equals the target, then saves the
   * whole queue. An entry that differs in any field is kept. The method holds both the instance
   * monitor and LOCK.
   */
  private synchronized void remove(JSONObject session,JSONObject target)throws Exception{synchronized(LOCK){JSONArray actions=pending(session);JSONArray next=new JSONArray();for(int i=0;i<actions.length();i++){JSONObject item=Json.at(actions,i);if(!canonical(item).equals(canonical(target)))next.put(item);}save(session,next);}}
  /**
   * Writes the queue as the "actions" member of a new state object, under the scope computed from
   * the session.
   */
  private void save(JSONObject session,JSONArray actions)throws Exception{disk.save(accountScope(session),Json.make("actions",actions));}

  /**
   * The expected status is "accepted" or "declined" for respond, "cancelled" for cancel, and null
   * for create. Every receipt must echo invitation_id, carry a workspace id and have revision 1 or
   * more. A decision also needs the revision to be exactly one higher, so a saved revision of 3
   * needs 4. A create must echo the email and the same permissions after both pass through
   * permissions().
   */
  public static void verify(JSONObject saved,JSONObject response)throws IOException{JSONObject body=saved.optJSONObject("body");JSONObject invitation=response.optJSONObject("invitation");String path=saved.optString("path");String expected=null;if("/v1/invitations/respond".equals(path))expected="accept".equals(body.optString("action"))?"accepted":"declined";else if("/v1/invitations/cancel".equals(path))expected="cancelled";if(invitation==null||!body.optString("invitation_id").equals(invitation.optString("id"))||invitation.optString("workspace_id").isEmpty()||invitation.optLong("revision")<1)throw new IOException("Invitation receipt could not be verified. Retry the saved request.");if(body.has("workspace_id")&&!body.optString("workspace_id").equals(invitation.optString("workspace_id")))throw new IOException("Invitation store receipt differs. Retry the saved request.");if(expected!=null&&(invitation.optLong("revision")!=body.optLong("revision")+1||!expected.equals(invitation.optString("status"))||("/v1/invitations/respond".equals(path)&&(!expected.equals(response.optString("status"))||!invitation.optString("workspace_id").equals(response.optString("workspace_id"))))))throw new IOException("Invitation decision was not confirmed. Retry the saved decision.");if(expected==null&&(!body.optString("email").equals(invitation.optString("email"))||!canonical(permissions(body.optJSONObject("permissions"))).equals(canonical(permissions(invitation.optJSONObject("permissions"))))))throw new IOException("Invitation rights receipt differs. Retry the saved request.");}

  /**
   * The email is checked before the empty workspace, so a bad email is reported first. Each call
   * draws a new UUID, but the key is built only from workspace and email. A repeat call therefore
   * reaches the saved entry, whose invitation_id prepare copies over before comparing, and only
   * different permissions cause a refusal.
   */
  public synchronized JSONObject create(JSONObject session,String workspaceId,String email,JSONObject permissions)throws Exception{JSONObject body=Json.make("workspace_id",workspaceId,"invitation_id",UUID.randomUUID().toString(),"email",email(email),"permissions",permissions(permissions));if(workspaceId.isEmpty())throw new IllegalArgumentException("Choose the owner store first.");return prepare(session,"create:"+workspaceId+":"+body.optString("email"),"/v1/invitations",body,Json.make("email",body.optString("email"),"workspace_id",workspaceId,"permissions",permissions(permissions)));}
  /**
   * The key is "decision:" plus the invitation id, so accept and decline on one invitation share a
   * key. A different choice made while the first is still queued is refused by prepare. The
   * revision sent here is the base for verify's +1 check.
   */
  public synchronized JSONObject decide(JSONObject session,JSONObject invitation,String action)throws Exception{if(!"accept".equals(action)&&!"decline".equals(action))throw new IllegalArgumentException("Choose Accept or Decline.");return transition(session,invitation,"decision:","/v1/invitations/respond",Json.make("invitation_id",invitation.optString("id"),"revision",invitation.optLong("revision"),"action",action));}
  /**
   * The body carries workspace_id, so verify also checks that the receipt's workspace matches it.
   */
  public synchronized JSONObject cancel(JSONObject session,JSONObject invitation)throws Exception{return transition(session,invitation,"cancel:","/v1/invitations/cancel",Json.make("workspace_id",invitation.optString("workspace_id"),"invitation_id",invitation.optString("id"),"revision",invitation.optLong("revision")));}
  /**
   * Acts only on a pending invitation that has an id, a workspace id and a revision of at least 1.
   * The argument named preview is passed to prepare as the request body, and the invitation is
   * passed as the stored preview.
   */
  private JSONObject transition(JSONObject session,JSONObject invitation,String prefix,String path,JSONObject preview)throws Exception{if(invitation.optString("id").isEmpty()||invitation.optString("workspace_id").isEmpty()||invitation.optLong("revision")<1||!"pending".equals(invitation.optString("status")))throw new IllegalArgumentException("Refresh the current invitation before deciding.");return prepare(session,prefix+invitation.optString("id"),path,preview,invitation);}
  // Client errors that retrying cannot change drop the saved action; auth, timeout and rate-limit errors keep it.
  public JSONObject execute(JSONObject session,JSONObject saved)throws Exception{JSONArray actions=pending(session);JSONObject exact=null;for(int i=0;i<actions.length();i++){JSONObject item=Json.at(actions,i);if(item.optString("key").equals(saved.optString("key")))exact=item;}if(exact==null||!canonical(exact).equals(canonical(saved)))throw new IOException("The saved invitation request changed. Review it again.");JSONObject body=exact.optJSONObject("body");JSONObject response;try{response=new Api(session.optString("origin"),session.optString("token")).post(exact.optString("path"),body);}catch(Api.Failure e){boolean deterministic=e.http>=400&&e.http<500&&e.http!=401&&e.http!=403&&e.http!=408&&e.http!=429;if(deterministic)remove(session,exact);throw e;}verify(exact,response);remove(session,exact);return response;}
  /**
   * Returns a new array parsed from the stored text, so changing it does not affect the loaded
   * state. A missing state or missing actions gives an empty array, and accountScope throws when
   * the session is not connected.
   */
  public synchronized JSONArray pending(JSONObject session)throws Exception{JSONObject state=disk.load(accountScope(session));return state==null?new JSONArray():new JSONArray(state.optJSONArray("actions")==null?"[]":state.optJSONArray("actions").toString());}
}
