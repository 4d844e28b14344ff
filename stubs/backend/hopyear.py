"""Stand-in for the app's backend: a Business firm's financial years (April to March, from its documents' dates, and
their close) and the import of old books from an .xlsx report.  For tests and the start command only; see server.py.
"""
import datetime as dt
import re

import views as V
from hopstock import day
from store import err, now, num, ok, records_of, route

# ---------------------------------------------------------------- financial years
def fy_of(d):
    return d.year if d.month >= 4 else d.year - 1

def years(c):
    """The firm's years from its first document's year to this one (and any opened by a close), oldest first."""
    got = {y["start"]: y for y in V.items(c, "hop/financial-years")}
    dates = [day(d.get("txn_date") or d["created_at"]) for d in V.items(c, "hop/party-transactions")]
    this = fy_of(dt.date.today())
    for s in range(min([fy_of(d) for d in dates if d] + [this]), max(list(got) + [this]) + 1):
        if s not in got:
            got[s] = V.DB.add(c.scope, "hop/financial-years", {}, start=s, label="FY %d-%02d" % (s, (s + 1) % 100),
                              start_date="%d-04-01" % s, end_date="%d-03-31" % (s + 1), status="open")
    return [got[s] for s in sorted(got)]

@route("GET", "hop/financial-years")
def year_list(c):
    ys = years(c)
    return ok({"years": ys, "count": len(ys)})

@route("POST", "hop/financial-years/*/close")
def year_close(c, yid):
    y = next((y for y in years(c) if str(y["id"]) == yid), None)
    if not y:
        return err(404, "NOT_FOUND", "No such financial year")
    if y["status"] == "closed":
        return err(400, "ALREADY_CLOSED", "%s is already closed" % y["label"])
    y.update(status="closed", closed_at=now(), closed_by=c.user["username"])
    if not any(n["start"] == y["start"] + 1 for n in years(c)):   # the next year opens once this one is closed
        V.DB.add(c.scope, "hop/financial-years", {}, start=y["start"] + 1, status="open",
                 label="FY %d-%02d" % (y["start"] + 1, (y["start"] + 2) % 100),
                 start_date="%d-04-01" % (y["start"] + 1), end_date="%d-03-31" % (y["start"] + 2))
    return ok(y)

# ---------------------------------------------------------------- old books from a report (.xlsx)
# what a report's Type column may say -> document type (Sale Invoice, Purchase Bill, Payment-In, Payment-Out)
KINDS = {"sale": 1, "saleinvoice": 1, "invoice": 1, "purchase": 2, "purchasebill": 2, "paymentin": 3, "receipt": 3,
         "paymentout": 4, "payment": 4}

def col(r, *names):
    return next((str(r[n]).strip() for n in names if str(r.get(n) or "").strip()), "")

def key(name):
    return re.sub(r"[^a-z0-9]", "", name.lower())

def party(c, name, vendor, out, write):
    """The party of that name (an exact or a near match), or a new one when [write]; counts it in [out]."""
    path, kind = ("hop/vendors", "vendors") if vendor else ("hop/customers", "customers")
    ps, first = V.items(c, path) + out["new_" + kind], key(name) not in out["seen"]
    hit = next((p for p in ps if (p.get("company") or "").lower() == name.lower()), None)
    if hit is None:
        hit = next((p for p in ps if key(p.get("company") or "") == key(name)), None)
        out["party_fuzzy_matched"] += hit is not None and first
    if hit is None:
        hit = V.DB.add(c.scope, path, {}, company=name, party_kind=kind[:-1]) if write else {"company": name}
        out["new_" + kind].append(hit)
    elif first:
        out[kind + "_skipped"] += 1
    out["seen"].add(key(name))
    return hit

