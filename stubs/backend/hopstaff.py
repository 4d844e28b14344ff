"""Stand-in for the app's backend: Business staff (pay, dues, documents, login codes, roles), team duty, One Office files and the Brief, from what is stored."""
import calendar
import copy
import random
import sys

import views as V
from store import Raw, err, missing, num, ok, route, today

STAFF = "hop/salary/staff"

def login_of(s):
    """The account a staff record signs in with, reports_to points at: the one stored with it, else the record's own id."""
    return s.get("user_id") or s["id"]

def under(sid, rows, seen=None):
    """The staff who report to the login [sid], directly or through others (each once)."""
    seen = set() if seen is None else seen
    for s in rows:
        if str(s.get("reports_to")) == str(sid) and s["id"] not in seen:
            seen.add(s["id"])
            under(login_of(s), rows, seen)
    return seen

def staff_row(c, s):
    """A staff record with whose documents its login sees: all for an admin or accountant, else its team's, else its own."""
    n = len(under(login_of(s), V.items(c, STAFF)) - {s["id"]})
    now = "all" if s.get("login_kind") in ("admin", "accountant") else "team" if n else "own"
    return dict(s, staff_id=s["id"], user_id=login_of(s), docs_seen_now=now, team_count=n)

@route("GET", "hop/salary/staff")
@route("GET", "hop/employees")
def staff_list(c):
    rows = [staff_row(c, s) for s in V.items(c, STAFF)]
    return ok({"employees" if c.path == "hop/employees" else "staff": rows, "count": len(rows)})

@route("POST", "hop/employees")
def employee_add(c):
    if not str(c.body.get("name") or "").strip():
        return err(400, "NAME_REQUIRED", "Type the employee's name")
    return ok(staff_row(c, V.DB.add(c.scope, STAFF, c.body)))

@route("PATCH", "hop/employees/*")
def employee_edit(c, sid):
    s = V.need(c, STAFF, sid)
    s.update(c.body)
    return ok(staff_row(c, s))

@route("POST", "hop/employees/*/invite")
def employee_invite(c, sid):
    s = V.need(c, STAFF, sid)
    s["login_code"] = "%06d" % random.randint(0, 999999)
    s.update(login_kind=c.body.get("login_kind") or "staff", roles=c.body.get("roles") or [], reports_to=c.body.get("reports_to"))
    print("EMAIL to %s: the NEXORA login code for %s is %s" % (s.get("phone") or c.user.get("email"), s.get("name"), s["login_code"]),
          file=sys.stderr, flush=True)
    return ok({"staff_id": s["id"], "name": s.get("name"), "code": s["login_code"], "login_kind": s["login_kind"]})

# ---------------------------------------------------------------- the month's pay and advances
def name_of(c, sid):
    s = V.find(c, STAFF, sid)
    return s.get("name") if s else ""

def advance_left(c, sid):
    given = sum(num(a.get("amount")) for a in V.items(c, "hop/salary/advances") if str(a.get("staff_id")) == str(sid))
    back = sum(num(r.get("advance_recover")) for r in V.items(c, "hop/salary/runs") if str(r.get("staff_id")) == str(sid))
    return given - back

@route("POST", "hop/salary/pay")
def pay(c):
    b = c.body
    s = V.need(c, STAFF, b.get("staff_id"))
    y, m = (int(x) for x in str(b.get("month") or today()[:7]).split("-"))
    days = num(b.get("present_days"))
    if days < 0 or days > calendar.monthrange(y, m)[1]:
        return err(400, "BAD_DAYS", "Present days must be within the month")
    if num(b.get("advance_recover")) > advance_left(c, s["id"]) + 0.005:
        return err(400, "ADVANCE_TOO_HIGH", "More than the advance left (%.0f)" % advance_left(c, s["id"]))
    per_day = s.get("pay_type") == "daily"
    gross = round(num(s.get("salary")) * days / (1 if per_day else calendar.monthrange(y, m)[1]), 2)
    pf = round(0.12 * min(gross * num(s.get("basic_pct"), 50.0) / 100, 15000)) if s.get("pf_on") else 0.0
    net = gross + num(b.get("bonus")) - num(b.get("deductions")) - num(b.get("advance_recover")) - pf
    return ok(V.DB.add(c.scope, "hop/salary/runs", b, name=s.get("name"), gross=gross, pf=pf, net=round(net, 2)))

