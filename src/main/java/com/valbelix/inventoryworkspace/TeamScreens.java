/*
 * Builds the team-related pages for the open store: the activity history, one activity's notes
 * with paging of older notes from the service, members and invitations, and the forms to invite
 * staff or edit a local member. Each page is built from scratch as a new column and handed to
 * MainActivity.show. Every background call captures the store that was open when it started, and
 * its callback redraws only if activity.store is still that object, so a late answer after a store
 * switch is dropped. Invitation changes all pass through send, which first has InvitationActions
 * save the request and then executes it off the main thread. A local store never contacts the
 * service: its members live in the "members" meta entry.
 */
package com.valbelix.inventoryworkspace;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Activity history and notes, staff invitations and local team members. */
final class TeamScreens {
    /**
     * Access levels in the order a section button steps through them; access() wraps past "edit"
     * back to "none" with a modulo.
     */
    private static final List<String> ACCESS = Arrays.asList("none", "view", "edit");
    private final MainActivity activity;

    TeamScreens(MainActivity activity) { this.activity = activity; }

    /** Adds this part's controls to the open store's Home page. */
    void menu(LinearLayout home) {
        // Activity is offered only when store.can grants the "activity" section with false, while
        // notes() asks with true before offering Add note; Team is always offered.
        if (activity.store.can("activity", false)) activity.button(home, "Activity", this::history);
        activity.button(home, "Team", this::team);
    }

