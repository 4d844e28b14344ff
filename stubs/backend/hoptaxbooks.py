"""Stand-in for the app's backend: the Business GST and tax books (GET hop/books/{key} of the GST returns GSTR-1, 2,
3B and 9, the GST, rate, HSN and SAC reports, the TDS and TCS registers and Form 27EQ), computed from the documents'
lines, their place of supply, the parties' GSTINs and the TDS/TCS rates the stand-in stores, within the asked dates.
For tests and the start command only; see server.py.
"""
import re

import hopbooks as B
import views as V
from store import num, ok, route

GSTIN = re.compile(r"\d{2}[A-Z]{5}\d{4}[A-Z][1-9A-Z]Z[0-9A-Z]")
B2CL = 100000.0   # an inter-state sale to an unregistered buyer above this is B2C Large
MONEY = ("taxable", "igst", "cgst", "sgst", "tax")
SIGN = {1: 1, 21: -1, 2: 1, 16: -1}   # sales and purchases add, their credit and debit notes take back


def party_of(c, d):
    return V.find(c, "hop/%ss" % (d.get("party_type") or "customer"), d.get("party_id")) or {}


def gst_no(p):
    return (p.get("gst_no") or p.get("gst_number") or "").strip().upper()


def gstin_of(c, d):
    """The party's GSTIN when it is a valid one, else ''."""
    g = gst_no(party_of(c, d))
    return g if GSTIN.fullmatch(g) else ""


def state(s):
    """A state as its 2-digit code (given as a code or a GSTIN) or as its name in lowercase."""
    s = str(s or "").strip()
    return s[:2] if s[:2].isdigit() else s.lower()


def supply(c, d):
    """The document's place of supply: as the app sent it, else the state of the party's GSTIN or address."""
    p = party_of(c, d)
    return state(d.get("place_of_supply") or gst_no(p)[:2] or p.get("state"))


def firm_state(c):
    return state((V.DB.doc(c.user["workspace_id"], "hop/firm-profile").get("gstin") or c.workspace.get("gst_number") or "")[:2])


def lines(c, d):
    """(HSN, GST %, taxable value) of each item line of d."""
    for l in d.get("lines") or []:
        p = V.find(c, "hop/products", l.get("product_id")) or {}
        yield l.get("hsn") or l.get("hsn_code") or p.get("hsn_code") or p.get("hsn") or "", num(l.get("tax_pct")), B.line_amount(l)


def line_figs(c, d, home):
    """Each line of d (its shipping one more, a document without lines one) with its GST: IGST when supplied to
    another state than the firm's, else CGST and SGST halves."""
    pos = supply(c, d)
    inter = bool(home and pos and home != pos and home.isdigit() == pos.isdigit())
    ls = list(lines(c, d)) if d.get("lines") else [("", 0.0, B.base(d))]
    ls += [("", num(d.get("shipping_tax_pct")), num(d.get("shipping_amount")))] if num(d.get("shipping_amount")) else []
    for hsn, pct, val in ls:
        tax = val * pct / 100
        yield {"hsn": hsn, "tax_pct": pct, "taxable": val, "igst": tax if inter else 0.0,
               "cgst": 0.0 if inter else tax / 2, "sgst": 0.0 if inter else tax / 2, "tax": tax}


def plus(r, f, sign=1):
    for k in MONEY:
        r[k] = round(r.get(k, 0.0) + sign * f[k], 2)
    return r


def zero():
    return dict.fromkeys(MONEY, 0.0)


def group(into, key, f, sign=1, **ident):
    return plus(into.setdefault(key, dict(ident, **zero())), f, sign)


def doc_figs(c, d, home):
    r = zero()
    for f in line_figs(c, d, home):
        plus(r, f)
    return r


