"""Stand-in for the app's backend: the Distribution module's endpoints (hop/dist/...), answers
computed from what is stored.  Company invoices are the purchase bills (txn_type 2) and articles
are the items (hop/products).  For tests and the start command only; see server.py.
"""
from collections import Counter

import store as S
import views as V
from store import err, num, now, ok, route, today

PRICES = {"purchase_price": "DP", "mrp": "MRP", "selling_price": "To retailer"}
SLABS = [0.0, 5.0, 12.0, 18.0, 28.0]

def rnd(v):
    return None if v is None else round(v, 2)

# ---------------------------------------------------------------- goods received
def receipts_of(c, bill):
    return [r for r in V.items(c, "hop/dist/receipts") if str(r["bill_id"]) == str(bill["id"])]

def bill_view(c, b):
    got = Counter()
    rs = receipts_of(c, b)
    for r in rs:
        for rl in r["lines"]:
            got[rl["bill_line_id"]] += num(rl.get("qty"))
    lines = []
    for n, l in enumerate(b.get("lines") or [], 1):
        billed = num(l.get("qty"))
        lines.append({"bill_line_id": n, "product_id": l.get("product_id") or 0, "item": l.get("item_name") or l.get("name"),
                      "billed": billed, "received": got[n], "pending": max(billed - got[n], 0.0), "rate": num(l.get("rate"))})
    received = sum(l["received"] for l in lines)
    return {"bill_id": b["id"], "company": b.get("party_name"), "ci_no": b.get("txn_number"),
            "ci_date": b.get("txn_date") or b.get("created_at"), "status": "part received" if received else "in transit",
            "lines": lines, "receipts": rs, "shipment": b.get("shipment"),
            "not_in_article_master": [l["item"] for l in lines if not V.find(c, "hop/products", l["product_id"])]}

def company_bills(c):
    return [b for b in V.items(c, "hop/party-transactions") if b.get("txn_type") == 2 and b.get("status") != "cancelled"]

@route("GET", "hop/dist/goods-received")
def goods_received(c):
    views = [bill_view(c, b) for b in company_bills(c)]
    stock = {}
    for v in views:
        s = stock.setdefault(v["company"], {"company": v["company"], "qty": 0.0, "value": 0.0})
        for l in v["lines"]:
            s["qty"] += l["received"]
            s["value"] += l["received"] * l["rate"]
    waiting = [v for v in views if any(l["pending"] > 0 for l in v["lines"])]
    return ok({"bills": waiting, "stock_by_company": [s for s in stock.values() if s["qty"]],
               "in_transit": sum(v["status"] == "in transit" for v in waiting),
               "part_received": sum(v["status"] == "part received" for v in waiting)})

@route("GET", "hop/dist/goods-received/*")
def goods_bill(c, bid):
    b = V.need(c, "hop/party-transactions", bid)
    return ok(bill_view(c, b))

@route("POST", "hop/dist/goods-received/*")
@route("POST", "hop/dist/goods-received/*/receive")
def receive(c, bid):
    b = V.need(c, "hop/party-transactions", bid)
    view, taken, unknown = bill_view(c, b), [], []
    for want in c.body.get("lines") or []:
        q = num(want.get("qty"))
        for l in view["lines"]:
            if q <= 0 or str(l["product_id"]) != str(want.get("product_id")) or l["pending"] <= 0:
                continue
            part = min(q, l["pending"])
            l["pending"] -= part
            q -= part
            taken.append({"bill_line_id": l["bill_line_id"], "product_id": l["product_id"], "qty": part})
            if l["item"] in view["not_in_article_master"] and l["item"] not in unknown:
                unknown.append(l["item"])
    if not taken:
        return err(400, "NOTHING_TO_RECEIVE", "Nothing of this bill is still to come")
    r = V.DB.add(c.scope, "hop/dist/receipts", {}, bill_id=b["id"], received_on=c.body.get("received_on") or today(),
                 note=c.body.get("note"), lines=taken)
    return ok({"receipt_id": r["id"], "received_qty": sum(t["qty"] for t in taken), "unknown_products": unknown})

