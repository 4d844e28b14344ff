"""Stand-in for the app's backend: the Order Desk's sales orders and commercial invoices (tests and the
start command only; see server.py).

An SO pack or a commercial invoice is a PDF whose text lines are read as they stand (no OCR):
"SO No: <number>", "Buyer: <name>" and item lines "<item> <qty> <amount>"; an invoice has
"Invoice No: <number>", "Order Ref: <SO number>" and "Amount: <rupees>".  A pack matched against a
filled order becomes an order-match run (FO vs SO per item) and one tracking record per SO; an
invoice is linked to the tracking record of its SO.  SOs with no order sheet are kept by their own
number, their lines checked against the Article Master.
"""
import re

from store import Raw, err, num, ok, route
import views as V

RUNS, TRACK = "order-fulfillment/order-match", "order-fulfillment/tracking"

def pdf_lines(data):
    """The text lines of a PDF's (uncompressed) text strings, or of a plain text file."""
    raw = data.decode("latin-1")
    shown = re.findall(r"\(((?:\\.|[^\\)])*)\)\s*(?:'|Tj|\")", raw)
    lines = [re.sub(r"\\(.)", r"\1", s) for s in shown] if shown else raw.splitlines()
    return [l.strip() for l in lines if l.strip()]

def field(lines, *names):
    rx = re.compile(r"^(?:%s)\s*[.:#-]?\s*(.+)$" % "|".join(names), re.I)
    return next((m.group(1).strip() for m in map(rx.match, lines) if m), None)

@route("POST", "mobile/so-pack/analyze/async")
def so_pack_analyze(c):
    f = V.first_file(c)
    if not f:
        return err(400, "NO_FILE", "Attach the SO pack")
    sos, so = [], None
    for line in pdf_lines(f["content"]):
        head = re.match(r"^SO\s*No\s*[.:#-]?\s*(\S+)$", line, re.I)
        buyer = re.match(r"^Buyer\s*[:-]\s*(.+)$", line, re.I)
        item = re.match(r"^(\S+)\s+(\d+(?:\.\d+)?)\s+(\d+(?:\.\d+)?)$", line)
        if head:
            so = {"so_number": head.group(1), "buyer_name": None, "lines": []}
            sos.append(so)
        elif buyer and so:
            so["buyer_name"] = buyer.group(1).strip()
        elif item and so:
            so["lines"].append({"so_number": so["so_number"], "product_name": item.group(1), "qty": num(item.group(2)),
                                "total_amount": num(item.group(3)), "source_pdf": f["filename"]})
    if not any(s["lines"] for s in sos):
        return err(422, "no_so_lines", "No sales order lines found in %s" % f["filename"])
    detail = [dict(l, buyer_name=s["buyer_name"], net_amount=l["total_amount"]) for s in sos for l in s["lines"]]
    summary = [{"so_number": s["so_number"], "buyer_name": s["buyer_name"], "total_qty": sum(l["qty"] for l in s["lines"]),
                "total_amount": sum(l["total_amount"] for l in s["lines"]), "sku_lines": len(s["lines"]),
                "source_pdf": f["filename"]} for s in sos]
    consolidated = [{"so_number": l["so_number"], "buyer_name": l["buyer_name"], "product_name": l["product_name"],
                     "total_qty": l["qty"], "total_amount": l["total_amount"]} for l in detail]
    buyers = [s["buyer_name"] for s in sos if s["buyer_name"]]
    return ok({"meta": {"source_filename": f["filename"], "pdf_count": 1, "so_count": len(sos),
                        "consolidated_rows": len(consolidated), "total_qty": sum(l["qty"] for l in detail),
                        "total_amount": sum(l["total_amount"] for l in detail),
                        "primary_buyer_name": max(buyers, key=buyers.count) if buyers else None, "errors": []},
               "consolidated": consolidated, "so_summary": summary, "line_detail": detail})

def pack_sos(pack):
    """The pack's SOs: number -> {buyer_name, qty, net, lines {product: qty}}."""
    sos = {}
    for l in pack.get("consolidated") or []:
        s = sos.setdefault(l.get("so_number"), {"buyer_name": l.get("buyer_name"), "qty": 0.0, "net": 0.0, "lines": {}})
        k = (l.get("product_name") or "").upper()
        s["qty"] += num(l.get("total_qty"))
        s["net"] += num(l.get("total_amount"))
        s["lines"][k] = s["lines"].get(k, 0.0) + num(l.get("total_qty"))
    return sos