def hsn_rows(c, types, lo, hi):
    """The lines of the documents of `types` dated lo..hi by HSN code and rate, in the shape of views.gst_hsn."""
    rows = {}
    for d in B.docs(c, types, lo, hi, asked=False):
        for hsn, pct, val in lines(c, d):
            r = rows.setdefault((hsn, pct), {"hsn": hsn, "tax_pct": pct, "taxable": 0.0, "tax_amount": 0.0, "lines": 0})
            r.update(taxable=round(r["taxable"] + val, 2), tax_amount=round(r["tax_amount"] + val * pct / 100, 2), lines=r["lines"] + 1)
    return [dict(r, line_total=round(r["taxable"] + r["tax_amount"], 2)) for r in rows.values()]


def hsn_book(c, rows):
    lo, hi = B.period(c)
    return ok({"from_date": lo, "to_date": hi, "count": len(rows), "taxable_total": B.total(rows, lambda r: r["taxable"]),
               "tax_total": B.total(rows, lambda r: r["tax_amount"]), "rows": rows})


def sale_hsn(c):
    """The period's sale lines by HSN and rate, as the GST reports page (views.gst_hsn) sums them."""
    return V.gst_hsn(c)[1]["data"]["rows"]


# ---------------------------------------------------------------- the GST returns (the firm's, whatever party is chosen)
def gstr1(c):
    """Outward supplies (the GST reports page's invoice list too): B2B invoices and credit notes to registered parties, B2C Large, B2C Small by place of
    supply and rate, the HSN summary, the documents issued and what to fix before filing."""
    lo, hi = B.period(c)
    home, b2b, b2cl, cdnr, b2cs, errors, tot = firm_state(c), [], [], [], {}, [], zero()
    for d in B.docs(c, [1, 21], lo, hi, asked=False):
        g, f, pos, sign = gstin_of(c, d), doc_figs(c, d, home), supply(c, d), SIGN[d["txn_type"]]
        plus(tot, f, sign)
        row = B.doc_row(d, gstin=g or None, place_of_supply=pos or None, **f)
        if g:
            (b2b if sign > 0 else cdnr).append(row)
        elif sign > 0 and f["igst"] and d["total_amount"] > B2CL:
            b2cl.append(row)
        else:
            for lf in line_figs(c, d, home):
                group(b2cs, (pos, lf["tax_pct"]), lf, sign, place_of_supply=pos or None, tax_pct=lf["tax_pct"])
        bad, bare = "" if g else gst_no(party_of(c, d)), sum(1 for l in lines(c, d) if not l[0])
        problems = (["GSTIN %s is not valid" % bad] if bad else []) + (["%d line(s) without HSN" % bare] if bare else [])
        if problems:
            errors.append({"id": d["id"], "number": d.get("txn_number"), "party": d.get("party_name"), "date": B.day(d),
                           "problem": "; ".join(problems)})
    issued = []
    for t, what in ((1, "Invoices for outward supply"), (21, "Credit notes")):
        ds = sorted((d for d in V.items(c, "hop/party-transactions") if d["txn_type"] == t and lo <= B.day(d) <= hi),
                    key=lambda d: d["id"])
        gone = sum(1 for d in ds if d.get("status") == "cancelled")
        if ds:
            issued.append({"type": what, "from": ds[0].get("txn_number"), "to": ds[-1].get("txn_number"), "issued": len(ds),
                           "cancelled": gone, "net_issued": len(ds) - gone})
    return ok(dict(V.gstr1(c)[1]["data"], **{"from_date": lo, "to_date": hi, "b2b_invoices": len(b2b), "credit_notes": len(cdnr),
               "total_taxable": tot["taxable"], "total_igst": tot["igst"], "total_cgst": tot["cgst"], "total_sgst": tot["sgst"],
               "total_tax": tot["tax"], "errors": errors, "b2b": b2b, "b2cl": b2cl, "b2cs_by_pos": list(b2cs.values()),
               "cdnr": cdnr, "hsn_summary": sale_hsn(c), "documents_issued": issued}))


