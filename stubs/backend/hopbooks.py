"""Stand-in for the app's backend: the Business books (GET hop/books/{key}, its insights and the list of books),
computed from the documents, parties and items the stand-in stores, within the asked dates and the party and
item filters.  For tests and the start command only; see server.py.
"""
import datetime as dt

import views as V
from store import Raw, err, num, ok, pdf_bytes, route, today

# how a document moves the party's account: (debit, credit) from the document; debit raises what a customer owes
PARTY_DR_CR = {1: lambda d: (d["total_amount"], num(d.get("received_amount"))), 21: lambda d: (0.0, d["total_amount"]),
               3: lambda d: (0.0, d["total_amount"]), 2: lambda d: (num(d.get("received_amount")), d["total_amount"]),
               16: lambda d: (d["total_amount"], 0.0), 4: lambda d: (d["total_amount"], 0.0)}
# cash a document brings in (+) or pays out (-)
CASH = {1: lambda d: num(d.get("received_amount")), 3: lambda d: d["total_amount"], 29: lambda d: d["total_amount"],
        2: lambda d: -num(d.get("received_amount")), 4: lambda d: -d["total_amount"], 7: lambda d: -d["total_amount"]}


def day(d):
    return (d.get("txn_date") or d.get("created_at") or "")[:10]


def period(c):
    return c.query.get("from") or "0000", c.query.get("to") or "9999"


def as_of(c):
    return c.query.get("as_of") or c.query.get("to") or "9999"


def party_asked(c):
    """(party type, party id) of the party filter, or None."""
    pt, pid = c.query.get("party_type"), c.query.get("party_id")
    if not pid and ":" in (c.query.get("party") or ""):
        pt, pid = c.query["party"].split(":", 1)
    return (pt or "customer", str(pid)) if pid else None


def docs(c, types=None, lo="0000", hi="9999", asked=True):
    """The firm's saved documents of the given types dated lo..hi (of the asked party and item), oldest first."""
    p, item = (party_asked(c), c.query.get("product_id")) if asked else (None, None)
    out = [d for d in V.items(c, "hop/party-transactions") if d.get("status") != "cancelled"
           and (types is None or d["txn_type"] in types) and lo <= day(d) <= hi
           and (not p or (d.get("party_type"), str(d.get("party_id"))) == p)
           and (not item or any(str(l.get("product_id")) == item for l in d.get("lines") or []))]
    return sorted(out, key=lambda d: (day(d), d["id"]))


def base(d):
    """The document's amount before tax."""
    return round(d["total_amount"] - num(d.get("tax_amount")), 2)


def total(ds, f=lambda d: d["total_amount"]):
    return round(sum(f(d) for d in ds), 2)


def doc_row(d, **more):
    return dict({"txn_id": d["id"], "date": day(d), "number": d.get("txn_number"), "party": d.get("party_name"),
                 "amount": d["total_amount"]}, **more)


def doc_book(c, types, total_key, **more):
    lo, hi = period(c)
    ds = docs(c, types, lo, hi)
    rows = [doc_row(d, **{k: f(c, d) for k, f in more.items()}) for d in ds]
    return ok({"from_date": lo, "to_date": hi, "count": len(rows), total_key: total(ds), "rows": rows})


# ---------------------------------------------------------------- item stock at a date
def moves(c, p):
    """(day, qty change, document or None) of each stock move of product p, the stock it was entered with first."""
    out = [(day(d), V.STOCK_SIGN[d["txn_type"]] * num(l.get("qty")), d) for d in docs(c, V.STOCK_SIGN, asked=False)
           if V.moves_stock(d) for l in d.get("lines") or [] if str(l.get("product_id")) == str(p["id"])]
    out += [(j["created_at"][:10], num(j.get("qty_delta")), None) for j in V.items(c, "hop/stock/journal")
            if str(j.get("product_id")) == str(p["id"])]
    opening = ((p.get("created_at") or "")[:10], num(p.get("stock_qty")) - sum(m[1] for m in out), "opening")
    return [opening] + sorted(out, key=lambda m: m[0])


def qty_at(c, p, upto):
    """Stock of p at the end of day `upto`."""
    return sum(m[1] for m in moves(c, p) if m[0] <= upto)


