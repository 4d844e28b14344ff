"""Stand-in for the app's backend: the Order Desk's sales orders and commercial invoices (tests and the
start command only; see server.py).

An SO pack or a commercial invoice is a PDF whose text lines are read as they stand (no OCR):
"SO No: <number>", "Buyer: <name>" and item lines "<item> <qty> <amount>"; an invoice has
"Invoice No: <number>", "Order Ref: <SO number>" and "Amount: <rupees>".  A pack matched against a
filled order becomes an order-match run (FO vs SO per item) and one tracking record per SO; an
invoice is linked to the tracking record of its SO.
"""
import re

from store import err, num, ok, route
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

@route("POST", "order-fulfillment/so-pack/match-filled-order")
def so_pack_match(c):
    """The filled order's items against the pack's lines: matched, differing, missing from the SO, extra in the SO."""
    b = c.body
    fo = V.need(c, "filled-orders", b.get("filled_order_id"))
    pack = b.get("so_pack") or {}
    fo_qty, so_qty, amount, sos = {}, {}, {}, {}
    for i in V.items(c, "filled-orders/%s/items" % fo["id"]):
        k = (i.get("item_key") or "").upper()
        fo_qty[k] = fo_qty.get(k, 0.0) + num(i.get("final_piece_qty"))
    for l in pack.get("consolidated") or []:
        k = (l.get("product_name") or "").upper()
        so_qty[k] = so_qty.get(k, 0.0) + num(l.get("total_qty"))
        amount[k] = amount.get(k, 0.0) + num(l.get("total_amount"))
        sos.setdefault(k, []).append(l.get("so_number"))
    rows = []
    for k in list(fo_qty) + [k for k in so_qty if k not in fo_qty]:
        f, s = fo_qty.get(k), so_qty.get(k)
        status = "missing" if s is None else "extra" if f is None else "match" if f == s else "mismatch"
        rows.append({"brand": k, "fo_qty": f or 0.0, "so_qty": s or 0.0, "delta_qty": (s or 0.0) - (f or 0.0),
                     "so_net_amount": amount.get(k, 0.0), "status": status, "so_numbers": sos.get(k, [])})
    count = lambda st: sum(1 for r in rows if r["status"] == st)
    summary = pack.get("so_summary") or []
    run = V.DB.add(c.scope, RUNS, {}, filled_order_id=fo["id"], distributor_id=fo.get("distributor_id"),
                   distributor_name=fo.get("distributor_name"), category=fo.get("category"), season=fo.get("season"),
                   fo_source_filename=fo.get("source_filename"), so_buyer_label=b.get("so_buyer_label"),
                   so_source_filename=b.get("so_source_filename"), fo_qty=sum(fo_qty.values()), so_qty=sum(so_qty.values()),
                   delta_qty=sum(so_qty.values()) - sum(fo_qty.values()), fo_exmill_value=num(fo.get("total_ex_mill_value")),
                   so_net_amount=sum(amount.values()), delta_value=sum(amount.values()) - num(fo.get("total_ex_mill_value")),
                   match_count=count("match"), mismatch_count=count("mismatch"), missing_count=count("missing"),
                   extra_count=count("extra"), fuzzy_count=0, match_mode="filled_order", so_count=len(summary), rows=rows)
    for s in summary:
        V.DB.add(c.scope, TRACK, {}, run_id=run["id"], order_ref_no=s.get("so_number"), distributor_id=fo.get("distributor_id"),
                 distributor_name=fo.get("distributor_name"), buyer_name=s.get("buyer_name"), has_sales_order=True,
                 has_order_match_so=True, has_commercial_invoice=False, so_amount=num(s.get("total_amount")),
                 payment_status="DUE", tree_season=fo.get("season"))
    return ok({"run_id": run["id"], "run": run})

@route("GET", "order-fulfillment/order-match/*")
@route("DELETE", "order-fulfillment/order-match/*")
def match_run(c, rid):
    if rid == "list":
        return V.generic(c)
    run = V.need(c, RUNS, rid)
    if c.method == "GET":
        return ok({"run": run})
    for t in [t for t in V.items(c, TRACK) if t.get("run_id") == run["id"] and not t.get("has_commercial_invoice")]:
        V.DB.drop(c.scope, TRACK, t)
    V.DB.drop(c.scope, RUNS, run)
    return ok({"deleted": True, "id": run["id"]})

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
