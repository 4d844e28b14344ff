#!/usr/bin/env python3
"""Stand-in for the app's backend server (the real one can't be had here), for tests and the
start command.  Python 3 standard library only.

    python3 stubs/backend/server.py --port 0      # any free port; prints "LISTENING <port>"

It binds 127.0.0.1 and answers /api/v1/... in the app's envelope
({"success": true, "data": ...} / {"success": false, "error": {"code", "message"}}).
Accounts come from users.json beside this file; sign-in issues access and refresh tokens and
every other call needs "Authorization: Bearer <access token>".  Codes it would e-mail are
written to stderr.  Plans stay unpaid: subscription/status answers "expired", orders are never
paid and every activation code is refused.  What the app stores goes to the generic store
(store.py); totals and counts are computed from it (views.py).  AI answers are plain text built
from the question; no model runs.
"""
import argparse
import base64
import hashlib
import hmac
import json
import os
import random
import sys
import threading
import time
import urllib.parse
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

sys.dont_write_bytecode = True  # keep the repo free of __pycache__ when tests start it
import store as S  # noqa: E402
from store import ROUTES, Raw, err, now, ok, route  # noqa: E402
import views  # noqa: E402  (registers the computed endpoints)
import orderdesk  # noqa: E402,F401  (the Order Desk's sales orders and invoices)
import hopstock  # noqa: E402,F401  (Business stock and money endpoints)
import dist  # noqa: E402,F401  (registers the Distribution module's endpoints)
import distupload  # noqa: E402,F401  (the Distribution upload: column roles, PDF files read, articles from its lines)
import distprice  # noqa: E402,F401  (Distribution prices: price lists, a company's prices, photos, scheme letters)
import hopfirm  # noqa: E402,F401  (registers the firm settings endpoints)
import hopyear  # noqa: E402,F401  (the financial years and the import of old books)
import hopbooks  # noqa: E402,F401  (registers the Business books)
import waexp  # noqa: E402,F401  (the WhatsApp expenses review and its answers)
import hopaccounts  # noqa: E402,F401  (registers the Business account and party books)
import hoptaxbooks  # noqa: E402,F401  (the GST and tax books)
import hopitembooks  # noqa: E402,F401  (registers the Business item books)
import hoppages  # noqa: E402,F401  (the Business order-flow pages: complaints, vendor compare, fabrics)
import hopstaff  # noqa: E402,F401  (Business staff, team duty, One Office files and the Brief)
import bdmore  # noqa: E402,F401  (the BD shell's and Admin's further jobs)
import hoprecords  # noqa: E402,F401  (business rules, targets by group, One Office records, supplier bill copies)
import hopnotes  # noqa: E402,F401  (the Business notes, repeat bills and the My Day briefing)
import hopitems  # noqa: E402,F401  (the Item Master: item checks, photos, bulk update, import)
import hopmisc  # noqa: E402,F401  (the Business payment reminders' cards)
import hopbills  # noqa: E402,F401  (a bill's sheet and form extras: share, SMS, GST references, copies, linked payments)
import hopbrochures  # noqa: E402,F401  (the Business catalogue brochures: files kept, renamed, removed, sent to Drive)
import hopdesk  # noqa: E402,F401  (the founder's grievance desk and the Business invite codes card)
import bdview  # noqa: E402,F401  (Ask Nexora's bill answers)
import hopinsight  # noqa: E402,F401  (the Business forecast: cash, stock to order, customers, the months' sales)

HERE = os.path.dirname(os.path.abspath(__file__))
LOCK = threading.RLock()
SECRET = os.urandom(16)
STATE = {"ttl": 3600, "release": None}
USERS, WS, QUESTIONS = {}, {}, []
ACCESS, REFRESH, CODES = {}, {}, {}  # token -> {uid, exp} ; refresh -> uid ; (kind, key) -> code
DB = views.DB = S.Store()
views.USERS, views.WS = USERS, WS
PUBLIC = {"auth/login", "auth/refresh", "signup", "signup/send-code", "auth/forgot-password",
          "auth/secret-questions", "auth/secret-question-hint", "auth/request-password-reset",
          "auth/reset-password-with-code", "auth/forgot-user-id", "auth/forgot-user-id/email",
          "auth/forgot-user-id/question", "invites/check"}

def log(*a):
    print(*a, file=sys.stderr, flush=True)