def gstr2(c):
    """Inward supplies: purchase bills from registered and unregistered vendors, debit notes, and the input tax
    credit (bills from registered vendors and reverse-charge bills)."""
    lo, hi = B.period(c)
    home, rows, tot, itc, rcm = firm_state(c), {"b2b": [], "unregistered": [], "cdnr": []}, zero(), zero(), zero()
    for d in B.docs(c, [2, 16], lo, hi, asked=False):
        g, f, sign, rc = gstin_of(c, d), doc_figs(c, d, home), SIGN[d["txn_type"]], bool(d.get("reverse_charge"))
        rows["cdnr" if sign < 0 else "b2b" if g else "unregistered"].append(B.doc_row(d, gstin=g or None, reverse_charge=rc, **f))
        plus(tot, f, sign)
        if g or rc:
            plus(itc, f, sign)
        if rc:
            plus(rcm, f, sign)
    return ok(dict({"from_date": lo, "to_date": hi, "bills": len(rows["b2b"]) + len(rows["unregistered"]),
                    "total_taxable": tot["taxable"], "total_tax": tot["tax"], "total_itc": itc["tax"], "rcm_tax_payable": rcm["tax"],
                    "itc": itc}, **rows))


def return_3b(c, lo, hi, home):
    """GSTR-3B's tables of lo..hi: 3.1 outward (taxable, nil rated) and inward under reverse charge, 3.2 inter-state
    supplies to unregistered persons by place of supply, 4 eligible ITC, and the tax left to pay."""
    out, nil, rcm, itc, t32 = zero(), zero(), zero(), zero(), {}
    for d in B.docs(c, list(SIGN), lo, hi, asked=False):
        sign, g, rc = SIGN[d["txn_type"]], gstin_of(c, d), d.get("reverse_charge")
        for f in line_figs(c, d, home):
            if d["txn_type"] in (1, 21):
                plus(out if f["tax_pct"] else nil, f, sign)
                if f["igst"] and not g:
                    group(t32, supply(c, d), f, sign, place_of_supply=supply(c, d))
            else:
                if rc:
                    plus(rcm, f, sign)
                if g or rc:
                    plus(itc, f, sign)
    due = {k: round(out[k] + rcm[k] - itc[k], 2) for k in MONEY[1:]}
    return {"from_date": lo, "to_date": hi, "total_taxable": out["taxable"], "total_tax": out["tax"], "total_itc": itc["tax"],
            "net_tax_payable": due["tax"], "outward_taxable": out, "outward_nil_rated": nil, "inward_rcm": rcm,
            "itc_available": itc, "tax_payable": due, "table_3_2": list(t32.values())}


def gstr3b(c):
    return ok(return_3b(c, *B.period(c), firm_state(c)))


def gstr9(c):
    """The annual return: GSTR-3B's tables over the period, month by month, and the HSN summaries of sales and
    purchases."""
    lo, hi = B.period(c)
    home = firm_state(c)
    data = return_3b(c, lo, hi, home)
    months = []
    for m in sorted({B.day(d)[:7] for d in B.docs(c, list(SIGN), lo, hi, asked=False)}):
        r = return_3b(c, max(lo, m + "-01"), min(hi, m + "-31"), home)
        months.append({"name": m, "taxable": r["total_taxable"], "output_tax": r["total_tax"], "itc": r["total_itc"],
                       "tax_payable": r["net_tax_payable"]})
    return ok(dict(data, months=months, hsn_outward=sale_hsn(c), hsn_inward=hsn_rows(c, [2], lo, hi)))


# ---------------------------------------------------------------- GST reports (of the asked party and item)
def gst_report(c):
    """Each sale, purchase and note of the period with its taxable value and GST, output tax against input tax."""
    lo, hi = B.period(c)
    home, out, inp, rows = firm_state(c), zero(), zero(), []
    for d in B.docs(c, list(SIGN), lo, hi):
        f = doc_figs(c, d, home)
        plus(out if d["txn_type"] in (1, 21) else inp, f, SIGN[d["txn_type"]])
        rows.append(B.doc_row(d, type=d.get("txn_label"), gstin=gstin_of(c, d) or None, **f))
    return ok({"from_date": lo, "to_date": hi, "count": len(rows), "sales_taxable": out["taxable"], "output_tax": out["tax"],
               "purchase_taxable": inp["taxable"], "input_tax": inp["tax"], "net_tax": round(out["tax"] - inp["tax"], 2), "rows": rows})