def line_discount(l):
    """The line's discount: its amount, else its percent of qty x rate."""
    return num(l.get("discount_amount")) or num(l.get("qty")) * num(l.get("rate")) * num(l.get("discount_pct")) / 100


def line_amount(l):
    """The line's amount after its discount, before tax."""
    return num(l.get("qty")) * num(l.get("rate")) - line_discount(l)


def price(p):
    return num(p.get("purchase_price")) or num(p.get("selling_price"))


def stock_value(c, upto, lo="", hi=""):
    """Value of the stock at the end of day `upto`, with the stock items were entered with in lo..hi (opening stock)."""
    return round(sum(price(p) * sum(q for when, q, d in moves(c, p) if when <= upto or (d == "opening" and lo <= when <= hi))
                     for p in V.items(c, "hop/products")), 2)


def day_before(d):
    return dt.date.fromordinal(dt.date.fromisoformat(d).toordinal() - 1).isoformat() if d != "0000" else "0000"


# ---------------------------------------------------------------- the books
def profit_loss(c):
    """The firm's profit and loss of the period (a party or item chosen for other books does not narrow it)."""
    lo, hi = period(c)
    ds = docs(c, None, lo, hi, asked=False)

    def of(t, f=base):
        return total([d for d in ds if d["txn_type"] == t], f)
    sales, s_ret, buys, b_ret = of(1), of(21), of(2), of(16)
    opening, closing = stock_value(c, day_before(lo), lo, hi), stock_value(c, hi)
    cogs = round(opening + buys - b_ret - closing, 2)
    heads = {}
    for d in ds:
        if d["txn_type"] == 7:
            h = expense_head(c, d)
            heads[h] = round(heads.get(h, 0.0) + base(d), 2)
    income, spend = of(29), round(sum(heads.values()), 2)
    gross = round(sales - s_ret - cogs, 2)
    return ok({"from_date": lo, "to_date": hi, "sales": sales, "sale_returns": s_ret, "net_sales": round(sales - s_ret, 2),
               "opening_stock": opening, "purchases": buys, "purchase_returns": b_ret, "net_purchases": round(buys - b_ret, 2),
               "closing_stock": closing, "cost_of_goods_sold": cogs, "gross_profit": gross, "total_other_income": income,
               "total_expenses": spend, "net_profit": round(gross + income - spend, 2),
               "expenses": [{"head": h, "amount": a} for h, a in heads.items()]})


def day_book(c):
    when = c.query.get("date") or c.query.get("to") or today()
    ds = docs(c, None, when, when)
    rows = [{"txn_id": d["id"], "txn_type": d["txn_type"], "party": d.get("party_name"), "number": d.get("txn_number"),
             "type": d.get("txn_label"), "amount": d["total_amount"],
             "money_in": round(max(0.0, CASH.get(d["txn_type"], lambda d: 0.0)(d)), 2),
             "money_out": round(max(0.0, -CASH.get(d["txn_type"], lambda d: 0.0)(d)), 2)} for d in ds]
    cin, cout = total(rows, lambda r: r["money_in"]), total(rows, lambda r: r["money_out"])
    return ok({"date": when, "count": len(rows), "total_money_in": cin, "total_money_out": cout,
               "net_cash": round(cin - cout, 2), "rows": rows})


def all_transactions(c):
    lo, hi = period(c)
    rows = [dict(doc_row(d, type=d.get("txn_label"), balance=d.get("balance_amount")), txn_type=d["txn_type"])
            for d in docs(c, None, lo, hi)]
    return ok({"from_date": lo, "to_date": hi, "count": len(rows), "rows": rows})


def expense_head(c, d):
    cat = V.find(c, "hop/expense-categories", d.get("expense_category_id"))
    return (cat or {}).get("name") or d.get("category") or "Other"


def expense_report(c, t=7, total_key="total_expenses"):
    lo, hi = period(c)
    ds, heads = docs(c, [t], lo, hi), {}
    rows = [doc_row(d, category=expense_head(c, d)) for d in ds]
    for r in rows:
        h = heads.setdefault(r["category"], {"category": r["category"], "count": 0, "amount": 0.0})
        h["count"], h["amount"] = h["count"] + 1, round(h["amount"] + r["amount"], 2)
    return ok({"from_date": lo, "to_date": hi, "count": len(rows), total_key: total(ds),
               "by_category": list(heads.values()), "rows": rows})


