"""Stand-in for the app's backend: the generic store handler and the endpoints whose answers are
computed from what is stored (summaries, counts, documents, AI text).  For tests and the start
command only; see server.py.
"""
import datetime as dt
import re
import struct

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
        name = (c.body.get("name") or "").strip()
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
    """Exports and files: the stored upload, a PDF of a document, or the rows as CSV."""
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
        rows = items(c, "hop/party-transactions")
        if c.segs[-1].endswith(".csv"):
            return Raw(S.csv_bytes(rows), "text/csv", "tally.csv")
        xml = "".join("<VOUCHER><TYPE>%s</TYPE><NUMBER>%s</NUMBER><DATE>%s</DATE><PARTY>%s</PARTY><AMOUNT>%.2f</AMOUNT>"
                      "</VOUCHER>" % (t.get("txn_label"), t.get("txn_number"), t.get("txn_date"), t.get("party_name"),
                                      num(t.get("total_amount"))) for t in rows)
        return Raw(("<ENVELOPE>%s</ENVELOPE>" % xml).encode(), "application/xml", "tally.xml")
    path = "dsr-market/visits" if c.path == "dsr-market/export" else path
    rows = DB.items(c.scope, "%s/%s/rows" % (path, item["id"])) or [item] if item else S.filtered(items(c, path), c.query)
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
    t.update(reminder_datetime=at, status="open")

def open_todos(c):
    return [t for t in map(todo_view, items(c, "personal-todos")) if t["bucket"] not in ("done", "hold")]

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
    fo = DB.add(c.scope, "filled-orders", {"season": c.body.get("season")}, category=cat, distributor_id=dist["id"],
                distributor_name=name_of(dist), source_filename=f["filename"], total_lines=len(recs), matched_lines=0,
                unmatched_lines=len(recs), quantity_column_used=col,
                total_piece_qty=sum(num(r.get(col)) for r in recs),
                total_ex_mill_value=sum(num(r.get(col)) * num(r.get("ex_mill_price") or r.get("rate")) for r in recs))
    DB.blobs[fo["id"]] = (f["filename"], f["content"])
    for r in recs:
        DB.add(c.scope, "filled-orders/%s/items" % fo["id"], {}, filled_order_id=fo["id"], matched=False,
               item_key=r.get("item_key") or r.get("article"), final_piece_qty=num(r.get(col)))
    return 200, dict(fo, status="success", filename=f["filename"], filled_order=fo, message="Filled order saved")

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
@route("GET", "dsr-market/drafts")
def dsr_drafts(c):
    return list_body("A", [v for v in items(c, "dsr-market/visits") if v.get("is_draft")])

@route("POST", "dsr-market/drafts/*/resolve")
def dsr_resolve(c, vid):
    v = find(c, "dsr-market/visits", vid)
    return ok(v.update(c.body, is_draft=False) or v) if v else err(404, "NOT_FOUND", "No such draft")

@route("GET", "dsr-market/open-days")
@route("POST", "dsr-market/day-close")
def dsr_days(c):
    if c.method == "POST":
        DB.add(c.scope, "dsr-market/day-close", {"date": c.body.get("date") or c.body.get("visit_date") or today()})
    closed = {d["date"] for d in items(c, "dsr-market/day-close")}
    days = sorted({(v.get("visit_date") or "")[:10] for v in items(c, "dsr-market/visits")} - closed)
    day = c.query.get("date") or c.body.get("date") or today()
    return ok({"open_dates": days, "count": len(days), "max_open_days": 3, "checked_date": day, "day_closed": day in closed,
               "closed_date": day if c.method == "POST" else None,
               "draft_count": sum(1 for v in items(c, "dsr-market/visits") if v.get("is_draft"))})

@route("GET", "dsr-market/report-tree")
def dsr_tree(c):
    years = {}
    for v in items(c, "dsr-market/visits"):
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

