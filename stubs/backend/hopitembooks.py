"""Stand-in for the app's backend: the Business item books (GET hop/books/{key}): item-wise sales, purchases, orders,
expenses, discounts and profit (each line's cost is its item's purchase price), stock detail and by category, godown
transfers, batches and serials, computed from the documents' lines and the items the stand-in stores, within the
asked dates and the party and item filters.  For tests and the start command only; see server.py and hopbooks.py.
"""
import datetime as dt

import views as V
from hopbooks import BOOKS, base, day, doc_row, docs, expense_head, line_amount, line_discount, moves, period, price, qty_at, total
from store import num, ok, route, today

TRADE = {1: ("sale", 1), 21: ("sale", -1), 2: ("purchase", 1), 16: ("purchase", -1)}   # line side and sign
ORDERS = {65: ("sale", 1), 66: ("purchase", 1)}


def cost(p):
    """The item's purchase price (0: not known)."""
    return num((p or {}).get("purchase_price"))


def lines(c, types, lo="0000", hi="9999"):
    """(document, line, item or None) of each line of the documents of the given types dated lo..hi, of the asked
    party and item."""
    item = c.query.get("product_id")
    return [(d, l, l.get("product_id") and V.find(c, "hop/products", l["product_id"])) for d in docs(c, types, lo, hi)
            for l in d.get("lines") or [] if not item or str(l.get("product_id")) == item]


def of_item(d, l, p):
    """(grouping key, first fields) of the line's item."""
    name = (p or {}).get("name") or l.get("item_name") or l.get("description") or "Item"
    return (p and p["id"]) or name, {"id": p and p["id"], "item": name}


def of_category(d, l, p):
    cat = (p or {}).get("category") or "Uncategorised"
    return cat, {"category": cat}


def of_party_item(d, l, p):
    k, first = of_item(d, l, p)
    return (d.get("party_type"), d.get("party_id"), k), dict({"party": d.get("party_name"), "party_type": d.get("party_type"),
                                                              "party_id": d.get("party_id")}, **first)


def products(c):
    item = c.query.get("product_id")
    return [p for p in V.items(c, "hop/products") if not item or str(p["id"]) == item]


def add(r, **figs):
    for k, v in figs.items():
        r[k] = round(r[k] + v, 3 if k.endswith("qty") else 2)


# ---------------------------------------------------------------- what was sold and bought, by item, party or category
def trade(c, key_of, kinds=TRADE):
    """Quantities and amounts (after line discounts, before tax; returns taken off) of the period's lines."""
    lo, hi = period(c)
    rows = {}
    for d, l, p in lines(c, kinds, lo, hi):
        side, sign = kinds[d["txn_type"]]
        k, first = key_of(d, l, p)
        r = rows.setdefault(k, dict(first, sale_qty=0.0, sale_amount=0.0, purchase_qty=0.0, purchase_amount=0.0))
        add(r, **{side + "_qty": sign * num(l.get("qty")), side + "_amount": sign * line_amount(l)})
    rows = list(rows.values())
    return ok({"from_date": lo, "to_date": hi, "count": len(rows), "total_sales": total(rows, lambda r: r["sale_amount"]),
               "total_purchases": total(rows, lambda r: r["purchase_amount"]), "rows": rows})


def expense_items(c):
    """The period's expenses by item (a line's name; an expense without lines under its head)."""
    lo, hi = period(c)
    rows = {}
    for d in docs(c, [7], lo, hi):
        for name, q, a in ([((l.get("item_name") or l.get("description") or "Item"), num(l.get("qty")), line_amount(l))
                             for l in d["lines"]] if d.get("lines") else [(expense_head(c, d), 0.0, base(d))]):
            add(rows.setdefault(name, {"item": name, "qty": 0.0, "amount": 0.0}), qty=q, amount=a)
    rows = list(rows.values())
    return ok({"from_date": lo, "to_date": hi, "count": len(rows), "total_amount": total(rows, lambda r: r["amount"]),
               "rows": rows})


def discounts(c):
    """Sale and purchase bills of the period with a discount (their lines' and the bill's own)."""
    lo, hi = period(c)
    rows = [doc_row(d, type=d.get("txn_label"), txn_type=d["txn_type"], discount=round(
        sum(line_discount(l) for l in d.get("lines") or []) + num(d.get("discount_amount")), 2)) for d in docs(c, [1, 2], lo, hi)]
    rows = [r for r in rows if r["discount"]]
    return ok({"from_date": lo, "to_date": hi, "count": len(rows),
               "total_discount_given": total([r for r in rows if r["txn_type"] == 1], lambda r: r["discount"]),
               "total_discount_received": total([r for r in rows if r["txn_type"] == 2], lambda r: r["discount"]), "rows": rows})


