"""Stand-in for the app's backend: the Business notes (comments, photos, files), repeat bills and the My Day briefing.

For tests and the start command only; see server.py.  A note keeps its comments and the names of its photos and files
(their bytes sit in the store's blobs); a repeat bill is a rule on a saved bill; the briefing is worked out from the
firm's bills, parties and items as they stand.
"""
import datetime as dt
import mimetypes

import views as V
from store import Raw, err, list_body, now, num, ok, route, today

NOTES, RULES = "hop/notes", "hop/recurring"

# ---------------------------------------------------------------- notes
@route("GET", "hop/notes")
def notes(c):
    """Pinned notes first, then the newest."""
    got = sorted(V.items(c, NOTES), key=lambda n: (not n.get("pinned"), -n["id"]))
    return list_body("K:notes", got)

@route("POST", "hop/notes/bulk-delete")
def notes_bulk_delete(c):
    """Deletes the picked notes that were checked (✓✓); the others are kept and counted."""
    picked = [n for n in (V.find(c, NOTES, i) for i in c.body.get("ids") or []) if n]
    gone = [n for n in picked if n.get("checked")]
    for n in gone:
        V.DB.drop(c.scope, NOTES, n)
    return ok({"deleted": len(gone), "skipped_not_checked": len(picked) - len(gone)})

@route("POST", "hop/notes/*/comments")
def note_comment(c, nid):
    n = V.need(c, NOTES, nid)
    text = (c.body.get("text") or "").strip()
    if not text:
        return err(400, "TEXT_REQUIRED", "Type a comment")
    n.setdefault("comments", []).append({"id": V.DB.new_id(), "text": text, "by": c.body.get("by") or "User",
                                         "kind": c.body.get("kind") or "comment", "at": now()})
    n["updated_at"] = now()
    return ok(n)

@route("POST", "hop/notes/*/photos")
@route("POST", "hop/notes/*/files")
def note_attach(c, nid):
    n = V.need(c, NOTES, nid)
    f = V.first_file(c)
    if not f:
        return err(400, "FILE_REQUIRED", "Pick a file")
    key = c.segs[-1]
    fid = str(V.DB.new_id())
    V.DB.blobs[fid] = (f["filename"], f["content"])
    n.setdefault(key, []).append({"id": fid, "name": f["filename"], "size": f["size"],
                                  "mime": mimetypes.guess_type(f["filename"])[0] or "application/octet-stream"})
    n["updated_at"] = now()
    return ok(n)

def attachment(c, nid, key, fid):
    n = V.need(c, NOTES, nid)
    a = next((a for a in n.get(key) or [] if a["id"] == fid), None)
    return (n, a) if a else (n, V.S.missing())

@route("GET", "hop/notes/*/photos/*")
@route("GET", "hop/notes/*/files/*")
def note_attachment(c, nid, fid):
    n, a = attachment(c, nid, c.segs[-2], fid)
    return Raw(V.DB.blobs[fid][1], a["mime"], a["name"])

@route("DELETE", "hop/notes/*/photos/*")
@route("DELETE", "hop/notes/*/files/*")
def note_detach(c, nid, fid):
    n, a = attachment(c, nid, c.segs[-2], fid)
    n[c.segs[-2]].remove(a)
    V.DB.blobs.pop(fid, None)
    n["updated_at"] = now()
    return ok(n)

# ---------------------------------------------------------------- repeat bills
def step(day, every, k):
    """The date [k] days, weeks, months or years after [day]."""
    if every == "day":
        return day + dt.timedelta(k)
    if every == "week":
        return day + dt.timedelta(7 * k)
    months = k * (12 if every == "year" else 1)
    y, m = divmod(day.month - 1 + months, 12)
    return dt.date(day.year + y, m + 1, min(day.day, 28))

def rule_row(c, r):
    bill = V.find(c, "hop/party-transactions", r["txn_id"])
    return dict(r, type=V.TXN.get(bill["txn_type"], ("Bill",))[0] if bill else "Bill", party=bill.get("party_name") if bill else "",
                template_number=bill.get("txn_number") if bill else "", amount=bill["total_amount"] if bill else 0,
                template_missing=bill is None)

@route("GET", "hop/recurring")
def rules(c):
    return ok({"rules": [rule_row(c, r) for r in V.items(c, RULES)], "count": len(V.items(c, RULES))})

@route("POST", "hop/recurring")
def rule_add(c):
    b = c.body
    if not V.find(c, "hop/party-transactions", b.get("txn_id")):
        return err(404, "NOT_FOUND", "Save the bill first")
    if b.get("every") not in ("day", "week", "month", "year"):
        return err(400, "BAD_EVERY", "Pick day, week, month or year")
    first = b.get("start_date") or step(dt.date.today(), b["every"], int(b.get("interval") or 1)).isoformat()
    r = V.DB.add(c.scope, RULES, {}, txn_id=int(b["txn_id"]), every=b["every"], interval_n=int(b.get("interval") or 1),
                 next_date=first, end_date=b.get("end_date"), active=True, made_count=0, last_error="")
    return ok(rule_row(c, r))

@route("PATCH", "hop/recurring/*")
def rule_change(c, rid):
    r = V.need(c, RULES, rid)
    b = c.body
    if "active" in b:
        r["active"] = bool(b["active"])
    for k, to in (("every", "every"), ("interval", "interval_n"), ("next_date", "next_date"), ("end_date", "end_date")):
        if k in b and (b[k] is not None or k == "end_date"):
            r[to] = b[k]
    r["updated_at"] = now()
    return ok(rule_row(c, r))