@route("PUT", "hop/dist/goods-received/receipts/*")
@route("DELETE", "hop/dist/goods-received/receipt/*")
def receipt_edit(c, rid):
    r = V.need(c, "hop/dist/receipts", rid)
    b = V.need(c, "hop/party-transactions", r["bill_id"])
    if c.method == "DELETE":
        V.DB.drop(c.scope, "hop/dist/receipts", r)
        return ok(bill_view(c, b))
    r["lines"] = [dict(l, qty=num(n.get("qty"))) for l in r["lines"] for n in c.body.get("lines") or []
                  if str(n.get("bill_line_id")) == str(l["bill_line_id"])]
    return ok(bill_view(c, b))

# ---------------------------------------------------------------- price calculator
@route("POST", "hop/dist/price-calc")
def price_calc(c):
    b = c.body
    g, my = num(b.get("gst_pct")) / 100, b.get("my_pct")
    up, steps = b.get("my_mode") != "down", []
    ex = lambda v, has: num(v) / (1 + g) if has else num(v)  # noqa: E731
    ptr = dp = None
    if b.get("mrp") not in (None, ""):
        ptr = num(b["mrp"])
        if b.get("gst_out") == "retail":
            ptr /= 1 + g
            steps.append("MRP less %g%% GST = %.2f" % (g * 100, ptr))
        ptr *= 1 - num(b.get("retail_pct")) / 100
        steps.append("less retailer %s%% = PTR %.2f" % (b.get("retail_pct"), ptr))
        if b.get("gst_out") == "awd":
            ptr /= 1 + g
            steps.append("less %g%% GST = PTR %.2f" % (g * 100, ptr))
        if num(b.get("perceived_pct")):
            dp = ptr * (1 - num(b["perceived_pct"]) / 100)
            steps.append("less your %s%% = DP %.2f" % (b["perceived_pct"], dp))
    elif b.get("ptr") not in (None, ""):
        ptr = ex(b["ptr"], b.get("ptr_has_gst"))
        steps.append("PTR without GST = %.2f" % ptr)
    if b.get("dp") not in (None, ""):
        dp = ex(b["dp"], b.get("dp_has_gst"))
        steps.append("DP without GST = %.2f" % dp)
    if my not in (None, "") and dp is not None and ptr is None:
        ptr = dp * (1 + num(my) / 100) if up else dp / (1 - num(my) / 100)
        steps.append("DP %s %s%% = PTR %.2f" % ("plus" if up else "as PTR less", my, ptr))
    elif my not in (None, "") and ptr is not None and dp is None:
        dp = ptr / (1 + num(my) / 100) if up else ptr * (1 - num(my) / 100)
        steps.append("PTR %s %s%% = DP %.2f" % ("as DP plus" if up else "less", my, dp))
    both = ptr is not None and dp is not None and dp > 0 and ptr > 0
    return ok({"ptr": rnd(ptr), "ptr_with_gst": rnd(ptr and ptr * (1 + g)), "dp": rnd(dp), "dp_with_gst": rnd(dp and dp * (1 + g)),
               "my_margin": rnd(ptr - dp) if both else None, "markup_pct": rnd((ptr - dp) * 100 / dp) if both else None,
               "markdown_pct": rnd((ptr - dp) * 100 / ptr) if both else None, "steps": steps})

# ---------------------------------------------------------------- articles, GST by category, price changes
def has_gst(p):
    return p.get("gst_pct") not in (None, "")

@route("POST", "hop/dist/articles")
def article_save(c):
    b = {k: v for k, v in c.body.items() if v is not None and k != "id"}
    p = V.find(c, "hop/products", c.body.get("id"))
    if p is None:
        if not str(b.get("name") or "").strip():
            return err(400, "NAME_REQUIRED", "Type the article's name")
        p = V.DB.add(c.scope, "hop/products", {}, stock_qty=0.0)
    for f, label in PRICES.items():
        new, old = b.get(f), p.get(f)
        if new not in (None, "") and (old in (None, "") or num(new) != num(old)):
            V.DB.add(c.scope, "hop/dist/price-log", {}, product_id=p["id"], field=f, at=now(),
                     **{"from": None if old in (None, "") else num(old), "to": num(new)})
    p.update(b, updated_at=now())
    d = V.DB.doc(c.scope, "hop/dist/category-defaults")
    if not has_gst(p) and d.get(p.get("category") or ""):
        p["gst_pct"] = d[p["category"]]
    return ok(p)