def read_report(c, f, write):
    """What the report holds, its header row naming the columns; written to the books when [write]."""
    out = {"new_customers": [], "new_vendors": [], "new_products": [], "seen": set(), "errors": [], "party_fuzzy_matched": 0,
           "customers_skipped": 0, "vendors_skipped": 0, "products_skipped": 0, "invoices_created": 0, "invoices_updated": 0,
           "payments_created": 0, "payments_skipped": 0, "party_txns_created": 0, "party_txns_skipped": 0}
    docs, kinds = {}, {}
    for i, r in enumerate(records_of(f), 2):
        name, item, number = col(r, "party_name", "party", "name"), col(r, "item_name", "item"), col(r, "invoice_no", "bill_no", "ref_no", "number")
        amount, kind = num(col(r, "total_amount", "amount", "total")), col(r, "transaction_type", "type", "txn_type")
        t = KINDS.get(key(kind), 0) if kind else 1
        if not t:
            out["errors"].append("Row %d: type %s is not known" % (i, kind))
            continue
        p = party(c, name, t in (2, 4), out, write) if name else None
        if item:
            ps = V.items(c, "hop/products") + out["new_products"]
            prod = next((x for x in ps if (x.get("name") or "").lower() == item.lower()), None)
            if prod is None:
                prod = V.DB.add(c.scope, "hop/products", {}, name=item, selling_price=num(col(r, "price_unit", "rate", "price")),
                                stock_qty=0.0) if write else {"name": item}
                out["new_products"].append(prod)
            elif not number and not amount:
                out["products_skipped"] += 1
        if not (number or amount):
            continue
        if not name:
            out["errors"].append("Row %d: a bill without a party name" % i)
            continue
        d = docs.setdefault((t, number or "row %d" % i), {"txn_type": t, "txn_number": number or None, "lines": [],
                                                         "party": p, "date": day(col(r, "date"))})
        d["amount"] = d.get("amount", 0) + amount
        d["received_amount"] = num(col(r, "received_amount", "paid_amount", "received", "paid"))
        if item and t in (1, 2):
            qty = num(col(r, "quantity", "qty"), 1)
            d["lines"].append({"product_id": prod.get("id"), "item_name": item, "qty": qty, "tax_pct": num(col(r, "tax_pct", "tax")),
                               "rate": num(col(r, "price_unit", "rate", "price")) or amount / (qty or 1)})
    for d in docs.values():
        kinds[V.TXN[d["txn_type"]][0]] = kinds.get(V.TXN[d["txn_type"]][0], 0) + 1
        old = next((x for x in V.items(c, "hop/party-transactions") if d["txn_number"] and x["txn_type"] == d["txn_type"]
                    and x.get("txn_number") == d["txn_number"]), None)
        pay = d["txn_type"] in (3, 4)
        if old and d["txn_type"] != 1:
            out["payments_skipped" if pay else "party_txns_skipped"] += 1
            continue
        out["invoices_updated" if old else "invoices_created"] += d["txn_type"] == 1
        out["payments_created"] += pay and not old
        out["party_txns_created"] += not old
        if write:
            body = {"party_id": d["party"]["id"], "party_type": "vendor" if d["txn_type"] in (2, 4) else "customer",
                    "txn_date": (d["date"] or dt.date.today()).isoformat(), "received_amount": d["received_amount"],
                    "lines": d["lines"], "amount": d["amount"], "source": "import"}
            if old:
                old.update(body, updated_at=now())
            else:
                old = V.DB.add(c.scope, "hop/party-transactions", body, txn_type=d["txn_type"], status="saved",
                               txn_label=V.TXN[d["txn_type"]][0], txn_number=d["txn_number"] or V.next_number(c, d["txn_type"], True))
                old["party_txn_id"] = old["id"]
            V.compute(c, old)
    return out, kinds

@route("POST", "hop/vyapar-import/preview")
@route("POST", "hop/vyapar-import/apply")
def old_books(c):
    if not c.user.get("is_workspace_owner"):
        return err(403, "FORBIDDEN", "Only the owner can import old data.")
    f = next(iter(c.files.values()), None)
    write = c.path.endswith("apply")
    out, kinds = read_report(c, f, write) if f else ({}, {})
    if not out or not (out["seen"] or out["new_products"] or kinds):
        return err(400, "NOTHING_FOUND", "No parties, items or bills found in that file: its first row must name the "
                                         "columns (party name, item name, invoice no, date, type, total amount)")
    nc, nv, np = (len(out[k]) for k in ("new_customers", "new_vendors", "new_products"))
    bills = ", ".join("%s %d" % kv for kv in kinds.items())
    if not write:
        return ok({"summary_lines": ["Parties: %d (%d new)" % (len(out["seen"]), nc + nv),
                                     "Items: %d new" % np, "Bills: %s" % (bills or "none")] + out["errors"]})
    counts = {k: v for k, v in out.items() if isinstance(v, int)}
    counts.update(customers_created=nc, vendors_created=nv, products_created=np, errors=out["errors"],
                  summary_lines=["Customers +%d, vendors +%d, items +%d" % (nc, nv, np),
                                 "Bills +%d (%s), %d updated" % (out["party_txns_created"], bills or "none", out["invoices_updated"])])
    return ok(counts)