@route("DELETE", "hop/recurring/*")
def rule_stop(c, rid):
    V.DB.drop(c.scope, RULES, V.need(c, RULES, rid))
    return ok({"deleted": True})

# ---------------------------------------------------------------- My Day briefing
def rupees(v):
    return "₹{:,.0f}".format(v)

def day_of(d):
    return (d.get("txn_date") or "")[:10]

def briefing(c):
    bills = [d for d in V.items(c, "hop/party-transactions") if d.get("status") != "cancelled" and d["txn_type"] == 1]
    on = today()
    before = (dt.date.today() - dt.timedelta(1)).isoformat()
    sales = round(sum(d["total_amount"] for d in bills if day_of(d) == on), 2)
    prev = round(sum(d["total_amount"] for d in bills if day_of(d) == before), 2)
    made = [d for d in bills if day_of(d) == on]
    unpaid = list(V.unpaid(c))
    late = [d for d in unpaid if d["days_overdue"]]
    paid = {str(a.get("party_txn_id") or a.get("txn_id")) for p in V.items(c, "hop/party-transactions") if p["txn_type"] == 3
            and p.get("status") != "cancelled" and day_of(p) == on for a in p.get("allocations") or []}
    collected = [d for d in bills if str(d["id"]) in paid and V.due_of(d) < on]   # the overdue bills a payment today settled or lowered
    parties = V.items(c, "hop/customers")
    products = V.items(c, "hop/products")
    by_min = any(num(p.get("min_stock")) > 0 for p in products)
    low = [p for p in products if (num(p.get("stock_qty")) <= num(p.get("min_stock")) if by_min and num(p.get("min_stock")) > 0
                                   else not by_min and num(p.get("stock_qty")) <= 0)]
    checks = [{"line": "Parties with a mobile number", "got": sum(1 for p in parties if p.get("mobile")), "out_of": len(parties),
               "screen": "parties"},
              {"line": "Items with a sale price", "got": sum(1 for p in products if num(p.get("selling_price")) > 0),
               "out_of": len(products), "screen": "products"},
              {"line": "Sale bills paid", "got": len(bills) - len(unpaid), "out_of": len(bills), "screen": "sale_invoices"}]
    for ch in checks:
        ch["gain"] = round((ch["out_of"] - ch["got"]) * 100 / ch["out_of"] / len(checks)) if ch["out_of"] else 0
    score = round(100 - sum(ch["gain"] for ch in checks))
    nxt = max(checks, key=lambda ch: ch["gain"])
    owner = (c.user.get("full_name") or c.user["username"]).split()[0]
    return {
        "owner": owner, "label": "day", "sales": rupees(sales), "has_prev": prev > 0, "compare": "yesterday",
        "change": rupees(abs(sales - prev)), "change_up": sales >= prev,
        "hero_line": "%s of sales today from %d bill%s" % (rupees(sales), len(made), "" if len(made) == 1 else "s"),
        "headline": "%s of sales today" % rupees(sales),
        "alerts": [{"title": "%d bill%s overdue" % (len(late), "" if len(late) == 1 else "s"),
                    "detail": "%s to collect from %s" % (rupees(sum(d["balance_amount"] for d in late)),
                                                         ", ".join(sorted({d.get("party_name") or "" for d in late}))),
                    "screen": "overdue_bills"}] if late else [],
        "trend": "%s to collect on %d unpaid bill%s" % (rupees(sum(d["balance_amount"] for d in unpaid)), len(unpaid),
                                                          "" if len(unpaid) == 1 else "s") if unpaid else "",
        "stock": {"count": len(low), "by_min_stock": by_min, "items": [{"name": p.get("name")} for p in low],
                  "screen": "stock_reorder"},
        "health": {"score": score, "checks": checks, "next": {"line": nxt["line"], "gain": nxt["gain"]} if nxt["gain"] else None},
        "due_visits": {"count": 0},
        "checklist": [{"line": "Bills made today", "got": len(made), "out_of": max(len(made), 1)},
                      {"line": "Overdue bills collected", "got": len(collected), "out_of": len({d["id"] for d in late + collected})}],
    }

@route("GET", "hop/engage/my-day")
def my_day(c):
    return ok(briefing(c))

@route("POST", "hop/engage/explain")
def explain(c):
    """What the day's figures say, in words, from the same figures (no model runs)."""
    d = briefing(c)
    changed = ["Sales today %s against yesterday" % d["sales"] + (" (%s %s)" % ("up" if d["change_up"] else "down", d["change"])
                                                                    if d["has_prev"] else " (no sales yesterday)")]
    changed += [a["title"] + ": " + a["detail"] for a in d["alerts"]]
    if d["stock"]["count"]:
        changed.append("%d item(s) low on stock: %s" % (d["stock"]["count"], ", ".join(i["name"] for i in d["stock"]["items"])))
    return ok({"where": d["hero_line"], "summary": ". ".join(changed) + ".", "what_changed": changed, "almost": [],
               "tips": [d["health"]["next"]["line"] + " to lift the health score"] if d["health"]["next"] else [],
               "pages": sorted({a["screen"] for a in d["alerts"]} | ({"stock_reorder"} if d["stock"]["count"] else set()))})