@route("GET", "hop/dist/category-gst")
def category_gst(c):
    arts, defs = V.items(c, "hop/products"), V.DB.doc(c.scope, "hop/dist/category-defaults")
    cats = []
    for name in sorted({p.get("category") or "" for p in arts}):
        ps = [p for p in arts if (p.get("category") or "") == name]
        rates = Counter(num(p["gst_pct"]) for p in ps if has_gst(p))
        cats.append({"category": name, "articles": len(ps), "no_gst": sum(not has_gst(p) for p in ps),
                     "no_hsn": sum(not p.get("hsn") for p in ps), "mixed": len(rates) > 1, "default_gst": defs.get(name),
                     "rates": [{"gst_pct": r, "articles": n} for r, n in sorted(rates.items())],
                     "suggested_gst": rates.most_common(1)[0][0] if rates else None})
    return ok({"articles": len(arts), "no_gst": sum(not has_gst(p) for p in arts), "slabs": SLABS, "categories": cats})

@route("POST", "hop/dist/category-defaults")
@route("POST", "hop/dist/category-gst/fill")
def category_default(c):
    cat, defs = (c.body.get("category") or "").strip(), V.DB.doc(c.scope, "hop/dist/category-defaults")
    if not cat:
        return err(400, "CATEGORY_REQUIRED", "Pick a category")
    if "gst_pct" in c.body:
        if c.body["gst_pct"] is None:
            defs.pop(cat, None)
        else:
            defs[cat] = num(c.body["gst_pct"])
    filled = 0
    if c.body.get("fill_missing") or c.path.endswith("/fill"):
        if cat not in defs:
            return err(400, "NO_DEFAULT", "Set the category's GST first")
        for p in V.items(c, "hop/products"):
            if (p.get("category") or "") == cat and not has_gst(p):
                p["gst_pct"], filled = defs[cat], filled + 1
    return ok(dict(category_gst(c)[1]["data"], category=cat, default_gst=defs.get(cat), filled=filled))

@route("GET", "hop/dist/price-changes")
def price_changes(c):
    q = c.query
    since = (V.dt.date.today() - V.dt.timedelta(days=int(q.get("days") or 30))).isoformat()
    kind, field, text = q.get("kind") or "changes", q.get("field") or "", (q.get("q") or "").lower()
    rows = []
    for e in sorted(V.items(c, "hop/dist/price-log"), key=lambda e: (e["at"], e["id"]), reverse=True):
        p = V.find(c, "hop/products", e["product_id"]) or {}
        first = e["from"] is None
        if e["at"][:10] < since or (field and e["field"] != field) or text not in str(p.get("name") or "").lower() \
                or (kind == "changes" and first) or (kind == "first" and not first):
            continue
        pct = None if first or not e["from"] else round((e["to"] - e["from"]) / e["from"], 4)
        rows.append({"id": e["id"], "product_id": e["product_id"], "item": p.get("name"), "size": p.get("size"),
                     "category": p.get("category"), "field": PRICES[e["field"]], "key": e["field"], "from": e["from"],
                     "to": e["to"], "pct": pct, "first": first, "at": e["at"],
                     "effect": (e["to"] - e["from"]) * num(p.get("stock_qty")) if e["field"] == "purchase_price" and not first else 0.0})
    moved = [r for r in rows if r["pct"] is not None]
    cats = {}
    for r in moved:
        cats.setdefault(r["category"] or "No category", []).append(r)
    return ok({"changes": rows, "count": len(moved), "ups": sum(r["pct"] > 0 for r in moved),
               "downs": sum(r["pct"] < 0 for r in moved), "stock_value_effect": round(sum(r["effect"] for r in rows), 2),
               "margin_alerts": [],
               "categories": [{"category": k, "items": len({r["product_id"] for r in rs}),
                               "avg_pct": round(sum(r["pct"] for r in rs) * 100 / len(rs), 1),
                               "direction": "up" if sum(r["pct"] for r in rs) >= 0 else "down"} for k, rs in cats.items()]})