@route("POST", "dsr-market/approach-distributors/*/confirm")
def confirm_approach(c, aid):
    a = need(c, "dsr-market/approach-distributors", aid)
    d = DB.add(c.scope, "masters/distributors", {}, firm_name=a.get("firm_name"), name=a.get("firm_name"), city=a.get("city_area"),
               owner_name=a.get("owner_name"), phone=a.get("contact_nos"), address=a.get("address"))
    a.update(status="confirmed", distributor_id=d["id"])
    return ok({"approach": a, "distributor": d, "distributor_id": d["id"]})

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
@route("GET", "distributor-payments/status")
@route("GET", "distributor-secondary-sales/status")
def per_distributor(c):
    src = "distributor-payments/deposits" if c.path.startswith("distributor-payments") else "distributor-secondary-sales/entries"
    out = []
    for d in items(c, "masters/distributors"):
        es = [e for e in items(c, src) if str(e.get("distributor_id")) == str(d["id"])]
        flags = {k: v for e in items(c, "distributor-payments/cd") + items(c, "distributor-payments/tds")
                 if str(e.get("distributor_id")) == str(d["id"]) for k, v in e.items() if k in ("cd_rate", "tds_applicable")}
        out.append(dict(flags, distributor_id=d["id"], distributor_name=name_of(d), deposits=es, entries=es,
                        total=sum(num(e.get("amount") or e.get("value")) for e in es)))
    return ok({"distributors": out})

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

@route("GET", "call-lists/*/rows")
def call_rows(c, bid):
    rows = S.filtered(items(c, "call-lists/%s/rows" % bid), c.query)
    return ok({"total": len(rows), "limit": int(c.query.get("limit") or len(rows) or 1), "offset": int(c.query.get("offset") or 0),
               "rows": S.page(rows, c.query)})

@route("PATCH", "call-lists/rows/*")
def call_row(c, rid):
    row = next((r for (sc, p), col in DB.cols.items() if sc == c.scope and re.fullmatch(r"call-lists/\d+/rows", p)
                for r in col.values() if str(r["id"]) == rid), None)
    return ok(row.update(c.body, last_called_at=now()) or row) if row else err(404, "NOT_FOUND", "No such row")

@route("GET", "call-lists/daily-retailers")
@route("POST", "call-lists/daily-retailers/*/status")
def daily_queue(c, rid=None):
    if rid:
        DB.add(c.scope, "call-lists/daily-retailers/events", c.body, retailer_id=int(rid), event_date=today())
    done = {e["retailer_id"] for e in items(c, "call-lists/daily-retailers/events") if e["event_date"] == today()}
    queue = [{"id": r["id"], "retailer_id": r["id"], "firm_name": name_of(r), "phone": r.get("phone"), "address": r.get("address"),
              "event_date": today(), "status": "pending", "qa": []} for r in items(c, "masters/retailers") if r["id"] not in done]
    return ok({"queue": queue, "count": len(queue), "target": 10, "ist_today": today(), "removed_status": c.body.get("status"),
               "questions": items(c, "call-lists/daily-retailers/questions")})

@route("PUT", "call-lists/daily-retailers/*/answers")
def daily_answers(c, rid):
    return ok({"id": int(rid), "retailer_id": int(rid), "firm_name": name_of(find(c, "masters/retailers", rid)),
               "qa": c.body.get("qa") or [], "event_date": today(), "status": "pending"})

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
        return Raw(S.csv_bytes(lines), "text/csv", "statement.csv")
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

# ---------------------------------------------------------------- target vs achievement (lakhs)
def fy_months(y):
    """The months (YYYY-MM) of a financial year labelled like 2025-26: April to March."""
    m = re.match(r"\D*(\d{4})", y.get("year") or "")
    return {"%04d-%02d" % (int(m.group(1)) + (k > 8), (k + 3) % 12 + 1) for k in range(12)} if m else set()

def ta_of(c, path, y):
    return [t for t in items(c, path) if str(t.get("year_id")) == str(y["id"])]

def ta_achieved(c, y):
    """Rupees achieved per distributor: the monthly entries of the year's months."""
    out, months = {}, fy_months(y)
    for m in items(c, "target-achievement/monthly"):
        if m.get("year_month") in months:
            out[m["distributor_name"]] = out.get(m["distributor_name"], 0.0) + num(m.get("amount_rupees"))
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
        if num(c.body.get("target_rupees")) > 0:
            ta_set_target(c, y, "Others", num(c.body.get("target_rupees")))
    lines = [dict(l, amount_lakhs=l["amount_rupees"] / 1e5) for l in ta_of(c, path, y)]
    tot = sum(l["amount_rupees"] for l in lines)
    return ok({"year_id": y["id"], "fy_label": y.get("year"), "others_name": "Others", "lines": lines,
               "total_achievement_rupees": tot, "total_achievement_lakhs": tot / 1e5})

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
    rows = [{"distributor_name": n, "target_lakhs": tg.get(n, 0.0) / 1e5, "achievement_lakhs": ach.get(n, 0.0) / 1e5,
             "achievement_effective": ach.get(n, 0.0) / 1e5, "source": "monthly",
             "percentage": round(ach.get(n, 0.0) * 100 / tg[n], 1) if tg.get(n) else 0.0} for n in sorted(set(ach) | set(tg))]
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
    return ok({"active": c.headers.get("X-Hop-Firm") or ws, "firms": [main] + extra})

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