    /** The store's audit trail as Store.history shows it: newest first, then any imported history. */
    void history() {
        LinearLayout column = activity.column();
        activity.text(column, "Activity");
        JSONArray entries = activity.store.history();
        // Each entry gets its own Notes button, and the lambda captures that entry object as the
        // target of the notes page.
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = Json.at(entries, index);
            activity.text(column, describe(entry));
            activity.button(column, "Notes", () -> notes(entry));
        }
        activity.button(column, "Back", activity::home);
        activity.show("activity", column);
    }

    /**
     * Joins action, entity type, actor name, client time and status with " · "; with no actor
     * object the name and its separator are left out, and a missing field becomes an empty string
     * through optString.
     */
    private static String describe(JSONObject entry) {
        JSONObject actor = entry.optJSONObject("actor");
        return entry.optString("action") + " " + entry.optString("entity_type") + " · "
                + (actor == null ? "" : actor.optString("name") + " · ") + entry.optString("client_time")
                + " · " + entry.optString("status");
    }

    /** One activity's notes, adding one, and the service's note pages for it. */
    void notes(JSONObject target) {
        Store store = activity.store;
        LinearLayout column = activity.column();
        activity.text(column, describe(target));
        JSONArray notes = store.notes(target);
        for (int index = 0; index < notes.length(); index++) {
            JSONObject note = Json.at(notes, index), actor = note.optJSONObject("actor");
            // A note shows its text, then actor, time and status on a second line, and its error
            // on a third line only when the error is non-empty.
            activity.text(column, note.optString("text") + "\n" + (actor == null ? "" : actor.optString("name") + " · ")
                    + note.optString("client_time") + " · " + note.optString("status")
                    + (note.optString("error").isEmpty() ? "" : "\n" + note.optString("error")));
        }
        if (store.can("activity", true)) {
            EditText typed = new EditText(activity);
            typed.setHint("Note");
            column.addView(typed);
            // A refusal from appendNote shows its message and leaves the page as it is, typed text
            // included; success rebuilds the page so the new note appears.
            activity.button(column, "Add note", () -> {
                try { store.appendNote(target, typed.getText().toString()); }
                catch (IllegalArgumentException refused) { activity.toast(refused.getMessage()); return; }
                notes(target);
            });
        }
        // Imported notes come with the copied store, not in note pages.
        if (!store.local && !target.has("provenance") && !store.activityId(target).isEmpty())
            activity.button(column, "Older notes", () -> olderNotes(target));
        // Back goes to the history page rather than Home, rebuilding it from Store.history.
        activity.button(column, "Back", this::history);
        activity.show("notes", column);
    }

    /** The next page of GET /v1/activity-notes from the activity's saved cursor, kept by Store.notesPage. */
    private void olderNotes(JSONObject target) {
        Store store = activity.store;
        String id = store.activityId(target), prefix = "notes:" + id + ":", anchor = store.meta(prefix + "anchor", "");
        Long expected = anchor.isEmpty() ? null : Long.valueOf(anchor);
        long after = Long.parseLong(store.meta(prefix + (expected == null ? "revision" : "after"), "0"));
        // The request and Store.notesPage both run on the background thread, so the page is stored
        // before the callback redraws; an error is toasted and the notes page is still redrawn
        // from what is stored.
        activity.background(() -> {
            JSONObject page = activity.api().get("/v1/activity-notes?workspace_id=" + URLEncoder.encode(store.workspaceId, "UTF-8")
                    + "&activity_id=" + URLEncoder.encode(id, "UTF-8") + "&after_sequence=" + after + "&limit=100"
                    + (expected == null ? "" : "&as_of_revision=" + expected));
            store.notesPage(target, page, after, expected);
            return page;
        }, (page, error) -> {
            if (error != null) activity.toast(error.getMessage());
            if (activity.store == store) notes(target);
        });
    }

    /** The team: members with their access; local members, or the service's invitations. */
    void team() {
        Store store = activity.store;
        // A local store skips the network and draws its members with no invitation lists.
        if (store.local) { team(store, new JSONObject(), null); return; }
        // The role is read once on the main thread, defaulting to "member"; only an owner also
        // fetches the invitations sent for this workspace.
        boolean owner = "owner".equals(store.meta("role", "member"));
        activity.background(() -> {
            // Received invitations are always fetched; if either request fails the result is null,
            // and the page shows the error with no invitation lists and no Invite staff button.
            JSONObject lists = Json.make("received", activity.api().get("/v1/invitations").optJSONArray("invitations"));
            if (owner) Json.put(lists, "sent", activity.api().get("/v1/invitations?workspace_id="
                    + URLEncoder.encode(store.workspaceId, "UTF-8")).optJSONArray("invitations"));
            return lists;
        }, (lists, error) -> { if (activity.store == store) team(store, lists == null ? new JSONObject() : lists, error); });
    }

    private void team(Store store, JSONObject lists, Exception error) {
        LinearLayout column = activity.column();
        activity.text(column, "Team");
        JSONArray members;
        // Members are stored as JSON array text; unreadable text is drawn as no members instead of
        // failing the page.
        try { members = new JSONArray(store.meta("members", "[]")); } catch (JSONException unreadable) { members = new JSONArray(); }
        for (int index = 0; index < members.length(); index++) {
            JSONObject member = Json.at(members, index);
            // A local store hides members whose status is not "active", so a removed member stays
            // stored but disappears; members from the service show whatever their status.
            if (store.local && !"active".equals(member.optString("status"))) continue;
            // The name falls back to the email when there is no "name" field.
            activity.text(column, member.optString("name", member.optString("email")) + " · " + member.optString("role")
                    + " · " + member.optString("status") + "\n" + InvitationActions.access(member.optJSONObject("permissions")));
            if (store.local) activity.button(column, "Edit " + member.optString("name"), () -> member(member));
        }
        if (store.local) activity.button(column, "Add member", () -> member(null));
        if (error != null) activity.text(column, "Invitations could not load. " + error.getMessage());
        // Invite staff appears only when the "sent" list loaded, which happens only for an owner
        // whose fetch succeeded.
        if (lists.has("sent")) activity.button(column, "Invite staff", this::invite);
        JSONArray sent = lists.optJSONArray("sent"), received = lists.optJSONArray("received");
        for (int index = 0; sent != null && index < sent.length(); index++) {
            JSONObject invitation = Json.at(sent, index);
            activity.text(column, "Invited " + invitation.optString("email") + " · " + invitation.optString("status")
                    + "\n" + InvitationActions.access(invitation.optJSONObject("permissions")));
            activity.button(column, "Cancel invitation", () -> send(() -> actions().cancel(activity.session(), invitation)));
        }
        received(column, received);
        // Only for a service store: requests that InvitationActions saved but never saw answered
        // are listed, and Retry hands the saved action itself to send, so the identical request is
        // executed again; a failure to read them is shown in place of the list.
        if (!store.local) try {
            // Requests saved before sending whose answer never came back; retrying resends the same request.
            JSONArray saved = actions().pending(activity.session());
            for (int index = 0; index < saved.length(); index++) {
                JSONObject action = Json.at(saved, index), preview = action.optJSONObject("preview");
                activity.text(column, "Unconfirmed " + action.optString("path") + " · " + preview.optString("email"));
                activity.button(column, "Retry saved request", () -> send(() -> action));
            }
        } catch (Exception unreadable) {
            activity.text(column, unreadable.getMessage());
        }
        activity.button(column, "Back", activity::home);
        activity.show("team", column);
    }

    /** The invitations the account received, each with Accept and Decline. */
    private void received(LinearLayout column, JSONArray received) {
        // A null list, as after a failed fetch, draws nothing.
        for (int index = 0; received != null && index < received.length(); index++) {
            JSONObject invitation = Json.at(received, index);
            activity.text(column, "Invitation to " + invitation.optString("workspace_name") + " from "
                    + invitation.optString("invited_by") + "\n" + InvitationActions.access(invitation.optJSONObject("permissions")));
            activity.button(column, "Accept", () -> send(() -> actions().decide(activity.session(), invitation, "accept")));
            activity.button(column, "Decline", () -> send(() -> actions().decide(activity.session(), invitation, "decline")));
        }
    }

    /** An account with no store sees the invitations it received first; with none, setup runs. */
    void invitations(Runnable setup) {
        // Setup runs when no store is open and the fetch failed or returned nothing; if a store
        // was opened meanwhile the answer is ignored, otherwise the invitations page is shown with
        // a way to run setup instead.
        activity.background(() -> activity.api().get("/v1/invitations").optJSONArray("invitations"), (received, error) -> {
            if (activity.store != null || received == null || received.length() == 0) { if (activity.store == null) setup.run(); return; }
            LinearLayout column = activity.column();
            activity.text(column, "Invitations");
            received(column, received);
            activity.button(column, "Create my own store", setup);
            activity.show("invitations", column);
        });
    }

    /**
     * Each call builds a new InvitationActions over a new Vault; Vault's static lock and single
     * file make separate instances share one state.
     */
    private InvitationActions actions() { return new InvitationActions(new Vault(activity)); }

    /**
     * Saves the invitation request (a refusal shows its message and sends nothing), then sends it; an
     * accepted invitation reloads the account's stores, so the store shows in the store list.
     */
    private void send(Callable<JSONObject> prepare) {
        // The store is captured before sending and the callback is ignored once another store is
        // open, so a late receipt cannot redraw the wrong team. With no store open (the
        // invitations page), or on an "accepted" receipt, the store is closed and the store list
        // reloaded; otherwise the team page is redrawn. prepare runs on the main thread, and its
        // refusal is toasted with nothing sent.
        Store store = activity.store;
        JSONObject session = activity.session(), saved;
        try { saved = prepare.call(); } catch (Exception refused) { activity.toast(refused.getMessage()); return; }
        activity.background(() -> actions().execute(session, saved), (receipt, error) -> {
            if (activity.store != store) return;
            if (error != null) activity.toast(error.getMessage());
            if (store == null || receipt != null && "accepted".equals(receipt.optString("status"))) { activity.closeStore(); activity.loadStores(); }
            else team();
        });
    }

    /** The owner invites a Google e-mail address with access per section. */
    void invite() {
        // The section edits start empty, so every section shows "none"; sending is refused while
        // UiPolicy.access reports "No section access", and the email text is read only when Send
        // is pressed.
        Store store = activity.store;
        LinearLayout column = activity.column();
        activity.text(column, "Invite staff");
        EditText email = new EditText(activity);
        email.setHint("Google email address");
        column.addView(email);
        JSONObject edits = new JSONObject();
        access(column, edits);
        activity.button(column, "Send invitation", () -> {
            String granted = UiPolicy.access(edits);
            if ("No section access".equals(granted)) { activity.toast(granted); return; }
            send(() -> actions().create(activity.session(), store.workspaceId, email.getText().toString(),
                    UiPolicy.permissions(null, edits)));
        });
        activity.button(column, "Back", this::team);
        activity.show("invite", column);
    }

    /** A local store's member: name and access, saved with Store.localMember; removing keeps the entry as removed. */
    void member(JSONObject member) {
        LinearLayout column = activity.column();
        activity.text(column, member == null ? "Add member" : "Edit member");
        EditText name = new EditText(activity);
        name.setHint("Name");
        if (member != null) name.setText(member.optString("name"));
        column.addView(name);
        // The edits are a copy of the stored permissions, so toggling changes nothing until Save;
        // UiPolicy.permissions receives both the original and the edits.
        JSONObject current = member == null ? null : member.optJSONObject("permissions");
        JSONObject edits = current == null ? new JSONObject() : Json.copy(current);
        access(column, edits);
        // The id is fixed when the page is built, so a new member gets one random UUID however
        // many times Save is pressed on this page.
        String id = member == null ? UUID.randomUUID().toString() : member.optString("id");
        activity.button(column, "Save member", () -> saveMember(id, name.getText().toString(), "active",
                UiPolicy.permissions(current, edits)));
        // Remove keeps the stored name and passes the current permissions as both original and
        // edits, so only the status changes, to "removed".
        if (member != null) activity.button(column, "Remove member", () -> saveMember(id, member.optString("name"),
                "removed", UiPolicy.permissions(current, current)));
        activity.button(column, "Back", this::team);
        activity.show("member", column);
    }

    private void saveMember(String id, String name, String status, JSONObject permissions) {
        // A refusal from localMember is toasted and the form stays open with its input; success
        // returns to the team page.
        try { activity.store.localMember(id, name, status, permissions); }
        catch (IllegalArgumentException refused) { activity.toast(refused.getMessage()); return; }
        team();
    }

    /** One button per section stepping its access none → view → edit, under the access summary. */
    private void access(LinearLayout column, JSONObject edits) {
        TextView summary = activity.text(column, UiPolicy.access(edits));
        for (String section : UiPolicy.SECTIONS) {
            // The no-op action is replaced on the next line, because the listener needs this
            // Button's own reference to relabel it.
            Button toggle = activity.button(column, label(section, edits), () -> {});
            toggle.setOnClickListener(clicked -> {
                // Steps the level by index: "none" becomes "view", "view" becomes "edit", and
                // "edit" wraps to "none"; an unknown value has index -1, which plus one gives 0,
                // so it becomes "none".
                Json.put(edits, section, ACCESS.get((ACCESS.indexOf(edits.optString(section, "none")) + 1) % ACCESS.size()));
                toggle.setText(label(section, edits));
                summary.setText(UiPolicy.access(edits));
            });
        }
    }

    private static String label(String section, JSONObject edits) {
        // Capitalises the section's first letter, so a section "stock" with no entry reads "Stock
        // access: none".
        return section.substring(0, 1).toUpperCase(Locale.ROOT) + section.substring(1) + " access: " + edits.optString(section, "none");
    }
}