def load_users(path):
    data = json.load(open(path))
    for w in data.get("workspaces", []):
        WS[w["workspace_id"]] = dict(w, id=len(WS) + 1)
    for u in data["users"]:
        USERS[u["id"]] = dict(u, created_at=now(), email_verified=bool(u.get("email")))
    QUESTIONS[:] = data.get("secret_questions", [])

# ---- tokens ----
def b64(b):
    return base64.urlsafe_b64encode(b).rstrip(b"=").decode()

def jwt(u, kind, ttl):
    claims = {"sub": str(u["id"]), "user_id": u["id"], "username": u["username"], "role": u["role"],
              "workspace_id": u["workspace_id"], "type": kind, "iat": int(time.time()),
              "exp": int(time.time()) + ttl, "jti": b64(os.urandom(6))}
    head = b64(b'{"alg":"HS256","typ":"JWT"}') + "." + b64(json.dumps(claims, separators=(",", ":")).encode())
    return head + "." + b64(hmac.new(SECRET, head.encode(), hashlib.sha256).digest())

def issue(u):
    access, refresh = jwt(u, "access", STATE["ttl"]), jwt(u, "refresh", 30 * 86400)
    ACCESS[access] = {"uid": u["id"], "exp": time.time() + STATE["ttl"]}
    REFRESH[refresh] = u["id"]
    return {"access_token": access, "refresh_token": refresh, "token_type": "bearer",
            "expires_in": STATE["ttl"]}

def revoke(uid, keep=None):
    for t, s in list(ACCESS.items()):
        if s["uid"] == uid and t != keep:
            ACCESS[t] = dict(s, revoked=True)
    for t, v in list(REFRESH.items()):
        if v == uid:
            del REFRESH[t]

def user_json(u):
    keys = ("id", "username", "full_name", "email", "phone", "role", "workspace_id", "is_workspace_owner",
            "employee_id", "designation", "email_verified", "created_at", "last_login_at", "blocked")
    d = {k: u.get(k) for k in keys}
    d.update(user_id=u["id"], is_owner=bool(u.get("is_workspace_owner")),
             company_name=WS.get(u["workspace_id"], {}).get("company_name"),
             secret_question=u.get("secret_question"), has_secret_question=bool(u.get("secret_answer")),
             ui_theme={"theme": u.get("ui_theme"), "saved": bool(u.get("ui_theme"))})
    return d

def by_login(login):
    login = (login or "").strip().lower()
    for u in USERS.values():
        if login and login in (u["username"].lower(), (u.get("email") or "").lower(), u.get("phone") or ""):
            return u
    return None

def same(a, b):
    return (a or "").strip().lower() == (b or "").strip().lower() and bool((a or "").strip())

def send_code(kind, key, to):
    code = "%06d" % random.randint(0, 999999)
    CODES[(kind, key.lower())] = code
    log("EMAIL to %s: your NEXORA %s code is %s" % (to, kind, code))
    return code

def check_code(kind, key, code):
    want = CODES.get((kind, (key or "").lower()))
    if want and want == (code or "").strip():
        del CODES[(kind, key.lower())]
        return True
    return False

def hint(email):
    if not email:
        return None
    name, _, dom = email.partition("@")
    return name[:2] + "***@" + dom

def strong(pw):
    return None if len(pw or "") >= 8 else err(400, "WEAK_PASSWORD", "Password must be at least 8 characters")

# ---- sign-in, sign-up and recovery ----
@route("POST", "auth/login")
def login(c):
    u = by_login(c.body.get("username"))
    if not u or u.get("password") != c.body.get("password"):
        return err(401, "INVALID_CREDENTIALS", "Invalid username or password")
    if u.get("blocked"):
        return err(403, "ACCOUNT_BLOCKED", "This account is switched off. Ask your company admin.")
    waits = u.get("needs_approval") and sign_in_request(u, c.body)  # signed out by the owner: the owner approves
    if waits:
        return waits
    u.update(last_login_at=now(), device=c.body.get("device_name") or c.body.get("device_label"))
    return ok(dict(issue(u), user=user_json(u), workspace_id=u["workspace_id"]))