def saved_so(c, so_number):
    """The tracking record under which an SO number is already kept."""
    return next((t for t in V.items(c, TRACK) if t.get("has_sales_order")
                 and (t.get("order_ref_no") or "").lower() == (so_number or "").lower()), None)

def drop_so(c, t):
    """An SO taken out of Nexora: its tracking record and its lines in the run that holds it."""
    V.DB.drop(c.scope, TRACK, t)
    run = V.find(c, RUNS, t.get("run_id"))
    if run and not any(x.get("run_id") == run["id"] for x in V.items(c, TRACK)):
        V.DB.drop(c.scope, RUNS, run)

@route("POST", "order-fulfillment/so-pack/match-filled-order")
def so_pack_match(c):
    """The filled order's items against the pack's lines: matched, differing, missing from the SO, extra in the SO.

    SOs already kept for this order sheet are not counted twice: a changed SO asks to be replaced, a new SO for an
    order sheet that already has its SOs asks whether it is a split of one of them or an additional order, and the
    same SOs again are refused."""
    b = c.body
    fo = V.need(c, "filled-orders", b.get("filled_order_id"))
    pack = b.get("so_pack") or {}
    action = b.get("confirm_action")
    sos = pack_sos(pack)
    kept = [t for t in V.items(c, TRACK) if t.get("has_sales_order") and t.get("filled_order_id") == fo["id"]]
    mine = {(t.get("order_ref_no") or "").lower(): t for t in kept}
    old = {n: mine[n.lower()] for n in sos if n and n.lower() in mine}
    changed = [n for n, t in old.items() if num(t.get("so_qty")) != sos[n]["qty"] or num(t.get("so_amount")) != sos[n]["net"]]
    note = None
    if old and not changed:
        return err(409, "so_already_in_system", "SO already in system — no change detected")
    if changed and action != "replace":
        return err(409, "so_replace_confirmation_required", "These SOs are already saved with other quantities",
                   compares=[{"so_number": n, "old": {"qty": num(old[n].get("so_qty")), "net": num(old[n].get("so_amount"))},
                              "new": {"qty": sos[n]["qty"], "net": sos[n]["net"]}, "delta_qty": sos[n]["qty"] - num(old[n].get("so_qty")),
                              "delta_net": sos[n]["net"] - num(old[n].get("so_amount"))} for n in changed])
    if changed:
        for n in old:
            drop_so(c, old[n])
        kept = [t for t in kept if t not in old.values()]
        note = "replaced SO " + ", ".join(sorted(old))
    fo_qty = {}
    for i in V.items(c, "filled-orders/%s/items" % fo["id"]):
        k = (i.get("item_key") or "").upper()
        fo_qty[k] = fo_qty.get(k, 0.0) + num(i.get("final_piece_qty"))
    if kept:   # what the order sheet's earlier SOs took leaves the rest of it to this pack
        new_qty = sum(s["qty"] for s in sos.values())
        left = dict(fo_qty)
        for t in kept:
            for k, q in (t.get("lines") or {}).items():
                if k in left:
                    left[k] = max(left[k] - q, 0.0)
        if action not in ("additional", "split"):
            new_lines = {}
            for s in sos.values():
                for k, q in s["lines"].items():
                    new_lines[k] = new_lines.get(k, 0.0) + q
            parents = [{"so_number": t.get("order_ref_no"), "parent_qty": num(t.get("so_qty")), "new_qty": new_qty,
                        "overlap_materials": sum(1 for k in new_lines if k in (t.get("lines") or {})),
                        "overlap_qty": sum(min(q, (t.get("lines") or {}).get(k, 0.0)) for k, q in new_lines.items())} for t in kept]
            return err(409, "so_split_or_additional_required", "This order sheet already has its SOs: split or additional?",
                       parent_candidates=parents, new_summary={"qty": new_qty, "net": sum(s["net"] for s in sos.values())},
                       fo_leftover_qty=sum(left.values()), recommended_action="additional" if new_qty <= sum(left.values()) else "split")
        parent = b.get("parent_so_number") if action == "split" else None
        if action == "split" and not any((t.get("order_ref_no") or "") == parent for t in kept):
            return err(400, "no_parent_so", "SO %s is not kept for this order sheet" % parent)
        fo_qty = {k: q for k, q in left.items() if q}
        note = "split of SO %s" % parent if parent else "additional SO"
    so_qty, amount, so_of = {}, {}, {}
    for l in pack.get("consolidated") or []:
        k = (l.get("product_name") or "").upper()
        so_qty[k] = so_qty.get(k, 0.0) + num(l.get("total_qty"))
        amount[k] = amount.get(k, 0.0) + num(l.get("total_amount"))
        so_of.setdefault(k, []).append(l.get("so_number"))
    rows = []
    for k in list(fo_qty) + [k for k in so_qty if k not in fo_qty]:
        f, s = fo_qty.get(k), so_qty.get(k)
        status = "missing" if s is None else "extra" if f is None else "match" if f == s else "mismatch"
        rows.append({"brand": k, "fo_qty": f or 0.0, "so_qty": s or 0.0, "delta_qty": (s or 0.0) - (f or 0.0),
                     "so_net_amount": amount.get(k, 0.0), "status": status, "so_numbers": so_of.get(k, [])})
    count = lambda st: sum(1 for r in rows if r["status"] == st)
    summary = pack.get("so_summary") or []
    fo_value = num(fo.get("total_ex_mill_value"))
    run = V.DB.add(c.scope, RUNS, {}, filled_order_id=fo["id"], distributor_id=fo.get("distributor_id"),
                   distributor_name=fo.get("distributor_name"), category=fo.get("category"), season=fo.get("season"),
                   fo_source_filename=fo.get("source_filename"), so_buyer_label=b.get("so_buyer_label"),
                   so_source_filename=b.get("so_source_filename"), fo_qty=sum(fo_qty.values()), so_qty=sum(so_qty.values()),
                   delta_qty=sum(so_qty.values()) - sum(fo_qty.values()), fo_exmill_value=fo_value,
                   so_net_amount=sum(amount.values()), delta_value=sum(amount.values()) - fo_value,
                   match_count=count("match"), mismatch_count=count("mismatch"), missing_count=count("missing"),
                   extra_count=count("extra"), fuzzy_count=0, match_mode="filled_order", so_count=len(summary), rows=rows,
                   revision_note=note, so_line_detail=pack.get("line_detail") or [])
    for s in summary:
        n = s.get("so_number")
        V.DB.add(c.scope, TRACK, {}, run_id=run["id"], filled_order_id=fo["id"], order_ref_no=n, distributor_id=fo.get("distributor_id"),
                 distributor_name=fo.get("distributor_name"), buyer_name=s.get("buyer_name"), has_sales_order=True,
                 has_order_match_so=True, has_commercial_invoice=False, so_amount=num(s.get("total_amount")),
                 so_qty=sos.get(n, {}).get("qty", 0.0), lines=sos.get(n, {}).get("lines", {}), parent_so_number=parent if kept else None,
                 payment_status="DUE", tree_season=fo.get("season"))
    return ok({"run_id": run["id"], "run": run, "revision_note": note})

