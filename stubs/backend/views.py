"""Stand-in for the app's backend: the generic store handler and the endpoints whose answers are
computed from what is stored (summaries, counts, documents, AI text).  For tests and the start
command only; see server.py.
"""
import datetime as dt
import os
import re
import io
import struct
import zipfile
import subprocess

import store as S
from store import Raw, err, list_body, now, num, ok, records_of, route, today

DB = None     # the Store, set by server.py
USERS = {}    # the accounts, set by server.py
WS = {}       # the workspaces, set by server.py
TXN = {1: ("Sale Invoice", "INV"), 2: ("Purchase Bill", "PB"), 3: ("Payment-In", "RCPT"), 4: ("Payment-Out", "PAY"),
       7: ("Expense", "EXP"), 16: ("Debit Note", "DN"), 21: ("Credit Note", "CN"), 27: ("Estimate", "EST"),
       29: ("Other Income", "OI"), 30: ("Delivery Challan", "DC"), 65: ("Sale Order", "SO"), 66: ("Purchase Order", "PO"),
       81: ("Journal", "JV"), 82: ("Delivery Challan", "DC"), 83: ("Proforma Invoice", "PI")}
VENDOR_TXN = {2, 4, 7, 16, 66}
STOCK_SIGN = {1: -1, 30: -1, 16: -1, 2: 1, 21: 1}   # how a document moves the stock of its lines

def items(c, path):
    return DB.items(c.scope, path)

def find(c, path, key):
    return DB.find(c.scope, path, str(key or ""))

def need(c, path, key):
    """The item, or a 404 answer (server.py turns S.Missing into one)."""
    return find(c, path, key) or S.missing()

def name_of(p):
    return p and (p.get("firm_name") or p.get("company") or p.get("name"))

def phone_of(p):
    """A party's number: its mobile (as the app saves it), else its phone."""
    return p.get("mobile") or p.get("phone") or ""

def first_file(c):
    return next(iter(c.files.values()), None)

# ---------------------------------------------------------------- generic store
def generic(c):
    last = c.segs[-1]
    if c.method == "GET" and (last in ("export", "download", "file") or re.search(r"\.(pdf|csv|xml|xlsx)$", last)):
        return download(c)
    if c.method == "POST" and last in ("delete-selected", "bulk-delete"):
        path = S.canon("/".join(c.segs[:-1]))
        gone = [i for i in (find(c, path, x) for x in c.body.get("ids") or []) if i]
        for i in gone:
            DB.drop(c.scope, path, i)
        return ok({"deleted": len(gone)}, status="success", deleted=len(gone))
    path, item, rest, missing = DB.resolve(c.scope, c.segs)
    if missing and (not rest or path in S.SPECS or (c.scope, path) in DB.cols):
        return err(404, "NOT_FOUND", "Not found")
    if missing:  # something under an id kept elsewhere (a user, a bill ...): a path of its own
        path = c.path
    spec = S.SPECS.get(c.path) or S.SPECS.get(path) or ("D", None, None)
    if item is None:
        return collection(c, path, spec)
    if not rest:
        if c.method == "DELETE":
            DB.drop(c.scope, path, item)
            return ok({"deleted": True, "id": item["id"]}, status="success")
        if c.method != "GET":
            item.update(c.body, updated_at=now())
        return one(spec, view(path, item))
    noun, sub = rest[0], "%s/%s/%s" % (path, item["id"], "/".join(rest))
    if noun in S.VERBS and c.method != "GET":
        item.update(c.body, status=S.VERBS[noun], updated_at=now(), **{noun.replace("-", "_") + "_at": now()})
        if noun == "snooze":
            snooze(item, c.body)
        return one(spec, view(path, item))
    key = {"reply": "replies", "follow-up": "follow_ups", "message": "messages"}.get(noun, noun.replace("-", "_"))
    if c.method == "GET":
        got = DB.items(c.scope, sub) or item.get(key)
        return ok({key: got, "items": got, "rows": got, "count": len(got)}) if isinstance(got, list) else ok(view(path, item))
    if noun in S.SUBS:   # an entry on the item: a note, a follow-up, a file ...
        f = first_file(c) or {}
        entry = DB.add(c.scope, sub, c.body, username=c.user["username"], user_id=c.user["id"], file_name=f.get("filename"),
                       text=c.body.get("text") or c.body.get(key.rstrip("s") + "_text"))
        item.update({key: DB.items(c.scope, sub), "updated_at": now()})
        return one(spec, view(path, item), entry=entry)
    item.update(c.body, updated_at=now())
    return one(spec, view(path, item))

def one(spec, item, **extra):
    if not spec[1]:
        return ok(item, **extra)
    return 200, dict({"success": True, spec[1]: item, "status": "success", "created": True}, **extra)

def collection(c, path, spec):
    shape = spec[0]
    if c.method == "GET":
        if (c.scope, path) in DB.docs:
            return ok(DB.docs[(c.scope, path)])
        if shape == "S":
            names = DB.names(c.scope, path)
            return 200, {"success": True, "data": names, "defaults": S.DEFAULT_NAMES.get(path, []), "count": len(names)}
        got = S.filtered([view(path, i) for i in items(c, path)], c.query)
        return list_body(shape, S.page(got, c.query), len(got))
    if c.method in ("PUT", "PATCH"):
        return ok(DB.doc(c.scope, path).update(c.body, updated_at=now()) or DB.doc(c.scope, path))
    if c.method == "DELETE":
        gone = S.filtered(items(c, path), c.query) if c.query else []
        for i in gone:
            DB.drop(c.scope, path, i)
        return ok({"deleted": len(gone)})
    if shape == "S":
        name = (c.body.get("name") or c.body.get("brand_name") or c.body.get("deal_name") or "").strip()  # call-lists/brands|deals
        if not name:
            return err(400, "NAME_REQUIRED", "Type a name")
        if name.lower() not in [n.lower() for n in DB.names(c.scope, path)]:
            DB.add(c.scope, path, {"name": name})
        names = DB.names(c.scope, path)
        return 200, {"success": True, "data": names, "defaults": S.DEFAULT_NAMES.get(path, []), "count": len(names)}
    item = DB.add(c.scope, path, c.body, created_by=c.user["username"], created_by_name=c.user.get("full_name"))
    for f in c.files.values():
        DB.blobs[item["id"]] = (f["filename"], f["content"])
        item.update(file_name=f["filename"], source_filename=f["filename"], file_size=f["size"], file_id=str(item["id"]),
                    row_count=len(records_of(f)))
    hook = ON_CREATE.get(path)
    return (hook and hook(c, item)) or one(spec, view(path, item))

def download(c):
    """Exports and files: the stored upload, a PDF of a document, or the rows as CSV (as an Excel sheet where the app
    asks for one)."""
    segs = c.segs[:-1] if c.segs[-1] in ("export", "download", "file") else c.segs
    path, item, rest, _ = DB.resolve(c.scope, segs)
    if item and item["id"] in DB.blobs:
        return Raw(DB.blobs[item["id"]][1], "application/octet-stream", DB.blobs[item["id"]][0])
    if c.segs[-1].endswith(".pdf"):
        d = item or find(c, "hop/party-transactions", c.query.get("id") or c.query.get("party_txn_id"))
        if not d:
            return err(404, "NOT_FOUND", "Not found")
        lines = ["%s %s" % (d.get("txn_label", ""), d.get("txn_number", "")), "Party: %s" % d.get("party_name", ""),
                 "Date: %s" % d.get("txn_date", "")]
        lines += ["%s  x%s  @ %s" % (l.get("item_name"), l.get("qty"), l.get("rate")) for l in d.get("lines") or []]
        return Raw(S.pdf_bytes(lines + ["Total: %.2f" % num(d.get("total_amount"))]), "application/pdf", "%s.pdf" % d["id"])
    if c.segs[-1].startswith("tally"):
        rows = S.filtered(items(c, "hop/party-transactions"), c.query)
        if c.segs[-1].endswith(".csv"):
            return Raw(S.csv_bytes(rows), "text/csv", "tally.csv")
        xml = "".join("<VOUCHER><TYPE>%s</TYPE><NUMBER>%s</NUMBER><DATE>%s</DATE><PARTY>%s</PARTY><AMOUNT>%.2f</AMOUNT>"
                      "</VOUCHER>" % (t.get("txn_label"), t.get("txn_number"), t.get("txn_date"), t.get("party_name"),
                                      num(t.get("total_amount"))) for t in rows)
        return Raw(("<ENVELOPE>%s</ENVELOPE>" % xml).encode(), "application/xml", "tally.xml")
    path = "dsr-market/visits" if c.path == "dsr-market/export" else path
    rows = DB.items(c.scope, "%s/%s/rows" % (path, item["id"])) or [item] if item else S.filtered(items(c, path), c.query)
    if c.path == "dsr-market/export" or c.query.get("format") == "xlsx":  # the exports the app saves as Excel
        return xlsx_answer(S.table(S.csv_bytes(rows), ""), "%s.xlsx" % path.replace("/", "-"))
    return Raw(S.csv_bytes(rows), "text/csv", "%s.csv" % path.replace("/", "-"))

def view(path, item):
    fn = VIEWS.get(path)
    return fn(item) if fn else item

# ---------------------------------------------------------------- To-Do
def todo_view(t):
    st, due = t.setdefault("status", "open"), (t.get("due_date") or "")[:10]
    t.setdefault("priority", "normal")
    t["bucket"] = st if st in ("done", "hold") else "no_due" if not due else \
        "overdue" if due < today() else "today" if due == today() else "upcoming"
    return t

def snooze(t, b):
    mins = int(b.get("minutes_from_now") or b.get("minutes") or 0) or \
        {"15m": 15, "30m": 30, "1h": 60, "3h": 180, "tomorrow": 1440}.get(b.get("preset") or "", 60)
    at = b.get("reminder_datetime") or (dt.datetime.now() + dt.timedelta(minutes=mins)).replace(microsecond=0).isoformat()
    if b.get("preset") == "tomorrow_morning" and not b.get("reminder_datetime"):
        at = dt.datetime.combine(dt.date.today() + dt.timedelta(days=1), dt.time(9)).isoformat()
    t.update(reminder_datetime=at, status="open")

def open_todos(c):
    return [t for t in map(todo_view, items(c, "personal-todos")) if t["bucket"] not in ("done", "hold")]

@route("GET", "personal-todos")
def todo_list(c):
    """Status "pending" (the home widget's ask) means every task still open: neither done nor on hold."""
    if c.query.get("status") != "pending":
        return generic(c)
    q = {k: v for k, v in c.query.items() if k != "status"}
    got = S.filtered(open_todos(c), q)
    return list_body("K:todos", S.page(got, q), len(got))

@route("GET", "personal-todos/summary")
def todo_summary(c):
    ts, pend = list(map(todo_view, items(c, "personal-todos"))), open_todos(c)
    n = {b: sum(1 for t in ts if t["bucket"] == b) for b in ("overdue", "today", "upcoming", "hold")}
    return ok({"overdue_count": n["overdue"], "today_count": n["today"], "upcoming_count": n["upcoming"],
               "hold_count": n["hold"], "pending_count": len(pend),
               "preview": sorted(pend, key=lambda t: t.get("due_date") or "9999")[:5]})

@route("GET", "personal-todos/due-reminders")
def todo_due(c):
    due = [t for t in open_todos(c) if t.get("reminder_datetime") and t["reminder_datetime"][:19] <= now()]
    return ok({"todos": due, "count": len(due)})

# ---------------------------------------------------------------- BD figures
@route("GET", "executive/home")
def executive_home(c):
    pend = [{"type": "todo", "severity": "high", "title": t.get("task_title"), "detail": "Due %s" % t.get("due_date")}
            for t in open_todos(c) if t["bucket"] == "overdue"]
    pend += [{"type": "grievance", "severity": "medium", "title": g.get("distributor_name"), "detail": g.get("problem_text")}
             for g in items(c, "distributor-grievances") if g.get("is_open")]
    visits = items(c, "executive/visits") + [
        {"id": v["id"], "party_type": "market", "party_name": v.get("customer_name"), "visit_date": v.get("visit_date"),
         "notes": v.get("sm_remarks")} for v in items(c, "dsr-market/visits") if not v.get("is_draft")]
    fy = (fy_rows(c) or [None])[-1]
    return ok({"user": {k: c.user[k] for k in ("username", "role", "workspace_id")},
               "counts": {"distributors": len(items(c, "masters/distributors")), "retailers": len(items(c, "masters/retailers")),
                          "filled_orders": len(items(c, "filled-orders")), "articles": len(items(c, "article-master")),
                          "pending_actions": len(pend)},
               "target_achievement": {"has_target": bool(fy), "unit": "lakhs",
                                      **({k: fy[k] for k in ("target", "achievement", "percentage")} if fy else {}),
                                      "label": fy and fy["fy"]},
               "pending_actions": pend, "recent_visits": sorted(visits, key=lambda v: v.get("visit_date") or "")[::-1][:5]})

@route("GET", "filled-orders/season-overview")
def season_overview(c):
    seasons = {}
    for fo in items(c, "filled-orders"):
        s = seasons.setdefault(fo.get("season") or "-", {"season": fo.get("season"), "label": fo.get("season") or "No season",
                                                         "rows": {}, "total_piece_qty": 0.0, "total_ex_mill_value": 0.0})
        r = s["rows"].setdefault(fo.get("distributor_name"), {"distributor_name": fo.get("distributor_name"),
                                                                "total_piece_qty": 0.0, "total_ex_mill_value": 0.0})
        for d in (s, r):
            d["total_piece_qty"] += num(fo.get("total_piece_qty"))
            d["total_ex_mill_value"] += num(fo.get("total_ex_mill_value"))
    out = [dict(s, rows=list(s["rows"].values()), categories=[]) for s in seasons.values()]
    return 200, {"success": True, "seasons": out, "count": len(out)}

@route("GET", "search")
def search(c):
    q = (c.query.get("q") or c.query.get("query") or "").strip().lower()

    def hits(path):
        return [i for i in items(c, path) if q and q in " ".join(map(str, i.values())).lower()][:10]
    return 200, {"success": True, "query": q, "results": {
        "distributors": hits("masters/distributors"), "retailers": hits("masters/retailers"), "article_master": hits("article-master"),
        "orders": [{"tracking_id": f["id"], "order_ref_no": f.get("source_filename"), "distributor_name": f.get("distributor_name")}
                   for f in hits("filled-orders")],
        "stock": [{"id": p["id"], "brand": p.get("brand"), "product": p.get("name"), "size": p.get("size")} for p in hits("hop/products")]}}

