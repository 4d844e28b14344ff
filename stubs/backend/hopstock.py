"""Stand-in for the app's backend: Business (HOP) items, stock and money endpoints whose answers are computed
from what is stored: godowns and stock moves, item categories and units, reorder, manufacture with a bill of
materials, cheques, currencies, bank statements and bank reconcile, service reminders of sold items, barcode look-up
and scan counts.
For tests and the start command only.
"""
import datetime as dt
import urllib.parse

import hopbooks as B
import store as S
import views as V
from store import err, now, num, ok, records_of, route, today


def items(c, path):
    return V.DB.items(c.scope, path)


def need(c, path, key):
    return V.find(c, path, key) or S.missing()


# ---------------------------------------------------------------- godowns
def godown_list(c):
    gs = items(c, "hop/godowns")
    if not any(g.get("is_default") for g in gs):
        V.DB.add(c.scope, "hop/godowns", {"name": "Main godown"}, is_default=1)
    for g in items(c, "hop/godowns"):
        g["is_default"] = 1 if g.get("is_default") else 0
    return sorted(items(c, "hop/godowns"), key=lambda g: (-g["is_default"], g["id"]))


def by_godown(p, gs):
    """Stock of product p in each godown: what the other godowns hold, the rest in the main one."""
    held = {str(k): num(v) for k, v in (p.get("godown_qty") or {}).items()}
    rest = {str(g["id"]): held.get(str(g["id"]), 0.0) for g in gs if not g["is_default"]}
    return dict({str(gs[0]["id"]): round(num(p.get("stock_qty")) - sum(rest.values()), 3)}, **rest)


@route("GET", "hop/godowns")
def godowns(c):
    gs, stock = godown_list(c), []
    tiles = {str(g["id"]): {"id": g["id"], "name": g.get("name"), "is_default": g["is_default"], "items": 0, "stock_value": 0.0}
             for g in gs}
    for p in items(c, "hop/products"):
        bg = by_godown(p, gs)
        if not any(bg.values()):
            continue
        stock.append({"product_id": p["id"], "name": p.get("name"), "unit": p.get("unit") or "",
                      "total": num(p.get("stock_qty")), "by_godown": bg})
        for gid, q in bg.items():
            if q:
                tiles[gid]["items"] += 1
                tiles[gid]["stock_value"] += q * (num(p.get("purchase_price")) or num(p.get("selling_price")))
    return ok({"godowns": list(tiles.values()), "stock": stock})


@route("POST", "hop/godowns/move")
def godown_move(c):
    b, gs = c.body, godown_list(c)
    p = need(c, "hop/products", b.get("product_id"))
    src, dst, q = str(b.get("from_godown_id")), str(b.get("to_godown_id")), num(b.get("qty"))
    bg = by_godown(p, gs)
    if src not in bg or dst not in bg or src == dst or q <= 0:
        return err(400, "BAD_MOVE", "Pick two different godowns and a quantity")
    if q > bg[src]:
        return err(400, "NOT_ENOUGH", "Only %g of %s in that godown" % (bg[src], p.get("name")))
    held = p.setdefault("godown_qty", {})
    for gid, d in ((src, -q), (dst, q)):
        if gid != str(gs[0]["id"]):
            held[gid] = num(held.get(gid)) + d
    return ok({"product_id": p["id"], "by_godown": by_godown(p, gs)})


# ---------------------------------------------------------------- item categories and units
@route("GET", "hop/item-categories")
@route("GET", "hop/units")
def named_masters(c):
    path, field = ("hop/units", "unit") if c.path.endswith("units") else ("hop/item-categories", "category")
    ps = items(c, "hop/products")
    rows = [dict(m, product_count=sum(1 for p in ps if (p.get(field) or "").strip().lower() == (m.get("name") or "").strip().lower()))
            for m in items(c, path)]
    return S.list_body(S.SPECS[path][0], rows)