def gst_rate(c):
    """The period's sales and purchases (less their notes) by GST rate."""
    lo, hi = B.period(c)
    home, rates = firm_state(c), {}
    for d in B.docs(c, list(SIGN), lo, hi):
        side, sign = ("sale", "output") if d["txn_type"] in (1, 21) else ("purchase", "input"), SIGN[d["txn_type"]]
        for f in line_figs(c, d, home):
            r = rates.setdefault(f["tax_pct"], {"name": "GST %g%%" % f["tax_pct"], "tax_pct": f["tax_pct"], "sale_taxable": 0.0,
                                                "output_tax": 0.0, "purchase_taxable": 0.0, "input_tax": 0.0})
            r[side[0] + "_taxable"] = round(r[side[0] + "_taxable"] + sign * f["taxable"], 2)
            r[side[1] + "_tax"] = round(r[side[1] + "_tax"] + sign * f["tax"], 2)
    rows = sorted(rates.values(), key=lambda r: r["tax_pct"])
    out, inp = B.total(rows, lambda r: r["output_tax"]), B.total(rows, lambda r: r["input_tax"])
    return ok({"from_date": lo, "to_date": hi, "total_output_tax": out, "total_input_tax": inp, "net_tax": round(out - inp, 2), "rows": rows})


# ---------------------------------------------------------------- TDS and TCS (the rates the app sends on sales and purchases)
def withheld(c, t, kind, on):
    """Documents of type t of the period carrying a `kind` (tds/tcs) rate, with the tax on on(d)."""
    lo, hi = B.period(c)
    rows = [B.doc_row(d, pan=gstin_of(c, d)[2:12] or party_of(c, d).get("pan") or None, **{
        kind + "_on": round(on(d), 2), kind + "_pct": num(d.get(kind + "_pct")), kind: round(on(d) * num(d.get(kind + "_pct")) / 100, 2)})
        for d in B.docs(c, [t], lo, hi) if num(d.get(kind + "_pct"))]
    return {"from_date": lo, "to_date": hi, "count": len(rows), "total_" + kind: B.total(rows, lambda r: r[kind]), "rows": rows}


def form_27eq(c):
    """TCS collected on sales in the period, by party and by bill."""
    data, by = withheld(c, 1, "tcs", lambda d: d["total_amount"]), {}
    for r in data["rows"]:
        p = by.setdefault(r["party"], {"party": r["party"], "pan": r["pan"], "count": 0, "amount": 0.0, "tcs": 0.0})
        p.update(count=p["count"] + 1, amount=round(p["amount"] + r["amount"], 2), tcs=round(p["tcs"] + r["tcs"], 2))
    return ok(dict(data, by_party=list(by.values())))


BOOKS = {"gstr1": ("GSTR-1", gstr1), "gstr2": ("GSTR-2", gstr2), "gstr3b": ("GSTR-3B", gstr3b), "gstr9": ("GSTR-9 (Annual)", gstr9),
         "gst_report": ("GST Report", gst_report), "gst_rate": ("GST Rate Report", gst_rate),
         "hsn_sale": ("HSN Summary (Sales)", lambda c: hsn_book(c, sale_hsn(c))),
         "hsn_purchase": ("HSN Summary (Purchases)", lambda c: hsn_book(c, hsn_rows(c, [2], *B.period(c)))),
         "sac_report": ("SAC Report", lambda c: hsn_book(c, [r for r in sale_hsn(c) if str(r["hsn"]).startswith("99")])),
         "tds_payable": ("TDS Payable", lambda c: ok(withheld(c, 2, "tds", B.base))),
         "tds_receivable": ("TDS Receivable", lambda c: ok(withheld(c, 1, "tds", B.base))),
         "tcs_receivable": ("TCS Receivable", lambda c: ok(withheld(c, 2, "tcs", lambda d: d["total_amount"]))),
         "form_27eq": ("Form No. 27EQ (TCS)", form_27eq)}

B.BOOKS.update(BOOKS)
for _key, (_title, _fn) in BOOKS.items():
    route("GET", "hop/books/" + _key)(_fn)