def sign_in_request(u, b):
    """None once the owner approved this member's sign-in; else the 403 the app shows (a request waits)."""
    ws = u["workspace_id"]
    r = next((r for r in DB.items(ws, "invites/login-requests") if r["user_id"] == u["id"]), None)
    if r and r.get("status") != "pending":
        DB.drop(ws, "invites/login-requests", r)
        if r["status"] == "approved":
            u.pop("needs_approval")
            return None
        return err(403, "LOGIN_DENIED", "The owner declined this sign-in")
    if not r:
        DB.add(ws, "invites/login-requests", {}, user_id=u["id"], username=u["username"], full_name=u.get("full_name"),
               email=u.get("email"), device_label=b.get("device_name") or b.get("device_label"), status="pending")
    return err(403, "LOGIN_PENDING", "This sign-in waits for the owner's approval")

@route("GET", "invites/login-requests")
def login_requests(c):
    return ok({"requests": [r for r in DB.items(c.user["workspace_id"], "invites/login-requests") if r["status"] == "pending"]})

@route("PATCH", "invites/login-requests/*")
@route("POST", "invites/login-requests/*")
def decide_sign_in(c, rid):
    if owner_only(c):
        return owner_only(c)
    r = DB.find(c.user["workspace_id"], "invites/login-requests", rid)
    if not r:
        return err(404, "NOT_FOUND", "No such sign-in request")
    ok_ = c.body.get("status") == "approved" or c.body.get("approve") in (True, "true")
    r.update(status="approved" if ok_ else "rejected", decided_at=now())
    return ok(r)

@route("POST", "auth/refresh")
def refresh(c):
    uid = REFRESH.pop(c.body.get("refresh_token") or "", None)
    if uid not in USERS:
        return err(401, "INVALID_REFRESH", "Session expired — please sign in again")
    return ok(dict(issue(USERS[uid]), user=user_json(USERS[uid]), workspace_id=USERS[uid]["workspace_id"]))

@route("POST", "signup/send-code")
def signup_code(c):
    email = (c.body.get("email") or "").strip()
    if "@" not in email:
        return err(400, "BAD_EMAIL", "Enter a valid email")
    send_code("signup", email, email)
    return ok({"sent": True, "email": email})

def pick(b, *keys):
    return next((b[k] for k in keys if b.get(k) not in (None, "")), None)

@route("POST", "signup")
def signup(c):
    b = c.body
    name, pw = (b.get("username") or "").strip(), b.get("password") or ""
    if len(name) < 3:
        return err(400, "BAD_USERNAME", "User ID must be at least 3 characters")
    if by_login(name):
        return err(409, "USERNAME_TAKEN", "That user ID is taken — pick another")
    if strong(pw):
        return strong(pw)
    email = pick(b, "email")
    if email and not check_code("signup", email, pick(b, "email_code", "email_verification_code", "code")):
        return err(400, "BAD_CODE", "Email code incorrect or expired.")
    invite = pick(b, "invite_code")
    inv = staff = None
    if invite:
        inv = next((i for w in WS for i in DB.items(w, "invites") if i["code"] == invite.strip().upper()), None)
        # else a staff record's login code (Salary's "Make login code"): its firm's Business shell
        staff = None if inv else next(((sc, r) for (sc, p), col in DB.cols.items() if p == "hop/salary/staff"
                                       for r in col.values() if r.get("login_code") == invite.strip()), None)
        if not staff and (not inv or inv["status"] != "active"):
            return err(400, "BAD_INVITE", "This invite code is not valid")
    cat = (pick(b, "category", "business_category") or "").lower()
    role = "sales_executive" if any(k in cat for k in ("bd", "sales", "field", "exec")) else "hop_admin"
    if inv:
        ws, role, owner = inv["workspace_id"], inv["role"], False
        inv["uses"] += 1
        inv["joined"].append({"username": name})
        if inv["uses"] >= inv["max_uses"]:
            inv["status"] = "used"
    elif staff:
        ws, role, owner = staff[0].split("#")[0], "hop_admin", False
    else:
        ws, owner = "ws_%s" % name.lower().replace(".", "_"), True
        WS[ws] = {"id": len(WS) + 1, "workspace_id": ws, "company_name": pick(b, "workspace_name", "company_name") or name,
                  "team_limit": 1}
    uid = max(USERS) + 1
    u = USERS[uid] = {"id": uid, "username": name, "password": pw, "email": email, "email_verified": bool(email),
                      "full_name": pick(b, "full_name", "name"), "phone": pick(b, "phone"), "role": role,
                      "workspace_id": ws, "is_workspace_owner": owner, "created_at": now(),
                      "secret_question": pick(b, "secret_question", "security_question"),
                      "secret_answer": pick(b, "secret_answer", "security_answer")}
    if inv and inv.get("features") is not None:
        u["features"] = inv["features"]
    if staff:
        staff[1]["user_id"] = uid
        staff[1].pop("login_code")
    data = issue(u)
    data.update(user_json(u), user=user_json(u))
    return ok(data)