def ledger(c, kind, p, upto, lo="0000"):
    """(opening balance before lo, statement rows lo..upto) of party p; the balance is what a customer owes us or we
    owe a vendor."""
    sign = 1 if kind == "customer" else -1
    bal, rows = num(p.get("opening_balance")), []
    ds = [d for d in docs(c, PARTY_DR_CR, "0000", upto) if (d.get("party_type"), str(d.get("party_id"))) == (kind, str(p["id"]))]
    opening = None
    for d in ds:
        if opening is None and day(d) >= lo:
            opening = round(bal, 2)
        dr, cr = PARTY_DR_CR[d["txn_type"]](d)
        bal += sign * (dr - cr)
        if day(d) >= lo:
            rows.append({"txn_id": d["id"], "txn_type": d["txn_type"], "date": day(d), "number": d.get("txn_number"),
                         "type": d.get("txn_label"), "debit": round(dr, 2), "credit": round(cr, 2), "balance": round(bal, 2)})
    return (round(bal, 2) if opening is None else opening), rows


def parties(c):
    """(kind, party) of every party, or of the asked one."""
    asked = party_asked(c)
    return [(k, p) for k in ("customer", "vendor") for p in V.items(c, "hop/%ss" % k)
            if not asked or asked == (k, str(p["id"]))]


def party_statement(c):
    asked = party_asked(c)
    p = asked and V.find(c, "hop/%ss" % asked[0], asked[1])
    if not p:
        return err(400, "PARTY_REQUIRED", "Choose a party")
    lo, hi = period(c)
    dr_cr = lambda b: (b if asked[0] == "customer" else -b) or 0.0  # noqa: E731  the statement's balances: DR positive, CR negative
    opening, rows = ledger(c, asked[0], p, hi, lo)
    opening, rows = dr_cr(opening), [dict(r, balance=dr_cr(r["balance"])) for r in rows]
    dr, cr = total(rows, lambda r: r["debit"]), total(rows, lambda r: r["credit"])
    return ok({"from_date": lo, "to_date": hi, "party": V.name_of(p), "opening_balance": opening, "total_debit": dr,
               "total_credit": cr, "closing_balance": rows[-1]["balance"] if rows else opening, "rows": rows})


def balances(c, upto):
    for k, p in parties(c):
        op, rows = ledger(c, k, p, upto)
        yield k, p, rows[-1]["balance"] if rows else op


def outstanding(c):
    when = as_of(c)
    rows = [{"party": V.name_of(p), "party_type": k, "party_id": p["id"], "receivable": max(b if k == "customer" else -b, 0.0),
             "payable": max(b if k == "vendor" else -b, 0.0)} for k, p, b in balances(c, when) if b]
    return ok({"as_of": when, "count": len(rows), "total_receivable": total(rows, lambda r: r["receivable"]),
               "total_payable": total(rows, lambda r: r["payable"]), "rows": rows})


def all_parties(c):
    rows = [{"party": V.name_of(p), "party_type": k, "party_id": p["id"], "mobile": p.get("mobile"), "balance": b}
            for k, p, b in balances(c, "9999")]
    return ok({"count": len(rows), "rows": rows})


def stock_summary(c):
    rows = [{"id": p["id"], "item": p.get("name"), "category": p.get("category"), "qty": num(p.get("stock_qty")),
             "purchase_price": price(p), "value": round(num(p.get("stock_qty")) * price(p), 2)} for p in V.items(c, "hop/products")]
    return ok({"count": len(rows), "in_stock_count": sum(1 for r in rows if r["qty"] > 0),
               "total_value": total(rows, lambda r: r["value"]), "rows": rows})


def low_stock(c):
    rows = [{"id": p["id"], "item": p.get("name"), "qty": num(p.get("stock_qty")), "min_stock": num(p.get("min_stock"))}
            for p in V.items(c, "hop/products") if num(p.get("min_stock")) and num(p.get("stock_qty")) <= num(p.get("min_stock"))]
    return ok({"count": len(rows), "rows": rows})