@route("GET", "hop/salary/runs")
def runs(c):
    month = c.query.get("month") or today()[:7]
    return ok({"runs": [r for r in V.items(c, "hop/salary/runs") if r.get("month") == month]})

@route("POST", "hop/salary/advances")
def advance_add(c):
    if num(c.body.get("amount")) <= 0:
        return err(400, "AMOUNT_REQUIRED", "Type the advance amount")
    V.need(c, STAFF, c.body.get("staff_id"))
    return ok(V.DB.add(c.scope, "hop/salary/advances", c.body, name=name_of(c, c.body.get("staff_id")), date=today()))

@route("GET", "hop/salary/advances")
def advances(c):
    return ok({"advances": [dict(a, left=advance_left(c, a.get("staff_id"))) for a in V.items(c, "hop/salary/advances")]})

@route("DELETE", "hop/salary/runs/*")
@route("DELETE", "hop/salary/advances/*")
@route("DELETE", "hop/salary/dues/*")
def pay_drop(c, iid):
    path = c.path.rsplit("/", 1)[0]
    V.DB.drop(c.scope, path, V.need(c, path, iid))
    return ok({"deleted": True})

# ---------------------------------------------------------------- statutory dues of the month, from its pay
def month_dues(c, month):
    """The month's dues from its pay: (kind, label, amount) each."""
    rs = [r for r in V.items(c, "hop/salary/runs") if r.get("month") == month]
    # Each paid record's gross of the month; ESI while it is 21,000 or less, PT and TDS as the record keeps them.
    gross = {}
    for r in rs:
        gross[str(r.get("staff_id"))] = gross.get(str(r.get("staff_id")), 0.0) + num(r.get("gross"))
    recs = [(s, gross[str(s["id"])]) for s in V.items(c, STAFF) if str(s["id"]) in gross]
    esi = sum(round(g * 0.0075, 2) + round(g * 0.0325, 2) for s, g in recs if s.get("esi_on") and g <= 21000)
    pt = sum(num(s.get("pt_amount")) for s, g in recs)
    tds = sum(num(s.get("tds_extra")) for s, g in recs if s.get("tds_on"))
    return (("pf", "PF (employee + employer)", sum(2 * num(r.get("pf")) for r in rs)),
            ("esi", "ESI (employee 0.75% + employer 3.25%)", round(esi, 2)), ("pt", "PT", pt), ("tds", "TDS", tds))

@route("GET", "hop/salary/dues")
def dues(c):
    month = c.query.get("month") or today()[:7]
    paid = {p.get("kind"): p for p in V.items(c, "hop/salary/dues") if p.get("month") == month}
    out = []
    for kind, label, amt in month_dues(c, month):
        if amt or kind in paid:
            p = paid.get(kind) or {}
            out.append({"kind": kind, "label": label, "amount": amt, "paid": bool(p), "id": p.get("id"),
                        "challan_ref": p.get("challan_ref"), "paid_on": p.get("date")})
    return ok({"month": month, "dues": out})

@route("POST", "hop/salary/dues")
def due_paid(c):
    if any(p.get("month") == c.body.get("month") and p.get("kind") == c.body.get("kind") for p in V.items(c, "hop/salary/dues")):
        return err(400, "ALREADY_PAID", "Already marked paid")
    return ok(V.DB.add(c.scope, "hop/salary/dues", c.body, amount=next((a for k, _, a in month_dues(c, c.body.get("month")) if k == c.body.get("kind")), 0.0)))

@route("GET", "hop/salary/insights")
def insights(c):
    month = c.query.get("month") or today()[:7]
    rs = [r for r in V.items(c, "hop/salary/runs") if r.get("month") == month]
    staff = V.items(c, STAFF)
    left = sum(advance_left(c, s["id"]) for s in staff)
    unpaid = [s.get("name") for s in staff if not any(str(r.get("staff_id")) == str(s["id"]) for r in rs)]
    pts = ["%d of %d staff paid in %s, net %.0f" % (len(staff) - len(unpaid), len(staff), month, sum(num(r.get("net")) for r in rs)),
           "Advances still to recover: %.0f" % left]
    if unpaid:
        pts.append("Not paid yet: " + ", ".join(unpaid))
    return ok({"points": pts})

# ---------------------------------------------------------------- a staff member's documents (files kept)
KINDS = {"aadhaar_front": "Aadhaar front", "aadhaar_back": "Aadhaar back", "pan": "PAN", "photo": "Photo",
         "police": "Police verification", "offer": "Offer letter", "bank": "Bank passbook", "other": "Other"}

