"""Stand-in for the app's backend: the founder's grievance desk (limits, AI drafts, answers) and the Business invite codes card, from what is stored."""
import time

import views as V
from store import err, now, ok, route

TICKETS, LIMITS = "hop/feedback", "hop/feedback/limits"
LIMIT_KEYS = ("tickets_per_day", "messages_per_day", "gap_seconds")

def care_only(c):
    return None if c.user.get("is_founder") else err(403, "CARE_ONLY", "Only customer care can do this")

@route("GET", "hop/feedback/limits")
@route("POST", "hop/feedback/limits")
def limits(c):
    kept = V.DB.doc(c.scope, LIMITS)
    if c.method == "GET":
        return ok(kept)
    if care_only(c):
        return care_only(c)
    got = {k: str(c.body.get(k) or "").strip() for k in LIMIT_KEYS}
    if not all(v.isdigit() for v in got.values()):
        return err(400, "BAD_LIMITS", "Type whole numbers for the limits")
    kept.update({k: int(v) for k, v in got.items()}, updated_at=now())
    return ok(kept)

@route("POST", "hop/feedback/*/ai-draft")
def ai_draft(c, tid):
    """No model runs: the draft is built from the ticket's own words, and kept on the ticket."""
    t = V.need(c, TICKETS, tid)
    who = t.get("created_by_name") or t.get("created_by") or "there"
    where = " on %s" % t["screen"] if t.get("screen") and t["screen"] != "feedback" else ""
    t["ai_draft"] = "Hello %s, thank you for telling us about \"%s\"%s. We are looking into it and will write here once it is sorted." % (
        who, (t.get("text") or "").strip(), where)
    return ok({"reply": t["ai_draft"], "id": t["id"]})

@route("POST", "hop/feedback/*/reply")
def answer(c, tid):
    """Customer care's answer: the ticket takes the status, priority, shipped note and version; the reply joins its messages."""
    if care_only(c):
        return care_only(c)
    t, b = V.need(c, TICKETS, tid), c.body
    t.update({k: b[k] for k in ("status", "priority", "shipped_note", "fixed_in") if b.get(k) not in (None, "")}, updated_at=now())
    text = str(b.get("reply") or "").strip()
    if text:
        sub = "%s/%s/message" % (TICKETS, t["id"])
        e = V.DB.add(c.scope, sub, {}, username=c.user["username"], user_id=c.user["id"], text=text)
        t.update(messages=V.DB.items(c.scope, sub), replies=(t.get("replies") or []) + [e], reply=text)
    return ok(t)

# ---- the invite codes card (/api/hop/team/..., outside /api/v1) ----
@route("GET", "hop/team/here")
def team_here(c):
    return ok({"firm_name": c.workspace.get("company_name"), "username": c.user["username"]})

def code_row(i):
    st = i.get("status")
    if st == "used":
        st = "used_up"
    elif st == "active" and (i.get("expires_at") or "9") < time.strftime("%Y-%m-%dT%H:%M:%S"):
        st = "expired"
    return dict(i, status=st, role_label=(i.get("role") or "").replace("_", " ").title() or None)

@route("GET", "hop/team/codes")
def team_codes(c):
    return ok({"codes": [code_row(i) for i in V.DB.items(c.user["workspace_id"], "invites")]})