# ---------------------------------------------------------------- SOs without an order sheet: by the Article Master
def in_article_master(c, product):
    """The article an SO line's product stands for: by its item key, its brand and size, or its brand."""
    p = (product or "").strip().upper()
    for a in V.items(c, "article-master"):
        brand, size = (a.get("brand") or "").upper(), (a.get("size") or "").upper()
        if p and p in ((a.get("item_key") or "").upper(), brand, "%s-%s" % (brand, size), "%s %s" % (brand, size)):
            return a
    return None

def am_rows(c, run):
    """The run's lines checked against the Article Master now; the lines it does not hold yet."""
    for r in run["rows"]:
        a = in_article_master(c, r["brand"])
        r.update(status="match" if a else "not_in_article_master", article_id=a and a["id"], category=a and a.get("category"))
    run.update(match_count=sum(1 for r in run["rows"] if r["status"] == "match"),
               missing_count=sum(1 for r in run["rows"] if r["status"] != "match"))
    return [{"so_number": ", ".join(r["so_numbers"]), "item_key": r["brand"], "item_name": r["brand"], "qty": r["so_qty"],
             "lines": len(r["so_numbers"])} for r in run["rows"] if r["status"] != "match"]

def no_sheet_plan(c, pack):
    """One line per SO of the pack: new, already saved, changed, or changed where an order sheet holds it."""
    out = []
    for n, s in pack_sos(pack).items():
        t = saved_so(c, n)
        d = next((d for d in V.items(c, "masters/distributors") if s["buyer_name"]
                  and (V.name_of(d) or "").lower() == s["buyer_name"].lower()), None)
        same = t and num(t.get("so_qty")) == s["qty"] and num(t.get("so_amount")) == s["net"]
        status = "new" if not t else "same" if same else "changed_on_sheet" if t.get("filled_order_id") else "changed"
        out.append({"so_number": n, "buyer": s["buyer_name"], "distributor_id": d and d["id"],
                    "distributor_name": V.name_of(d), "distributor_status": d and (d.get("status") or "active"),
                    "qty": s["qty"], "net": s["net"], "status": status, "lines": s["lines"]})
        if t:   # only an SO saved before has a compare (the app reads it as an object, never null)
            out[-1]["compare"] = {"old": {"qty": num(t.get("so_qty")), "net": num(t.get("so_amount"))}, "new": {"qty": s["qty"], "net": s["net"]}}
    return out