# ---------------------------------------------------------------- companies (the firm's vendors) and their terms
@route("POST", "hop/dist/companies/add")
def company_add(c):
    b = {k: v for k, v in c.body.items() if v not in (None, "")}
    if not str(b.get("company") or "").strip():
        return err(400, "NAME_REQUIRED", "Type the company's name")
    if any((p.get("company") or "").lower() == b["company"].strip().lower() for p in V.items(c, "hop/vendors")):
        return err(409, "DUPLICATE", "%s is already a company" % b["company"].strip())
    return ok(V.DB.add(c.scope, "hop/vendors", b, company=b["company"].strip(), party_type="vendor"))

@route("POST", "hop/dist/companies/*")
@route("POST", "hop/dist/companies/*/details")
def company_terms(c, vid):
    v = V.need(c, "hop/vendors", vid)
    b = dict(c.body)
    for k in ("credit_days", "lead_time_days"):
        if k in b:
            b[k] = None if b[k] in (None, "") else int(num(b[k]))
    v.update(b, updated_at=now())
    return ok(v)

# ---------------------------------------------------------------- company sales orders (SO)
@route("POST", "hop/dist/check-so")
def check_so(c):
    b, warn = c.body, []
    same = [s for s in V.items(c, "hop/dist/so") if str(s.get("so_no") or "").lower() == str(b.get("so_no") or "").strip().lower()
            and str(s.get("company") or "").lower() == str(b.get("company") or "").strip().lower()]
    if same:
        warn.append("SO %s of %s is already saved (%s)" % (same[0]["so_no"], same[0]["company"], same[0].get("so_date")))
    if str(b.get("so_date") or "") > today():
        warn.append("The SO date %s is after today" % b["so_date"])
    if b.get("amount") in (None, "") or num(b["amount"]) <= 0:
        warn.append("The SO has no amount")
    return ok({"warnings": warn})

@route("POST", "hop/dist/so")
def so_save(c):
    b = c.body
    if not str(b.get("so_no") or "").strip() or not str(b.get("company") or "").strip():
        return err(400, "SO_REQUIRED", "Type the company and the SO number")
    return ok(V.DB.add(c.scope, "hop/dist/so", b, so_no=b["so_no"].strip(), company=b["company"].strip(),
                       so_date=b.get("so_date") or today(), amount=num(b.get("amount"))))

# ---------------------------------------------------------------- upload SO, CI & notes (bulk import)
BULK = "hop/dist/bulk"
COLS = {"ref": {"so": ("so_no", "so_number", "so"), "ci": ("ci_no", "invoice_no", "invoice", "ci"),
                "notes": ("cn_no", "note_no", "credit_note_no", "note")},
        "date": ("so_date", "ci_date", "cn_date", "invoice_date", "date"), "amount": ("amount", "value", "total", "net_amount"),
        "company": ("company", "vendor", "principal"), "reason": ("reason", "remarks", "note"),
        "season": ("season",), "category": ("category",)}
KIND = {"so": "SO", "ci": "CI", "notes": "Credit note"}

def pick(rec, names):
    return next((rec[n].strip() for n in names if (rec.get(n) or "").strip()), "")

def vendor_named(c, name):
    return next((v for v in V.items(c, "hop/vendors") if (V.name_of(v) or "").strip().lower() == name.strip().lower()), None)

def bulk_view(c, job):
    """The preview: each row with what it saves as, and why it can't be saved where it can't."""
    chosen = V.find(c, "hop/vendors", job.get("vendor_id"))
    for r in job["rows"]:
        v = vendor_named(c, r["company"]) if r["company"] else chosen
        r.update(vendor_id=v and v["id"], company_name=V.name_of(v) or r["company"],
                 problem=None if r["ref"] and num(r["amount"]) > 0 and v else
                 "No number" if not r["ref"] else "No amount" if num(r["amount"]) <= 0 else
                 "%s is not in Companies & terms" % r["company"] if r["company"] else "Pick the company")
    need = any(not r["company"] for r in job["rows"]) and not chosen
    return {"job": job["id"], "kind": job["kind"], "file": job["file"], "company": V.name_of(chosen), "rows": job["rows"],
            "ready": sum(not r["problem"] for r in job["rows"]), "files_waiting": 0, "committed": job.get("committed", False),
            "companies": [{"id": v["id"], "company": V.name_of(v)} for v in V.items(c, "hop/vendors")] if need else []}