@route("GET", "auth/secret-questions")
def secret_questions(c):
    return ok({"questions": QUESTIONS})

@route("POST", "auth/secret-question-hint")
def question_hint(c):
    u = by_login(c.body.get("username"))
    return ok({"secret_question": u.get("secret_question") if u and u.get("secret_answer") else None})

@route("POST", "auth/forgot-password")
@route("POST", "auth/reset-password-with-code")
def reset_password(c):
    b, u = c.body, by_login(c.body.get("username"))
    if not u:
        return err(404, "NO_ACCOUNT", "No account with that user ID")
    if b.get("secret_answer"):
        good = same(b["secret_answer"], u.get("secret_answer"))
    elif b.get("pin"):
        good = bool(u.get("recovery_pin")) and b["pin"] == u["recovery_pin"]
    else:
        good = check_code("reset", u["username"], b.get("code"))
    if not good:
        return err(400, "WRONG_ANSWER", "Code incorrect or expired." if b.get("code") else
                   "The answer does not match. Try again or use the email code.")
    if strong(b.get("new_password")):
        return strong(b.get("new_password"))
    u["password"] = b["new_password"]
    revoke(u["id"])
    return ok({"reset": True})

@route("POST", "auth/request-password-reset")
def request_reset(c):
    u = by_login(c.body.get("username"))
    if not u or not u.get("email"):
        return err(400, "NO_EMAIL", "No email on this account — use the secret question or ask your admin")
    send_code("reset", u["username"], u["email"])
    return ok({"sent": True, "email_hint": hint(u["email"])})

@route("POST", "auth/forgot-user-id")
@route("POST", "auth/forgot-user-id/email")
@route("POST", "auth/forgot-user-id/question")
def forgot_user_id(c):
    u = by_login(c.body.get("login"))
    if c.path.endswith("email"):
        if u and u.get("email"):
            log("EMAIL to %s: your NEXORA user ID is %s" % (u["email"], u["username"]))
        return ok({"sent": True, "email_hint": hint(u.get("email")) if u else None})
    if c.path.endswith("question"):
        return ok({"secret_question": u.get("secret_question") if u and u.get("secret_answer") else None})
    if not u or not same(c.body.get("secret_answer"), u.get("secret_answer")):
        return err(400, "WRONG_ANSWER", "That answer does not match.")
    return ok({"username": u["username"]})

# ---- the signed-in user ----
@route("GET", "auth/recovery-pin-status")
def pin_status(c):
    return ok({"has_recovery_pin": bool(c.user.get("recovery_pin")),
               "has_secret_question": bool(c.user.get("secret_answer"))})

@route("POST", "auth/set-recovery-pin")
def set_pin(c):
    pin = str(c.body.get("pin") or "")
    if not pin.isdigit() or not 4 <= len(pin) <= 8:
        return err(400, "BAD_PIN", "The PIN must be 4 to 8 digits")
    c.user["recovery_pin"] = pin
    return ok({"has_recovery_pin": True})

@route("PUT", "me/secret-question")
def set_question(c):
    q, a = c.body.get("secret_question"), (c.body.get("secret_answer") or "").strip()
    if not q or len(a) < 2:
        return err(400, "BAD_ANSWER", "Pick a question and give an answer of 2 or more letters")
    c.user.update(secret_question=q, secret_answer=a)
    return ok(user_json(c.user))

@route("GET", "me/profile")
def get_profile(c):
    return ok(user_json(c.user))

@route("PUT", "me/profile")
def put_profile(c):
    b, u = c.body, c.user
    name = (b.get("username") or u["username"]).strip()
    other = by_login(name)
    if other and other is not u:
        return err(409, "USERNAME_TAKEN", "That user ID is taken — pick another")
    if b.get("password") and strong(b["password"]):
        return strong(b["password"])
    if "email" in b and (b["email"] or None) != u.get("email"):
        u["email_verified"] = False
    u["username"] = name
    for k in ("email", "full_name", "phone", "employee_id"):
        if k in b:
            u[k] = b[k]
    if b.get("password"):
        u["password"] = b["password"]
    return ok(user_json(u))