@route("POST", "hop/item-categories")
@route("POST", "hop/units")
def named_master_add(c):
    path = "hop/units" if c.path.endswith("units") else "hop/item-categories"
    name = (c.body.get("name") or "").strip()
    if not name:
        return err(400, "NAME_REQUIRED", "Type a name")
    if any((m.get("name") or "").lower() == name.lower() for m in items(c, path)):
        return err(400, "DUPLICATE", "%s is there already" % name)
    return ok(V.DB.add(c.scope, path, {"name": name}))


# ---------------------------------------------------------------- reorder
@route("GET", "hop/stock/reorder")
def reorder(c):
    """Items at or below their reorder level (or below what sold in the last `days` days): what to order back up."""
    days, low = int(num(c.query.get("days"), 30)), num(c.query.get("low_at"))
    since = (dt.date.today() - dt.timedelta(days)).isoformat()
    sold = {}
    for d in items(c, "hop/party-transactions"):
        if d.get("txn_type") == 1 and d.get("status") != "cancelled" and (d.get("txn_date") or "")[:10] >= since:
            for l in d.get("lines") or []:
                sold[str(l.get("product_id"))] = sold.get(str(l.get("product_id")), 0.0) + num(l.get("qty"))
    out = []
    for p in items(c, "hop/products"):
        stock, level, s = num(p.get("stock_qty")), num(p.get("min_stock")), sold.get(str(p["id"]), 0.0)
        want = max(max(level, s) - stock, 0.0)
        if want > 0 or (stock <= low and (level or s)):
            hint = "below reorder level %g" % level if stock <= level and level else "sold %g in %d days" % (s, days)
            out.append({"id": p["id"], "name": p.get("name"), "stock_qty": stock, "sold_last_days": s,
                        "suggested_reorder_qty": want, "hint": hint})
    return ok({"days": days, "items": out})


# ---------------------------------------------------------------- manufacture (bill of materials)
def bom_cost(c, raw):
    return round(sum(num(r.get("qty")) * (num(need(c, "hop/products", r.get("raw_product_id")).get("purchase_price")) or
                                          num(need(c, "hop/products", r.get("raw_product_id")).get("selling_price"))) for r in raw), 2)


@route("PUT", "hop/products/*/bom")
def bom_save(c, pid):
    p = need(c, "hop/products", pid)
    raw = [{"raw_product_id": int(num(r.get("raw_product_id"))), "qty": num(r.get("qty"))} for r in c.body.get("raw") or []]
    if not raw or any(r["qty"] <= 0 or str(r["raw_product_id"]) == str(p["id"]) for r in raw):
        return err(400, "BAD_BOM", "Add raw items other than the item itself, each with a quantity")
    p["bom"] = raw
    return ok({"product_id": p["id"], "raw": raw, "cost_per_piece": bom_cost(c, raw)})


@route("POST", "hop/products/*/bom/ai-suggest")
def bom_suggest(c, pid):
    """Raw items for an item: the items whose name's words the item's name holds (a cotton cushion: cotton), one each."""
    p = need(c, "hop/products", pid)
    words = set((p.get("name") or "").lower().split())
    raw = [{"raw_product_id": r["id"], "name": r.get("name"), "qty": 1, "why": "named in %s" % p.get("name")}
           for r in items(c, "hop/products") if r is not p and set((r.get("name") or "").lower().split()) & words
           and not (r.get("bom"))]
    return ok({"raw": raw, "not_in_items": [],
               "note": "Suggested %d raw item(s) for %s: check the quantities." % (len(raw), p.get("name")) if raw else
               "No item of yours is named in %s: add its raw items by hand." % p.get("name")})


@route("POST", "hop/manufacture")
def manufacture(c):
    p, q = need(c, "hop/products", c.body.get("product_id")), num(c.body.get("qty"))
    if not p.get("bom"):
        return err(400, "NO_BOM", "Save the raw materials of %s first" % p.get("name"))
    if q <= 0:
        return err(400, "BAD_QTY", "Enter how many to make")
    for r in p["bom"]:
        raw = need(c, "hop/products", r["raw_product_id"])
        if num(raw.get("stock_qty")) < r["qty"] * q:
            return err(400, "NOT_ENOUGH", "Only %g of %s in stock" % (num(raw.get("stock_qty")), raw.get("name")))
    for r in p["bom"]:
        raw = need(c, "hop/products", r["raw_product_id"])
        raw["stock_qty"] = num(raw.get("stock_qty")) - r["qty"] * q
    p["stock_qty"] = num(p.get("stock_qty")) + q
    return ok(V.DB.add(c.scope, "hop/manufacture", {}, product_id=p["id"], product=p.get("name"), qty=q,
                       unit_cost=bom_cost(c, p["bom"]), raw=list(p["bom"]), date=today()))