@route("POST", "hop/dist/bulk/start")
def bulk_start(c):
    f, kind = V.first_file(c), c.body.get("kind") or "so"
    if kind not in KIND:
        return err(400, "BAD_KIND", "Pick SO, CI or notes")
    recs = f and S.records_of(f)
    if not recs:
        return err(400, "NO_ROWS", "No rows could be read from %s" % (f and f["filename"] or "the file"))
    rows = [dict({k: pick(r, COLS["ref"][kind] if k == "ref" else COLS[k]) for k in ("ref", "date", "amount", "company",
                                                                                     "reason", "season", "category")},
                 key="r%d" % n, type=KIND[kind]) for n, r in enumerate(recs, 1)]
    job = V.DB.add(c.scope, BULK, {}, kind=kind, file=f["filename"], rows=rows)
    return ok(bulk_view(c, job))

@route("POST", "hop/dist/bulk/*/company")
def bulk_company(c, jid):
    job = V.need(c, BULK, jid)
    job["vendor_id"] = V.need(c, "hop/vendors", c.body.get("vendor_id"))["id"]
    return ok(bulk_view(c, job))

@route("POST", "hop/dist/bulk/*/commit")
def bulk_commit(c, jid):
    """Saves the ticked rows that can be saved: SOs as company SOs, CIs as company invoices, notes as credit notes."""
    job = V.need(c, BULK, jid)
    if job.get("committed"):
        return err(409, "DONE", "This file is already imported")
    rows, skip, only = bulk_view(c, job)["rows"], set(c.body.get("skip") or []), set(c.body.get("only") or [])
    take = [r for r in rows if not r["problem"] and r["key"] not in skip and (not only or r["key"] in only)]
    ws = c.user["workspace_id"]
    for r in take:
        day = r["date"] or today()
        if job["kind"] == "so":
            V.DB.add(c.scope, "hop/dist/so", {}, so_no=r["ref"], company=r["company_name"], vendor_id=r["vendor_id"],
                     so_date=day, amount=num(r["amount"]), season=r["season"], category=r["category"])
        elif job["kind"] == "ci":
            d = V.DB.add(c.scope, "hop/party-transactions", {}, txn_type=2, vendor_id=r["vendor_id"], txn_number=r["ref"],
                         txn_date=day, amount=num(r["amount"]), status="saved", txn_label="Purchase Bill",
                         season=r["season"], category=r["category"])
            V.compute(c, d)
        else:
            V.DB.add(ws, CN, {}, distributor_id=r["vendor_id"], cn_no=r["ref"], cn_date=day, amount=num(r["amount"]),
                     reason=r["reason"], season=r["season"], category=r["category"])
    job["committed"] = True
    n = Counter(job["kind"] for _ in take)
    return ok({"saved": len(take), "skipped": len(rows) - len(take), "so": n["so"], "ci": n["ci"], "notes": n["notes"]})

# ---------------------------------------------------------------- company ledger, payments and credit notes
CN = "distributor-ledger/credit-notes"

def hop_scope(c):
    """The Business firm's scope, as server.py gives it to hop/ paths (the ledger's own paths keep the workspace's)."""
    ws, firm = c.user["workspace_id"], c.headers.get("X-Hop-Firm") or ""
    return ws + ("#" + firm if firm and firm != ws else "")