@route("GET", "me/ui-theme")
@route("PUT", "me/ui-theme")
def theme(c):
    if c.method == "PUT":
        c.user["ui_theme"] = c.body.get("theme")
    return ok({"theme": c.user.get("ui_theme"), "saved": bool(c.user.get("ui_theme"))})

@route("GET", "me/brand")
def brand(c):
    return ok({"brand": c.workspace.get("brand") or c.workspace.get("company_name"),
               "company_name": c.workspace.get("company_name")})

@route("POST", "me/email/send-code")
@route("POST", "vendor/profile/verify-email/request")
def email_code(c):
    email = (c.body.get("email") or c.user.get("email") or "").strip()
    if "@" not in email:
        return err(400, "BAD_EMAIL", "Enter a valid email")
    send_code("verify", "%s:%s" % (c.user["id"], email), email)
    return ok({"sent": True})

@route("POST", "me/email/verify")
@route("POST", "vendor/profile/verify-email/confirm")
def email_verify(c):
    email = (c.body.get("email") or c.user.get("email") or "").strip()
    if not check_code("verify", "%s:%s" % (c.user["id"], email), c.body.get("code")):
        return err(400, "BAD_CODE", "Code incorrect or expired.")
    c.user.update(email=email, email_verified=True)
    return ok(user_json(c.user))

@route("POST", "auth/sign-out-others")
def sign_out_others(c):
    revoke(c.user["id"], keep=c.token)
    return ok(dict(issue(c.user), signed_out=True))

@route("POST", "auth/logout")
def logout(c):
    ACCESS.pop(c.token, None)
    return ok({"signed_out": True})

@route("POST", "me/delete-account")
def delete_account(c):
    if c.body.get("password") != c.user.get("password"):
        return err(400, "WRONG_PASSWORD", "Password is incorrect")
    del USERS[c.user["id"]]
    for t in [t for t, s in ACCESS.items() if s["uid"] == c.user["id"]]:
        del ACCESS[t]
    return ok({"deleted": True})

@route("GET", "auth/approval")
def approval(c):
    return ok({"approval": "not_needed"})

@route("GET", "company-profile")
@route("POST", "company-profile")
def company(c):
    w = c.workspace
    if c.method == "POST":
        w.update(company_name=c.body.get("company_name") or w.get("company_name"), gst_number=c.body.get("gst_number"))
    return ok({"company_name": w.get("company_name"), "gst_number": w.get("gst_number")})

# ---- team, invites and users (owner/admin) ----
def members(ws):
    return [u for u in USERS.values() if u["workspace_id"] == ws and not u.get("deleted_at")]

def owner_only(c):
    return None if c.user.get("is_workspace_owner") else err(403, "OWNER_ONLY", "Only the company owner can do this")

def member(c, mid):
    u = USERS.get(int(mid)) if str(mid).isdigit() else None
    return u if u and u["workspace_id"] == c.user["workspace_id"] else None

FEATURES = ["dsr", "order_desk", "todo", "pjp", "targets", "customers", "catalogues", "call_list", "ask_nexora",
            "billing", "stock", "cash_bank", "reports", "staff", "one_office", "distribution"]

def team_member(c, u):
    return {"id": u["id"], "username": u["username"], "full_name": u.get("full_name"), "role": u["role"],
            "is_owner": bool(u.get("is_workspace_owner")), "is_me": u is c.user, "features": u.get("features"),
            "blocked": bool(u.get("blocked")), "designation": u.get("designation"),
            "device": {"device": u.get("device"), "since": u.get("last_login_at"),
                       "status": "signed_in" if any(s["uid"] == u["id"] and not s.get("revoked")
                                                    for s in ACCESS.values()) else "signed_out"}}

@route("GET", "invites")
def invite_desk(c):
    w, own = WS[c.user["workspace_id"]], bool(c.user.get("is_workspace_owner"))
    limit, count = w.get("team_limit", 5), len(members(w["workspace_id"]))
    reqs = [r for r in DB.items(c.scope, "subscription/team-requests") if r.get("status") == "pending"]
    return ok({"can_invite": own, "can_manage": own, "plan_active": False, "can_create": own and count < limit,
               "roles": ["sales_executive", "hop_admin", "admin"], "company_name": w.get("company_name"),
               "invites": DB.items(w["workspace_id"], "invites"), "team_limit": limit, "member_count": count,
               "seats_left": max(limit - count, 0), "team_request": reqs[-1] if reqs else None})