def plan_data(items, **extra):
    counts = {}
    for i in items:
        counts[i["status"]] = counts.get(i["status"], 0) + 1
    return dict({"items": items, "counts": counts, "so_count": len(items)}, **extra)

@route("POST", "order-fulfillment/so-pack/no-sheet/plan")
def no_sheet_plan_route(c):
    return ok(plan_data(no_sheet_plan(c, c.body.get("so_pack") or {})))

@route("POST", "order-fulfillment/so-pack/no-sheet/save")
@route("POST", "order-fulfillment/so-pack/save-article-master-only")
def no_sheet_save(c):
    """Each SO kept by its own number under its distributor, its lines checked against the Article Master; a changed SO
    only where the user chose to replace it (the Article-Master-only save replaces every changed one)."""
    b = c.body
    pack, decisions = b.get("so_pack") or {}, b.get("decisions") or {}
    items, groups = no_sheet_plan(c, pack), {}
    for i in items:
        if i["status"] == "changed" and (decisions.get(i["so_number"]) == "replace" or c.path.endswith("only")):
            drop_so(c, saved_so(c, i["so_number"]))
            i["result"] = "replaced"
        else:
            i["result"] = {"new": "saved", "same": "already_saved", "changed": "skipped"}.get(i["status"], "needs_order_sheet_replace")
        if i["result"] in ("saved", "replaced"):
            groups.setdefault(i["distributor_name"] or i["buyer"] or "", []).append(i)
    runs, missing = [], []
    for name, sos in groups.items():
        lines = {}
        for i in sos:
            for k, q in i["lines"].items():
                r = lines.setdefault(k, {"brand": k, "fo_qty": 0.0, "so_qty": 0.0, "so_numbers": []})
                r["so_qty"] += q
                r["so_numbers"].append(i["so_number"])
        run = V.DB.add(c.scope, RUNS, {}, distributor_id=sos[0]["distributor_id"], distributor_name=name,
                       so_buyer_label=b.get("so_buyer_label") or sos[0]["buyer"], so_source_filename=b.get("so_source_filename"),
                       category=b.get("category"), fo_qty=0.0, so_qty=sum(i["qty"] for i in sos), so_net_amount=sum(i["net"] for i in sos),
                       match_mode="article_master", so_count=len(sos), rows=list(lines.values()), mismatch_count=0, extra_count=0)
        missing += am_rows(c, run)
        for i in sos:
            V.DB.add(c.scope, TRACK, {}, run_id=run["id"], order_ref_no=i["so_number"], distributor_id=i["distributor_id"],
                     distributor_name=name, buyer_name=i["buyer"], has_sales_order=True, has_order_match_so=True,
                     has_commercial_invoice=False, so_amount=i["net"], so_qty=i["qty"], lines=i["lines"], payment_status="DUE")
        runs.append({"run_id": run["id"], "distributor_name": name, "so_count": len(sos)})
    results = {}
    for i in items:
        results[i["result"]] = results.get(i["result"], 0) + 1
    total = sum(len(i["lines"]) for s in groups.values() for i in s)
    return ok(plan_data(items, results=results, saved_count=sum(len(s) for s in groups.values()), saved_runs=runs,
                        not_in_article_master=missing, run_id=runs[0]["run_id"] if runs else None,
                        article_master_match={"matched": total - len(missing), "total": total}))

@route("POST", "order-fulfillment/so-pack/no-sheet/recheck/*")
def no_sheet_recheck(c, rid):
    run = V.need(c, RUNS, rid)
    return ok({"items": [], "not_in_article_master": am_rows(c, run)})