@route("DELETE", "hop/manufacture/*")
def manufacture_undo(c, mid):
    m = need(c, "hop/manufacture", mid)
    p = need(c, "hop/products", m["product_id"])
    p["stock_qty"] = num(p.get("stock_qty")) - m["qty"]
    for r in m["raw"]:
        raw = need(c, "hop/products", r["raw_product_id"])
        raw["stock_qty"] = num(raw.get("stock_qty")) + r["qty"] * m["qty"]
    V.DB.drop(c.scope, "hop/manufacture", m)
    return ok({"deleted": True, "id": m["id"]})


# ---------------------------------------------------------------- cheques: payments made or taken by cheque
def cheque_view(d):
    return {"id": d["id"], "party_name": d.get("party_name"), "amount": d.get("total_amount"),
            "cheque_no": d.get("cheque_no") or d.get("reference_no"), "cheque_date": d.get("cheque_date") or d.get("txn_date"),
            "status": d.get("cheque_status") or "open", "direction": "in" if d["txn_type"] == 3 else "out",
            "account_id": d.get("payment_account_id"), "closed_on": d.get("closed_on"), "txn_number": d.get("txn_number")}


def cheque_docs(c):
    return [d for d in items(c, "hop/party-transactions")
            if d.get("payment_mode") == "cheque" and d.get("txn_type") in (3, 4) and d.get("status") != "cancelled"]


@route("GET", "hop/cheques")
def cheques(c):
    st = c.query.get("status")
    return S.list_body("K:cheques", [cheque_view(d) for d in cheque_docs(c) if not st or cheque_view(d)["status"] == st])


@route("POST", "hop/cheques/*/close")
@route("POST", "hop/cheques/*/reopen")
def cheque_state(c, cid):
    d = next((d for d in cheque_docs(c) if str(d["id"]) == cid), None) or S.missing()
    if c.path.endswith("close"):
        need(c, "hop/bank-accounts", c.body.get("account_id"))
        # Cleared into the account: the bank balance counts the payment from now on.
        d.update(cheque_status="closed", payment_account_id=c.body.get("account_id"), closed_on=c.body.get("date") or today())
    else:
        d.update(cheque_status="open", payment_account_id=None, closed_on=None)
    return ok(cheque_view(d))


# ---------------------------------------------------------------- currencies
@route("GET", "hop/currencies")
def currencies(c):
    return ok({"base": "INR", "currencies": sorted(items(c, "hop/currencies"), key=lambda x: x["code"])})


@route("POST", "hop/currencies")
def currency_save(c):
    code, rate = (c.body.get("code") or "").strip().upper(), num(c.body.get("rate"))
    if len(code) != 3 or not code.isalpha() or code == "INR":
        return err(400, "BAD_CODE", "Type a 3-letter currency code such as USD")
    if rate <= 0:
        return err(400, "BAD_RATE", "Type the rate in rupees for 1 %s" % code)
    have = V.find(c, "hop/currencies", code) or V.DB.add(c.scope, "hop/currencies", {}, code=code)
    have.update(rate=rate, updated_at=now())
    return ok(have)


@route("DELETE", "hop/currencies/*")
def currency_delete(c, code):
    V.DB.drop(c.scope, "hop/currencies", need(c, "hop/currencies", code.upper()))
    return ok({"deleted": code.upper()})


@route("POST", "hop/currencies/refresh")
def currency_refresh(c):
    # No rate service here: every rate stays as typed.
    return ok({"updated": [], "failed": [x["code"] for x in items(c, "hop/currencies")]})