def stock_movement(c):
    p = V.find(c, "hop/products", c.query.get("product_id"))
    if not p:
        return err(400, "ITEM_REQUIRED", "Choose an item")
    lo, hi = period(c)
    opening = qty_at(c, p, day_before(lo))
    bal, rows = opening, []
    for when, q, d in moves(c, p):
        if lo <= when <= hi:
            bal += q
            rows.append(dict({"date": when, "type": "Opening stock" if d == "opening" else d.get("txn_label") if d else "Stock adjustment", "in": max(q, 0.0),
                              "out": max(-q, 0.0), "balance_qty": round(bal, 3)},
                             **({"txn_id": d["id"], "number": d.get("txn_number"), "party": d.get("party_name")} if isinstance(d, dict) else {})))
    return ok({"from_date": lo, "to_date": hi, "item": p.get("name"), "opening_qty": round(opening, 3),
               "closing_qty": round(bal, 3), "rows": rows})


def status(c, d):
    return d.get("status")


BOOKS = {"profit_loss": ("Profit & Loss", profit_loss), "day_book": ("Day Book", day_book),
         "all_transactions": ("All Transactions", all_transactions), "sale_report": ("Sale Report", V.sale_report),
         "purchase_report": ("Purchase Report", lambda c: doc_book(c, [2], "total_purchases", balance=lambda c, d: d.get("balance_amount"))),
         "expense_report": ("Expense Report", expense_report),
         "other_income": ("Other Income", lambda c: expense_report(c, 29, "total_other_income")),
         "sale_orders": ("Sale Order Report", lambda c: doc_book(c, [65], "total_amount", status=status)),
         "purchase_orders": ("Purchase Order Report", lambda c: doc_book(c, [66], "total_amount", status=status)),
         "party_statement": ("Party Statement", party_statement), "outstanding": ("Party-wise Outstanding", outstanding),
         "all_parties": ("All Parties", all_parties), "stock_summary": ("Stock Summary", stock_summary),
         "low_stock": ("Low Stock", low_stock), "stock_movement": ("Stock Movement", stock_movement)}

for _key, (_title, _fn) in BOOKS.items():
    if _key != "sale_report":
        route("GET", "hop/books/" + _key)(_fn)


@route("GET", "hop/reports/*")
def report(c, key):
    """The Reports (all) page asks for each book here; a party's row it drills into asks under the party's kind
    (customer or vendor) with party=<id>, and gets that party's statement."""
    if key in ("customer", "vendor") and c.query.get("party"):
        c.query["party"], key = "%s:%s" % (key, c.query["party"]), "party_statement"
    return BOOKS[key][1](c) if key in BOOKS else err(404, "NO_SUCH_BOOK", "No such book")


@route("GET", "hop/reports/*/export")
def export(c, key):
    """A book as a PDF or an Excel sheet (format=xlsx): its figures, then its rows."""
    status_, body = report(c, key)
    if status_ != 200:
        return status_, body
    data, keys = body["data"], []
    rows = [r for v in data.values() if isinstance(v, list) for r in v if isinstance(r, dict)]
    for r in rows:
        keys += [k for k, v in r.items() if k not in keys and not isinstance(v, (dict, list))]
    table = [[k, v] for k, v in data.items() if isinstance(v, (int, float, str))] + [keys] + [[r.get(k) for k in keys] for r in rows]
    if c.query.get("format") == "xlsx":
        return V.xlsx_answer(table, key + ".xlsx")
    return Raw(pdf_bytes([BOOKS[key][0]] + ["  ".join("" if x is None else str(x) for x in r) for r in table]), "application/pdf", key + ".pdf")


@route("GET", "hop/books")
def books(c):
    return ok({"reports": [{"key": k, "title": t} for k, (t, _) in BOOKS.items()]})


@route("GET", "hop/books/*/insights")
def insights(c, key):
    """The book's headline figures, one plain line each."""
    status_, body = report(c, key)
    if status_ != 200:
        return status_, body
    data = body["data"]
    points = ["%s: %s" % (k.replace("_", " ").capitalize(), ("%.2f" % v).rstrip("0").rstrip(".") if isinstance(v, float) else v)
              for k, v in data.items() if isinstance(v, (int, float, str)) and k not in ("from_date", "to_date", "as_of")]
    points += ["%s: %d" % (k.replace("_", " ").capitalize(), len(v)) for k, v in data.items() if isinstance(v, list)]
    return ok({"key": key, "points": points})
