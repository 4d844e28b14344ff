"""Stand-in for the app's backend: the Distribution module's endpoints (hop/dist/...), answers
computed from what is stored.  Company invoices are the purchase bills (txn_type 2) and articles
are the items (hop/products).  For tests and the start command only; see server.py.
"""
from collections import Counter

import store as S
import distupload as U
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
    return {"bill_id": b["id"], "bill_txn_id": b["id"], "company": b.get("party_name"), "ci_no": b.get("txn_number"),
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

@route("POST", "hop/dist/shipments/*")
def shipment_save(c, bid):
    b = V.need(c, "hop/party-transactions", bid)
    b["shipment"] = {k: (v.strip() if isinstance(v, str) else v) or None for k, v in c.body.items()}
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
        if b.get("vendor_id") == "" and V.items(c, "hop/vendors"):
            return err(400, "COMPANY_REQUIRED", "Which company is this article from?")
        p = V.DB.add(c.scope, "hop/products", {}, stock_qty=0.0)
    if b.get("vendor_id") == "":  # no company: kept as none, as a company's id is a number
        del b["vendor_id"]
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

def suggestion(c, p, e):
    """For an article's latest DP change: the to-retailer price that keeps its margin (capped at the MRP)."""
    if e["field"] != "purchase_price" or e["from"] is None or not p:
        return {}
    sp, mrp = num(p.get("selling_price")), num(p.get("mrp"))
    last = max((x for x in V.items(c, "hop/dist/price-log") if x["product_id"] == p["id"] and x["field"] == "purchase_price"),
               key=lambda x: x["id"])
    if last is not e or sp <= 0:
        return {}
    was = round((sp - e["from"]) * 100 / sp, 1)
    new = round(e["to"] / (1 - was / 100)) if was < 100 else sp
    capped = bool(mrp) and new > mrp
    new = mrp if capped else new
    if round(new, 2) == round(sp, 2):
        return {}
    return {"product_id": p["id"], "selling_price": sp, "suggested_selling_price": new, "old_margin_pct": was,
            "new_margin_pct": round((sp - e["to"]) * 100 / sp, 1), "capped_at_mrp": capped,
            "why": "DP ₹%g → ₹%g" % (e["from"], e["to"])}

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
        rows[-1].update(name=p.get("name"), code=p.get("code"), old=e["from"], new=e["to"], source=e.get("source"),
                        by=e.get("by"), stock_effect=rows[-1]["effect"], **suggestion(c, p, e))
    moved = [r for r in rows if r["pct"] is not None]
    cats = {}
    for r in moved:
        cats.setdefault(r["category"] or "No category", []).append(r)
    return ok({"changes": rows, "count": len(moved), "articles_changed": len({r["product_id"] for r in moved}), "ups": sum(r["pct"] > 0 for r in moved),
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

SCHEMES = "hop/dist/schemes"

@route("GET", "hop/dist/companies/*/schemes")
@route("POST", "hop/dist/companies/*/schemes")
def company_schemes(c, vid):
    """A company's schemes (trade discounts for a period): listed, or one saved (new, or changed when it names its id)."""
    v = V.need(c, "hop/vendors", vid)
    if c.method == "POST":
        b = {k: c.body.get(k) for k in ("name", "discount_pct", "valid_from", "valid_to")}
        if not str(b["name"] or "").strip():
            return err(400, "NAME_REQUIRED", "Type the scheme's name")
        sc = V.find(c, SCHEMES, c.body.get("id"))
        if sc:
            sc.update(b, updated_at=now())
        else:
            sc = V.DB.add(c.scope, SCHEMES, b, vendor_id=v["id"])
        sc.update(name=b["name"].strip(), discount_pct=num(b["discount_pct"]))
    return ok({"schemes": [sc for sc in V.items(c, SCHEMES) if sc["vendor_id"] == v["id"]]})

@route("DELETE", "hop/dist/schemes/*")
def scheme_delete(c, sid):
    V.DB.drop(c.scope, SCHEMES, V.need(c, SCHEMES, sid))
    return ok({"deleted": True})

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

def so_detail(c, so):
    bills = [b for b in company_bills(c) if b["id"] in (so.get("bill_ids") or [])]
    return dict(so, bills=[{"id": b["id"], "txn_number": b.get("txn_number"), "txn_date": b.get("txn_date"),
                            "total_amount": b.get("total_amount")} for b in bills],
                billed=round(sum(num(b.get("total_amount")) for b in bills), 2))

@route("GET", "hop/dist/so/*/detail")
def so_get(c, sid):
    return ok(so_detail(c, V.need(c, "hop/dist/so", sid)))

@route("POST", "hop/dist/so/*/date")
def so_date(c, sid):
    so, day = V.need(c, "hop/dist/so", sid), str(c.body.get("so_date") or "").strip()
    try:
        V.dt.date.fromisoformat(day)
    except ValueError:
        return err(400, "BAD_DATE", "Type the date as YYYY-MM-DD")
    so.update(so_date=day, updated_at=now())
    return ok(so_detail(c, so))

@route("POST", "hop/dist/so/*/bills")
def so_link_bill(c, sid):
    so, b = V.need(c, "hop/dist/so", sid), V.need(c, "hop/party-transactions", c.body.get("bill_txn_id"))
    so["bill_ids"] = list(dict.fromkeys((so.get("bill_ids") or []) + [b["id"]]))
    return ok(so_detail(c, so))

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
                 problem=None if r["ref"] and num(r["amount"]) > 0 and r["date"] is not None and v else
                 "No number" if not r["ref"] else "No amount" if num(r["amount"]) <= 0 else
                 "The date can't be read" if r["date"] is None else
                 "%s is not in Companies & terms" % r["company"] if r["company"] else "Pick the company")
    need = any(not r["company"] for r in job["rows"]) and not chosen
    return {"job": job["id"], "kind": job["kind"], "file": job["file"], "company": V.name_of(chosen), "rows": job["rows"],
            "ready": sum(not r["problem"] for r in job["rows"]), "committed": job.get("committed", False),
            "companies": [{"id": v["id"], "company": V.name_of(v)} for v in V.items(c, "hop/vendors")] if need else [],
            **U.more(c, job)}

@route("POST", "hop/dist/bulk/start")
def bulk_start(c):
    f, kind = V.first_file(c), c.body.get("kind") or "so"
    if kind not in KIND:
        return err(400, "BAD_KIND", "Pick SO, CI or notes")
    pdf = f and f["content"][:5] == b"%PDF-"
    table = f and not pdf and S.rows_of(f)
    if not table and not pdf:
        return err(400, "NO_ROWS", "No rows could be read from %s" % (f and f["filename"] or "the file"))
    head, recs = (table[0], table[1:]) if table else ([], [])
    job = V.DB.add(c.scope, BULK, {}, kind=kind, file=f["filename"], head=head, recs=recs,
                   roles=U.named_roles(kind, head, COLS), waiting=[f] if pdf else [])
    U.read(job, KIND[kind])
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
    ws, cis = c.user["workspace_id"], {}
    for r in take:
        day = r["date"] or today()
        if job["kind"] == "so":
            V.DB.add(c.scope, "hop/dist/so", {}, so_no=r["ref"], company=r["company_name"], vendor_id=r["vendor_id"],
                     so_date=day, amount=num(r["amount"]), season=r["season"], category=r["category"])
        elif job["kind"] == "ci":   # the rows of one CI number and company are one bill with their lines
            ln, key = r.get("line"), (r["ref"].lower(), r["vendor_id"])
            d = cis[key] = cis.get(key) or V.DB.add(c.scope, "hop/party-transactions", {}, txn_type=2, vendor_id=r["vendor_id"],
                         txn_number=r["ref"], txn_date=day, amount=num(r["amount"]), status="saved", txn_label="Purchase Bill",
                         season=r["season"], category=r["category"], lines=[])
            d["lines"] += ln and num(ln["rate"]) and [
                             {"product_id": ln["product_id"], "item_name": ln["article"] or ln["item_name"], "qty": num(ln["qty"], 1.0),
                              "rate": num(ln["rate"]), "tax_pct": num(ln["tax_pct"]), "hsn": ln["hsn"]}] or []
            V.compute(c, d)
        else:
            V.DB.add(ws, CN, {}, distributor_id=r["vendor_id"], cn_no=r["ref"], cn_date=day, amount=num(r["amount"]),
                     reason=r["reason"], season=r["season"], category=r["category"])
    job["committed"] = True
    n = Counter({job["kind"]: len(cis) or len(take)})   # a CI on several rows counts once
    return ok({"saved": len(take), "skipped": len(rows) - len(take), "so": n["so"], "ci": n["ci"], "notes": n["notes"]})

@route("GET", "hop/dist/bulk/*/checks")
def bulk_checks(c, jid):
    """Checks on the uploaded rows: a number the company already has saved, a number twice in the file, a date ahead."""
    job = V.need(c, BULK, jid)
    rows, kind = bulk_view(c, job)["rows"], job["kind"]
    if kind == "so":
        saved = {(str(e.get("so_no")).lower(), str(e.get("company")).lower()) for e in V.items(c, "hop/dist/so")}
    elif kind == "ci":
        saved = {(str(b.get("txn_number")).lower(), str(b.get("party_name")).lower()) for b in company_bills(c)}
    else:
        saved = {(str(n.get("cn_no")).lower(), str(V.name_of(V.find(c, "hop/vendors", n.get("distributor_id")))).lower())
                 for n in V.DB.items(c.user["workspace_id"], CN)}
    twice = Counter(r["ref"].lower() for r in rows if r["ref"])
    checks = []
    for r in rows:
        if (r["ref"].lower(), str(r["company_name"]).lower()) in saved:
            checks.append({"key": r["key"], "ref": r["ref"], "message": "%s %s is already saved" % (r["type"], r["ref"])})
        if r["ref"] and twice[r["ref"].lower()] > 1:
            checks.append({"key": r["key"], "ref": r["ref"], "message": "%s comes %d times in the file" % (r["ref"], twice[r["ref"].lower()])})
        if (r["date"] or "") > today():
            checks.append({"key": r["key"], "ref": r["ref"], "message": "The date %s is after today" % r["date"]})
    return ok({"checks": checks, "rows": len(rows), "passed": len({r["key"] for r in rows} - {ch["key"] for ch in checks})})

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
                                 "season": e.get("season"), "category": e.get("category"), "file_type": e.get("file_type"), "has_file": t == "Credit note" and i in V.DB.blobs}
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

# ---------------------------------------------------------------- my brands (the companies on the firm's register)
@route("GET", "hop/dist/principals")
def principals(c):
    return ok({"principals": [{"id": v["id"], "company": V.name_of(v), "city": v.get("city"), "on": bool(v.get("principal"))}
                              for v in V.items(c, "hop/vendors")]})

@route("POST", "hop/dist/principals/*")
def principal_set(c, vid):
    v = V.need(c, "hop/vendors", vid)
    v["principal"] = bool(c.body.get("on"))
    return ok({"id": v["id"], "on": v["principal"]})

# ---------------------------------------------------------------- warehouse (stock in hand per article)
def item_card(c, p):
    moves = [m for m in V.items(c, "hop/dist/stock-moves") if str(m["product_id"]) == str(p["id"])]
    return {"id": p["id"], "name": p.get("name"), "category": p.get("category"), "vendor_id": p.get("vendor_id"),
            "stock_qty": num(p.get("stock_qty")), "opening_qty": num(p.get("opening_qty")), "moves": moves[-5:]}

@route("GET", "hop/dist/items")
def dist_items(c):
    return ok({"items": [item_card(c, p) for p in V.items(c, "hop/products")]})

@route("POST", "hop/dist/items/*/stock")
def hand_stock(c, pid):
    p, q = V.need(c, "hop/products", pid), num(c.body.get("qty"))
    if not q:
        return err(400, "QTY_REQUIRED", "Type the quantity")
    if c.body.get("opening"):
        p["opening_qty"] = num(p.get("opening_qty")) + q
    p["stock_qty"] = round(num(p.get("stock_qty")) + q, 3)
    V.DB.add(c.scope, "hop/dist/stock-moves", {}, product_id=p["id"], qty=q, opening=bool(c.body.get("opening")),
             vendor_id=c.body.get("vendor_id"), reason=c.body.get("reason") or "", at=now())
    return ok(item_card(c, p))

# ---------------------------------------------------------------- terms & margins (a company's terms book)
# Terms are the retailer's margin off the MRP (retailer_pct) and the firm's own off the PTR (my_pct): PTR = MRP less
# retailer_pct, ex-mill = PTR less my_pct.  A category's default serves its articles that have no terms of their own.
def book_of(c, vid):
    return V.DB.doc(c.scope, "hop/dist/terms-book/%s" % vid, {"defaults": {}, "articles": {}})

def terms_view(t):
    return t and {"retailer_pct": num(t.get("retailer_pct"), None), "my_pct": num(t.get("my_pct"), None)}

def book_view(c, vid):
    v, book = V.need(c, "hop/vendors", vid), book_of(c, vid)
    arts = [p for p in V.items(c, "hop/products") if str(p.get("vendor_id")) == str(v["id"])]
    rows = []
    for p in arts:
        own = book["articles"].get(str(p["id"]))
        rows.append({"id": p["id"], "name": p.get("name"), "category": p.get("category") or "", "mrp": num(p.get("mrp"), None),
                     "ptr": num(p.get("selling_price"), None), "ex_mill": num(p.get("purchase_price"), None),
                     "own": terms_view(own), "terms": terms_view(own or book["defaults"].get(p.get("category") or "")),
                     "follows_default": own is None, "sheet_margin_pct": num(p.get("sheet_margin_pct"), None)})
    defaults = [dict(terms_view(t), category=k, following=sum(r["follows_default"] and r["category"] == k for r in rows))
                for k, t in book["defaults"].items()]
    return {"vendor_id": v["id"], "company": V.name_of(v), "articles": rows, "defaults": defaults}

@route("GET", "hop/dist/terms-book/*")
def terms_book(c, vid):
    return ok(book_view(c, vid))

@route("POST", "hop/dist/terms-book/article/*")
def terms_follow_default(c, aid):
    p = V.need(c, "hop/products", aid)
    book_of(c, p.get("vendor_id"))["articles"].pop(str(p["id"]), None)
    return ok(book_view(c, p.get("vendor_id")))

@route("GET", "hop/dist/terms-book/*/default")
@route("POST", "hop/dist/terms-book/*/default")
def terms_default(c, vid):
    cat = (c.query.get("category") if c.method == "GET" else c.body.get("category")) or ""
    view = book_view(c, vid)
    if c.method == "POST":
        if not cat.strip():
            return err(400, "CATEGORY_REQUIRED", "Type the category")
        book_of(c, vid)["defaults"][cat.strip()] = terms_view(c.body)
        view = book_view(c, vid)
    return ok(next((d for d in view["defaults"] if d["category"] == cat.strip()), {"category": cat, "following": 0}))

@route("POST", "hop/dist/terms-book/*/articles/*")
def terms_article(c, vid, aid):
    p = V.need(c, "hop/products", aid)
    book_of(c, vid)["articles"][str(p["id"])] = terms_view(c.body)
    return ok(next(r for r in book_view(c, vid)["articles"] if r["id"] == p["id"]))

def set_price(c, p, f, new, **tag):
    old = p.get(f)
    if old in (None, "") or round(num(old), 2) != round(new, 2):
        V.DB.add(c.scope, "hop/dist/price-log", tag, product_id=p["id"], field=f, at=now(),
                 **{"from": None if old in (None, "") else num(old), "to": round(new, 2)})
        p[f] = round(new, 2)

@route("POST", "hop/dist/terms-book/*/apply")
def terms_apply(c, vid):
    """Works each picked article's PTR and ex-mill out of its MRP and terms; the price log keeps the old prices."""
    updated = 0
    for r in book_view(c, vid)["articles"]:
        t = r["terms"]
        if r["id"] not in (c.body.get("ids") or []) or not t or r["mrp"] is None:
            continue
        p = V.find(c, "hop/products", r["id"])
        ptr = r["mrp"] * (1 - num(t["retailer_pct"]) / 100)
        set_price(c, p, "selling_price", ptr)
        set_price(c, p, "purchase_price", ptr * (1 - num(t["my_pct"]) / 100))
        updated += 1
    return ok(dict(book_view(c, vid), updated=updated))

@route("POST", "hop/dist/terms-book/*/from-sheet")
def terms_from_sheet(c, vid):
    """The picked articles take the retailer margin their last price sheet gave as terms of their own."""
    book, saved = book_of(c, vid), 0
    for r in book_view(c, vid)["articles"]:
        if r["id"] in (c.body.get("ids") or []) and r["sheet_margin_pct"] is not None:
            book["articles"][str(r["id"])] = {"retailer_pct": r["sheet_margin_pct"], "my_pct": (r["own"] or r["terms"] or {}).get("my_pct")}
            saved += 1
    return ok(dict(book_view(c, vid), saved=saved))

# ---------------------------------------------------------------- retailer payments & follow-up
def retailer_due(c, r):
    bills = [d for d in V.items(c, "hop/party-transactions") if d.get("txn_type") == 1 and d.get("status") != "cancelled"
             and str(d.get("customer_id") or d.get("party_id")) == str(r["id"])]
    return round(sum(num(d.get("balance_amount")) for d in bills), 2), len(bills)

def retailer_view(c, r):
    due, bills = retailer_due(c, r)
    fs = sorted((f for f in V.items(c, "hop/dist/followups") if str(f["party_id"]) == str(r["id"])), key=lambda f: f["id"], reverse=True)
    return {"party_id": r["id"], "name": V.name_of(r), "due": due, "bills": bills, "followups": fs,
            "promise_date": next((f["promise_date"] for f in fs if f.get("promise_date")), None)}

@route("GET", "hop/dist/retailer-dues")
def retailer_dues(c):
    rows = [retailer_view(c, r) for r in V.items(c, "hop/customers")]
    rows = sorted((r for r in rows if r["due"] > 0 or r["followups"]), key=lambda r: -r["due"])
    return ok({"retailers": rows, "total_due": round(sum(r["due"] for r in rows), 2)})

@route("POST", "hop/dist/followups")
def followup_add(c):
    r = V.need(c, "hop/customers", c.body.get("party_id"))
    V.DB.add(c.scope, "hop/dist/followups", {}, party_id=r["id"], mode=c.body.get("mode") or "Call", note=c.body.get("note") or "",
             promise_date=c.body.get("promise_date") or None, promise_amount=num(c.body.get("promise_amount")),
             by=c.user["username"], at=now())
    return ok(retailer_view(c, r))

# ---------------------------------------------------------------- article master
def article_row(c, p):
    log = sorted((e for e in V.items(c, "hop/dist/price-log") if str(e["product_id"]) == str(p["id"]) and e["from"]),
                 key=lambda e: e["id"])
    last = log and log[-1]
    return dict(p, company=V.name_of(V.find(c, "hop/vendors", p.get("vendor_id"))),
                last_change=last and {"field": last["field"], "old": last["from"], "new": last["to"], "at": last["at"],
                                      "pct": round((last["to"] - last["from"]) * 100 / last["from"], 1)})

@route("GET", "hop/dist/articles")
def articles(c):
    return ok({"articles": [article_row(c, p) for p in V.items(c, "hop/products")]})

@route("GET", "hop/dist/articles/*/price-history")
def article_history(c, aid):
    p = V.need(c, "hop/products", aid)
    log = [e for e in V.items(c, "hop/dist/price-log") if str(e["product_id"]) == str(p["id"])]
    return ok({"history": [{"field": e["field"], "old_value": e["from"], "new_value": e["to"], "at": e["at"]}
                           for e in sorted(log, key=lambda e: e["id"], reverse=True)]})

@route("POST", "hop/dist/articles/assign-company")
def articles_assign(c):
    v = V.need(c, "hop/vendors", c.body.get("vendor_id"))
    ps = [p for p in (V.find(c, "hop/products", x) for x in c.body.get("ids") or []) if p]
    for p in ps:
        p.update(vendor_id=v["id"], updated_at=now())
    return ok({"assigned": len(ps), "vendor_id": v["id"]})

@route("POST", "hop/dist/ledger-check")
def ledger_check(c):
    """A company's own ledger (a sheet of number, date and amount) checked entry by entry against the firm's for it."""
    v = V.need(c, "hop/vendors", c.query.get("vendor_id"))
    f = V.first_file(c)
    recs = f and S.records_of(f)
    if not recs:
        return err(400, "NO_ROWS", "No rows could be read from %s" % (f and f["filename"] or "the file"))
    ours = next(d for d in company_ledger(c)[1]["data"]["distributors"] if d["distributor_id"] == v["id"])["entries"]
    mine = {str(e["ref"] or "").strip().lower(): e for e in ours if e["ref"]}
    matched, differ, only_theirs, seen = 0, [], [], set()
    for r in recs:
        ref = pick(r, ("ref", "number", "no", "doc_no", "voucher_no", "invoice_no", "so_no", "cn_no"))
        amount = num(pick(r, ("amount", "debit", "credit", "value")))
        e = mine.get(ref.lower())
        if e is None:
            only_theirs.append({"ref": ref, "amount": amount})
            continue
        seen.add(ref.lower())
        if round(num(e["amount"]), 2) == round(amount, 2):
            matched += 1
        else:
            differ.append({"ref": ref, "theirs": amount, "ours": e["amount"]})
    only_ours = [{"type": e["type"], "ref": e["ref"], "amount": e["amount"]} for e in ours if str(e["ref"] or "").strip().lower() not in seen]
    return ok({"company": V.name_of(v), "rows": len(recs), "matched": matched, "differ": differ, "only_theirs": only_theirs,
               "only_ours": only_ours})