# ---------------------------------------------------------------- bank statements and reconcile
def account_entries(c, aid):
    return [e for e in items(c, "hop/bank-entries") if str(e.get("account_id")) == str(aid)]


def signed(e):
    return -num(e.get("amount")) if e.get("entry_type") in ("withdrawal", "debit", "payment", "transfer_out") else num(e.get("amount"))


def day(v):
    try:
        return dt.date.fromisoformat(str(v)[:10])
    except ValueError:
        for f in ("%d/%m/%Y", "%d-%m-%Y", "%d/%m/%y"):
            try:
                return dt.datetime.strptime(str(v).strip(), f).date()
            except ValueError:
                pass
    return None


@route("POST", "hop/bank-statements")
def statement_upload(c):
    acc = need(c, "hop/bank-accounts", c.body.get("account_id"))
    f = next(iter(c.files.values()), None)
    rows = records_of(f) if f else []
    lines, used = [], set()
    for r in rows:
        amt = num(r.get("amount")) or num(r.get("credit")) - num(r.get("debit"))
        when = day(r.get("date") or r.get("txn_date") or r.get("value_date"))
        if not amt or not when:
            continue
        hit = next((e for e in account_entries(c, acc["id"]) if e["id"] not in used and abs(signed(e) - amt) < 0.005
                    and abs(((day(e.get("entry_date") or e.get("created_at")) or when) - when).days) <= 3), None)
        if hit:
            used.add(hit["id"])
        lines.append({"id": V.DB.new_id(), "date": when.isoformat(), "amount": amt, "entry_id": hit and hit["id"],
                      "narration": r.get("narration") or r.get("description") or r.get("particulars") or "",
                      "status": "matched" if hit else "not_in_books"})
    if not lines:
        return err(400, "NO_LINES", "No dated amounts found in that file (columns: date, narration, amount)")
    return ok(V.DB.add(c.scope, "hop/bank-statements", {}, account_id=acc["id"], file_name=f.get("filename"), lines=lines))


@route("GET", "hop/bank-statements/*")
def statement(c, sid):
    return ok(need(c, "hop/bank-statements", sid))


@route("POST", "hop/bank-statements/*/lines/*/add")
@route("POST", "hop/bank-statements/*/lines/*/skip")
def statement_line(c, sid, lid):
    st = need(c, "hop/bank-statements", sid)
    ln = next((l for l in st["lines"] if str(l["id"]) == lid and l["status"] == "not_in_books"), None) or S.missing()
    if c.path.endswith("add"):
        e = V.DB.add(c.scope, "hop/bank-entries", {}, account_id=st["account_id"], amount=abs(ln["amount"]),
                     entry_type="deposit" if ln["amount"] > 0 else "withdrawal", entry_date=ln["date"],
                     reference=ln["narration"], cleared_on=ln["date"])
        ln.update(status="added", entry_id=e["id"])
    else:
        ln["status"] = "skipped"
    return ok(st)


def reconcile_view(c, aid):
    acc = need(c, "hop/bank-accounts", aid)
    es = account_entries(c, acc["id"])
    rows = [{"id": e["id"], "date": (e.get("entry_date") or e.get("created_at") or "")[:10], "amount": num(e.get("amount")),
             "type": "in" if signed(e) >= 0 else "out", "notes": e.get("notes") or e.get("entry_type"),
             "reference": e.get("reference") or "", "cleared_on": e.get("cleared_on")} for e in es]
    # In the books: the account list's balance (entries, transfers and the payments, cleared cheques too, paid into it).
    book = next(a["current_balance"] for a in V.bank_accounts(c)[1]["data"]["accounts"] if a["id"] == acc["id"])
    open_ = [e for e in es if not e.get("cleared_on")]
    return ok({"book_balance": round(book, 2), "cleared_balance": round(book - sum(signed(e) for e in open_), 2),
               "uncleared_in": sum(signed(e) for e in open_ if signed(e) > 0),
               "uncleared_out": -sum(signed(e) for e in open_ if signed(e) < 0), "entries": rows})