@route("GET", "order-fulfillment/order-match/*")
@route("DELETE", "order-fulfillment/order-match/*")
def match_run(c, rid):
    if rid == "list":
        return V.generic(c)
    run = V.need(c, RUNS, rid)
    mine = [t for t in V.items(c, TRACK) if t.get("run_id") == run["id"]]
    if c.method == "GET":
        return ok({"run": dict(run, so_documents={t.get("order_ref_no"): {
            "so_number": t.get("order_ref_no"), "tracking_id": t["id"], "has_so_pdf": False,
            "has_ci_pdf": bool(V.DB.blobs.get(t.get("commercial_invoice_file_reference") or ""))} for t in mine})})
    so = (c.query.get("so_number") or "").strip()
    if so:   # one SO out of the match: its tracking record, its lines and its figures
        t = next((t for t in mine if (t.get("order_ref_no") or "").lower() == so.lower()), None)
        if not t:
            return err(404, "NOT_FOUND", "SO %s is not in this match" % so)
        drop_so_lines(run, t)
        drop_so(c, t)
        gone = not V.find(c, RUNS, run["id"])
        return ok({"deleted": True, "so_number": so, "deleted_run_id": run["id"] if gone else None})
    if len(mine) > 1 and str(c.query.get("confirm_all") or "") not in ("1", "true"):
        return err(409, "match_run_has_multiple_so", "This match holds %d SOs" % len(mine),
                   so_numbers=[t.get("order_ref_no") for t in mine])
    for t in [t for t in mine if not t.get("has_commercial_invoice")]:
        V.DB.drop(c.scope, TRACK, t)
    V.DB.drop(c.scope, RUNS, run)
    return ok({"deleted": True, "id": run["id"]})

def drop_so_lines(run, t):
    """The run without one SO: its quantities and amount off each line, the line's status and the counts again."""
    so = (t.get("order_ref_no") or "").lower()
    for r in run.get("rows") or []:
        q = num((t.get("lines") or {}).get(r["brand"]))
        if q and r["so_qty"]:
            r["so_net_amount"] = r.get("so_net_amount", 0.0) * (r["so_qty"] - q) / r["so_qty"]
        r["so_qty"] = max(r["so_qty"] - q, 0.0)
        r["so_numbers"] = [n for n in r.get("so_numbers") or [] if (n or "").lower() != so]
        r["delta_qty"] = r["so_qty"] - r["fo_qty"]
        r["status"] = ("missing" if not r["so_qty"] else "extra" if not r["fo_qty"] else
                       "match" if r["fo_qty"] == r["so_qty"] else "mismatch")
    rows = [r for r in run.get("rows") or [] if r["fo_qty"] or r["so_qty"]]
    run.update(rows=rows, so_qty=sum(r["so_qty"] for r in rows), so_net_amount=sum(r.get("so_net_amount", 0.0) for r in rows),
               so_count=max(int(num(run.get("so_count"))) - 1, 0),
               so_line_detail=[l for l in run.get("so_line_detail") or [] if (l.get("so_number") or "").lower() != so])
    run["delta_qty"] = run["so_qty"] - num(run.get("fo_qty"))
    for st in ("match", "mismatch", "missing", "extra"):
        run[st + "_count"] = sum(1 for r in rows if r["status"] == st)

@route("GET", "order-fulfillment/pending-so")
def pending_so(c):
    """Each SO that no commercial invoice has covered yet: its quantities and value, article by article."""
    out = []
    for t in V.items(c, TRACK):
        if not t.get("has_sales_order") or t.get("has_commercial_invoice"):
            continue
        run = V.find(c, RUNS, t.get("run_id")) or {}
        lines, qty, net = t.get("lines") or {}, num(t.get("so_qty")), num(t.get("so_amount"))
        amt = {}   # each article's amount as the SO's own lines give it
        for l in run.get("so_line_detail") or []:
            if (l.get("so_number") or "").lower() == (t.get("order_ref_no") or "").lower():
                k = (l.get("product_name") or "").upper()
                amt[k] = amt.get(k, 0.0) + num(l.get("total_amount"))
        out.append({"so_number": t.get("order_ref_no"), "distributor_id": t.get("distributor_id"),
                    "distributor_name": t.get("distributor_name"), "season": run.get("season"), "tree_season": t.get("tree_season"),
                    "category": run.get("category"), "match_run_id": t.get("run_id"), "status": "pending", "so_qty": qty,
                    "so_net": net, "ci_qty": 0.0, "ci_amount": 0.0, "pending_qty": qty, "pending_net": net,
                    "articles": [{"name": k, "pending_qty": q, "pending_net": amt[k] if k in amt else net * q / qty if qty else 0.0}
                                 for k, q in lines.items()],
                    "articles_prorated": not amt})
    return ok({"items": out})