@route("POST", "invites")
def create_invite(c):
    if owner_only(c):
        return owner_only(c)
    w = WS[c.user["workspace_id"]]
    if len(members(w["workspace_id"])) >= w.get("team_limit", 5):
        return err(400, "NO_SEATS", "No seats left — ask for a bigger team first")
    days = int(c.body.get("expires_in_days") or 7)
    code = "".join(random.choice("ABCDEFGHJKLMNPQRSTUVWXYZ23456789") for _ in range(8))
    exp = time.strftime("%Y-%m-%dT%H:%M:%S", time.localtime(time.time() + days * 86400))
    inv = DB.add(w["workspace_id"], "invites", {}, code=code, role=c.body.get("role") or "sales_executive",
                 max_uses=int(c.body.get("max_uses") or 1), uses=0, status="active", expires_at=exp, joined=[],
                 features=c.body.get("features"), workspace_id=w["workspace_id"])
    return ok(inv)

@route("GET", "invites/check")
def check_invite(c):
    code = (c.query.get("code") or "").strip().upper()
    inv = next((i for w in WS for i in DB.items(w, "invites") if i["code"] == code), None)
    if not inv:
        return ok({"valid": False, "status": "unknown"})
    return ok({"valid": inv["status"] == "active", "status": inv["status"], "role": inv["role"],
               "company_name": WS[inv["workspace_id"]].get("company_name")})

@route("GET", "invites/team")
def team(c):
    return ok({"features": [{"key": f, "label": f.replace("_", " ").title()} for f in FEATURES],
               "members": [team_member(c, u) for u in members(c.user["workspace_id"])]})

@route("POST", "invites/members/*/*")
@route("PATCH", "team/*/password")
@route("PATCH", "team/*/promotion-role")
@route("PUT", "workspace/users/*/*")
@route("PATCH", "admin/users/*")
@route("POST", "admin/users/*/delete")
def change_member(c, mid, what=None):
    what = what or c.path.rsplit("/", 1)[-1]
    if owner_only(c):
        return owner_only(c)
    u = member(c, mid)
    if not u:
        return err(404, "NOT_FOUND", "No such team member")
    b = c.body
    if what == "signout":
        revoke(u["id"])
        u["needs_approval"] = True
    elif what == "password":
        pw = b.get("password") or b.get("new_password")
        if strong(pw):
            return strong(pw)
        u["password"] = pw
        revoke(u["id"])
    elif what == "delete":  # the sign-in goes; the record stays for reports
        u.update(password=None, deleted_at=now())
        revoke(u["id"])
    else:
        for k, v in b.items():
            if k not in ("id", "username", "password", "workspace_id", "is_workspace_owner", "secret_answer"):
                u[k] = v
        if b.get("new_role"):
            u["role"] = b["new_role"]
        if u.get("blocked"):
            revoke(u["id"])
    return ok(user_json(u) if what != "access" else team_member(c, u))