@route("POST", "filled-orders/upload")
def fo_upload(c):
    f = first_file(c)
    if not f:
        return 400, {"status": "error", "error": "Attach the filled order file"}
    recs, stem = records_of(f), f["filename"].rsplit(".", 1)[0].lower()
    dist = find(c, "masters/distributors", c.body.get("distributor_id"))
    if not dist:  # the distributor is asked for, suggested from the file's name
        hint = next((d for d in items(c, "masters/distributors") if (name_of(d) or "#").lower() in stem.replace("_", " ")), None)
        return 200, {"status": "distributor_confirmation_required", "filename_hint": f["filename"], "message": "Whose order is this?",
                     "suggested_distributor": hint and {"id": hint["id"], "firm_name": name_of(hint), "display_name": name_of(hint)}}
    cat = c.body.get("category") or (recs[0].get("category") if recs else None) or "General"
    saved = [q for q in items(c, "filled-orders/confirm-qty-column")
             if str(q.get("distributor_id")) == str(dist["id"]) and q.get("category") == cat]
    col = c.body.get("quantity_column") or (saved[-1]["column_label"] if saved else None) or next(
        (k for k in (recs[0] if recs else {}) if k in ("qty", "quantity", "pcs", "pieces", "order_qty")), None)
    if not col:
        return 200, {"status": "qty_column_confirmation_required", "distributor_id": dist["id"], "category": cat,
                     "message": "Pick the quantity column", "candidates": [{"column_index": i, "column_label": k, "kind": "number"}
                                                                          for i, k in enumerate(recs[0] if recs else {})]}
    old = next((o for o in items(c, "filled-orders") if str(o.get("distributor_id")) == str(dist["id"])
                and o.get("category") == cat and o.get("season") == c.body.get("season")), None)
    if old and not (c.body.get("confirm_replace") or c.body.get("confirm_merge")):  # the same order again: replace or add?
        return 200, {"status": "duplicate_order_confirmation_required", "distributor_id": dist["id"], "category": cat,
                     "season": old.get("season"), "existing_order": old, "message": "%s's order is saved already" % name_of(dist)}
    keep = old if c.body.get("confirm_merge") else {}  # Add to existing keeps the earlier lines; Replace drops them
    for i in items(c, "filled-orders/%s/items" % old["id"]) if old and not keep else []:
        DB.drop(c.scope, "filled-orders/%s/items" % old["id"], i)
    fo = old or DB.add(c.scope, "filled-orders", {"season": c.body.get("season")})
    n = len(recs) + (keep.get("total_lines") or 0)
    fo.update(category=cat, distributor_id=dist["id"], distributor_name=name_of(dist), source_filename=f["filename"], total_lines=n,
              matched_lines=0, unmatched_lines=n, quantity_column_used=col,
              total_piece_qty=num(keep.get("total_piece_qty")) + sum(num(r.get(col)) for r in recs),
              total_ex_mill_value=num(keep.get("total_ex_mill_value")) + sum(num(r.get(col)) * num(r.get("ex_mill_price") or r.get("rate")) for r in recs))
    DB.blobs[fo["id"]] = (f["filename"], f["content"])
    for r in recs:
        DB.add(c.scope, "filled-orders/%s/items" % fo["id"], {}, filled_order_id=fo["id"], matched=False,
               item_key=r.get("item_key") or r.get("article"), final_piece_qty=num(r.get(col)))
    return 200, dict(fo, status="success", filename=f["filename"], filled_order=fo, message="Filled order saved",
                     replaced_existing=bool(old and not keep), merged_into_existing=bool(keep))

@route("POST", "filled-orders/confirm-qty-column")
def fo_qty_column(c):  # the quantity column kept for a distributor's category, read by the next upload
    return ok(DB.add(c.scope, "filled-orders/confirm-qty-column", c.body))

@route("GET", "filled-orders/*")
def fo_detail(c, fid):
    if not fid.isdigit():
        return generic(c)
    fo = find(c, "filled-orders", fid)
    return (200, {"filled_order": fo, "items": items(c, "filled-orders/%s/items" % fid)}) if fo else (404, {"error": "Not found"})

# ---------------------------------------------------------------- DSR market visits
@route("GET", "dsr-market/visits")
def dsr_visits(c):  # the saved visits; drafts are listed under dsr-market/drafts
    got = S.filtered([v for v in items(c, "dsr-market/visits") if not v.get("is_draft")], c.query)
    return list_body("A", S.page(got, c.query), len(got))

@route("GET", "dsr-market/drafts")
def dsr_drafts(c):
    return list_body("A", [v for v in items(c, "dsr-market/visits") if v.get("is_draft")])

@route("GET", "dsr-market/open-days")
@route("POST", "dsr-market/day-close")
def dsr_days(c):
    if c.method == "POST":
        DB.add(c.scope, "dsr-market/day-close", {"date": c.body.get("date") or c.body.get("visit_date") or today()})
    closed = {d["date"] for d in items(c, "dsr-market/day-close")}
    days = sorted({(v.get("visit_date") or "")[:10] for v in items(c, "dsr-market/visits") if not v.get("is_draft")} - closed)
    day = c.query.get("date") or c.body.get("date") or today()
    return ok({"open_dates": days, "count": len(days), "max_open_days": 3, "checked_date": day, "day_closed": day in closed,
               "closed_date": day if c.method == "POST" else None,
               "draft_count": sum(1 for v in items(c, "dsr-market/visits") if v.get("is_draft"))})

@route("GET", "dsr-market/report-tree")
def dsr_tree(c):
    years = {}
    for v in [v for v in items(c, "dsr-market/visits") if not v.get("is_draft")]:
        d = (v.get("visit_date") or today())[:10]
        y = years.setdefault(d[:4], {"year": int(d[:4]), "visit_count": 0, "months": {}})
        m = y["months"].setdefault(d[:7], {"year": int(d[:4]), "month": int(d[5:7]), "month_key": d[:7], "visit_count": 0,
                                           "label": dt.date(int(d[:4]), int(d[5:7]), 1).strftime("%B %Y"),
                                           "from_date": d[:7] + "-01", "to_date": d[:7] + "-31", "days": set()})
        y["visit_count"] += 1
        m["visit_count"] += 1
        m["days"].add(d)
    out = [dict(y, months=[dict(m, days=None, day_count=len(m["days"])) for m in y["months"].values()]) for y in years.values()]
    return 200, {"success": True, "data": {"years": out}, "count": len(out)}

@route("POST", "dsr-market/import")
def dsr_import(c):
    f, new, dup, bad = first_file(c), 0, 0, 0
    seen = {(v.get("visit_date"), (v.get("customer_name") or "").lower()) for v in items(c, "dsr-market/visits")}
    recs = records_of(f) if f else []
    for r in recs:
        key = ((r.get("visit_date") or r.get("date") or "")[:10], (r.get("customer_name") or r.get("customer") or "").lower())
        if not all(key):
            bad += 1
        elif key in seen and c.body.get("skip_duplicates", "true") == "true":
            dup += 1
        else:
            DB.add(c.scope, "dsr-market/visits", r, visit_date=key[0], customer_name=r.get("customer_name") or r.get("customer"))
            seen.add(key)
            new += 1
    return ok({"filename": f and f["filename"], "parsed_rows": len(recs), "skipped_invalid": bad, "imported": new,
               "skipped_duplicates": dup, "date_count": len({k[0] for k in seen})})

def ocr(data):
    """The text lines the Tesseract OCR engine (Debian's tesseract-ocr) reads on a photo; None where it can't run."""
    try:
        text = subprocess.run(["tesseract", "stdin", "stdout"], input=data, capture_output=True,
                              timeout=60, env=dict(os.environ, OMP_THREAD_LIMIT="1")).stdout.decode(errors="replace")
    except OSError:
        return None
    return [l.strip() for l in text.splitlines() if l.strip()]

@route("POST", "utils/scan-visiting-card")
def scan_card(c):
    """A visiting card's photo read by Tesseract; its lines give the fields."""
    f = first_file(c)
    lines = ocr(f["content"] if f else b"")
    if lines is None:
        return err(503, "OCR_UNAVAILABLE", "No card reader on this server")
    text = "\n".join(lines)
    names = [l for l in lines if "@" not in l and len(re.sub(r"\D", "", l)) < 6]
    fields = {"company": (names[:1] or [None])[0], "contact_person": (names[1:2] or [None])[0],
              "address": ", ".join(names[2:4]) or None, "city": names[2].split(",")[-1].strip() if names[2:] else None,
              "email": next(iter(re.findall(r"[\w.+-]+@[\w-]+(?:\.[\w-]+)+", text)), None),
              "mobile": next((re.sub(r"[^\d+]", "", l) for l in lines if 10 <= len(re.sub(r"\D", "", l)) <= 13), None)}
    return ok({"fields": fields, "engine": "tesseract", "confidence": "medium" if names else "low",
               "note": None if names else "Card scan failed — fill fields manually."})

@route("POST", "dsr-market/approach-distributors/*/confirm")
def confirm_approach(c, aid):
    a = need(c, "dsr-market/approach-distributors", aid)
    d = DB.add(c.scope, "masters/distributors", {}, firm_name=a.get("firm_name"), name=a.get("firm_name"), city=a.get("city_area"),
               owner_name=a.get("owner_name"), phone=a.get("contact_nos"), address=a.get("address"))
    a.update(status="confirmed", distributor_id=d["id"])
    return ok({"approach": a, "distributor": d, "distributor_id": d["id"]})

def approach_view(a):
    """A prospect's main categories as the app reads them: joined in main_categories, the list in main_categories_list."""
    cats = a.get("main_categories")
    return dict(a, main_categories=", ".join(cats), main_categories_list=cats) if isinstance(cats, list) else a

# ---------------------------------------------------------------- grievances (each open one is also a To-Do)
def grievance_hook(c, g):
    dist = find(c, "masters/distributors", g.get("distributor_id"))
    g.update(distributor_name=name_of(dist), status="open", is_open=True, follow_ups=[], user_id=c.user["id"],
             workspace_id=c.user["workspace_id"])
    t = find(c, "personal-todos", g.get("link_todo_id")) or DB.add(
        c.scope, "personal-todos", {"task_title": "Grievance: %s — %s" % (g["distributor_name"], g.get("problem_text")),
                                    "category": "grievance", "priority": "high", "due_date": today()})
    g["linked_todo_id"] = t["id"]

@route("GET", "distributor-grievances")
def grievances(c):
    gs = items(c, "distributor-grievances")
    op, cl = [g for g in gs if g.get("is_open")], [g for g in gs if not g.get("is_open")]
    return ok({"grievances": gs, "open": op, "closed": cl, "open_count": len(op), "closed_count": len(cl), "count": len(gs)})

@route("GET", "distributor-grievances/distributors")
def grievance_dists(c):
    ds = [{"id": d["id"], "name": name_of(d), "email": d.get("email")} for d in items(c, "masters/distributors")]
    return ok({"distributors": ds, "count": len(ds)})

@route("POST", "distributor-grievances/*/follow-up")
@route("POST", "distributor-grievances/*/resolve")
def grievance_step(c, gid):
    g = need(c, "distributor-grievances", gid)
    reopened, closing = not g.get("is_open"), c.path.endswith("resolve")
    if closing:
        g.update(is_open=False, status="closed", solution_text=c.body.get("solution_text"), closed_at=now())
    else:
        g["follow_ups"].append({"text": c.body.get("follow_up_text"), "created_at": now()})
        g.update(is_open=True, status="open", updated_at=now())
    t = find(c, "personal-todos", g.get("linked_todo_id"))
    if t:
        t["status"] = "done" if closing else "open"
    return 200, {"success": True, "reopened": reopened and not closing, "data": g}

# ---------------------------------------------------------------- per-distributor money
TDS_PERCENT = 0.1  # TDS on purchase of goods (s.194Q), deducted from the bill after CD where it applies

def of_dist(c, path, d):
    return [e for e in items(c, path) if str(e.get("distributor_id")) == str(d["id"])]

@route("GET", "distributor-payments/status")
def payment_status(c):
    """Per distributor, per season and category of its filled orders: SO total, CD, TDS, paid and outstanding."""
    out = []
    for d in items(c, "masters/distributors"):
        fos, deps = of_dist(c, "filled-orders", d), of_dist(c, "distributor-payments/deposits", d)
        key = lambda e: (e.get("season") or "", e.get("category") or "")
        buckets = list(dict.fromkeys(key(f) for f in fos))
        if not buckets and not deps:
            continue
        last = lambda path, k: ([e for e in of_dist(c, path, d) if key(e) == k] or [{}])[-1]
        seasons = {}
        for k in buckets:
            so = sum(num(f.get("total_ex_mill_value")) for f in fos if key(f) == k)
            cd = num(last("distributor-payments/cd", k).get("cd_percent"))
            tds_on = last("distributor-payments/tds", k).get("tds_applicable") is True
            after = so - round(so * cd / 100, 2)
            tds = round(after * TDS_PERCENT / 100, 2) if tds_on else 0.0
            mine = [e for e in deps if key(e) == k]
            paid = sum(num(e.get("amount")) for e in mine)
            seasons.setdefault(k[0], []).append({
                "category": k[1], "so_total": so, "so_net": after - tds, "cd_percent": cd, "cd_amount": so - after,
                "bill_after_cd": after, "tds_applicable": tds_on, "tds_percent": TDS_PERCENT if tds_on else 0.0,
                "tds_amount": tds, "paid_total": paid, "outstanding": round(after - tds - paid, 2), "deposits": mine})
        out.append({"distributor_id": d["id"], "distributor_name": name_of(d),
                    "seasons": [{"season": s, "categories": cs} for s, cs in seasons.items()],
                    "unlinked_payments": [e for e in deps if key(e) not in buckets]})
    return ok({"distributors": out})

def fy_label(year, month):
    start = year if month >= 4 else year - 1
    return "FY %d-%02d" % (start, (start + 1) % 100)

@route("GET", "distributor-secondary-sales/status")
def secondary_status(c):
    """Per distributor, its monthly secondary sale entries grouped by fiscal year (April to March)."""
    out = []
    for d in items(c, "masters/distributors"):
        ms = sorted(of_dist(c, "distributor-secondary-sales/entries", d), key=lambda e: (e["year"], e["month"]))
        fys = {}
        for m in ms:
            fys.setdefault(m["fy_label"], []).append(m)
        out.append({"distributor_id": d["id"], "distributor_name": name_of(d), "status": d.get("status"),
                    "is_active": d.get("is_active", True) is not False, "months": ms,
                    "total_amount": sum(num(m.get("amount")) for m in ms),
                    "fiscal_years": [{"fy_label": k, "total": sum(num(m.get("amount")) for m in v), "months": v}
                                     for k, v in fys.items()]})
    return ok({"distributors": out})

@route("POST", "distributor-secondary-sales/entries")
def secondary_upsert(c):
    """One entry per distributor and month: a second save of the month replaces its amount and note."""
    b, path = c.body, "distributor-secondary-sales/entries"
    d = need(c, "masters/distributors", b.get("distributor_id"))
    year, month = int(b.get("year") or 0), int(b.get("month") or 0)
    if not 1 <= month <= 12 or year < 2000 or num(b.get("amount"), -1) < 0:
        return err(400, "BAD_VALUE", "Pick a month and enter an amount")
    e = next((e for e in of_dist(c, path, d) if (e["year"], e["month"]) == (year, month)), None) or DB.add(
        c.scope, path, {}, distributor_id=d["id"], year=year, month=month, fy_label=fy_label(year, month))
    e.update(amount=num(b.get("amount")), note=b.get("note"), updated_at=now())
    return ok({"entry": e})

@route("GET", "order-fulfillment/payment-collection")
def collection_view(c):
    es, out = items(c, "order-fulfillment/payment-collection/entries"), {}
    for fo in items(c, "filled-orders"):  # the Order Desk's orders (as in search): tracking id = the order's id
        ps = [e for e in es if str(e.get("tracking_id")) == str(fo["id"])]
        bill, paid = num(fo.get("total_ex_mill_value")), sum(num(e.get("amount")) for e in ps)
        r = out.setdefault(fo.get("distributor_id"), {"distributor_id": fo.get("distributor_id"), "orders": [],
                                                      "distributor_name": fo.get("distributor_name"),
                                                      "so_bill_total": 0.0, "paid_total": 0.0, "outstanding_total": 0.0})
        r["orders"].append({"tracking_id": fo["id"], "order_ref_no": fo.get("source_filename"), "distributor_id": fo.get("distributor_id"),
                            "distributor_name": fo.get("distributor_name"), "so_bill_amount": bill, "paid_amount": paid,
                            "outstanding": max(bill - paid, 0.0), "payments": ps,
                            "payment_status": "PAID" if paid >= bill > 0 else "PARTIAL" if paid else "DUE"})
        r["so_bill_total"] += bill
        r["paid_total"] += paid
        r["outstanding_total"] += max(bill - paid, 0.0)
    ds = list(out.values())
    return 200, {"ok": True, "success": True, "distributors": ds, "summary": {"distributor_count": len(ds),
                 **{k: sum(d[k] for d in ds) for k in ("so_bill_total", "paid_total", "outstanding_total")}}}