def settle(c, d, sign):
    """Applies (sign 1) or takes back (sign -1) what a document does to stock and to the bills it pays."""
    for l in d.get("lines") or [] if d["txn_type"] in STOCK_SIGN else []:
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
        - num(d.get("discount_amount")) + num(d.get("round_off")) if d.get("lines") else num(d.get("amount") or d.get("total_amount"))
    d.update(party_type="vendor" if vendor else "customer", party_id=pid, sub_total=round(sub, 2), tax_amount=round(tax, 2),
             party_name=name_of(p) or d.get("bill_to_name") or d.get("party_name") or "Cash sale", total_amount=round(total, 2),
             balance_amount=round(total - num(d.get("received_amount")), 2) if d["txn_type"] in (1, 2) else 0.0)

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
    number = c.body.get("txn_number") or next_number(c, t, take=True)
    d = DB.add(c.scope, "hop/party-transactions", c.body, txn_type=t, status="saved", made_by_name=c.user.get("full_name"))
    d.update(party_txn_id=d["id"], txn_label=d.get("txn_label") or TXN.get(t, ("Document",))[0], txn_number=number,
             txn_date=d.get("txn_date") or today())
    compute(c, d)
    settle(c, d, 1)
    for src in [d.get("linked_from_txn_id")] + list(d.get("linked_from_txn_ids") or []):
        s = find(c, "hop/party-transactions", src)
        if s:
            s.update(status="converted", status_text="converted", converted_to=d["id"])
    return doc_answer(d, "Saved")

@route("GET", "hop/party-transactions/next-number")
def doc_next(c):
    t = int(c.query.get("txn_type") or 1)
    return ok({"txn_number": next_number(c, t), "txn_type": t, "prefixes": [TXN.get(t, ("", "DOC"))[1]]})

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
        d.update(status="cancelled", status_text="cancelled", balance_amount=0.0, cancelled_at=now())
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
    p["current_balance"] = round(num(p.get("opening_balance")) + sum(
        num(d.get("balance_amount")) for d in items(c, "hop/party-transactions")
        if str(d.get("party_id")) == str(p["id"]) and d.get("party_type") == kind and d.get("status") != "cancelled"), 2)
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
    return ok(party_balance(c, DB.add(c.scope, c.path, c.body, party_kind=kind), kind))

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
    """Sale invoices of the period (blank dates: all), with their total."""
    lo, hi = c.query.get("from") or "0000", c.query.get("to") or "9999"
    rows = [{"txn_id": d["id"], "date": d.get("txn_date"), "number": d["txn_number"], "party": d.get("party_name"),
             "amount": d["total_amount"], "balance": d.get("balance_amount")} for d in items(c, "hop/party-transactions")
            if d["txn_type"] == 1 and d.get("status") != "cancelled" and lo <= (d.get("txn_date") or "")[:10] <= hi]
    return ok({"from_date": lo, "to_date": hi, "count": len(rows), "total_sales": round(sum(r["amount"] for r in rows), 2), "rows": rows})

@route("GET", "hop/bank-accounts")
def bank_accounts(c):
    accs, docs = [], [d for d in items(c, "hop/party-transactions") if d.get("status") != "cancelled"]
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

def unpaid(c):
    """Unpaid sale invoices with their due date (bill date + 30 days unless given)."""
    for d in items(c, "hop/party-transactions"):
        if d["txn_type"] == 1 and d.get("status") != "cancelled" and num(d.get("balance_amount")) > 0:
            due = d.get("due_date") or (dt.date.fromisoformat(d["txn_date"][:10]) + dt.timedelta(30)).isoformat()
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
@route("POST", "ask-nexora/brief/ask")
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

def task_view(t):
    """A One Office task with the actions the app draws for it (an open task can be marked done)."""
    t.setdefault("status", "open")
    t["actions"] = [] if t["status"] == "done" else [
        {"key": "complete", "label": "Mark done", "enabled": True, "call": {"method": "POST", "path": "/work/tasks/%s/done" % t["id"]}}]
    return t

VIEWS = {"personal-todos": todo_view, "hop/work/tasks": task_view}
ON_CREATE = {"distributor-grievances": grievance_hook, "storage/files": file_hook,
             "dsr-market/visits": lambda c, v: v.setdefault("status", "draft" if v.get("is_draft") else "saved") and None}