@route("GET", "workspace/users")
def workspace_users(c):
    us = [user_json(u) for u in members(c.user["workspace_id"])]
    us = S.filtered(us, {k: v for k, v in c.query.items() if k in ("q", "role")})
    size = int(c.query.get("page_size") or 25)
    return ok({"items": S.page(us, c.query), "total": len(us), "page": int(c.query.get("page") or 1),
               "page_size": size, "total_pages": (len(us) + size - 1) // size, "stats": {"total": len(us)}})

@route("POST", "invites/team-request")
def team_request(c):
    w = WS[c.user["workspace_id"]]
    r = DB.add(c.scope, "subscription/team-requests", {}, company_id=w["id"], company_name=w.get("company_name"),
               username=c.user["username"], members=int(c.body.get("members") or 0), note=c.body.get("note"),
               status="pending", member_count=len(members(w["workspace_id"])), team_limit=w.get("team_limit", 5))
    return ok(r)

# ---- plan and billing: always unpaid ----
@route("GET", "subscription/status")
def plan_status(c):
    u = c.user
    return ok({"status": "expired", "plan_active": False, "days_left": 0, "ends_at": u.get("created_at"),
               "duration_days": 0, "is_super_admin": False, "can_invite": bool(u.get("is_workspace_owner")),
               "via_company": not u.get("is_workspace_owner"), "features": [],
               "feature_catalog": [{"key": f, "label": f.replace("_", " ").title()} for f in FEATURES]})

@route("POST", "subscription/redeem")
def redeem(c):
    return err(400, "INVALID_CODE", "This activation code is not valid.")

@route("POST", "subscription/codes")
def make_codes(c):
    if owner_only(c):
        return owner_only(c)
    out = [DB.add(c.scope, "subscription/codes", {}, code="NX-" + b64(os.urandom(5)).upper(),
                  duration_days=int(c.body.get("duration_days") or 30), for_username=c.body.get("for_username"),
                  note=c.body.get("note"), status="unused")
           for _ in range(max(1, min(int(c.body.get("count") or 1), 50)))]
    return ok({"codes": out})

@route("GET", "subscription/users")
def plan_users(c):
    return ok({"users": [{"username": u["username"], "status": "expired", "ends_at": u.get("created_at"),
                          "days_left": 0} for u in members(c.user["workspace_id"])]})

PRODUCTS = [{"code": "solo_month", "name": "Solo · 1 month", "kind": "plan", "days": 30, "seats": 1, "price": 499.0,
             "renewable": True, "period_label": "per month"},
            {"code": "team_year", "name": "Team of 5 · 1 year", "kind": "plan", "days": 365, "seats": 5,
             "price": 14999.0, "renewable": True, "period_label": "per year"},
            {"code": "ai_pack", "name": "AI balance top-up", "kind": "addon", "days": 0, "seats": 0, "price": 199.0,
             "renewable": False}]

@route("GET", "billing/config")
def billing_config(c):
    return ok({"configured": True, "mode": "test", "key_id": "standin_test_key"})

@route("GET", "billing/products")
def billing_products(c):
    return ok({"enabled": True, "mode": "test", "products": PRODUCTS})

@route("POST", "billing/orders")
@route("POST", "billing/subscriptions")
def order(c):
    p = next((p for p in PRODUCTS if p["code"] == c.body.get("product_code")), None)
    if not p:
        return err(400, "BAD_PRODUCT", "Unknown product")
    tok = b64(os.urandom(9))
    qty = int(c.body.get("quantity") or 1)
    it = DB.add(c.scope, c.path, {}, token=tok, pay_path="/pay/" + tok,
                amount=p["price"] * qty, status="created", product_code=p["code"], product_name=p["name"],
                period=p.get("period_label"), cancel_at_end=False, charges=0)
    return ok(it)


# ---- app update and watch ----
@route("GET", "app/android/latest")
@route("GET", "app/android/releases")
def latest(c):
    r = STATE["release"]
    if c.path.endswith("releases"):
        return ok({"releases": [dict(r, published_at=now())] if r else []})
    return ok(dict(r, available=True) if r else {"available": False})

@route("GET", "app/android/download")
def download_apk(c):
    r = STATE["release"]
    if not r:
        return err(404, "NO_RELEASE", "No release is published")
    return Raw(open(STATE["apk"], "rb").read(), "application/vnd.android.package-archive", "nexora.apk")

@route("POST", "watch/pair")
def watch_pair(c):
    c.user["watch_key"] = b64(os.urandom(18))
    return ok({"watch_key": c.user["watch_key"], "username": c.user["username"]})

@route("DELETE", "watch/pair")
def watch_unpair(c):
    c.user.pop("watch_key", None)
    return ok({"paired": False})

# ---- HTTP ----
class Ctx:
    pass

def parse_body(headers, raw):
    ctype = headers.get("Content-Type") or ""
    files = {}
    if not raw:
        return {}, files
    if ctype.startswith("multipart/"):
        msg = BytesParser(policy=HTTP).parsebytes(b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + raw)
        body = {}
        for part in msg.iter_parts():
            name = part.get_param("name", header="content-disposition")
            data = part.get_payload(decode=True) or b""
            if part.get_filename():
                files[name] = {"filename": part.get_filename(), "content": data, "size": len(data)}
            else:
                body[name] = data.decode("utf-8", "replace")
        return body, files
    try:
        v = json.loads(raw.decode("utf-8"))
        return (v if isinstance(v, dict) else {"items": v}), files
    except ValueError:
        if "x-www-form-urlencoded" in ctype:
            return dict(urllib.parse.parse_qsl(raw.decode())), files
        return {"raw": raw.decode("utf-8", "replace")}, files

def dispatch(c):
    if c.path not in PUBLIC:
        s = ACCESS.get(c.token)
        if not s:
            return err(401, "UNAUTHORIZED", "Sign in first")
        if s.get("revoked"):
            return err(401, "SESSION_REVOKED", "Signed out — this account was opened on another device")
        if s["exp"] < time.time():
            return err(401, "TOKEN_EXPIRED", "Session expired")
        c.user = USERS.get(s["uid"])
        if not c.user:
            return err(401, "UNAUTHORIZED", "This account no longer exists")
        if c.user.get("blocked"):
            return err(403, "ACCOUNT_BLOCKED", "This account is switched off. Ask your company admin.")
        ws = c.user["workspace_id"]
        c.workspace = WS[ws]
        firm = c.headers.get("X-Hop-Firm") or ""
        c.scope = ws + ("#" + firm if firm and firm != ws and c.path.startswith("hop/") else "")
    for method, rx, fn in ROUTES:
        m = rx.match(c.path)
        if m and method == c.method:
            try:
                return fn(c, *m.groups())
            except S.Missing:
                return err(404, "NOT_FOUND", "Not found")
            except ValueError as e:
                return err(400, "BAD_VALUE", "Bad value: %s" % e)
    if c.path in PUBLIC:
        return err(404, "NOT_FOUND", "Not found")
    return views.generic(c)

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        log("%s %s" % (self.address_string(), fmt % args))

    def handle_any(self):
        url = urllib.parse.urlsplit(self.path)
        path = "/".join(p for p in url.path.split("/") if p)
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if path.startswith("oauth/"):  # the consent page of views.connect
            scope, what = DB.doc("", "oauth").pop(dict(urllib.parse.parse_qsl(url.query)).get("state"), (None, None))
            if not what:
                return self.send(400, "<h3>This link has expired.</h3>", "text/html")
            DB.doc(scope, what + "/conn").update(connected=True, last_sync=now())
            back = "nexora://%s/connected" % ("storage" if what == "storage" else "mail-sync")
            return self.send(302, '<a href="%s">Back to NEXORA</a>' % back, "text/html", {"Location": back})
        if path.startswith("pay/"):
            return self.send(200, "<h3>Payment isn't available in this stand-in. The order stays unpaid.</h3>",
                             "text/html")
        if not path.startswith(("api/v1/", "api/hop/")):  # the invite codes card calls /api/hop/team/...
            return self.reply(*err(404, "NOT_FOUND", "Not found"))
        c = Ctx()
        c.method, c.path, c.headers = self.command, path[7:] if path.startswith("api/v1/") else path[4:], self.headers
        c.segs = c.path.split("/")
        c.query = dict(urllib.parse.parse_qsl(url.query, keep_blank_values=True))
        c.body, c.files = parse_body(self.headers, raw)
        auth = self.headers.get("Authorization") or ""
        c.token = auth[7:].strip() if auth.lower().startswith("bearer ") else auth.strip()
        c.user, c.scope = None, ""
        try:
            with LOCK:
                res = dispatch(c)
        except Exception as e:  # a fault in the stand-in answers 500 like a server would
            import traceback
            traceback.print_exc()
            res = err(500, "SERVER_ERROR", "Stand-in error: %s" % e)
        if isinstance(res, Raw):
            return self.send(200, res.data, res.ctype, res.headers)
        self.reply(*res)

    def reply(self, status, body):
        self.send(status, json.dumps(body, default=str), "application/json; charset=utf-8")

    def send(self, status, data, ctype, headers=None):
        data = data.encode() if isinstance(data, str) else data
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = handle_any

def main():
    ap = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    ap.add_argument("--port", type=int, default=8765, help="0 = any free port")
    ap.add_argument("--users", default=os.path.join(HERE, "users.json"))
    ap.add_argument("--access-ttl", type=int, default=3600, help="seconds an access token lasts")
    ap.add_argument("--release", help="APK,VERSION_CODE[,mandatory]: offer this file as the latest app release")
    a = ap.parse_args()
    load_users(a.users)
    STATE["ttl"] = a.access_ttl
    if a.release:
        path, code, *flag = a.release.split(",")
        data = open(path, "rb").read()
        STATE["apk"] = path
        STATE["release"] = {"version_code": int(code), "version_name": "2.0.%s" % code,
                            "notes": "Stand-in release", "sha256": hashlib.sha256(data).hexdigest(),
                            "size_bytes": len(data), "mandatory": flag == ["mandatory"],
                            "min_version_code": int(code) if flag == ["mandatory"] else 0,
                            "download_path": "/api/v1/app/android/download", "items": []}
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    srv.daemon_threads = True
    print("LISTENING %d" % srv.server_address[1], flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