def item_discount(c):
    lo, hi = period(c)
    rows = {}
    for d, l, p in lines(c, (1, 2), lo, hi):
        if line_discount(l):
            side = TRADE[d["txn_type"]][0]
            k, first = of_item(d, l, p)
            r = rows.setdefault(k, dict(first, sale_qty=0.0, sale_discount=0.0, purchase_qty=0.0, purchase_discount=0.0))
            add(r, **{side + "_qty": num(l.get("qty")), side + "_discount": line_discount(l)})
    rows = list(rows.values())
    return ok({"from_date": lo, "to_date": hi, "count": len(rows),
               "total_discount_given": total(rows, lambda r: r["sale_discount"]),
               "total_discount_received": total(rows, lambda r: r["purchase_discount"]), "rows": rows})


# ---------------------------------------------------------------- profit: sales less each line's cost
def margin(sales, profit):
    return round(profit * 100 / sales, 2) if sales else 0.0


def profit_of(c, key_of):
    """The period's sales (less sale returns) by key_of, each line's cost at its item's purchase price."""
    lo, hi = period(c)
    rows, blind, n = {}, set(), 0
    for d, l, p in lines(c, (1, 21), lo, hi):
        sign, q, k1 = (1 if d["txn_type"] == 1 else -1), num(l.get("qty")), of_item(d, l, p)[0]
        k, first = key_of(d, l, p)
        r = rows.setdefault(k, dict(first, sold_qty=0.0, sales=0.0, cost=0.0, profit=0.0, margin_pct=0.0, lines_without_cost=0))
        add(r, sold_qty=sign * q, sales=sign * line_amount(l), cost=sign * q * cost(p))
        r["lines_without_cost"] += not cost(p)
        n += 1
        if not cost(p):
            blind.add(k1)
    for r in rows.values():
        r.update(profit=round(r["sales"] - r["cost"], 2), margin_pct=margin(r["sales"], r["sales"] - r["cost"]))
    rows = list(rows.values())
    sales, spent = total(rows, lambda r: r["sales"]), total(rows, lambda r: r["cost"])
    return ok({"from_date": lo, "to_date": hi, "count": len(rows), "total_sales": sales, "total_cost": spent,
               "total_profit": round(sales - spent, 2), "margin_pct": margin(sales, sales - spent), "lines": n,
               "cost_known": n - sum(r["lines_without_cost"] for r in rows),
               "lines_without_cost": sum(r["lines_without_cost"] for r in rows), "items_without_cost": len(blind), "rows": rows})


def bill_profit(c):
    """Each sale bill of the period: its amount before tax, its lines' cost and the profit."""
    lo, hi = period(c)
    rows = []
    for d in docs(c, [1], lo, hi):
        ps = [(l, l.get("product_id") and V.find(c, "hop/products", l["product_id"])) for l in d.get("lines") or []]
        spent = round(sum(num(l.get("qty")) * cost(p) for l, p in ps), 2)
        rows.append(doc_row(d, amount=base(d), cost=spent, profit=round(base(d) - spent, 2), margin_pct=margin(base(d), base(d) - spent),
                            lines_without_cost=sum(1 for l, p in ps if not cost(p)) if ps else 1))
    sales, spent = total(rows, lambda r: r["amount"]), total(rows, lambda r: r["cost"])
    return ok({"from_date": lo, "to_date": hi, "count": len(rows), "total_sales": sales, "total_cost": spent,
               "total_profit": round(sales - spent, 2), "margin_pct": margin(sales, sales - spent),
               "lines_without_cost": sum(r["lines_without_cost"] for r in rows), "rows": rows})


# ---------------------------------------------------------------- stock
def stock_detail(c):
    """Each item's stock at the start of the period, what came in and went out in it, and its stock at the end."""
    lo, hi = period(c)
    rows = []
    for p in products(c):
        ms = moves(c, p)
        opening, span = sum(q for w, q, _ in ms if w < lo), [q for w, q, _ in ms if lo <= w <= hi]
        closing = opening + sum(span)
        rows.append({"id": p["id"], "item": p.get("name"), "category": p.get("category"), "opening_qty": round(opening, 3),
                     "in": round(sum(q for q in span if q > 0), 3), "out": round(-sum(q for q in span if q < 0), 3),
                     "closing_qty": round(closing, 3), "value": round(closing * price(p), 2)})
    return ok({"from_date": lo, "to_date": hi, "count": len(rows), "total_value": total(rows, lambda r: r["value"]), "rows": rows})