@route("POST", "order-fulfillment/payment-collection/entries")
@route("DELETE", "order-fulfillment/payment-collection/entries/*")
def collection_entry(c, eid=None):
    path = "order-fulfillment/payment-collection/entries"
    if eid:
        e = find(c, path, eid)
        return (200, {"ok": True, "success": True, "deleted": DB.drop(c.scope, path, e) or e}) if e else (404, {"ok": False, "error": "Not found"})
    if num(c.body.get("amount")) <= 0:
        return 400, {"ok": False, "error": "Enter an amount above zero"}
    return 200, {"ok": True, "success": True, "entry": DB.add(c.scope, path, c.body)}

# ---------------------------------------------------------------- PJP (tour plan), one entry per date
def pjp_month(c, ym):
    days = sorted((d for d in items(c, "pjp/days") if d.get("plan_date", "").startswith(ym)), key=lambda d: d.get("plan_date", ""))
    y, m = int(ym[:4]), int(ym[5:7])
    return {"meta": dict(DB.doc(c.scope, "pjp/meta/" + ym), year_month=ym), "year_month": ym, "days": days,
            "stats": {"days_in_month": (dt.date(y + m // 12, m % 12 + 1, 1) - dt.date(y, m, 1)).days, "planned_days": len(days),
                      "outstation_nights": sum(1 for d in days if (d.get("night_stay") or "").strip())}}

def pjp_put(c, date, b):
    d = find(c, "pjp/days", date) or DB.add(c.scope, "pjp/days", {}, plan_date=date, code=date)
    keys = ("place_to_visit", "from_place", "to_place", "business_activity", "particulars", "travel_kms", "night_stay", "day_type")
    d.update({k: b[k] for k in keys if k in b}, updated_at=now(), day_name=dt.date.fromisoformat(date).strftime("%A"))
    return d

@route("GET", "pjp/months")
def pjp_months(c):
    return ok({"months": sorted({d.get("plan_date", "")[:7] for d in items(c, "pjp/days")}, reverse=True)})

@route("GET", "pjp/months/*")
def pjp_get_month(c, ym):
    return ok(pjp_month(c, ym))

@route("PUT", "pjp/months/*/bulk")
def pjp_bulk(c, ym):
    DB.doc(c.scope, "pjp/meta/" + ym).update({k: c.body[k] for k in ("sm_name", "zone", "title", "note") if k in c.body})
    for day in c.body.get("days") or []:
        pjp_put(c, day["plan_date"], day)
    return ok(pjp_month(c, ym))

@route("PUT", "pjp/days/*")
@route("DELETE", "pjp/days/*")
def pjp_day(c, date):
    if c.method == "PUT":
        return ok(pjp_put(c, date, c.body))
    d = find(c, "pjp/days", date)
    return ok({"plan_date": date, "cleared": bool(d) and DB.drop(c.scope, "pjp/days", d) is None})

@route("GET", "pjp/week")
@route("GET", "pjp/today")
def pjp_week(c):
    off = int(c.query.get("week_offset") or c.query.get("offset") or 0)
    start = dt.date.today() - dt.timedelta(days=dt.date.today().weekday() - 7 * off)
    if c.path.endswith("today"):
        return ok(find(c, "pjp/days", today()) or {"plan_date": today(), "planned": False})
    days = sorted((d for d in items(c, "pjp/days") if start.isoformat() <= d.get("plan_date", "") <= (start + dt.timedelta(6)).isoformat()),
                  key=lambda d: d.get("plan_date", ""))
    return ok({"start_date": start.isoformat(), "end_date": (start + dt.timedelta(6)).isoformat(), "week_offset": off,
               "days": days, "planned_days": len(days)})

@route("POST", "pjp/import/preview")
@route("POST", "pjp/import")
def pjp_import(c):
    f = first_file(c)
    rows = [dict(r, plan_date=(r.get("plan_date") or r.get("date"))[:10], place_to_visit=r.get("place_to_visit") or r.get("place"))
            for r in (records_of(f) if f else []) if r.get("plan_date") or r.get("date")]
    ym = rows[0]["plan_date"][:7] if rows else today()[:7]
    if not c.path.endswith("preview"):
        for r in rows:
            pjp_put(c, r["plan_date"], r)
        return ok(pjp_month(c, ym))
    clash = [{"plan_date": r["plan_date"], "existing": h, "incoming": r} for r in rows
             for h in [find(c, "pjp/days", r["plan_date"])] if h and h.get("place_to_visit") not in (None, r["place_to_visit"])]
    auto = [r for r in rows if r["plan_date"] not in {x["plan_date"] for x in clash}]
    return ok({"year_month": ym, "meta": {"year_month": ym}, "auto_apply_days": auto, "conflicts": clash,
               "conflict_count": len(clash), "auto_apply_count": len(auto)})

# ---------------------------------------------------------------- masters, parties, call lists
@route("POST", "masters/distributors/bulk-upload")
@route("POST", "masters/retailers/bulk-upload")
def bulk_upload(c):
    path, f, n = c.path.rsplit("/", 1)[0], first_file(c), {"inserted": 0, "updated": 0, "skipped": 0}
    if not f:
        return err(400, "NO_FILE", "Attach a file")
    for r in records_of(f):
        name = r.get("firm_name") or r.get("name") or r.get("shop_name")
        have = name and next((p for p in items(c, path) if (name_of(p) or "").lower() == name.lower()), None)
        if not name:
            n["skipped"] += 1
        elif have:
            have.update(r)
            n["updated"] += 1
        else:
            DB.add(c.scope, path, r, firm_name=name, name=name)
            n["inserted"] += 1
    return ok(dict(n, unassigned=0, rows_processed=sum(n.values()), errors=[]))

@route("GET", "masters/party-sync")
def party_sync(c):
    ds, rs = items(c, "masters/distributors"), items(c, "masters/retailers")
    return ok({"fingerprint": "%d-%d-%s" % (len(ds), len(rs), max([p["updated_at"] for p in ds + rs] or [""])),
               "distributor_count": len(ds), "retailer_count": len(rs), "distributor_max_id": max([p["id"] for p in ds] or [0]),
               "retailer_max_id": max([p["id"] for p in rs] or [0])})

@route("GET", "masters/gstin-lookup")
@route("GET", "hop/gstin-lookup")
def gstin(c):
    g = (c.query.get("gstin") or "").strip().upper()
    if not re.fullmatch(r"\d{2}[A-Z]{5}\d{4}[A-Z][1-9A-Z]Z[0-9A-Z]", g):
        return err(400, "BAD_GSTIN", "That is not a valid GSTIN")
    p = next((p for path in ("masters/distributors", "hop/customers", "hop/vendors") for p in items(c, path)
              if (p.get("gst_no") or p.get("gst_number") or "").upper() == g), {})
    return ok({"ok": True, "valid_format": True, "gstin": g, "pan": g[2:12], "state_code": g[:2], "company": name_of(p),
               "legal_name": name_of(p), "address": p.get("address"), "city": p.get("city"), "status": "Active" if p else "Unverified"})

@route("GET", "masters/ifsc-lookup")
def ifsc(c):
    code = (c.query.get("ifsc") or "").upper()
    if not re.fullmatch(r"[A-Z]{4}0[A-Z0-9]{6}", code):
        return err(400, "BAD_IFSC", "That is not a valid IFSC")
    return ok({"ok": True, "ifsc": code, "bank": code[:4] + " Bank", "bank_name": code[:4] + " Bank", "branch": "Branch " + code[5:]})

@route("GET", "executive/party/*/*")
def party360(c, kind, pid):
    p = need(c, "masters/%ss" % kind, pid)
    return ok({"party": p, "party_type": kind, "phone": p.get("phone") or p.get("phone_number"), "tracking": [],
               "filled_orders": [f for f in items(c, "filled-orders") if str(f.get("distributor_id")) == pid],
               "visits": [v for v in items(c, "executive/visits") if str(v.get("party_id")) == pid], "outstanding": {"total": 0.0}})

@route("POST", "call-lists/upload")
def call_upload(c):
    f = first_file(c)
    if not f:
        return err(400, "NO_FILE", "Attach the call list file")
    recs = records_of(f)
    b = DB.add(c.scope, "call-lists", {}, title=c.body.get("title") or f["filename"], source_filename=f["filename"], row_count=len(recs))
    for i, r in enumerate(recs, 1):
        DB.add(c.scope, "call-lists/%s/rows" % b["id"], r, batch_id=b["id"], serial_no=i, call_status="pending",
               shop_name=r.get("shop_name") or r.get("name") or r.get("firm_name"), phone=r.get("phone") or r.get("mobile"),
               town_city=r.get("town_city") or r.get("city"))
    return ok(b)

def call_statuses(r):
    return r.get("call_statuses") or [r.get("call_status") or "pending"]

@route("GET", "call-lists/*/rows")
def call_rows(c, bid):
    q = dict(c.query)
    status = q.pop("status", None)
    rows = [r for r in S.filtered(items(c, "call-lists/%s/rows" % bid), q) if not status or status in call_statuses(r)]
    return ok({"total": len(rows), "limit": int(c.query.get("limit") or len(rows) or 1), "offset": int(c.query.get("offset") or 0),
               "rows": S.page(rows, c.query)})

@route("PATCH", "call-lists/rows/*")
def call_row(c, rid):
    row = next((r for (sc, p), col in DB.cols.items() if sc == c.scope and re.fullmatch(r"call-lists/\d+/rows", p)
                for r in col.values() if str(r["id"]) == rid), None)
    if not row:
        return err(404, "NOT_FOUND", "No such row")
    row.update(c.body, last_called_at=now(), updated_at=now())
    if c.body.get("call_statuses"):  # the single status (and the export's column) follows the picked ones
        row["call_status"] = ", ".join(c.body["call_statuses"])
    return ok(row)

def daily_item(c, r, qa=None, status="pending", day=None):
    return {"id": r["id"], "retailer_id": r["id"], "firm_name": name_of(r), "contact_name": r.get("contact_name") or r.get("owner_name"),
            "phone": r.get("phone"), "address": r.get("address"), "location": r.get("city") or r.get("town_city"),
            "event_date": day or today(), "status": status, "qa": qa if qa is not None else daily_qa(c, r["id"])}

def daily_qa(c, rid):
    """The answers saved today for a retailer still in the queue."""
    a = [a for a in items(c, "call-lists/daily-retailers/answers") if a["retailer_id"] == int(rid) and a["event_date"] == today()]
    return a[-1]["qa"] if a else []

@route("GET", "call-lists/daily-retailers")
@route("POST", "call-lists/daily-retailers/*/status")
def daily_queue(c, rid=None):
    """Today's queue: every retailer not yet closed today; a status closes one, with its answers, into the archive."""
    if rid:
        r = need(c, "masters/retailers", rid)
        qa = c.body.get("qa") if c.body.get("qa") is not None else daily_qa(c, rid)
        DB.add(c.scope, "call-lists/daily-retailers/events", daily_item(c, r, qa, c.body.get("status") or "called"), retailer_id=r["id"])
    done = {e["retailer_id"] for e in items(c, "call-lists/daily-retailers/events") if e["event_date"] == today()}
    queue = [daily_item(c, r) for r in items(c, "masters/retailers") if r["id"] not in done]
    qs = items(c, "call-lists/daily-retailers/questions")
    return ok({"queue": queue, "count": len(queue), "target": 10, "ist_today": today(), "removed_status": c.body.get("status"),
               "questions": qs, "question_refs": [q.get("question") for q in qs]})

@route("PUT", "call-lists/daily-retailers/*/answers")
def daily_answers(c, rid):
    r = need(c, "masters/retailers", rid)
    DB.add(c.scope, "call-lists/daily-retailers/answers", {}, retailer_id=r["id"], event_date=today(), qa=c.body.get("qa") or [])
    return ok(daily_item(c, r))

@route("GET", "call-lists/daily-retailers/archive")
def daily_archive(c):
    """Closed calls by year, month and day, with the number of calls each day."""
    days = {}
    for e in items(c, "call-lists/daily-retailers/events"):
        days[e["event_date"]] = days.get(e["event_date"], 0) + 1
    years = {}
    for d in sorted(days, reverse=True):
        y, m = int(d[:4]), int(d[5:7])
        months = years.setdefault(y, {})
        months.setdefault(m, []).append({"date": d, "count": days[d]})
    return ok({"years": [{"year": y, "months": [{"year": y, "month": m, "label": dt.date(y, m, 1).strftime("%B %Y"), "days": ds}
                                                for m, ds in ms.items()]} for y, ms in years.items()]})

@route("GET", "call-lists/daily-retailers/archive/*")
def daily_archive_day(c, day):
    es = [e for e in items(c, "call-lists/daily-retailers/events") if e["event_date"] == day]
    return ok({"date": day, "items": es, "count": len(es)})

@route("GET", "call-lists/*")
def call_batch(c, bid):
    """A call list with the filter choices and status counts of its rows."""
    b = find(c, "call-lists", bid) if bid.isdigit() else None
    if not b:
        return generic(c)
    rows = items(c, "call-lists/%s/rows" % bid)
    vals = lambda k: sorted({r[k] for r in rows if r.get(k)})
    counts = {}
    for r in rows:
        for s in call_statuses(r):
            counts[s] = counts.get(s, 0) + 1
    b.update(row_count=len(rows), filters={
        "states": vals("state"), "cities": vals("town_city"), "districts": vals("district"), "status_counts": counts,
        "cities_by_state": {s: sorted({r["town_city"] for r in rows if r.get("state") == s and r.get("town_city")}) for s in vals("state")},
        "brand_options": DB.names(c.scope, "call-lists/brands"), "deal_options": DB.names(c.scope, "call-lists/deals")})
    return ok(b)

@route("GET", "call-lists/*/export")
def call_export(c, bid):
    """The list's rows with their call feedback, as an Excel sheet."""
    b = need(c, "call-lists", bid)
    rows = sorted(items(c, "call-lists/%s/rows" % bid), key=lambda r: r.get("serial_no") or 0)
    keys = []
    for r in rows:
        keys += [k for k in r if k not in keys and k not in ("id", "batch_id", "created_at", "updated_at", "call_statuses")]
    table = [keys] + [[", ".join(r[k]) if isinstance(r.get(k), list) else r.get(k) for k in keys] for r in rows]
    return xlsx_answer(table, "%s.xlsx" % b["title"])

def xlsx_answer(table, name):
    """An export answered as an Excel sheet of the given rows."""
    return Raw(xlsx_bytes(table), "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", name)

def xlsx_bytes(table):
    """A one-sheet .xlsx workbook holding the given rows (inline strings)."""
    ns = 'xmlns="http://schemas.openxmlformats.org/%s"'
    rel = '<Relationships %s><Relationship Id="rId1" Type="http://schemas.openxmlformats.org/officeDocument/2006/relationships/%%s" ' \
          'Target="%%s"/></Relationships>' % (ns % "package/2006/relationships")
    col = lambda i: (col(i // 26 - 1) if i >= 26 else "") + chr(65 + i % 26)
    esc = lambda v: str("" if v is None else v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    sheet = "".join('<row r="%d">%s</row>' % (n + 1, "".join('<c r="%s%d" t="inlineStr"><is><t>%s</t></is></c>' % (col(i), n + 1, esc(v))
                                                             for i, v in enumerate(r))) for n, r in enumerate(table))
    parts = {
        "[Content_Types].xml": '<Types %s><Default Extension="rels" ContentType="application/vnd.openxmlformats-package.relationships+xml"/>'
        '<Default Extension="xml" ContentType="application/xml"/><Override PartName="/xl/workbook.xml" ContentType="application/'
        'vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml"/><Override PartName="/xl/worksheets/sheet1.xml" '
        'ContentType="application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml"/></Types>' % (ns % "package/2006/content-types"),
        "_rels/.rels": rel % ("officeDocument", "xl/workbook.xml"),
        "xl/_rels/workbook.xml.rels": rel % ("worksheet", "worksheets/sheet1.xml"),
        "xl/workbook.xml": '<workbook %s xmlns:r="http://schemas.openxmlformats.org/officeDocument/2006/relationships"><sheets>'
        '<sheet name="Sheet1" sheetId="1" r:id="rId1"/></sheets></workbook>' % (ns % "spreadsheetml/2006/main"),
        "xl/worksheets/sheet1.xml": '<worksheet %s><sheetData>%s</sheetData></worksheet>' % (ns % "spreadsheetml/2006/main", sheet)}
    out = io.BytesIO()
    with zipfile.ZipFile(out, "w", zipfile.ZIP_DEFLATED) as z:
        for name, xml in parts.items():
            z.writestr(name, '<?xml version="1.0" encoding="UTF-8" standalone="yes"?>' + xml)
    return out.getvalue()

# ---------------------------------------------------------------- statement of account from a party ledger
@route("POST", "statement-of-account/from-ledger")
def soa_from_ledger(c):
    """The statement of an uploaded party GL: one line per row, running balance (debit - credit), and the
    totals by entry type; a signed amount column stands for debit (+) / credit (-)."""
    f = first_file(c)
    if not f:
        return err(400, "NO_FILE", "Attach the party GL file")
    lines, bal = [], 0.0
    for r in records_of(f):
        amt = num(r.get("amount") or r.get("amount_in_local_currency"))
        dr = num(r.get("debit")) or max(amt, 0.0)
        cr = num(r.get("credit")) or max(-amt, 0.0)
        text = r.get("particulars") or r.get("text") or r.get("narration") or ""
        kind = r.get("type") or r.get("document_type") or ("Sale Invoice" if dr else
                                                            "Credit Note" if "credit" in text.lower() else "Payment Received")
        bal += dr - cr
        lines.append({"date": r.get("date") or r.get("posting_date"), "particulars": text, "type": kind, "debit": dr,
                      "credit": cr, "balance": round(bal, 2), "signed": dr - cr, "reference": r.get("reference"),
                      "assignment": r.get("assignment"), "text": text})
    if not lines:
        return err(400, "NO_LINES", "No ledger lines found in %s" % f["filename"])
    if c.query.get("format") == "xlsx":
        return xlsx_answer(S.table(S.csv_bytes(lines), ""), "statement.xlsx")
    total = lambda t, k: round(sum(l[k] for l in lines if l["type"].lower() == t.lower()), 2)
    dates = sorted(l["date"] for l in lines if l["date"])
    first = records_of(f)[0]
    return ok({"party_name": first.get("party") or first.get("party_name") or first.get("customer") or f["filename"].rsplit(".", 1)[0],
               "account_no": first.get("account") or first.get("account_no"), "period_from": dates[0] if dates else None,
               "period_to": dates[-1] if dates else None, "total_sales": total("Sale Invoice", "debit"),
               "total_payments": total("Payment Received", "credit"), "total_credit_notes": total("Credit Note", "credit"),
               "closing_balance": round(bal, 2), "line_count": len(lines), "filename": f["filename"], "lines": lines})

# ---------------------------------------------------------------- article master: a manual entry adds or reprices
@route("POST", "article-master/manual")
def article_manual(c):
    b = {k: v for k, v in c.body.items() if v not in (None, "")}
    extra = {k: b.pop(k) for k in ("color", "tc", "bs_size", "packing", "blend", "units", "print_style") if k in b}
    key = lambda a: tuple((a.get(k) or "").strip().lower() for k in ("category", "brand", "size"))
    a = next((a for a in items(c, "article-master") if key(a) == key(b)), None)
    created = a is None
    if a:
        for f in ("mrp", "ptr", "ex_mill_price"):
            if f in b and num(b[f]) != num(a.get(f)):
                DB.add(c.scope, "article-master/%s/price-history" % a["id"], {}, article_id=a["id"], field_changed=f,
                       old_value=str(a.get(f)), new_value=str(b[f]), changed_by=c.user["username"], changed_at=now())
                a["has_price_history"] = True
        a.update(b, updated_at=now())
    else:
        a = DB.add(c.scope, "article-master", b, item_key="-".join(x for x in key(b) if x).upper(), is_active=True)
    if extra:   # the attributes beyond the article's own columns, as the app reads them
        a["extra_attributes"] = dict(a.get("extra_attributes") or {}, **extra)
    if a.get("season_tag"):
        prices = [p for p in a.get("season_prices") or [] if p["season_tag"] != a["season_tag"]]
        a["season_prices"] = prices + [{"season": a["season_tag"], "season_tag": a["season_tag"], "mrp": a.get("mrp"),
                                        "ptr": a.get("ptr"), "ex_mill_price": a.get("ex_mill_price"), "changed_at": now()}]
    return 200, {"success": True, "article": a, "created": created}

@route("GET", "article-master/*/price-history")
@route("GET", "article-master/*/price-seasons")
def article_prices(c, aid):
    a = need(c, "article-master", aid)
    if c.path.endswith("seasons"):
        return 200, {"success": True, "seasons": [p["season_tag"] for p in a.get("season_prices") or []],
                     "snapshots": a.get("season_prices") or []}
    return 200, {"success": True, "history": DB.items(c.scope, "article-master/%s/price-history" % aid)[::-1]}

@route("POST", "article-master/upload")
def article_upload(c):
    """A bulk article file: its category and season are confirmed first, then each row adds or reprices an article."""
    f = first_file(c)
    recs = [r for r in records_of(f or {}) if r.get("brand") or r.get("size")]
    if not recs:
        return 400, {"status": "error", "error": "No article rows found in the file"}
    cats = {}
    for r in recs:
        cats[r.get("category") or "General"] = cats.get(r.get("category") or "General", 0) + 1
    if not c.body.get("confirmed_category"):
        return 200, {"status": "confirmation_required", "detected_category": max(cats, key=cats.get), "category_breakdown": cats,
                     "article_count": len(recs), "suggested_season_tag": next((r["season"] for r in recs if r.get("season")), None)}
    force, counts = c.body["confirmed_category"], {"created": 0, "updated": 0, "skipped": 0}
    for r in recs:
        row = {k: r.get(k) for k in ("brand", "size", "mrp", "ptr", "ex_mill_price") if r.get(k)}
        row.update(category=r.get("category") or "General" if force == "AUTO" else force, season_tag=c.body.get("season_tag") or r.get("season"))
        old = next((a for a in items(c, "article-master") if all((a.get(k) or "").lower() == (row.get(k) or "").lower()
                                                                  for k in ("category", "brand", "size"))), None)
        same = old and all(num(old.get(k)) == num(row.get(k)) for k in ("mrp", "ptr"))
        c.body = row
        article_manual(c)
        counts["skipped" if same else "updated" if old else "created"] += 1
    return 200, dict(counts, status="success", total_parsed=len(recs), category=force)

# ---------------------------------------------------------------- target vs achievement (lakhs)
def fy_months(y):
    """The months (YYYY-MM) of a financial year labelled like 2025-26: April to March."""
    m = re.match(r"\D*(\d{4})", y.get("year") or "")
    return {"%04d-%02d" % (int(m.group(1)) + (k > 8), (k + 3) % 12 + 1) for k in range(12)} if m else set()

def ta_of(c, path, y):
    return [t for t in items(c, path) if str(t.get("year_id")) == str(y["id"])]

def fy_pos(month):
    """A calendar month's place in the financial year (April 0 ... March 11)."""
    return (int(month) - 4) % 12

def ta_manual(c, y):
    """The achievements typed in per distributor (lower-cased name -> entry), an amount in lakhs up to a month."""
    return {m["distributor_name"].lower(): m for m in ta_of(c, "target-achievement/manual-achievements", y)}

def ta_achieved(c, y):
    """Rupees achieved per distributor: the monthly entries of the year's months, a name matched as the saves match it
    (case aside) and kept as its target spells it; an achievement typed in stands for the months up to its month."""
    out, months = {}, fy_months(y)
    names = {t["distributor_name"].lower(): t["distributor_name"] for t in ta_of(c, "target-achievement/dist-targets", y)}
    manual = {k: m for k, m in ta_manual(c, y).items() if num(m.get("amount")) > 0}
    for k, m in manual.items():
        n = names.setdefault(k, m["distributor_name"])
        out[n] = out.get(n, 0.0) + num(m["amount"]) * 1e5
    for m in items(c, "target-achievement/monthly"):
        k = m["distributor_name"].lower()
        if k in manual and fy_pos(m["year_month"][5:7]) <= fy_pos(manual[k].get("manual_through_month") or 3):
            continue
        if m.get("year_month") in months:
            n = names.setdefault(m["distributor_name"].lower(), m["distributor_name"])
            out[n] = out.get(n, 0.0) + num(m.get("amount_rupees"))
    return out

def fy_rows(c):
    rows = []
    for y in items(c, "target-achievement/years"):
        dist = sum(num(t.get("target_rupees")) for t in ta_of(c, "target-achievement/dist-targets", y)) / 1e5
        tgt = num(y.get("target_lakhs") or y.get("target")) or dist
        ach = (sum(ta_achieved(c, y).values()) + sum(num(l.get("amount_rupees")) for l in ta_of(c, "target-achievement/others-lines", y))) \
            / 1e5 + num(y.get("manual_achievement_lakhs"))
        rows.append({"id": y["id"], "fy": y.get("year"), "target": tgt, "achievement": round(ach, 2), "unit": "lakhs",
                     "percentage": round(ach * 100 / tgt, 1) if tgt else 0.0, "target_rupees": tgt * 1e5,
                     "achievement_rupees": ach * 1e5, "channels": y.get("channels"), "distributor_target_lakhs": dist,
                     "distributor_target_rupees": dist * 1e5, "target_source": "manual" if y.get("target_lakhs") else "distributors"})
    return rows

@route("GET", "target-achievement/fy-overview")
def fy_overview(c):
    return 200, {"success": True, "data": {"rows": fy_rows(c), "unit": "lakhs"}}

@route("GET", "target-achievement/years")
def ta_years(c):
    return 200, {"success": True, "data": {"years": [dict(y, financial_year=y.get("year"), display_year=y.get("year"),
                                                          target_amount=y.get("target")) for y in items(c, "target-achievement/years")]}}

@route("POST", "target-achievement/years")
@route("PUT", "target-achievement/years/*")
def ta_year(c, yid=None):
    y = need(c, "target-achievement/years", yid) if yid else DB.add(c.scope, "target-achievement/years", c.body)
    lakhs = num(c.body.get("target_lakhs") or c.body.get("target")) or num(c.body.get("target_rupees")) / 1e5
    dist = sum(num(t.get("target_rupees")) for t in ta_of(c, "target-achievement/dist-targets", y))
    if yid and dist > lakhs * 1e5 and not c.body.get("confirm_both"):
        return 409, {"success": False, "error": {"code": "both_requires_confirm", "message": "both_requires_confirm"},
                     "data": {"distributor_target_rupees": dist, "manual_target_rupees": lakhs * 1e5}}
    y.update(c.body, target=lakhs, target_lakhs=lakhs)
    return ok({"year_id": y["id"], "year": y.get("year"), "target": lakhs, "target_lakhs": lakhs, "target_rupees": lakhs * 1e5,
               "target_source": "manual"})

@route("GET", "target-achievement/years/*/distributor-targets")
def ta_dist_targets(c, yid):
    y = need(c, "target-achievement/years", yid)
    r = next(r for r in fy_rows(c) if r["id"] == y["id"])
    rows = [{"distributor_name": t["distributor_name"], "display_label": t.get("nick") or t["distributor_name"],
             "is_others": t["distributor_name"].lower() == "others", "target_rupees": num(t.get("target_rupees")),
             "target_lakhs": num(t.get("target_rupees")) / 1e5} for t in ta_of(c, "target-achievement/dist-targets", y)]
    return ok({"year_id": y["id"], "fy_label": y.get("year"), "rows": rows, "target_lakhs": r["target"], "unit": "lakhs",
               "target_rupees": r["target_rupees"], "distributor_target_lakhs": r["distributor_target_lakhs"],
               "distributor_target_rupees": r["distributor_target_rupees"], "target_source": r["target_source"], "others_name": "Others"})

def ta_set_target(c, y, name, rupees, nick=None):
    t = next((t for t in ta_of(c, "target-achievement/dist-targets", y) if t["distributor_name"].lower() == name.lower()), None)
    t = t or DB.add(c.scope, "target-achievement/dist-targets", {}, year_id=y["id"], distributor_name=name)
    t.update(target_rupees=rupees, nick=nick)
    return t

@route("POST", "target-achievement/years/*/distributor-target")
@route("DELETE", "target-achievement/years/*/distributor-target")
def ta_dist_target(c, yid):
    y = need(c, "target-achievement/years", yid)
    name = (c.body.get("distributor_name") or c.query.get("distributor_name") or "").strip()
    if not name:
        return err(400, "NAME_REQUIRED", "Pick a distributor")
    if c.method == "DELETE":
        for t in ta_of(c, "target-achievement/dist-targets", y):
            if t["distributor_name"].lower() == name.lower():
                DB.drop(c.scope, "target-achievement/dist-targets", t)
        rupees = 0.0
    else:
        rupees = ta_set_target(c, y, name, num(c.body.get("target_rupees")), c.body.get("nick"))["target_rupees"]
    total = sum(num(t.get("target_rupees")) for t in ta_of(c, "target-achievement/dist-targets", y))
    return ok({"distributor_name": name, "target_rupees": rupees, "fy_target_rupees": total})

@route("GET", "target-achievement/monthly")
@route("POST", "target-achievement/monthly")
def ta_monthly(c):
    path, ym = "target-achievement/monthly", (c.body.get("year_month") or c.query.get("year_month") or "")[:7]
    if c.method == "POST":
        name, amt = (c.body.get("distributor_name") or "").strip(), num(c.body.get("amount_rupees"))
        m = next((m for m in items(c, path) if m.get("year_month") == ym and m["distributor_name"].lower() == name.lower()), None)
        if amt <= 0 and m:
            DB.drop(c.scope, path, m)
        elif amt > 0:
            (m or DB.add(c.scope, path, {}, year_month=ym, distributor_name=name)).update(amount_rupees=amt, nick=c.body.get("nick"))
        return ok({"year_month": ym, "distributor_name": name, "amount_rupees": max(amt, 0.0), "deleted": amt <= 0})
    return ok({"year_month": ym, "rows": [{"distributor_name": m["distributor_name"], "nick": m.get("nick"),
                                           "amount_rupees": m["amount_rupees"], "amount_lakhs": m["amount_rupees"] / 1e5}
                                          for m in items(c, path) if m.get("year_month") == ym]})

@route("GET", "target-achievement/years/*/others-lines")
@route("PUT", "target-achievement/years/*/others-lines")
def ta_others_lines(c, yid):
    y, path = need(c, "target-achievement/years", yid), "target-achievement/others-lines"
    if c.method == "PUT":
        for l in ta_of(c, path, y):
            DB.drop(c.scope, path, l)
        for l in c.body.get("lines") or []:
            DB.add(c.scope, path, {}, year_id=y["id"], line_name=l.get("line_name"), amount_rupees=num(l.get("amount_rupees")))
        y["others_categories"] = c.body.get("categories") or []
        if num(c.body.get("target_rupees")) > 0:
            ta_set_target(c, y, "Others", num(c.body.get("target_rupees")))
    lines = [dict(l, amount_lakhs=l["amount_rupees"] / 1e5) for l in ta_of(c, path, y)]
    tot = sum(l["amount_rupees"] for l in lines)
    return ok({"year_id": y["id"], "fy_label": y.get("year"), "others_name": "Others", "lines": lines,
               "total_achievement_rupees": tot, "total_achievement_lakhs": tot / 1e5})

@route("POST", "target-achievement/years/*/upload")
def ta_manual_achievement(c, yid):
    """A distributor's achievement typed in (lakhs) with its categories' amounts, secondary sales and the month it runs to;
    an upload of a sales sheet is kept as a file."""
    if c.files:
        return generic(c)
    y, path = need(c, "target-achievement/years", yid), "target-achievement/manual-achievements"
    name = (c.body.get("distributor_name") or "").strip()
    if not name:
        return err(400, "NAME_REQUIRED", "Pick a distributor")
    m = ta_manual(c, y).get(name.lower()) or DB.add(c.scope, path, {}, year_id=y["id"], distributor_name=name)
    m.update({k: c.body.get(k) for k in ("amount", "nick", "categories", "secondary_sales_rupees", "manual_through_month")})
    return ok({"distributor_name": name, "amount_lakhs": num(m["amount"])})

@route("GET", "target-achievement/manual-categories")
@route("POST", "target-achievement/manual-categories")
@route("DELETE", "target-achievement/manual-categories")
def ta_categories(c):
    path, name = "target-achievement/manual-categories", (c.body.get("name") or c.query.get("name") or "").strip()
    have = next((x for x in items(c, path) if name and x["name"].lower() == name.lower()), None)
    if c.method == "POST" and not name:
        return err(400, "NAME_REQUIRED", "Type a category name")
    if c.method == "POST" and not have:
        have = DB.add(c.scope, path, {}, name=name, sort_order=len(items(c, path)) + 1, builtin=False)
    if c.method == "DELETE" and have:
        DB.drop(c.scope, path, have)
    return ok({"catalog": [{"name": x["name"], "sort_order": x["sort_order"], "builtin": False} for x in items(c, path)],
               "category": have and {"name": have["name"]}})

@route("GET", "target-achievement/years/*/achievement-channels")
@route("POST", "target-achievement/years/*/achievement-channels")
def ta_channels(c, yid):
    y = need(c, "target-achievement/years", yid)
    if c.method == "POST":
        y["channels"] = {k: bool(c.body.get(k)) for k in ("manual", "so", "ci")}
    return ok(dict(y.get("channels") or {"manual": False, "so": False, "ci": True}, financial_year_id=y["id"]))

@route("GET", "target-achievement/years/*/breakup")
def ta_breakup(c, yid):
    y = need(c, "target-achievement/years", yid)
    r = next(r for r in fy_rows(c) if r["id"] == y["id"])
    ach = ta_achieved(c, y)
    tg = {t["distributor_name"]: num(t.get("target_rupees")) for t in ta_of(c, "target-achievement/dist-targets", y)}
    nicks = {t["distributor_name"]: t.get("nick") for t in ta_of(c, "target-achievement/dist-targets", y)}
    manual, others = ta_manual(c, y), {"others": {"categories": y.get("others_categories")}} if y.get("others_categories") else {}
    cats = lambda m: [dict(x, amount_lakhs=num(x.get("amount_rupees")) / 1e5) for x in m.get("categories") or []] or None
    rows = [dict({"distributor_name": n, "target_lakhs": tg.get(n, 0.0) / 1e5, "achievement_lakhs": ach.get(n, 0.0) / 1e5,
                  "achievement_effective": ach.get(n, 0.0) / 1e5, "source": "monthly", "nick": nicks.get(n),
                  "percentage": round(ach.get(n, 0.0) * 100 / tg[n], 1) if tg.get(n) else 0.0},
                 **({"source": "manual", "nick": m.get("nick") or nicks.get(n), "achievement_manual": num(m.get("amount")),
                     "manual_through_month": m.get("manual_through_month"), "manual_categories": cats(m),
                     "secondary_sales_manual": num(m["secondary_sales_rupees"]) / 1e5 if m.get("secondary_sales_rupees") is not None else None}
                    if m else {}))
            for n in sorted(set(ach) | set(tg) | ({"Others"} if others else set()))
            for m in [manual.get(n.lower()) or others.get(n.lower())]]
    return ok({"breakup": rows, "fy_label": y.get("year"), "unit": "lakhs",
               "summary": {"target_lakhs": r["target"], "active_achievement": r["achievement"], "percentage": r["percentage"], "unit": "lakhs"},
               "manual_category_catalog": [{"name": x["name"]} for x in items(c, "target-achievement/manual-categories")]})

# ---------------------------------------------------------------- Business (HOP)
@route("GET", "hop/my-permissions")
def my_perms(c):
    own = bool(c.user.get("is_workspace_owner"))
    return ok({"owner": own, "can_backup": own, "areas": c.user.get("areas") or {}, "doc_chips": [], "team_ui": {}})

@route("GET", "hop/work/modules")
def work_modules(c):
    return ok({"modules": DB.doc(c.scope, "hop/work/modules").get("modules", [])})

@route("GET", "hop/firms")
def firms(c):
    ws = c.user["workspace_id"]
    main = {"firm_ws": ws, "name": DB.doc(ws, "hop/firm-profile").get("name") or c.workspace.get("company_name"), "is_main": 1}
    extra = [dict(f, firm_ws=str(f["id"]), is_main=0) for f in DB.items(ws, "hop/firm/add")]
    # A firm the user just added (hopfirm.py) is active once, then the app's own choice again.
    active = DB.doc(ws, "hop/firm-active").pop(c.user["id"], None) or c.headers.get("X-Hop-Firm") or ws
    return ok({"active": active, "firms": [main] + extra})

@route("GET", "hop/change-passcode")
@route("POST", "hop/change-passcode")
def passcode(c):
    w, b = c.workspace, c.body
    if c.method == "GET":
        return ok({"is_set": bool(w.get("passcode"))})
    if not c.user.get("is_workspace_owner"):
        return err(403, "OWNER_ONLY", "Only the owner can set the change passcode")
    if w.get("passcode") and b.get("old") != w["passcode"] and b.get("password") != c.user.get("password"):
        return err(400, "WRONG_OLD", "The current passcode (or password) is wrong")
    if not str(b.get("new") or "").isdigit() or not 4 <= len(str(b["new"])) <= 8:
        return err(400, "BAD_PASSCODE", "The passcode must be 4 to 8 digits")
    w["passcode"] = str(b["new"])
    return ok({"is_set": True})

def guard(c, what):
    """Once the owner has set a change passcode, editing, cancelling or deleting a saved bill needs it."""
    code, given = c.workspace.get("passcode"), c.headers.get("X-Nexora-Passcode")
    if code and not given:
        return err(403, "PASSCODE_REQUIRED", "Enter the change passcode to %s this bill." % what)
    if code and given != code:
        return err(403, "PASSCODE_WRONG", "That passcode is wrong.")
    if code:
        DB.add(c.scope, "hop/passcode-uses", {}, action=what, kind="passcode", username=c.user["username"])

def moves_stock(d):
    """Whether a document's lines move stock: a delivery challan's no longer once converted (its invoice's do)."""
    return d["txn_type"] in STOCK_SIGN and not (d["txn_type"] == 30 and d.get("status") == "converted")

def settle(c, d, sign):
    """Applies (sign 1) or takes back (sign -1) what a document does to stock and to the bills it pays; a cancelled
    one has given it back already."""
    if d.get("status") == "cancelled":
        return
    for l in d.get("lines") or [] if moves_stock(d) else []:
        p = find(c, "hop/products", l.get("product_id"))
        if p:
            p["stock_qty"] = num(p.get("stock_qty")) + sign * STOCK_SIGN[d["txn_type"]] * num(l.get("qty"))
    for a in d.get("allocations") or [] if d["txn_type"] in (3, 4) else []:
        bill = find(c, "hop/party-transactions", a.get("party_txn_id") or a.get("txn_id"))
        if bill:
            bill["balance_amount"] = round(num(bill.get("balance_amount")) - sign * num(a.get("amount")), 2)

def compute(c, d):
    pid = d.get("customer_id") or d.get("vendor_id") or d.get("party_id")
    vendor = bool(d.get("vendor_id")) or d.get("party_type") == "vendor" or d["txn_type"] in VENDOR_TXN
    p = find(c, "hop/vendors" if vendor else "hop/customers", pid)
    sub = tax = 0.0
    for l in d.get("lines") or []:
        base = num(l.get("qty")) * num(l.get("rate"))
        base -= num(l.get("discount_amount")) or base * num(l.get("discount_pct")) / 100
        sub, tax = sub + base, tax + base * num(l.get("tax_pct")) / 100
    total = sub + tax + num(d.get("shipping_amount")) * (1 + num(d.get("shipping_tax_pct")) / 100) \
        + sum(num(x.get("amount")) * (1 + num(x.get("tax_pct")) / 100) for x in d.get("charges") or []) \
        - num(d.get("discount_amount")) + num(d.get("round_off")) if d.get("lines") else num(d.get("amount") or d.get("total_amount"))
    linked = sum(num(a.get("amount")) for p in items(c, "hop/party-transactions") if p["txn_type"] in (3, 4) and p.get("status") != "cancelled"
                 for a in p.get("allocations") or [] if str(a.get("party_txn_id") or a.get("txn_id")) == str(d["id"]))  # payments set against it
    d.update(party_type="vendor" if vendor else "customer", party_id=pid, sub_total=round(sub, 2), tax_amount=round(tax, 2),
             party_name=name_of(p) or d.get("bill_to_name") or d.get("party_name") or "Cash sale", total_amount=round(total, 2),
             balance_amount=round(total - num(d.get("received_amount")) - linked, 2) if d["txn_type"] in (1, 2) else 0.0)

def next_number(c, t, take=False):
    seq = DB.doc(c.scope, "hop/numbers")
    seq[str(t)] = seq.get(str(t), 0) + take
    return "%s-%d" % (TXN.get(t, ("", "DOC"))[1], seq[str(t)] + (not take))

def doc_answer(d, msg):
    return ok(dict({k: d.get(k) for k in ("txn_number", "txn_type", "txn_label", "txn_date", "total_amount", "customer_id",
                                          "party_name", "status")}, party_txn_id=d["id"], source_txn_id=d["id"], message=msg))

@route("POST", "hop/party-transactions")
def doc_create(c):
    t = int(c.body.get("txn_type") or 1)
    if not c.body.get("lines") and not num(c.body.get("amount")):
        return err(400, "EMPTY_DOC", "Add at least one line or an amount")
    offered = next_number(c, t)
    number = c.body.get("txn_number") or offered
    if number == offered:  # none sent, or the one the form was offered: it takes the counter on
        next_number(c, t, take=True)
    d = DB.add(c.scope, "hop/party-transactions", c.body, txn_type=t, status="saved", made_by_name=c.user.get("full_name"))
    d.update(party_txn_id=d["id"], txn_label=d.get("txn_label") or TXN.get(t, ("Document",))[0], txn_number=number,
             txn_date=d.get("txn_date") or today())
    compute(c, d)
    settle(c, d, 1)
    for src in [d.get("linked_from_txn_id")] + list(d.get("linked_from_txn_ids") or []):
        s = find(c, "hop/party-transactions", src)
        if s:
            settle(c, s, -1)  # as on an edit; a converted challan's stock goes out on its invoice instead
            s.update(status="converted", status_text="converted", converted_to=d["id"])
            settle(c, s, 1)
    return doc_answer(d, "Saved")

@route("GET", "hop/party-transactions/next-number")
def doc_next(c):
    t = int(c.query.get("txn_type") or 1)
    return ok({"txn_number": next_number(c, t), "txn_type": t, "prefixes": [TXN.get(t, ("", "DOC"))[1]]})

@route("GET", "hop/party-transactions/*/convert")
def doc_convert(c, did):
    """The draft of a new document of type `to` from a saved one: its party and lines, linked back to it."""
    d = need(c, "hop/party-transactions", did)
    keep = ("party_type", "party_id", "customer_id", "vendor_id", "bill_to_name", "notes", "doc_terms", "lines")
    return ok(dict({k: d[k] for k in keep if d.get(k) is not None}, txn_type=int(c.query.get("to") or 1), txn_date=today(),
                   bill_to_name=d.get("bill_to_name") or d.get("party_name"), linked_from_txn_id=d["id"]))

@route("PATCH", "hop/party-transactions/*")
@route("POST", "hop/party-transactions/*/cancel")
@route("DELETE", "hop/party-transactions/*")
def doc_change(c, did):
    d, what = find(c, "hop/party-transactions", did), {"PATCH": "edit", "POST": "cancel", "DELETE": "delete"}[c.method]
    if not d:
        return err(404, "NOT_FOUND", "No such document")
    refused = guard(c, what)
    if refused:
        return refused
    settle(c, d, -1)
    if what == "edit":
        d.update(c.body, updated_at=now())
        compute(c, d)
        settle(c, d, 1)
        return doc_answer(d, "Updated")
    if what == "cancel":
        d.update(status="cancelled", status_text="cancelled", balance_amount=0.0, cancelled_at=now(), cancel_reason=c.body.get("reason"))
        return ok(d)
    DB.drop(c.scope, "hop/party-transactions", d)
    DB.add(c.scope, "hop/recycle-bin/docs", d, deleted_at=now(), deleted_by=c.user["username"], original_id=d["id"])
    return ok({"deleted": True, "id": d["id"]})

@route("GET", "hop/recycle-bin")
def recycle(c):
    docs = items(c, "hop/recycle-bin/docs")
    return ok({"docs": docs, "products": [], "count": len(docs)})

@route("POST", "hop/recycle-bin/*/*/restore")
def recycle_restore(c, kind, rid):
    d = need(c, "hop/recycle-bin/docs", rid)
    DB.drop(c.scope, "hop/recycle-bin/docs", d)
    back = {k: v for k, v in d.items() if k not in ("deleted_at", "deleted_by", "original_id")}
    DB.coll(c.scope, "hop/party-transactions")[str(d["original_id"])] = dict(back, id=d["original_id"])
    settle(c, back, 1)
    return ok({"restored": True, "id": d["original_id"]})

@route("GET", "hop/party-transactions/*/preview")
def doc_preview(c, did):
    d = need(c, "hop/party-transactions", did)
    firm = DB.doc(c.user["workspace_id"], "hop/firm-profile")
    lines = [dict(l, line_no=i + 1, tax_amount=round(num(l.get("qty")) * num(l.get("rate")) * num(l.get("tax_pct")) / 100, 2),
                  line_total=round(num(l.get("qty")) * num(l.get("rate")) * (1 + num(l.get("tax_pct")) / 100), 2))
             for i, l in enumerate(d.get("lines") or [])]
    return ok({"header": {"id": d["id"], "source_txn_id": d["id"], "doc_title": d["txn_label"], "doc_number": d["txn_number"],
                          "doc_date": d.get("txn_date"), "txn_type": d["txn_type"], "status": d.get("status"),
                          "total_amount": d["total_amount"], "balance_amount": d.get("balance_amount"), "party_type": d.get("party_type")},
               "terms": d.get("doc_terms"),
               "firm": {"name": firm.get("name") or c.workspace.get("company_name"), "gstin": firm.get("gstin")},
               "party": {"name": d.get("party_name")}, "lines": lines,
               "totals": {"sub_total": d.get("sub_total"), "tax_total": d.get("tax_amount"), "grand_total": d["total_amount"]}})

def party_balance(c, p, kind):
    """The party with its current balance, as its statement closes: what a customer owes us or we owe a vendor."""
    import hopbooks  # the party statement's ledger (hopbooks imports this module)
    p["current_balance"] = hopbooks.ledger(c, kind, p, "9999", "9999")[0]   # the balance before a day after all
    return p

@route("GET", "hop/customers")
@route("GET", "hop/vendors")
def parties_list(c):
    kind = "vendor" if c.path.endswith("vendors") else "customer"
    return list_body("A", S.filtered([party_balance(c, p, kind) for p in items(c, c.path)], c.query))

@route("POST", "hop/customers")
@route("POST", "hop/vendors")
def party_create(c):
    name = (c.body.get("company") or "").strip()
    if not name:
        return err(400, "NAME_REQUIRED", "Enter the party name")
    dup = [p for p in items(c, c.path) if (p.get("company") or "").lower() == name.lower()]
    if dup and not c.body.get("force_save"):
        status, body = err(409, "DUPLICATE_CONFIRM", "A party named %s already exists" % name)
        return status, dict(body, requires_confirmation=True, data={"matches": dup})
    kind = "vendor" if c.path.endswith("vendors") else "customer"
    return ok(party_balance(c, DB.add(c.scope, c.path, party_kept(c.body), party_kind=kind), kind))

def party_kept(b):
    """A party's details as they are kept: its other shipping addresses as one JSON text, as the app reads them."""
    import json
    if isinstance(b.get("shipping_addresses"), list):
        b["shipping_addresses"] = json.dumps(b["shipping_addresses"])
    return b

@route("PATCH", "hop/customers/*")
@route("PATCH", "hop/vendors/*")
def party_update(c, pid):
    party_kept(c.body)
    return generic(c)

@route("POST", "hop/parties/check-duplicates")
def party_dups(c):
    name, mob, gst = ((c.body.get(k) or "").lower() for k in ("company", "mobile", "gst_no"))
    return ok({"matches": [dict(p, party_type=kind) for kind in ("customer", "vendor") for p in items(c, "hop/%ss" % kind)
                           if (name and (p.get("company") or "").lower() == name) or (mob and p.get("mobile") == mob)
                           or (gst and (p.get("gst_no") or "").lower() == gst)]})

@route("GET", "hop/parties")
def parties_all(c):
    ps = [{"party_type": k, "party_id": p["id"], "name": p.get("company")} for k in ("customer", "vendor") for p in items(c, "hop/%ss" % k)]
    return ok({"parties": ps, "count": len(ps)})

@route("POST", "hop/parties/merge")
def parties_merge(c):
    kind, gkind = (c.body[k].get("party_type") or "customer" for k in ("keep", "drop"))
    keep, gone = (find(c, "hop/%ss" % c.body[k].get("party_type"), c.body[k].get("party_id")) for k in ("keep", "drop"))
    if not keep or not gone or keep is gone:
        return err(400, "BAD_MERGE", "Pick two different parties")
    refused = guard(c, "merge")
    if refused:
        return refused
    for d in items(c, "hop/party-transactions"):
        if str(d.get("party_id")) == str(gone["id"]) and d.get("party_type") == gkind:
            d.update(party_id=keep["id"], party_type=kind, party_name=keep.get("company"), **{kind + "_id": keep["id"]})
    keep["opening_balance"] = num(keep.get("opening_balance")) + num(gone.get("opening_balance"))
    DB.drop(c.scope, "hop/%ss" % gkind, gone)
    return ok(party_balance(c, keep, kind))

@route("POST", "hop/stock/journal")
def stock_journal(c):
    p = need(c, "hop/products", c.body.get("product_id"))
    p["stock_qty"] = num(p.get("stock_qty")) + num(c.body.get("qty_delta"))
    return ok(DB.add(c.scope, "hop/stock/journal", c.body, qty_after=p["stock_qty"]))

@route("POST", "hop/fixed-assets/run-depreciation")
def depreciation(c):
    """One month's straight-line depreciation on each asset not yet written down in full."""
    done = 0
    for a in items(c, "hop/fixed-assets"):
        cost, acc = num(a.get("purchase_cost")), num(a.get("accumulated_dep"))
        if acc < cost:
            a["accumulated_dep"] = round(min(cost, acc + cost / max(int(num(a.get("life_months")) or 60), 1)), 2)
            a["book_value"], done = round(cost - a["accumulated_dep"], 2), done + 1
    return ok({"count": done})

@route("GET", "hop/books/sale_report")
def sale_report(c):
    """Sale invoices of the period (blank dates: all) of the asked party and item, with their total."""
    import hopbooks  # the books' party and item filters (hopbooks imports this module)
    lo, hi = c.query.get("from") or "0000", c.query.get("to") or "9999"
    rows = [{"txn_id": d["id"], "date": d.get("txn_date"), "number": d["txn_number"], "party": d.get("party_name"),
             "amount": d["total_amount"], "balance": d.get("balance_amount")} for d in hopbooks.docs(c)
            if d["txn_type"] == 1 and d.get("status") != "cancelled" and lo <= (d.get("txn_date") or "")[:10] <= hi]
    return ok({"from_date": lo, "to_date": hi, "count": len(rows), "total_sales": round(sum(r["amount"] for r in rows), 2), "rows": rows})

@route("GET", "hop/bank-accounts")
def bank_accounts(c):
    import hopaccounts as A
    accs, docs = [], [d for d in items(c, "hop/party-transactions") if d.get("status") != "cancelled"]
    # pay, advances and statutory dues paid through an account, and commissions paid from it: (account, amount) each
    paid_out = [(x.get(ak), num(x.get(k))) for p, k, ak in (("hop/salary/runs", "net", "payment_account_id"), ("hop/salary/advances", "amount", "payment_account_id"),
                                                            ("hop/salary/dues", "amount", "payment_account_id"), ("hop/commission/entries", "net_amount", "paid_account_id"))
                for x in items(c, p) if ak == "payment_account_id" or x.get("payment_status") == "paid"]
    for a in items(c, "hop/bank-accounts"):
        bal = num(a.get("opening_balance"))
        for e in items(c, "hop/bank-entries"):
            sign = -1 if e.get("entry_type") in ("withdrawal", "debit", "payment", "transfer_out") else 1
            bal += sign * num(e.get("amount")) * ((str(e.get("account_id")) == str(a["id"])) -
                                                  (str(e.get("counterparty_account_id")) == str(a["id"])))
        for d in docs:
            if str(d.get("payment_account_id")) == str(a["id"]):
                paid = num(d.get("received_amount")) or (d["total_amount"] if d["txn_type"] in (3, 4, 7, 29) else 0)
                bal += paid if d["txn_type"] in (1, 3, 29) else -paid
        # loan entries through the account: borrowed in, repaid out (hopaccounts.loan_moves)
        bal += sum(q for l in items(c, "hop/loan-accounts") for _, q, e in A.loan_moves(l)
                   if e is not None and str(e.get("bank_account_id")) == str(a["id"]))
        bal -= sum(q for aid, q in paid_out if str(aid) == str(a["id"]))   # paid out of it
        accs.append(dict(a, current_balance=round(bal, 2)))
    return ok({"accounts": accs, "cash_available": round(sum(a["current_balance"] for a in accs), 2)})

@route("GET", "hop/executive/snapshot")
def hop_snapshot(c):
    docs = [d for d in items(c, "hop/party-transactions") if d.get("status") != "cancelled"]

    def tot(t, when):
        return round(sum(d["total_amount"] for d in docs if d["txn_type"] == t and (d.get("txn_date") or "").startswith(when)), 2)
    sales, buys, spend = tot(1, today()[:7]), tot(2, today()[:7]), tot(7, today()[:7])
    return ok({"workspace_id": c.user["workspace_id"], "as_of": now(), "cash_available": bank_accounts(c)[1]["data"]["cash_available"],
               "today": {"new_leads": sum(1 for p in items(c, "hop/customers") if p["created_at"][:10] == today()),
                         "quotations_sent": sum(1 for d in docs if d["txn_type"] == 27),
                         "quotations_pending": sum(1 for d in docs if d["txn_type"] == 27 and d.get("status") == "saved"),
                         "orders_won": sum(1 for d in docs if d["txn_type"] == 65), "dispatches_due": len(items(c, "hop/dispatches")),
                         "outstanding_receivables": round(sum(num(d.get("balance_amount")) for d in docs if d["txn_type"] == 1), 2),
                         "payments_received_today": tot(3, today()), "meetings_today": 0, "pending_followups": 0},
               "monthly": {"sales": sales, "target": sum(num(t.get("target_amount")) for t in items(c, "hop/targets")),
                           "period_label": dt.date.today().strftime("%B %Y")},
               "gross_profit_pct": round((sales - buys) * 100 / sales, 1) if sales else 0.0,
               "ebitda": {"amount": round(sales - buys - spend, 2), "revenue": sales, "gross_profit": round(sales - buys, 2)}})

def due_of(d):
    """A bill's due date: the one it names, else 30 days after the bill."""
    return d.get("due_date") or (dt.date.fromisoformat(d["txn_date"][:10]) + dt.timedelta(30)).isoformat()

def unpaid(c):
    """Unpaid sale invoices with their due date (bill date + 30 days unless given)."""
    for d in items(c, "hop/party-transactions"):
        if d["txn_type"] == 1 and d.get("status") != "cancelled" and num(d.get("balance_amount")) > 0:
            due = due_of(d)
            yield dict(d, due_date=due, days_overdue=max((dt.date.today() - dt.date.fromisoformat(due)).days, 0))

@route("GET", "hop/invoices")
@route("GET", "hop/open-bills")
@route("GET", "hop/overdue-bills")
@route("GET", "hop/reports/customers")
@route("GET", "hop/reminders")
def bills(c):
    bs = list(unpaid(c))
    if c.path == "hop/invoices":
        return list_body("A", [{"id": str(d["id"]), "invoice_no": d["txn_number"], "customer_name": d.get("party_name"),
                                "customer_company": d.get("party_name"), "amount": d["total_amount"], "balance": d["balance_amount"],
                                "paid_amount": round(d["total_amount"] - d["balance_amount"], 2), "due_date": d["due_date"],
                                "status": d.get("status"), "invoice_date": d.get("txn_date"), "party_txn_id": d["id"]} for d in bs])
    if c.path == "hop/reports/customers":
        return list_body("A", [{"company": p.get("company"), "customer": p.get("contact_person"), "city": p.get("city"),
                                "outstanding": party_balance(c, p, "customer")["current_balance"],
                                "invoice_count": sum(1 for d in bs if str(d.get("party_id")) == str(p["id"]))}
                               for p in items(c, "hop/customers")])
    if c.path != "hop/reminders":
        got = [dict(d, txn_id=d["id"], due=d["balance_amount"]) for d in bs if c.path == "hop/open-bills" or d["days_overdue"]]
        return ok({"bills": got, "count": len(got), "as_of": today(), "total_overdue": sum(d["balance_amount"] for d in got)})
    soon = (dt.date.today() + dt.timedelta(7)).isoformat()
    rows = [dict(d, name=d.get("party_name"), invoice_no=d["txn_number"], balance=d["balance_amount"]) for d in bs]
    out = {"overdue": [r for r in rows if r["due_date"] < today()], "today": [r for r in rows if r["due_date"] == today()],
           "soon": [r for r in rows if today() < r["due_date"] <= soon]}
    later = [r for r in rows if r["due_date"] > soon]
    return ok(dict(out, soon_days=7, default_due_days=30, totals={k: sum(r["balance"] for r in v) for k, v in out.items()},
                   later={"count": len(later), "total": sum(r["balance"] for r in later),
                          "next_due": min([r["due_date"] for r in later] or [None])}))

@route("POST", "hop/reminders/mark-paid")
@route("POST", "hop/reminders/send-bulk")
@route("POST", "hop/reminders/*/*")
def remind(c, bid=None, how=None):
    bs = [d for d in unpaid(c) if str(d["id"]) == bid or (bid is None and d["due_date"] <= today())]
    for d in bs:
        if c.path.endswith("mark-paid"):
            find(c, "hop/party-transactions", d["id"])["balance_amount"] = 0.0
        else:
            DB.add(c.scope, "hop/reminders/sent", {}, bill_id=d["id"], via=how or "whatsapp", party_name=d.get("party_name"))
    sent_to = name_of(find(c, "hop/customers", bs[0].get("party_id"))) if bs else None
    return ok({"marked_paid" if c.path.endswith("mark-paid") else "count": len(bs), "sent_to": sent_to})

# ---------------------------------------------------------------- owner/admin figures, duty
@route("GET", "admin/overview")
def admin_overview(c):
    ws, founder = c.user["workspace_id"], bool(c.user.get("is_founder"))  # the founder sees every company
    us = [u for u in USERS.values() if founder or u["workspace_id"] == ws]
    wss = {u["workspace_id"] for u in us}
    return ok({"scope": "founder" if founder else "owner", "logins": len(us), "companies": len(wss),
               "team_requests_pending": sum(1 for w in wss for r in DB.items(w, "subscription/team-requests")
                                            if r.get("status") == "pending"), "active_today": sum(1 for u in us if (u.get("last_login_at") or "")[:10] == today()),
               "sign_in_waiting": sum(1 for r in DB.items(ws, "invites/login-requests") if r.get("status") == "pending"),
               "ai_calls_today": sum(1 for a in DB.items(ws, "ai/calls") if a["created_at"][:10] == today()),
               "switched_off": sum(1 for u in us if u.get("blocked")), "trials_ending": []})

@route("GET", "admin/ai-balance")
def ai_balance(c):
    ws = c.user["workspace_id"]
    es, used = DB.items(ws, "admin/ai-balance/entries"), len(DB.items(ws, "ai/calls"))
    bal = round(sum(num(e.get("amount")) for e in es) - used * 0.5, 2)
    return ok({"balance": bal, "entries": es, "calls": used, "state": "low" if bal < 50 else "ok"})

@route("DELETE", "admin/ai-balance/entries/*")
def ai_balance_entry(c, eid):
    DB.drop(c.user["workspace_id"], "admin/ai-balance/entries", need(c, "admin/ai-balance/entries", eid))
    return ai_balance(c)

@route("GET", "admin/logins")
def admin_logins(c):
    """Every login (the founder's view) with its device allowance and its signed-in device."""
    return ok({"logins": [{"id": u["id"], "username": u["username"], "full_name": u.get("full_name"), "email": u.get("email"),
                           "company": WS.get(u["workspace_id"], {}).get("company_name"), "is_founder": bool(u.get("is_founder")),
                           "phones": u.get("phones", 1), "computers": u.get("computers", 1),
                           "devices": [{"device": u.get("device"), "kind": "phone", "since": u.get("last_login_at")}]
                           if u.get("device") else []} for u in USERS.values()]})

@route("POST", "admin/users/*/devices")
def admin_devices(c, uid):
    u = USERS.get(int(uid)) if uid.isdigit() and c.user.get("is_founder") else None
    if not u:
        return err(404, "NOT_FOUND", "No such login")
    u.update(phones=int(c.body.get("phones") or 0), computers=int(c.body.get("computers") or 0))
    return ok({"id": u["id"], "phones": u["phones"], "computers": u["computers"]})

@route("GET", "so-mail/summary")
def so_mail_summary(c):
    return ok({"items": items(c, "so-mail/imports")})

@route("POST", "so-mail/scan")
def so_mail_scan(c):
    """No mailbox is read here: a scan reports the connection and the mails already imported."""
    if not DB.doc(c.scope, "mail-sync/conn").get("connected"):
        return ok({"connected": False})
    got = items(c, "so-mail/imports")
    return ok({"connected": True, "matched": len(got), "staged": sum(1 for m in got if m.get("status") == "review")})

@route("POST", "so-mail/imports/*/undo")
def so_mail_undo(c, iid):
    """Undoing a saved mail takes its matches and payment changes back: it waits for review again."""
    m = find(c, "so-mail/imports", iid) or S.missing()
    m.update(status="review", result=None, updated_at=now())
    return ok(m)

@route("GET", "hop/feedback/counts")
def feedback_counts(c):
    """Answered tickets of this user, and (for the founder) every ticket still waiting for an answer."""
    ts, founder = items(c, "hop/feedback"), bool(c.user.get("is_founder"))
    no = lambda t: t.get("ticket_no") or "T%d" % t["id"]
    said = lambda t: [r for r in t.get("replies") or [] if r.get("username") != t.get("created_by")]
    return ok({"is_founder": founder, "open": sum(1 for t in ts if not said(t)),
               "updates": [{"key": "%s:%d" % (t["id"], len(said(t))), "ticket_no": no(t), "reply": said(t)[-1].get("text"),
                            "status_label": t.get("status") or "answered"} for t in ts
                           if said(t) and t.get("created_by") == c.user["username"]],
               "waiting_items": [{"key": "%s:0" % t["id"], "ticket_no": no(t), "step": 0, "priority": t.get("priority"),
                                  "text": t.get("text") or t.get("message"), "firm": c.workspace.get("company_name")}
                                 for t in ts if not said(t)] if founder else []})

@route("GET", "team/duty")
@route("POST", "team/duty/start")
@route("POST", "team/duty/end")
def duty(c):
    s = DB.doc(c.scope, "team/duty/%s" % c.user["id"], {"on_duty": False})
    if c.method == "POST":
        on = c.path.endswith("start")
        if on == s["on_duty"]:
            return err(400, "DUTY_UNCHANGED", "You are already %s duty" % ("on" if on else "off"))
        s.update(on_duty=on, started_at=dt.datetime.now().astimezone().replace(microsecond=0).isoformat() if on else s.get("started_at"), session_id=DB.new_id() if on else s.get("session_id"))
        DB.add(c.scope, "team/attendance", c.body, user_id=c.user["id"], username=c.user["username"], kind="start" if on else "end")
    return ok(s)

@route("GET", "team/attendance/me")
def my_attendance(c):
    """The user's sheet of the month from the starts and ends of duty kept above: each day's hours and its mark by the
    day rules (present, half day, absent; a day started and not ended is today's, or not ended; a day the user asked
    to change waits for approval)."""
    r = (items(c, "team/attendance/rules") or [{}])[-1]
    rules = {"full_day_hours": num(r.get("full_day_hours"), 8.0), "half_day_hours": num(r.get("half_day_hours"), 4.0)}
    month, hours, start = c.query.get("month") or today()[:7], {}, None
    for a in (a for a in items(c, "team/attendance") if a.get("user_id") == c.user["id"]):
        t = dt.datetime.fromisoformat(a["created_at"])
        if a["kind"] == "start":
            start, day = t, t.date().isoformat()
            hours.setdefault(day, 0.0)
        elif start:
            hours[day], start = hours[day] + (t - start).total_seconds() / 3600, None
    mark = lambda d, h: ("today" if d == today() else "noend") if start and d == day else \
        "p" if h >= rules["full_day_hours"] else "h" if h >= rules["half_day_hours"] else "a"
    asked = {q.get("date"): q.get("status", "pending") for q in items(c, "team/attendance/me/request") if q.get("created_by") == c.user["username"]}
    days = [{"date": d, "hours": round(h, 2), "status": {"pending": "pend", "approved": "p"}.get(asked.get(d)) or mark(d, h)}
            for d, h in sorted(hours.items()) if d.startswith(month)]
    return ok({"month": month, "rules": rules, "people": [dict(
        {k: sum(1 for d in days if d["status"] == s) for k, s in (("present", "p"), ("half", "h"), ("absent", "a"))},
        id=c.user["id"], username=c.user["username"], full_name=c.user.get("full_name"), days=days,
        pending=sum(1 for d in days if d["status"] == "pend"),
        total_hours=round(sum(d["hours"] for d in days), 2))]})

# ---------------------------------------------------------------- connections (Drive, mail): local only
@route("GET", "storage/account")
@route("GET", "mail-sync/status")
def connection(c):
    d = DB.doc(c.scope, c.segs[0] + "/conn")
    on = bool(d.get("connected"))
    return ok({"connected": on, "last_sync": d.get("last_sync"), "account": {"email": c.user.get("email")} if on else None,
               "backup_ready": on, "folders": ["NEXORA"] if on else [], "drive_account_email": c.user.get("email") if on else None})

@route("POST", "storage/connect")
@route("POST", "mail-sync/connect")
@route("POST", "storage/disconnect")
@route("POST", "mail-sync/disconnect")
def connect(c):
    """Connecting hands back the stand-in's own consent page (server.py /oauth/...), which marks the
    account connected and returns to the app through nexora://storage/connected (or mail-sync)."""
    if c.segs[1] == "disconnect":
        DB.doc(c.scope, c.segs[0] + "/conn")["connected"] = False
        return ok({"status": "disconnected"})
    state = "%s%d" % (c.segs[0][:4], DB.new_id())
    DB.doc("", "oauth")[state] = (c.scope, c.segs[0])
    return ok({"oauth_url": "http://%s/oauth/%s?state=%s" % (c.headers.get("Host"), c.segs[0], state), "state": state,
               "message": "Open the page to connect"})

@route("GET", "storage/files/*/preview")
def storage_preview(c, fid):
    f = find(c, "storage/files", fid)
    if not f or f["id"] not in DB.blobs:
        return err(404, "NOT_FOUND", "No such file")
    name, data = DB.blobs[f["id"]]
    return ok({"kind": "spreadsheet", "file_name": name, "sheets": [{"name": "Sheet1", "rows": S.rows_of({"content": data})[:200]}]})

def file_hook(c, f):
    if not c.files:
        DB.drop(c.scope, "storage/files", f)
        return err(400, "NO_FILE", "Attach a file")
    f.update(file_type=(f.get("file_name") or "").rsplit(".", 1)[-1], file_size_bytes=f.get("file_size"),
             folder_path=c.body.get("folder") or "NEXORA", modified_at=now())
    return ok({"file_id": f["file_id"], "file_name": f.get("file_name"), "folder": f["folder_path"], "message": "Uploaded"})

# ---------------------------------------------------------------- AI: plain text from the request, no model
def contact(c, name):
    p = next((p for path in ("masters/distributors", "masters/retailers", "hop/customers", "hop/vendors") for p in items(c, path)
              if name and name.lower() in (name_of(p) or "").lower()), {})
    return name_of(p), p.get("phone") or p.get("mobile") or p.get("phone_number")

def answer(c, q):
    DB.add(c.user["workspace_id"], "ai/calls", {"query": q, "username": c.user["username"]})
    m = re.match(r"\s*(call|sms|message|text|whatsapp)\s+(.+?)(?:\s+(?:saying|that)\s+(.*))?$", q, re.I)
    if m:
        kind = {"message": "sms", "text": "sms"}.get(m.group(1).lower(), m.group(1).lower())
        name, phone = contact(c, m.group(2))
        if not phone:
            return {"intent": "device_action", "query": q, "answer": "I could not find a number for %s." % m.group(2)}
        return {"intent": "device_action", "query": q, "answer": "Opening %s for %s." % (kind, name),
                "device_action": {"kind": kind, "name": name, "phone": phone, "display_phone": phone, "message": m.group(3)}}
    if re.search(r"to-?do|task", q, re.I):
        ts = open_todos(c)
        return {"intent": "todo", "query": q, "answer": "You have %d open to-dos, %d overdue." %
                (len(ts), sum(1 for t in ts if t["bucket"] == "overdue"))}
    seen = next((t for t in items(c, "ask-nexora/troubleshoot") if t["query_text"].lower() == q.lower()), None)
    if seen:  # the same unanswered question again counts a hit
        seen.update(hit_count=seen["hit_count"] + 1, last_seen_at=now())
    else:
        DB.add(c.scope, "ask-nexora/troubleshoot", {"query_text": q, "hit_count": 1, "last_seen_at": now()})
    return {"intent": "answer", "query": q,
            "answer": "You asked: \u201c%s\u201d. This stand-in server has no AI model, so it can only repeat the question." % q}

@route("GET", "ai-assistant/query")
@route("POST", "ai-assistant/query")
def ask(c):
    q = (c.body.get("query") or c.body.get("queryText") or c.query.get("q") or c.query.get("query") or "").strip()
    return (200, dict(answer(c, q), success=True)) if q else (400, {"success": False, "error": "Ask a question"})

@route("POST", "hop/ai/*")
def hop_ai(c, what="brief"):
    if what == "payment-reminder":
        p = find(c, "hop/customers", c.body.get("customer_id"))
        amt = num(c.body.get("amount")) or (party_balance(c, p, "customer")["current_balance"] if p else 0.0)
        return ok({"text": "Dear %s, a payment of Rs %.2f is due to %s. Kindly arrange it at the earliest." %
                   (name_of(p) or c.body.get("name") or "customer", amt, c.workspace.get("company_name")), "source": "template"})
    text = answer(c, c.body.get("question") or c.body.get("query") or c.body.get("text") or "")["answer"]
    return ok({"answer": text, "text": text, "source": "stand-in"})

@route("GET", "ai/voices")
@route("POST", "ai/voices/select")
def voices(c):
    if c.method == "POST":
        c.user["voice"] = c.body.get("voice")
    return ok({"voices": [{"id": v, "label": v} for v in ("Kore", "Puck", "Aoede")], "selected": c.user.get("voice") or "Kore",
               "default": "Kore", "saved": bool(c.user.get("voice"))})

@route("POST", "ai/voice")
@route("POST", "ai/voice-stream")
def voice(c):
    """A quiet tone as long as the text would take to read: raw PCM for the stream, WAV otherwise."""
    n = int(24000 * min(0.06 * max(len(c.body.get("text") or ""), 1), 4.0))
    pcm = b"".join(struct.pack("<h", 1200 if (i // 40) % 2 else -1200) for i in range(n))
    if c.path.endswith("stream"):
        return Raw(pcm, "application/octet-stream", headers={"X-Nexora-Rate": "24000"})
    head = b"RIFF" + struct.pack("<I", 36 + len(pcm)) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, 24000, 48000, 2, 16)
    return Raw(head + b"data" + struct.pack("<I", len(pcm)) + pcm, "audio/wav")

# ---------------------------------------------------------------- Business reports: GST, targets, commission, staff roles
def sales_in(c, lo=None, hi=None):
    """The sale invoices (not cancelled) dated from lo to hi (blank: no bound)."""
    lo, hi = lo or "0000", hi or "9999"
    return [d for d in items(c, "hop/party-transactions") if d["txn_type"] == 1 and d.get("status") != "cancelled"
            and lo <= (d.get("txn_date") or "")[:10] <= hi]

@route("GET", "hop/reports/gst-hsn")
def gst_hsn(c):
    """Taxable value and GST of the period's sale lines, by HSN code and rate."""
    rows = {}
    for d in sales_in(c, c.query.get("from"), c.query.get("to")):
        for l in d.get("lines") or []:
            p = find(c, "hop/products", l.get("product_id")) or {}
            base = num(l.get("qty")) * num(l.get("rate"))
            base -= num(l.get("discount_amount")) or base * num(l.get("discount_pct")) / 100
            hsn, pct = l.get("hsn") or l.get("hsn_code") or p.get("hsn_code") or p.get("hsn") or "", num(l.get("tax_pct"))
            r = rows.setdefault((hsn, pct), {"hsn": hsn, "tax_pct": pct, "taxable": 0.0, "tax_amount": 0.0, "lines": 0})
            r.update(taxable=r["taxable"] + base, tax_amount=r["tax_amount"] + base * pct / 100, lines=r["lines"] + 1)
    out = [dict(r, taxable=round(r["taxable"], 2), tax_amount=round(r["tax_amount"], 2),
                line_total=round(r["taxable"] + r["tax_amount"], 2)) for r in rows.values()]
    return ok({"rows": out, "taxable_total": round(sum(r["taxable"] for r in out), 2),
               "tax_total": round(sum(r["tax_amount"] for r in out), 2)})

def gstr1(c):
    """The period's sale invoices for GSTR-1, with their taxable value."""
    ds = sales_in(c, c.query.get("from"), c.query.get("to"))
    inv = [{k: d.get(k) for k in ("id", "txn_number", "txn_date", "party_name", "total_amount", "balance_amount", "status_text")}
           for d in ds]
    return ok({"from_date": c.query.get("from"), "to_date": c.query.get("to"), "invoices": inv, "invoice_count": len(inv),
               "taxable_approx": round(sum(num(d.get("sub_total")) if d.get("lines") else d["total_amount"] for d in ds), 2)})

@route("GET", "hop/targets/summary")
def targets_summary(c):
    """The shop's sale targets of a financial year (April to March), yearly and by month, against the sales."""
    t = dt.date.today()
    fy = int(c.query.get("fy") or (t.year if t.month >= 4 else t.year - 1))
    label, cur, by = "%d-%02d" % (fy, (fy + 1) % 100), t.strftime("%Y-%m"), {}
    for x in items(c, "hop/targets"):   # the latest target of a period stands
        by[x.get("period_label")] = x
    year = by.get(label) or {}
    yt, sales, months = num(year.get("target_amount")), sales_in(c, "%d-04-01" % fy, "%d-03-31" % (fy + 1)), []
    for i in range(12):
        m = dt.date(fy + (i >= 9), (i + 3) % 12 + 1, 1)
        p, own = m.strftime("%Y-%m"), by.get(m.strftime("%Y-%m"))
        tg = num(own.get("target_amount")) if own else yt / 12 if year.get("split_months") else 0.0
        ach = round(sum(d["total_amount"] for d in sales if d["txn_date"][:7] == p), 2)
        months.append({"label": m.strftime("%b %Y"), "period": p, "target": round(tg, 2), "achieved": ach,
                       "pct": round(ach * 100 / tg, 1) if tg else None, "future": p > cur, "current": p == cur,
                       "from_yearly": not own and tg > 0})
    ytd, left = round(sum(m["achieved"] for m in months), 2), sum(1 for m in months if m["period"] >= cur)
    gap = round(max(yt - ytd, 0.0), 2)
    out = {"fy_start": fy, "fy": label, "yearly_target": yt, "achieved_ytd": ytd, "yearly_pct": round(ytd * 100 / yt, 1) if yt else None,
           "gap": gap, "per_month_needed": round(gap / left, 2) if yt and left else None, "months": months}
    for m in months:
        if m["current"]:
            out["current_month"] = {k: m[k] for k in ("label", "target", "achieved", "pct")}
    return ok(out)

@route("GET", "hop/forecast")
def forecast(c):
    """The forecast sections offered (the cash due in and out, the sales against last year)."""
    return ok({"cash": True, "stock": True, "customers": True, "sales": True})

def dues(c, types, days):
    """Unpaid bills of the given types and what is due on them within the next days (bill date + 30 unless given)."""
    end, out = (dt.date.today() + dt.timedelta(days)).isoformat(), []
    for d in items(c, "hop/party-transactions"):
        if d["txn_type"] in types and d.get("status") != "cancelled" and num(d.get("balance_amount")) > 0:
            due = d.get("due_date") or (dt.date.fromisoformat(d["txn_date"][:10]) + dt.timedelta(30)).isoformat()
            out.append((num(d["balance_amount"]), due <= end))
    return out

@route("GET", "hop/forecast/cash")
def forecast_cash(c):
    """Cash in the books today plus the sale bills due in and less the purchase bills due out within `days`."""
    days = int(c.query.get("days") or 30)
    start = bank_accounts(c)[1]["data"]["cash_available"]
    ins, outs = dues(c, (1,), days), dues(c, (2,), days)
    due_in, due_out = sum(a for a, due in ins if due), sum(a for a, due in outs if due)
    bills = [d for d in items(c, "hop/party-transactions") if d["txn_type"] == 1 and d.get("status") != "cancelled"]
    hit = sum(1 for d in bills if num(d.get("balance_amount")) <= 0) / len(bills) if bills else 0.0
    runs = {"committed": start + due_in - due_out, "likely": start + due_in * hit - due_out, "conservative": start - due_out,
            "optimistic": start + sum(a for a, _ in ins) - due_out, "all": start + sum(a for a, _ in ins) - sum(a for a, _ in outs)}
    import hopinsight  # each run day by day and the bills due (hopinsight imports this module)
    return ok(hopinsight.cash_walk(c, dict({k: {"projected_end_balance": round(v, 2), "hit_rate": round(hit, 2), "denied_rate": round(1 - hit, 2)}
                    for k, v in runs.items()}, starting_balance=start, days=days, operating_margin_by_week=[], optimization_events=[],
                   assumptions=["Sale bills due within %d days: %s" % (days, round(due_in, 2)),
                                "Purchase bills due within %d days: %s" % (days, round(due_out, 2)),
                                "Likely: sale bills weighted by the share of past bills paid (%d%%)" % round(hit * 100)]), hit))

@route("GET", "hop/forecast/sales")
def forecast_sales(c):
    """This month's sales so far against the same month last year."""
    t = dt.date.today()
    now_, last = (round(sum(d["total_amount"] for d in sales_in(c, p + "-01", p + "-31")), 2)
                  for p in (t.strftime("%Y-%m"), t.replace(year=t.year - 1, day=1).strftime("%Y-%m")))
    change = " (%+.0f%%)" % ((now_ - last) * 100 / last) if last else ""
    import hopinsight  # the months' estimates (hopinsight imports this module)
    return ok(dict(hopinsight.sales_estimate(c), same_month_last_year=last,
                   yoy_narrative="Sales this month so far %.2f against %.2f in the same month last year%s." % (now_, last, change)))

@route("GET", "hop/commission/invoices")
def commission_invoices(c):
    """The sale invoices an agent's commission is worked out on (q: part of the number or the party)."""
    q = (c.query.get("q") or "").lower()
    return list_body("A", [{"id": d["id"], "party_txn_id": d["id"], "source_txn_id": d["id"], "invoice_no": d["txn_number"],
                            "party_name": d.get("party_name"), "amount": d["total_amount"], "balance": d.get("balance_amount"),
                            "invoice_date": d.get("txn_date"), "status": d.get("status")}
                           for d in sales_in(c) if q in ("%s %s" % (d["txn_number"], d.get("party_name"))).lower()])

@route("POST", "hop/commission/worksheet")
def commission_worksheet(c):
    """An agent's commission on one invoice (its total at the rate, less TDS), kept as the invoice's commission entry."""
    b, path = c.body, "hop/commission/entries"
    d = need(c, "hop/party-transactions", b.get("party_txn_id"))
    amt = round(d["total_amount"] * num(b.get("commission_pct")) / 100, 2)
    tds = round(amt * num(b.get("tds_pct")) / 100, 2)
    e = next((e for e in items(c, path) if str(e.get("party_txn_id")) == str(d["id"])), None)
    got = dict(b, invoice_no=d["txn_number"], party_name=d.get("party_name"), invoice_amount=d["total_amount"],
               commission_amount=amt, tds_amount=tds, net_amount=round(amt - tds, 2))
    return ok(e.update(got, updated_at=now()) or e if e else DB.add(c.scope, path, got))

@route("POST", "hop/commission/entries/*/pay")
def commission_pay(c, eid):
    e = need(c, "hop/commission/entries", eid)
    e.update(payment_status="paid", paid_on=c.body.get("paid_on") or today(), paid_account_id=c.body.get("paid_account_id"))
    return ok(e)

@route("POST", "hop/staff-permissions/check")
def role_check(c):
    """What a role's areas let its staff do."""
    a = c.body.get("areas") or {}
    edit, view = (sorted(k for k, v in a.items() if v == lvl) for lvl in ("edit", "view"))
    return ok({"summary": "Can change: %s · can only see: %s" % (", ".join(edit) or "nothing", ", ".join(view) or "nothing"),
               "warnings": [] if edit or view else ["This role opens nothing"]})

# ---------------------------------------------------------------- WhatsApp expenses
WA_LINE = re.compile(r"^(\d{1,2})/(\d{1,2})/(\d{2,4}),? [^-]*- ([^:]+): (.*)$")
WA_AMOUNT = re.compile(r"(?:₹|rs\.?|inr)\s*([\d,]+(?:\.\d+)?)", re.I)

@route("POST", "hop/wa/import")
def wa_import(c):
    """Reads an exported chat: each message naming a rupee amount becomes a ledger row of that chat, ready to save."""
    f = c.files.get("chat_file") or {}
    chat, have, added = c.body.get("chat") or "Chat", items(c, "hop/wa/ledger"), 0
    for line in f.get("content", b"").decode("utf-8", "replace").splitlines():
        m = WA_LINE.match(line.strip().lstrip("\u200e["))
        a = m and WA_AMOUNT.search(m.group(5))
        if not a:
            continue
        y = int(m.group(3))
        row = {"chat": chat, "date": "%04d-%02d-%02d" % (y + 2000 if y < 100 else y, int(m.group(2)), int(m.group(1))),
               "note": m.group(5).strip(), "payee": m.group(4).strip(), "amount": num(a.group(1))}
        if not any(all(h.get(k) == v for k, v in row.items()) for h in have):
            DB.add(c.scope, "hop/wa/ledger", row, party="", party_id=0, status="ready")
            added += 1
    return ok({"queued": 0, "waiting": 0, "rows_added": added})

def wa_ledger_body(c, **extra):
    rows = [r for r in items(c, "hop/wa/ledger") if r.get("status") not in ("saved", "left_out")]
    parties = [{"type": k, "id": p["id"], "name": p.get("company")} for k in ("customer", "vendor") for p in items(c, "hop/%ss" % k)]
    return dict({"rows": rows, "parties": parties, "count": len(rows)}, **extra)

@route("GET", "hop/wa/ledger")
def wa_ledger(c):
    return ok(wa_ledger_body(c))

@route("POST", "hop/wa/ledger/save")
def wa_ledger_save(c):
    """Books each ready row (all, or the given ids) as an expense paid from the chosen account, one per project part
    the review's answer gave it (waexp.py)."""
    ids = [str(i) for i in c.body.get("ids") or []]
    saved = 0
    for r in items(c, "hop/wa/ledger"):
        if r.get("status") == "ready" and (not ids or str(r["id"]) in ids):
            for p in r.get("parts") or [{"amount": r["amount"]}]:
                d = DB.add(c.scope, "hop/party-transactions", {}, txn_type=7, txn_date=r["date"], amount=p["amount"], notes=r["note"],
                           bill_to_name=r.get("party") or r["payee"], payment_account_id=c.body.get("account_id"), status="saved",
                           made_by_name=c.user.get("full_name"), source="whatsapp:" + r["chat"], category=r.get("category"),
                           project_name=p.get("project"))
                d.update(party_txn_id=d["id"], txn_label=TXN[7][0], txn_number=next_number(c, 7, take=True))
                compute(c, d)
            r.update(status="saved", party_txn_id=d["id"])
            saved += 1
    return ok(wa_ledger_body(c, saved=saved, errors=[]))

def task_view(t):
    """A One Office task with the actions the app draws for it (an open task can be marked done)."""
    t.setdefault("status", "open")
    t["actions"] = [] if t["status"] == "done" else [
        {"key": "complete", "label": "Mark done", "enabled": True, "call": {"method": "POST", "path": "/work/tasks/%s/done" % t["id"]}}]
    return t

VIEWS = {"personal-todos": todo_view, "hop/work/tasks": task_view}
ON_CREATE = {"distributor-grievances": grievance_hook, "storage/files": file_hook,
             "dsr-market/visits": lambda c, v: v.setdefault("status", "draft" if v.get("is_draft") else "saved") and None}

# ---------------------------------------------------------------- One Office: requests, approvals, front desk
@route("GET", "hop/work/people")
def work_people(c):
    ws = c.user["workspace_id"]
    return ok([{"user_id": u["id"], "name": u.get("full_name") or u["username"], "username": u["username"],
                "can_approve": bool(u.get("is_workspace_owner"))} for u in USERS.values() if u["workspace_id"] == ws])

def request_hook(c, r):
    """A task request waits in the approvals of the person it is asked of."""
    to = USERS.get(int(num(r.get("to_id"))))
    if not to or to["workspace_id"] != c.user["workspace_id"]:
        DB.drop(c.scope, "hop/work/task-requests", r)
        return err(400, "BAD_PERSON", "Pick a colleague to ask")
    a = DB.add(c.scope, "hop/work/approvals", {}, kind="task_request", kind_label="Task request", title=r.get("title"),
               note=r.get("details"), deadline=r.get("due_on"), status="pending", request_id=r["id"],
               requested_by=c.user["id"], requested_name=c.user.get("full_name"), approver_id=to["id"],
               approver_name=to.get("full_name"), steps=[])
    r.update(status="pending", approval_id=a["id"])

def approval_view(a):
    a["age_hours"] = (dt.datetime.now() - dt.datetime.fromisoformat(a["created_at"])).total_seconds() / 3600
    a["actions"] = [] if a["status"] != "pending" else [
        {"key": k, "label": k.title(), "enabled": True, "needs_reason": k == "reject",
         "call": {"method": "POST", "path": "/work/approvals/%s/%s" % (a["id"], k)}} for k in ("approve", "reject")]
    return a

@route("GET", "hop/work/approvals")
def approvals(c):
    me, box, q = c.user["id"], c.query.get("box") or "waiting", (c.query.get("q") or "").lower()
    pick = {"waiting": lambda a: a["status"] == "pending" and a.get("approver_id") == me,
            "mine": lambda a: a.get("requested_by") == me,
            "decided": lambda a: a["status"] != "pending" and me in (a.get("approver_id"), a.get("requested_by"))}
    rows = [approval_view(a) for a in items(c, "hop/work/approvals") if pick.get(box, lambda a: True)(a)
            and c.query.get("kind", a["kind"]) == a["kind"] and q in (a.get("title") or "").lower()]
    return ok({"rows": rows, "kinds": {"task_request": "Task request"}, "can_approve": bool(c.user.get("is_workspace_owner"))})

@route("POST", "hop/work/approvals/*/approve")
@route("POST", "hop/work/approvals/*/reject")
def decide(c, aid):
    """Only the person asked decides; an approved task request becomes their task."""
    a, yes = need(c, "hop/work/approvals", aid), c.path.endswith("approve")
    if a.get("approver_id") != c.user["id"]:
        return err(403, "NOT_APPROVER", "Only %s can decide this" % a.get("approver_name"))
    if a["status"] != "pending":
        return err(409, "DECIDED", "This request is already decided")
    a["status"] = "approved" if yes else "rejected"
    a["steps"].append({"at": now(), "action": a["status"], "by_name": c.user.get("full_name"), "note": c.body.get("note")})
    if yes and a["kind"] == "task_request":
        DB.add(c.scope, "hop/work/tasks", {"title": a["title"], "due_on": a.get("deadline"), "status": "open",
                                           "assigned_to": a["approver_id"], "given_by": a["requested_name"]})
    return ok(approval_view(a))

def claim_view(cl):
    cl.setdefault("status", "draft")
    cl["total"] = sum(num(l.get("amount")) for l in cl.get("lines") or [])
    return cl

def wa_hook(c, m):
    """The same message shared twice stays one item."""
    m.setdefault("status", "new")
    old = next((o for o in items(c, "hop/front/wa-inbox") if o is not m and m.get("text") and o.get("text") == m["text"]), None)
    if old:
        DB.drop(c.scope, "hop/front/wa-inbox", m)
        return ok(dict(old, already_shared=True))

@route("GET", "hop/front/receipts/counter")
def counter_cash(c):
    """Cash each member took in per day (receipts in cash)."""
    by = {}
    for r in items(c, "hop/front/receipts"):
        if r.get("mode") == "cash":
            u = next((u for u in USERS.values() if u["username"] == r.get("created_by")), {})
            f = by.setdefault((r.get("created_by"), r.get("date") or r["created_at"][:10]),
                              {"user_id": u.get("id"), "name": u.get("full_name"), "date": r.get("date") or r["created_at"][:10], "cash": 0.0})
            f["cash"] += num(r.get("amount"))
    for f in by.values():   # a day's cash the owner counted (hopstaff.counter_verify)
        v = next((v for v in items(c, "hop/front/receipts/counter/verify") if v.get("user_id") == f["user_id"] and v.get("day") == f["date"]), None)
        if v:
            f.update(verified=True, handed_over=v["handed_over"], short=f["cash"] - v["handed_over"])
    return ok({"rows": list(by.values())})

VIEWS.update({"hop/work/approvals": approval_view, "hop/front/claims": claim_view,
              "hop/front/enquiries": lambda e: e.setdefault("status", "open") and e})
ON_CREATE.update({"hop/work/task-requests": request_hook, "hop/front/wa-inbox": wa_hook})
VIEWS["dsr-market/approach-distributors"] = approach_view

# ---------------------------------------------------------------- Guard: issues found in the office's own data
def guard_found(c):
    """Open enquiries left 3+ days with no follow-up, and open tasks past their due day."""
    out = []
    for e in items(c, "hop/front/enquiries"):
        age = (dt.date.today() - dt.date.fromisoformat(e["created_at"][:10])).days
        if e.get("status", "open") == "open" and age >= 3 and not e.get("follow_ups"):
            out.append({"id": e["id"], "area": "stale", "type": "stale_enquiry", "severity": "alert" if age > 7 else "warn",
                        "title": "Enquiry from %s waits %d days" % (e.get("party_name"), age), "detail": e.get("project_name"),
                        "action": {"view": "of_enquiries", "label": "Open enquiries"}})
    for t in items(c, "hop/work/tasks"):
        if t.get("status", "open") == "open" and (t.get("due_on") or "9999")[:10] < today():
            out.append({"id": t["id"], "area": "stale", "type": "overdue_task", "severity": "warn",
                        "title": "Task overdue: %s" % t.get("title"), "detail": "Due %s" % t["due_on"][:10],
                        "action": {"view": "my_work", "label": "Open My Work"}})
    return out

def guard_book(c):
    """Every issue seen so far with its status: one no longer found counts as resolved."""
    seen, st = DB.doc(c.scope, "guard/seen"), DB.doc(c.scope, "guard/status")
    found = {str(i["id"]): i for i in guard_found(c)}
    seen.update(found)
    return [dict(i, status=st.get(k, "open") if k in found else "resolved") for k, i in seen.items()]

@route("GET", "guard/issues")
def guard_issues(c):
    shown = sorted((i for i in guard_book(c) if i["status"] == (c.query.get("status") or "open")), key=lambda i: -i["id"])
    opened = [i for i in guard_book(c) if i["status"] == "open"]
    return ok({"issues": shown, "alerts": sum(1 for i in opened if i["severity"] == "alert"),
               "counts": {a: sum(1 for i in opened if i["area"] == a) for a in ("leakage", "stale", "scams", "energy")}})

@route("GET", "guard/issues/*/explain")
def guard_explain(c, iid):
    i = next((i for i in guard_book(c) if str(i["id"]) == iid), None) or S.missing()
    why = {"stale_enquiry": "Nobody has followed it up since it came in, so the customer may buy elsewhere. "
                            "Call them today, or close the enquiry if it is lost.",
           "overdue_task": "It is still open after its due day. Finish it, or give it a new due day."}
    return ok({"text": "**%s** (%s). %s" % (i["title"], i.get("detail"), why.get(i["type"], ""))})

@route("POST", "guard/issues/*/dismiss")
@route("POST", "guard/issues/*/reopen")
@route("POST", "guard/issues/*/resolve")
def guard_set(c, iid):
    st, act = DB.doc(c.scope, "guard/status"), c.segs[-1]
    if not any(str(i["id"]) == iid for i in guard_book(c)):
        return err(404, "NOT_FOUND", "No such issue")
    if act == "reopen":
        st.pop(iid, None)
    else:
        st[iid] = {"dismiss": "dismissed", "resolve": "resolved"}[act]
    return ok({"id": int(iid), "status": st.get(iid, "open")})

@route("GET", "guard/digest")
def guard_digest(c):
    opened = [i for i in guard_book(c) if i["status"] == "open"]
    return ok({"text": "%d thing(s) need you today.%s" % (len(opened), "".join("\n- " + i["title"] for i in opened))})

@route("GET", "guard/state")
@route("POST", "guard/scan")
def guard_state(c):
    d = DB.doc(c.scope, "guard/state")
    if c.method == "POST":
        guard_book(c)
        d["lastScanAt"] = now()
    return ok(d)

# ---------------------------------------------------------------- Nexora Brief: the day's brief, counted from the office's data
@route("GET", "ask-nexora/brief")
def brief(c):
    me, hop = c.user["id"], c.scope
    enq = [e for e in DB.items(hop, "hop/front/enquiries") if e.get("status", "open") == "open"]
    wa = [m for m in DB.items(hop, "hop/front/wa-inbox") if m.get("status", "new") == "new"]
    due = [t for t in DB.items(hop, "hop/work/tasks") if t.get("status", "open") == "open" and (t.get("due_on") or "9999")[:10] <= today()]
    wait = [a for a in DB.items(hop, "hop/work/approvals") if a.get("status") == "pending" and a.get("approver_id") == me]
    cash = sum(num(r.get("amount")) for r in DB.items(hop, "hop/front/receipts")
               if r.get("mode") == "cash" and (r.get("date") or r["created_at"])[:10] == today())
    text = "%d open enquiries, %d new WhatsApp messages, %d tasks due, %d requests waiting for you, Rs %.0f cash received today." % (
        len(enq), len(wa), len(due), len(wait), cash)
    return ok({"delivered": {"title": "Brief for %s" % today(), "text": text, "date": today()}})