def docs_path(sid):
    return "%s/%s/docs" % (STAFF, sid)

@route("GET", "hop/salary/staff/*/docs")
@route("POST", "hop/salary/staff/*/docs")
def docs(c, sid):
    V.need(c, STAFF, sid)
    if c.method == "POST":
        f = V.first_file(c)
        if not f or not f["content"]:
            return err(400, "FILE_REQUIRED", "Add the document's file")
        kind = c.body.get("kind") or "other"
        mime = "application/pdf" if f["filename"].lower().endswith(".pdf") else "image/jpeg"
        d = V.DB.add(c.scope, docs_path(sid), {}, kind=kind, kind_label=KINDS.get(kind, kind), mime=mime,
                     server_path="staffdocs/%s/%s" % (sid, f["filename"]), size=f["size"], verified=False)
        V.DB.blobs[d["id"]] = (f["filename"], f["content"])
        return ok(d)
    return ok({"docs": V.items(c, docs_path(sid))})

@route("GET", "hop/salary/staff/*/docs/*")
@route("PATCH", "hop/salary/staff/*/docs/*")
@route("DELETE", "hop/salary/staff/*/docs/*")
def doc(c, sid, did):
    d = V.need(c, docs_path(sid), did)
    if c.method == "GET":
        name, data = V.DB.blobs.get(d["id"]) or missing()
        return Raw(data, d["mime"], name)
    if c.method == "DELETE":
        V.DB.drop(c.scope, docs_path(sid), d)
        V.DB.blobs.pop(d["id"], None)
        return ok({"deleted": True})
    d["verified"] = bool(c.body.get("verified"))
    d["verified_on"] = today() if d["verified"] else None
    return ok(d)

# ---------------------------------------------------------------- staff e-mails and the roles they hold
EMAILS, ROLES = "hop/staff-permissions/emails", "hop/staff-permissions/roles"

@route("GET", "hop/staff-permissions/emails")
@route("POST", "hop/staff-permissions/emails")
@route("DELETE", "hop/staff-permissions/emails")
def staff_emails(c):
    if c.method == "GET":
        return ok({"items": V.items(c, EMAILS)})
    email = str(c.body.get("email") or c.query.get("email") or "").strip().lower()
    had = next((e for e in V.items(c, EMAILS) if e["email"] == email), None)
    if c.method == "DELETE":
        V.DB.drop(c.scope, EMAILS, had or missing())
        return ok({"deleted": True})
    if "@" not in email or "." not in email.split("@")[-1]:
        return err(400, "BAD_EMAIL", "Type a staff member's e-mail address")
    names = {r.get("name") for r in V.items(c, ROLES)}
    roles = [r for r in c.body.get("role") or [] if r in names]
    if had:
        had["role"] = roles
        return ok(had)
    return ok(V.DB.add(c.scope, EMAILS, {"email": email, "role": roles}))

@route("PUT", "hop/staff-permissions/roles")
def staff_role_edit(c):
    """A role's areas and note changed (old_name: the role it was); a new name goes to the e-mails and logins holding it."""
    old = str(c.body.get("old_name") or "")
    role = next((r for r in V.items(c, ROLES) if r.get("name") == old), None) or missing()
    new = str(c.body.get("name") or "").strip() or old
    role.update(name=new, areas=c.body.get("areas") or {}, note=c.body.get("note"))
    for holder, key in [(e, "role") for e in V.items(c, EMAILS)] + [(s, "roles") for s in V.items(c, STAFF)]:
        holder[key] = [new if r == old else r for r in holder.get(key) or []]
    return ok(role)

@route("DELETE", "hop/staff-permissions/roles")
def staff_role_drop(c):
    name = c.query.get("name") or ""
    role = next((r for r in V.items(c, ROLES) if r.get("name") == name), None) or missing()
    V.DB.drop(c.scope, ROLES, role)
    for e in V.items(c, EMAILS):
        e["role"] = [r for r in e.get("role") or [] if r != name]
    return ok({"deleted": True})

# ---------------------------------------------------------------- team duty: the team's month sheet, work sites, live
def team(c):
    return [u for u in V.USERS.values() if u.get("workspace_id") == c.user["workspace_id"] and not u.get("blocked")]