@route("GET", "distributor-ledger")
def company_ledger(c):
    """Per company: what is owed to it (the larger of the ordered SOs and the billed CIs, as a CI bills an SO) less
    payments and credit notes, with every entry; ?season= keeps that season's entries."""
    hs, ws, season = hop_scope(c), c.user["workspace_id"], c.query.get("season")
    mine = lambda e, v: str(e.get("vendor_id") or e.get("distributor_id")) == str(v["id"]) or (  # noqa: E731
        not e.get("vendor_id") and (e.get("company") or "").strip().lower() == (V.name_of(v) or "").lower())
    inseason = lambda e: not season or (e.get("season") or "") == season  # noqa: E731
    txns = V.DB.items(hs, "hop/party-transactions")
    everything = V.DB.items(hs, "hop/dist/so") + txns + V.DB.items(ws, "distributor-payments/deposits") + V.DB.items(ws, CN)
    out = []
    for v in V.DB.items(hs, "hop/vendors"):
        pick_ = lambda rows: [e for e in rows if mine(e, v) and inseason(e)]  # noqa: E731
        so = [("SO", e["id"], e.get("so_no"), e.get("so_date"), num(e.get("amount")), e) for e in pick_(V.DB.items(hs, "hop/dist/so"))]
        ci = [("CI", e["id"], e.get("txn_number"), e.get("txn_date"), num(e.get("total_amount")), e)
              for e in pick_(txns) if e.get("txn_type") == 2 and e.get("status") != "cancelled"]
        paid = [("Payment", e["id"], e.get("note") or e.get("txn_number"), e.get("payment_date") or e.get("txn_date"),
                 num(e.get("amount") or e.get("total_amount")), e)
                for e in pick_(V.DB.items(ws, "distributor-payments/deposits")) + [t for t in pick_(txns) if t.get("txn_type") == 4]]
        cns = [("Credit note", e["id"], e.get("cn_no"), e.get("cn_date"), num(e.get("amount")), e) for e in pick_(V.DB.items(ws, CN))]
        total = lambda rows: round(sum(r[4] for r in rows), 2)  # noqa: E731
        out.append({"distributor_id": v["id"], "distributor_name": V.name_of(v), "so_total": total(so), "ci_total": total(ci),
                    "paid": total(paid), "credit_notes": total(cns),
                    "balance": round(max(total(so), total(ci)) - total(paid) - total(cns), 2),
                    "buckets": [{"season": s, "category": k} for s, k in dict.fromkeys(
                        (e.get("season") or "", e.get("category") or "") for e in [r[5] for r in so + ci]) or [("", "")]],
                    "entries": [{"type": t, "id": i, "ref": ref, "date": day, "amount": a, "reason": e.get("reason"),
                                 "file_type": e.get("file_type"), "has_file": t == "Credit note" and i in V.DB.blobs}
                                for t, i, ref, day, a, e in sorted(so + ci + paid + cns, key=lambda r: str(r[3] or ""))]})
    return ok({"season": season, "seasons": sorted({e.get("season") for e in everything if e.get("season")}),
               "distributors": out, "balance": round(sum(d["balance"] for d in out), 2)})

@route("POST", "distributor-ledger/credit-notes/read")
def credit_note_read(c):
    """Keeps the uploaded credit note for its save and reads its number, date, amount and reason from its text."""
    f = V.first_file(c)
    if not f:
        return err(400, "NO_FILE", "Attach the credit note")
    key = "cn-read:%d" % V.DB.new_id()
    V.DB.blobs[key] = (f["filename"], f["content"])
    from orderdesk import field, pdf_lines
    lines = pdf_lines(f["content"])
    got = {"cn_no": field(lines, r"credit\s*note\s*no", r"cn\s*no"), "cn_date": field(lines, "date"),
           "amount": num(field(lines, "amount"), None), "reason": field(lines, "reason")}
    return ok({"file_token": key, "fields": got,
               "message": "Read from %s — check before saving" % f["filename"] if any(got.values())
               else "Nothing could be read from %s; type the details" % f["filename"]})

@route("POST", "distributor-ledger/credit-notes")
def credit_note_add(c):
    b = c.body
    v = V.DB.find(hop_scope(c), "hop/vendors", str(b.get("distributor_id") or ""))
    if not v:
        return err(404, "NOT_FOUND", "That company is not in Companies & terms")
    if num(b.get("amount")) <= 0 or not str(b.get("cn_no") or "").strip():
        return err(400, "CN_REQUIRED", "Type the credit note's number and amount")
    blob = V.DB.blobs.pop(b.get("file_token"), None)
    n = V.DB.add(c.scope, CN, b, cn_no=b["cn_no"].strip(), amount=num(b["amount"]), cn_date=b.get("cn_date") or today(),
                 file_type=blob and blob[0].rsplit(".", 1)[-1].lower())
    n.pop("file_token", None)
    if blob:
        V.DB.blobs[n["id"]] = blob
    return ok(n)