@route("GET", "hop/bank-accounts/*/reconcile")
@route("POST", "hop/bank-accounts/*/reconcile")
def reconcile(c, aid):
    if c.method == "POST":
        for e in account_entries(c, aid):
            if e["id"] in [int(num(x)) for x in c.body.get("entry_ids") or []]:
                e["cleared_on"] = c.body.get("cleared_on")
    return reconcile_view(c, aid)


# ---------------------------------------------------------------- service reminders: sold items that have a service period
def service_lines(c):
    """(line id, sale, line, item) of each sold line of an item with a service period."""
    for d in B.docs(c, (1,), asked=False):
        for i, l in enumerate(d.get("lines") or []):
            p = V.find(c, "hop/products", l.get("product_id"))
            if p and num(p.get("service_period_days")) > 0:
                yield "%s-%d" % (d["id"], i), d, l, p


@route("GET", "hop/reminders/service")
def service_reminders(c):
    """Each sold line's next service, its period after the sale or its last service: overdue, due today or in 7 days."""
    out = {"overdue": [], "today": [], "soon": []}
    for lid, d, l, p in service_lines(c):
        due = day(l.get("serviced_on") or B.day(d)) + dt.timedelta(int(num(p["service_period_days"])))
        days, party = (due - dt.date.today()).days, V.find(c, "hop/customers", d.get("party_id")) or {}
        phone = V.phone_of(party)
        text = "Dear %s, the service of your %s is due on %s." % (d.get("party_name"), p.get("name"), due.isoformat())
        row = {"line_id": lid, "party": d.get("party_name"), "item": p.get("name"), "sold_on": B.day(d), "due_date": due.isoformat(),
               "days": days, "last_reminded": l.get("last_reminded"), "phone": phone, "text": text,
               "whatsapp_url": "https://wa.me/%s?text=%s" % ("".join(x for x in phone if x.isdigit()), urllib.parse.quote(text))}
        if days <= 7:
            out["overdue" if days < 0 else "today" if days == 0 else "soon"].append(row)
    return ok(dict(out, soon_days=7))


@route("POST", "hop/reminders/service/*/*")
def service_mark(c, lid, action):
    """done: serviced today, the next service counted from today; whatsapp: the customer reminded now."""
    field = {"done": "serviced_on", "whatsapp": "last_reminded"}.get(action) or S.missing()
    l = next((l for k, d, l, p in service_lines(c) if k == lid), None) or S.missing()
    l[field] = today() if action == "done" else now()
    return ok({"line_id": lid, field: l[field]})


# ---------------------------------------------------------------- barcode look-up and scan counts
def codes(p):
    """The codes an item is scanned by: its barcode and its item code."""
    return [str(p[k]).strip() for k in ("barcode", "code") if str(p.get(k) or "").strip()]


def by_code(c, code):
    code = (code or "").strip().lower()
    return next((p for p in items(c, "hop/products") if code and code in [x.lower() for x in codes(p)]), None)


@route("GET", "hop/products/by-barcode")
def by_barcode(c):
    return ok(by_code(c, c.query.get("code")) or S.missing())


@route("GET", "hop/products/scan-index")
def scan_index(c):
    """Every item and, for each of its codes (as kept and in lower case), the item's position."""
    ps, keys = items(c, "hop/products"), {}
    for i, p in enumerate(ps):
        for code in codes(p):
            keys.setdefault(code, i)
            keys.setdefault(code.lower(), i)
    return ok({"items": ps, "keys": keys})


@route("POST", "hop/products/scan-check")
def scan_check(c):
    """The counted quantity of each code against the stock kept of its item."""
    rows = []
    for r in c.body.get("counts") or []:
        p, q = by_code(c, r.get("code")), num(r.get("qty"))
        rows.append({"code": r.get("code"), "product_id": p and p["id"], "name": p and p.get("name"), "counted": q,
                     "stock_qty": p and num(p.get("stock_qty")), "diff": p and round(q - num(p.get("stock_qty")), 3)})
    return ok({"rows": rows, "matched": sum(1 for r in rows if r["product_id"]),
               "unknown": [r["code"] for r in rows if not r["product_id"]]})