@route("GET", "team/attendance")
def team_sheet(c):
    """Each member's sheet of the month, worked out from their duty starts and ends as My attendance is."""
    people = []
    for u in team(c):
        mine = copy.copy(c)
        mine.user = u
        people += V.my_attendance(mine)[1]["data"]["people"]
    sheet = V.my_attendance(c)[1]["data"]
    return ok(dict(sheet, people=people))

REQUESTS = "team/attendance/me/request"

@route("GET", "team/attendance/requests")
def day_requests(c):
    """The team's day requests of one status (pending, approved, refused), each with who asked and that day's duty."""
    status, out = c.query.get("status") or "pending", []
    for q in V.items(c, REQUESTS):
        if q.get("status", "pending") != status:
            continue
        u = next((u for u in V.USERS.values() if u["username"] == q.get("created_by") and u["workspace_id"] == c.user["workspace_id"]), {})
        marks = [a["created_at"] for a in V.items(c, "team/attendance") if a.get("user_id") == u.get("id") and a["created_at"][:10] == q.get("date")]
        out.append(dict(q, user_id=u.get("id"), username=q.get("created_by"), full_name=u.get("full_name"), kind="day", status=status,
                        approver_name=q.get("approver"), started_at=marks[0] if marks else q.get("date"),
                        ended_at=marks[-1] if len(marks) > 1 else None))
    return ok({"requests": out})

@route("POST", "team/attendance/requests/*")
def day_request_decide(c, rid):
    q = V.need(c, REQUESTS, rid)
    q.update(status="approved" if c.body.get("approve") else "refused", reply=c.body.get("reply"), decided_by=c.user["username"])
    return ok(q)

@route("GET", "team/sites")
@route("POST", "team/sites")
def sites(c):
    if c.method == "POST":
        b = c.body
        if not str(b.get("name") or "").strip():
            return err(400, "NAME_REQUIRED", "Type the work site's name")
        if b.get("id") is not None:   # an edit: its name, place and radius; its members stay
            site = V.need(c, "team/sites", b["id"])
            site.update(name=b["name"].strip(), lat=b.get("lat", site["lat"]), lng=b.get("lng", site["lng"]),
                        radius_m=int(num(b.get("radius_m"), site["radius_m"])))
            return ok(site)
        return ok(V.DB.add(c.scope, "team/sites", {"name": b["name"].strip(), "lat": b.get("lat"), "lng": b.get("lng"),
                                                   "radius_m": int(num(b.get("radius_m"), 200)), "member_ids": []}))
    return ok({"sites": V.items(c, "team/sites")})

@route("DELETE", "team/sites/*")
def site_drop(c, sid):
    V.DB.drop(c.scope, "team/sites", V.need(c, "team/sites", sid))
    return ok({"deleted": True})

@route("POST", "team/members/*/sites")
def member_sites(c, uid):
    ids = {str(i) for i in c.body.get("site_ids") or []}
    for s in V.items(c, "team/sites"):
        others = [m for m in s["member_ids"] if str(m) != uid]
        s["member_ids"] = others + [int(uid)] if str(s["id"]) in ids else others
    return ok({"site_ids": sorted(int(i) for i in ids)})

@route("GET", "team/duty/sites")
def my_sites(c):
    return ok({"sites": [s for s in V.items(c, "team/sites") if c.user["id"] in s["member_ids"]]})

@route("GET", "team/live")
def live(c):
    out = []
    for u in team(c):
        d = V.DB.doc(c.scope, "team/duty/%s" % u["id"], {"on_duty": False})
        pts = [a for a in V.items(c, "team/attendance") if a.get("user_id") == u["id"] and a.get("lat") is not None]
        last = pts[-1] if pts else None
        out.append({"id": u["id"], "username": u["username"], "full_name": u.get("full_name"), "role": u.get("role"),
                    "on_duty": d["on_duty"], "duty_started_at": d.get("started_at") if d["on_duty"] else None,
                    "last": {"lat": last["lat"], "lng": last["lng"], "at": last["created_at"]} if last else None})
    return ok({"members": out})

# ---------------------------------------------------------------- One Office: files on tasks, requests, inbox messages, claims
def keep_file(c, owner, path):
    """The uploaded file kept (its bytes answered by GET path/<id>) and listed on [owner]'s files."""
    f = V.first_file(c)
    if not f or not f["content"]:
        return None
    e = V.DB.add(c.scope, path, {}, file_name=f["filename"], size=f["size"], by=c.user["username"])
    V.DB.blobs[e["id"]] = (f["filename"], f["content"])
    owner["files"] = V.items(c, path)
    return e