@route("GET", "order-fulfillment/tracking/*/file")
def tracking_file(c, tid):
    """The commercial invoice's PDF as it was uploaded."""
    t = V.need(c, TRACK, tid)
    blob = V.DB.blobs.get(t.get("commercial_invoice_file_reference") or "")
    if not blob:
        return err(404, "NOT_FOUND", "CI file not found")
    return Raw(blob[1], "application/pdf", blob[0])

@route("GET", "order-fulfillment/uploads")
def uploads(c):
    return ok({"order_sheets": V.items(c, "filled-orders"), "tracking_records": [dict(t, tracking_id=t["id"]) for t in V.items(c, TRACK)]})

@route("POST", "order-fulfillment/upload/invoice")
def ci_upload(c):
    """An invoice read from its PDF, with the tracking record of its SO when there is one."""
    f = V.first_file(c)
    if not f:
        return err(400, "NO_FILE", "Attach the commercial invoice")
    lines = pdf_lines(f["content"])
    inv, ref = field(lines, "Invoice No", "Invoice Number"), field(lines, "Order Ref", "SO No")
    if not inv:
        return err(422, "no_invoice_no", "No invoice number found in %s" % f["filename"])
    parsed = {"invoice_no": inv, "order_ref_no": ref, "invoice_date": field(lines, "Invoice Date", "Date"),
              "buyer_name": field(lines, "Buyer"), "amount": num(field(lines, "Amount", "Total"))}
    if any(t.get("invoice_no") == inv for t in V.items(c, TRACK)):
        return ok(dict(parsed, is_duplicate=True, message="Invoice %s is already in Nexora" % inv))
    V.DB.blobs["ci:" + inv] = (f["filename"], f["content"])
    out = dict(parsed, extracted_amount=parsed["amount"], commercial_invoice_file_reference="ci:" + inv,
               commercial_invoice_parsed=parsed)
    so = next((t for t in V.items(c, TRACK) if ref and (t.get("order_ref_no") or "").lower() == ref.lower()), None)
    if so:
        return ok(dict(out, matching_sales_order={"tracking_id": so["id"], "from_order_match": True},
                       party_match={"status": "matched", "so_distributor": {"id": so.get("distributor_id")}}))
    dist = next((d for d in V.items(c, "masters/distributors")
                 if parsed["buyer_name"] and (V.name_of(d) or "").lower() == parsed["buyer_name"].lower()), None)
    return ok(dict(out, no_match_found=True, party_match={"status": "matched" if dist else "unmatched"},
                   suggested_distributor=dist and {"id": dist["id"], "firm_name": V.name_of(dist)}))

@route("POST", "order-fulfillment/confirm-ci-link")
@route("POST", "order-fulfillment/confirm-ci-only")
def ci_confirm(c):
    b = c.body
    p = b.get("commercial_invoice_parsed") or {}
    ci = {"has_commercial_invoice": True, "invoice_no": p.get("invoice_no") or b.get("invoice_no"),
          "ci_amount": num(b.get("amount")), "commercial_invoice_date": p.get("invoice_date"),
          "commercial_invoice_file_reference": b.get("commercial_invoice_file_reference")}
    if c.path.endswith("link"):
        t = next((t for t in V.items(c, TRACK) if (t.get("order_ref_no") or "").lower() == (b.get("order_ref_no") or "").lower()), None)
        if not t:
            return ok({"link_error": "No sales order %s to link" % b.get("order_ref_no")})
        t.update(ci)
    else:
        d = V.need(c, "masters/distributors", b.get("distributor_id"))
        t = V.DB.add(c.scope, TRACK, ci, order_ref_no=b.get("order_ref_no"), distributor_id=d["id"],
                     distributor_name=V.name_of(d), buyer_name=p.get("buyer_name"), has_sales_order=False)
    return ok({"tracking_id": t["id"], "tracking_restored": False})