def stock_by_category(c):
    """The stock at the end of the period by item category."""
    lo, hi = period(c)
    rows = {}
    for p in products(c):
        q = qty_at(c, p, hi)
        r = rows.setdefault(p.get("category") or "Uncategorised", {"category": p.get("category") or "Uncategorised", "items": 0,
                                                                  "qty": 0.0, "value": 0.0})
        r["items"] += 1
        add(r, qty=q, value=q * price(p))
    rows = list(rows.values())
    return ok({"from_date": lo, "to_date": hi, "count": len(rows), "total_value": total(rows, lambda r: r["value"]), "rows": rows})


def stock_transfer(c):
    """What each item has been moved into the godowns other than the main one (the stand-in keeps the godowns' stock,
    not a dated log of the moves, so the dates don't narrow it)."""
    gs = {str(g["id"]): g for g in V.items(c, "hop/godowns")}
    rows = [{"id": p["id"], "item": p.get("name"), "godown": (gs.get(str(gid)) or {}).get("name"), "qty": round(num(q), 3)}
            for p in products(c) for gid, q in (p.get("godown_qty") or {}).items() if num(q)]
    return ok({"count": len(rows), "qty": round(sum(r["qty"] for r in rows), 3), "rows": rows})


def expiry(c):
    """Batches with an expiry date still holding stock (bought and returned in, less sold and returned out), expired
    or expiring within `days` days."""
    days, now = int(num(c.query.get("days"), 30)), today()
    soon = (dt.date.today() + dt.timedelta(days)).isoformat()
    held = {}
    for d, l, p in lines(c, V.STOCK_SIGN):
        if not V.moves_stock(d):  # a converted challan: its invoice moves the stock
            continue
        k, first = of_item(d, l, p)
        b = held.setdefault((k, l.get("batch_no") or ""), dict(first, batch=l.get("batch_no") or "", expiry_date=None, qty=0.0))
        b["expiry_date"] = b["expiry_date"] or (l.get("expiry_date") or "")[:10] or None
        add(b, qty=V.STOCK_SIGN[d["txn_type"]] * num(l.get("qty")))
    rows = [dict(b, days=(dt.date.fromisoformat(b["expiry_date"]) - dt.date.today()).days) for b in held.values()
            if b["expiry_date"] and b["qty"] > 0 and b["expiry_date"] <= soon]
    return ok({"as_of": now, "days": days, "count": len(rows), "expired": sum(1 for r in rows if r["expiry_date"] < now),
               "expiring": sum(1 for r in rows if r["expiry_date"] >= now), "rows": rows})


def item_serial(c):
    """Each serial number on the period's bought and sold lines: the bill it came in on and the one it went out on."""
    lo, hi = period(c)
    seen = {}
    for d, l, p in lines(c, V.STOCK_SIGN, lo, hi):
        for s in [x.strip() for x in str(l.get("serial_no") or "").split(",") if x.strip()]:
            r = seen.setdefault((of_item(d, l, p)[0], s), dict(of_item(d, l, p)[1], serial_no=s, bought_on=None, sold_on=None,
                                                                sold_to=None, status="in stock"))
            if V.STOCK_SIGN[d["txn_type"]] > 0:
                r.update(bought_on=day(d), status="in stock")
            else:
                r.update(sold_on=day(d), sold_to=d.get("party_name"), status="sold")
    rows = list(seen.values())
    return ok({"from_date": lo, "to_date": hi, "count": len(rows), "in_stock_count": sum(1 for r in rows if r["status"] == "in stock"),
               "sold_qty": sum(1 for r in rows if r["status"] == "sold"), "rows": rows})


MINE = {"expense_items": ("Expense Item Report", expense_items), "bill_profit": ("Bill-wise Profit", bill_profit),
        "discount_report": ("Discount Report", discounts),
        "order_items": ("Sale / Purchase Order Item", lambda c: trade(c, of_item, ORDERS)),
        "stock_detail": ("Stock Detail", stock_detail), "stock_by_category": ("Stock Summary by Item Category", stock_by_category),
        "item_report": ("Item-wise Report", lambda c: trade(c, of_item)),
        "item_by_party": ("Item Report by Party", lambda c: trade(c, of_party_item)),
        "item_pl": ("Item-wise Profit & Loss", lambda c: profit_of(c, of_item)),
        "item_category_pl": ("Item Category Wise Profit & Loss", lambda c: profit_of(c, of_category)),
        "category_report": ("Item Category Report", lambda c: trade(c, of_category)),
        "item_discount": ("Item Wise Discount", item_discount), "stock_transfer": ("Stock Transfer", stock_transfer),
        "expiry": ("Expiring / Expired Batches", expiry), "item_serial": ("Item Serial Report", item_serial)}
BOOKS.update(MINE)
for _key, (_title, _fn) in MINE.items():
    route("GET", "hop/books/" + _key)(_fn)