@route("POST", "hop/work/tasks/*/files")
@route("POST", "hop/work/task-requests/*/files")
@route("POST", "hop/front/wa-inbox/*/files")
def item_files(c, iid):
    coll = c.path.rsplit("/", 2)[0]
    item = V.need(c, coll, iid)
    if not keep_file(c, item, c.path):
        return err(400, "FILE_REQUIRED", "Pick a file")
    return ok(item)

@route("GET", "hop/work/tasks/*/files/*")
@route("GET", "hop/work/task-requests/*/files/*")
@route("GET", "hop/front/wa-inbox/*/files/*")
@route("GET", "hop/front/claims/*/files/*")
def item_file(c, iid, fid):
    name, data = V.DB.blobs.get(int(fid)) or missing()
    return Raw(data, "application/octet-stream", name)

def claim_line(c, cid, lid):
    claim = V.need(c, "hop/front/claims", cid)
    return claim, V.need(c, "hop/front/claims/%s/lines" % claim["id"], lid)

@route("POST", "hop/front/claims/*/lines/*/files")
def claim_files(c, cid, lid):
    claim, line = claim_line(c, cid, lid)
    e = keep_file(c, line, "hop/front/claims/%s/files" % claim["id"])
    if not e:
        return err(400, "FILE_REQUIRED", "Pick a file")
    e["line_id"] = line["id"]
    line["files"] = [f for f in V.items(c, "hop/front/claims/%s/files" % claim["id"]) if f.get("line_id") == line["id"]]
    claim["lines"] = V.items(c, "hop/front/claims/%s/lines" % claim["id"])
    return ok(claim)

@route("DELETE", "hop/front/claims/*/files/*")
def claim_file_drop(c, cid, fid):
    claim = V.need(c, "hop/front/claims", cid)
    f = V.need(c, "hop/front/claims/%s/files" % claim["id"], fid)
    V.DB.drop(c.scope, "hop/front/claims/%s/files" % claim["id"], f)
    V.DB.blobs.pop(f["id"], None)
    for line in claim.get("lines") or []:
        line["files"] = [x for x in line.get("files") or [] if x["id"] != f["id"]]
    return ok(claim)

@route("DELETE", "hop/front/claims/*/lines/*")
def claim_line_drop(c, cid, lid):
    claim, line = claim_line(c, cid, lid)
    if claim.get("status") not in (None, "draft"):
        return err(409, "CLAIM_SENT", "A claim sent for approval keeps its lines")
    V.DB.drop(c.scope, "hop/front/claims/%s/lines" % claim["id"], line)
    for f in line.get("files") or []:
        V.DB.blobs.pop(f["id"], None)
    claim["lines"] = V.items(c, "hop/front/claims/%s/lines" % claim["id"])
    return ok(claim)

@route("POST", "hop/front/receipts/counter/verify")
def counter_verify(c):
    if c.body.get("handed_over") is None:
        return err(400, "AMOUNT_REQUIRED", "Type the cash handed over")
    return ok(V.DB.add(c.scope, "hop/front/receipts/counter/verify", c.body, by=c.user["username"]))

# ---------------------------------------------------------------- the Brief: questions on it, and the e-mails it goes to
QUESTIONS, BRIEF_MAILS = "ask-nexora/brief/questions", "ask-nexora/brief/emails"

@route("POST", "ask-nexora/brief/ask")
def brief_ask(c):
    q = str(c.body.get("question") or "").strip()
    if not q:
        return err(400, "QUESTION_REQUIRED", "Type a question about the brief")
    a = V.answer(c, q)["answer"]
    return ok(V.DB.add(c.scope, QUESTIONS, {"question": q, "answer": a, "asked_by": c.user["username"]}))

@route("GET", "ask-nexora/brief/questions")
def brief_questions(c):
    return ok({"questions": V.items(c, QUESTIONS)})

@route("POST", "ask-nexora/brief/questions/*/reply")
def brief_reply(c, qid):
    q = V.need(c, QUESTIONS, qid)
    q.update(reply=str(c.body.get("text") or "").strip(), replied_by=c.user["username"])
    return ok(q)

def mail_code(c, e):
    e["code"] = "%06d" % random.randint(0, 999999)
    print("EMAIL to %s: your code to get the NEXORA brief of %s is %s" % (e["email"], c.workspace.get("company_name"), e["code"]),
          file=sys.stderr, flush=True)

def brief_mail(c, email):
    return next((e for e in V.items(c, BRIEF_MAILS) if e["email"] == email.strip().lower()), None) or missing()

@route("GET", "ask-nexora/brief/emails")
@route("POST", "ask-nexora/brief/emails")
def brief_emails(c):
    if c.method == "GET":
        return ok({"emails": [{k: v for k, v in e.items() if k != "code"} for e in V.items(c, BRIEF_MAILS)]})
    email = str(c.body.get("email") or "").strip().lower()
    if "@" not in email or "." not in email.split("@")[-1]:
        return err(400, "BAD_EMAIL", "Type the e-mail address the brief goes to")
    if any(e["email"] == email for e in V.items(c, BRIEF_MAILS)):
        return err(409, "EMAIL_EXISTS", "This e-mail already gets the brief")
    e = V.DB.add(c.scope, BRIEF_MAILS, {"email": email, "expires_on": c.body.get("expires_on"), "note": c.body.get("note"),
                                        "verified": False})
    mail_code(c, e)
    return ok({k: v for k, v in e.items() if k != "code"})

@route("POST", "ask-nexora/brief/verify")
def brief_verify(c):
    e = brief_mail(c, str(c.body.get("email") or ""))
    if str(c.body.get("code") or "").strip() != e.get("code"):
        return err(400, "INVALID_CODE", "That code is not right")
    e["verified"] = True
    return ok({"email": e["email"], "verified": True})

@route("POST", "ask-nexora/brief/emails/*/resend")
def brief_resend(c, email):
    e = brief_mail(c, email)
    mail_code(c, e)
    return ok({"email": e["email"], "sent": True})

@route("DELETE", "ask-nexora/brief/emails/*")
def brief_mail_drop(c, email):
    V.DB.drop(c.scope, BRIEF_MAILS, brief_mail(c, email))
    return ok({"deleted": True})

# ---------------------------------------------------------------- a member leaving the team: what moves to whom
def leaving_of(c, u):
    tasks = [t for t in V.items(c, "hop/work/tasks") if t.get("assigned_to") == u["id"] and t.get("status", "open") == "open"]
    waiting = [a for a in V.items(c, "hop/work/approvals") if a.get("approver_id") == u["id"] and a.get("status") == "pending"]
    on = V.DB.doc(c.scope, "team/duty/%s" % u["id"], {"on_duty": False})["on_duty"]
    return tasks, waiting, ["%s is on duty now" % u.get("full_name")] if on else []

@route("GET", "hop/work/team/*/leaving")
def leaving(c, uid):
    u = next((u for u in V.USERS.values() if str(u["id"]) == uid and u["workspace_id"] == c.user["workspace_id"]), None) or missing()
    tasks, waiting, blockers = leaving_of(c, u)
    return ok({"already_removed": bool(u.get("blocked")), "moves": {"tasks": [t["id"] for t in tasks], "approvals_waiting": [a["id"] for a in waiting]},
               "needs_handover": bool(tasks or waiting), "stand_in_required": bool(tasks or waiting), "blockers": blockers,
               "people": [{"user_id": p["id"], "name": p.get("full_name") or p["username"]} for p in team(c) if p["id"] != u["id"]]})

@route("POST", "hop/work/team/*/remove")
def remove_member(c, uid):
    if not c.user.get("is_workspace_owner"):
        return err(403, "FORBIDDEN", "Only the owner can remove someone from the team")
    u = next((u for u in team(c) if str(u["id"]) == uid), None) or missing()
    if u["id"] == c.user["id"]:
        return err(400, "SELF", "You can't remove yourself")
    tasks, waiting, blockers = leaving_of(c, u)
    to = c.body.get("to_user_id")
    if (tasks or waiting) and not any(p["id"] == to for p in team(c)):
        return err(400, "STAND_IN_REQUIRED", "Pick who takes over")
    if blockers and not c.body.get("override_reason"):
        return err(400, "REASON_REQUIRED", "Type why he is removed")
    for t in tasks:
        t["assigned_to"] = to
    for a in waiting:
        a["approver_id"] = to
    u["blocked"] = True
    return ok({"removed": True, "moved": len(tasks) + len(waiting)})
