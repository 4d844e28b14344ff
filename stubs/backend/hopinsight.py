"""Stand-in for the app's backend: the Business forecast (cash, stock to order, customers, sales) from what is stored."""
import datetime as dt
import math

import views as V
from store import num, ok, route

WINDOW, COVER, LEAD = 90, 30, 7   # days of sales read, days of stock an order covers, days an order takes to come


def sold_by_product(c, since):
    """Quantity of each product on the sale invoices (not cancelled) dated from `since`."""
    sold = {}
    for d in V.sales_in(c, since):
        for l in d.get("lines") or []:
            sold[str(l.get("product_id"))] = sold.get(str(l.get("product_id")), 0.0) + num(l.get("qty"))
    return sold


def on_order(c):
    """Quantity of each product on the open purchase orders (not cancelled, not yet billed)."""
    out = {}
    for d in V.DB.items(c.scope, "hop/party-transactions"):
        if d.get("txn_type") == 66 and d.get("status") not in ("cancelled", "converted"):
            for l in d.get("lines") or []:
                out[str(l.get("product_id"))] = out.get(str(l.get("product_id")), 0.0) + num(l.get("qty"))
    return out


@route("GET", "hop/forecast/stock")
def forecast_stock(c):
    """Each item's sale speed over the last 90 days against its stock and what is on order: when it runs out, and
    how much to order (to cover 30 days past a 7-day wait) by when."""
    t = dt.date.today()
    sold, ordered, rows = sold_by_product(c, (t - dt.timedelta(WINDOW)).isoformat()), on_order(c), []
    for p in V.DB.items(c.scope, "hop/products"):
        pid, stock = str(p["id"]), num(p.get("stock_qty"))
        per_day, coming = sold.get(pid, 0.0) / WINDOW, ordered.get(pid, 0.0)
        row = {"id": p["id"], "item": p.get("name"), "stock": stock, "on_order": coming,
               "per_day": round(per_day, 2), "per_month": round(per_day * 30, 1)}
        if not per_day:
            row.update(flag="No sale", value=round(max(stock, 0.0) * num(p.get("purchase_price")), 2))
        else:
            left = max(stock, 0.0) / per_day
            flag = "Out of stock" if stock <= 0 else "Order now" if left <= LEAD else "Order soon" if left <= LEAD + 14 else "OK"
            qty = max(math.ceil(per_day * (COVER + LEAD) - max(stock, 0.0) - coming), 0) if flag != "OK" else 0
            rate = num(p.get("purchase_price")) or num(p.get("selling_price"))
            row.update(flag=flag, days_left=int(left), order_qty=qty, order_value=round(qty * rate, 2),
                       runs_out_on=(t + dt.timedelta(int(left))).isoformat(),
                       order_by=(t + dt.timedelta(max(int(left) - LEAD, 0))).isoformat())
        rows.append(row)
    count = {f: sum(1 for r in rows if r["flag"] == f) for f in ("Out of stock", "Order now", "Order soon", "No sale")}
    buy = count["Out of stock"] + count["Order now"] + count["Order soon"]
    return ok({"summary": "%d of %d items to buy, from the last %d days of sales" % (buy, len(rows), WINDOW),
               "coverDays": COVER, "kgNote": "quantities in each item's own unit, %d days to arrive" % LEAD,
               "out_of_stock": count["Out of stock"], "order_now": count["Order now"], "order_soon": count["Order soon"],
               "no_sale": count["No sale"], "total_value": round(sum(r.get("order_value", 0.0) for r in rows), 2),
               "stock_value": round(sum(r.get("value", 0.0) for r in rows), 2), "items": rows})


@route("GET", "hop/forecast/customers")
def forecast_customers(c):
    """Each customer's buying rhythm from their sale bills (the average gap between bill days), when the next bill is
    due by it, their usual bill and what they buy most; the next 30 days' likely sales from the regular ones."""
    t, by = dt.date.today(), {}
    for d in V.sales_in(c):
        by.setdefault(str(d.get("party_id") or d.get("party_name")), []).append(d)
    rows = []
    for bills in by.values():
        bills.sort(key=lambda d: d["txn_date"][:10])
        p = V.find(c, "hop/customers", bills[0].get("party_id")) or {}
        days = sorted({dt.date.fromisoformat(d["txn_date"][:10]) for d in bills})
        totals, qty = sorted(num(d.get("total_amount")) for d in bills), {}
        for l in [l for d in bills for l in d.get("lines") or []]:
            qty[l.get("item_name")] = qty.get(l.get("item_name"), 0.0) + num(l.get("qty"))
        row = {"party": bills[0].get("party_name"), "phone": V.phone_of(p), "bills": len(bills),
               "last_date": days[-1].isoformat(), "usual_bill": totals[len(totals) // 2],
               "top_items": [k for k, _ in sorted(qty.items(), key=lambda kv: -kv[1])[:3] if k]}
        if len(days) < 2:
            row["status"] = "once"
        else:
            every = max(round((days[-1] - days[0]).days / (len(days) - 1)), 1)
            nxt, since = days[-1] + dt.timedelta(every), (t - days[-1]).days
            row.update(every_days=every, next_date=nxt.isoformat(), days_late=max((t - nxt).days, 0),
                       status="quiet" if since > 3 * every else "due_now" if nxt <= t else
                       "due_soon" if (nxt - t).days <= 7 else "on_track")
        rows.append(row)
    rows.sort(key=lambda r: r.get("next_date") or "9999")
    count = {s: sum(1 for r in rows if r["status"] == s) for s in ("due_now", "due_soon", "quiet")}
    regular = [r for r in rows if r.get("every_days") and r["status"] != "quiet"]
    return ok(dict(count, count=len(rows), customers=rows,
                   expected_30_days=round(sum(r["usual_bill"] * 30 / r["every_days"] for r in regular), 2),
                   method="Each customer's rhythm is the average gap between the days they were billed.",
                   note="%d of %d customers buy regularly." % (len(regular), len(rows))))


def month_start(d, back=0):
    """The first day of the month `back` months before d's."""
    m = d.year * 12 + d.month - 1 - back
    return dt.date(m // 12, m % 12 + 1, 1)


def sales_estimate(c):
    """This month's and next month's likely sales: the average of the three months before each (next month's counts
    this month as estimated), within a band from how far such estimates missed the past months."""
    t = dt.date.today()
    total = {}
    for d in V.sales_in(c):
        total[d["txn_date"][:7]] = total.get(d["txn_date"][:7], 0.0) + num(d.get("total_amount"))
    sales = lambda m: round(total.get(m.strftime("%Y-%m"), 0.0), 2)
    guess = lambda m: round(sum(sales(month_start(m, k)) for k in (1, 2, 3)) / 3, 2)
    tests = [{"label": m.strftime("%b %Y"), "estimate": guess(m), "actual": sales(m),
              "error_pct": round(abs(guess(m) - sales(m)) * 100 / sales(m), 1)}
             for m in (month_start(t, k) for k in range(6, 0, -1)) if sales(m) and guess(m)]
    errors = sorted(x["error_pct"] for x in tests)
    band = errors[min(int(len(errors) * 0.8), len(errors) - 1)] if len(errors) >= 3 else 50.0
    this, nxt = month_start(t), month_start(month_start(t, -1))
    last_day = (nxt - dt.timedelta(1)).day
    est = max(guess(this), sales(this))
    after = round((est + sales(month_start(t, 1)) + sales(month_start(t, 2))) / 3, 2)
    card = lambda m, e, how: {"label": m.strftime("%b %Y"), "estimate": e, "low": round(e * (1 - band / 100), 2),
                              "high": round(e * (1 + band / 100), 2), "how": how}
    out = {"this_month": dict(card(this, est, "the average of the last 3 months, or the sales so far when more"),
                              so_far=sales(this), days_passed=t.day, days_left=last_day - t.day),
           "next_month": card(month_start(t, -1), after, "the average of this month's estimate and the 2 months before"),
           "band_pct": band, "back_test": tests,
           "history": [{"label": m.strftime("%b %Y"), "sales": sales(m)} for m in (month_start(t, k) for k in range(5, -1, -1))],
           "note": "Estimated from %d months of sale bills." % len(total)}
    if len(tests) >= 3:
        out["accuracy_pct"] = round(100 - sum(errors) / len(errors), 1)
    return out


# Which lines each run of the cash forecast counts: (money in: "due" within the days / "all" / None, money out: the
# same); the likely run weighs what comes in by the share of past bills paid and leaves out what is over 60 days late.
RUNS = {"plan": ("due", "due"), "committed": ("due", "due"), "likely": ("due", "due"), "safe": (None, "due"),
        "conservative": (None, "due"), "optimistic": ("all", "due"), "all": ("all", "all")}


def cash_walk(c, body, hit):
    """Adds to the cash forecast `body` (start balance, days, runs) the cash and bank now, every unpaid bill due in or
    out, and each run's balance day by day: where it ends, its lowest point and the day it goes short."""
    t, days, start = dt.date.today(), body["days"], body["starting_balance"]
    accs = V.bank_accounts(c)[1]["data"]["accounts"]
    cash = sum(a["current_balance"] for a in accs if "cash" in ("%s %s" % (a.get("account_type"), a.get("name"))).lower())
    lines, end = [], t + dt.timedelta(days)
    for d in V.DB.items(c.scope, "hop/party-transactions"):
        if d["txn_type"] in (1, 2) and d.get("status") != "cancelled" and num(d.get("balance_amount")) > 0:
            due = dt.date.fromisoformat((d.get("due_date") or "")[:10] or d["txn_date"][:10]) + dt.timedelta(0 if d.get("due_date") else 30)
            late = max((t - due).days, 0)
            lines.append({"dir": "in" if d["txn_type"] == 1 else "out", "txn_id": d["id"], "amount": num(d["balance_amount"]),
                          "title": "%s · %s" % (d.get("txn_number"), d.get("party_name")), "date": due.isoformat(),
                          "likely_date": max(due, t).isoformat(), "late": late > 0, "late_days": late, "doubtful": late > 60,
                          "basis": "due date" if d.get("due_date") else "bill date + 30 days", "within": due <= end})
    lines.sort(key=lambda l: l["likely_date"])
    for name, (take_in, take_out) in RUNS.items():
        moves = {}
        for l in lines:
            take = take_in if l["dir"] == "in" else take_out
            if take == "all" or (take == "due" and l["within"] and not (name == "likely" and l["doubtful"])):
                w = hit if name == "likely" and l["dir"] == "in" else 1.0
                day = min(dt.date.fromisoformat(l["likely_date"]), end)
                moves[day] = moves.get(day, 0.0) + w * l["amount"] * (1 if l["dir"] == "in" else -1)
        bal, walk = start, []
        for k in range(days + 1):
            day = t + dt.timedelta(k)
            bal += moves.get(day, 0.0)
            walk.append({"date": day.isoformat(), "balance": round(bal, 2)})
        low = min(walk, key=lambda w: w["balance"])
        short = next((w["date"] for w in walk if w["balance"] < 0), "")
        run = body.setdefault(name, dict(body["committed" if name == "plan" else "conservative"]))
        run.update(end=walk[-1]["balance"], projected_end_balance=walk[-1]["balance"], low=low["balance"], low_on=low["date"],
                   short_on=short, days=walk)
    shown = [l for l in lines if l["within"]]
    money_in = round(sum(l["amount"] for l in shown if l["dir"] == "in"), 2)
    money_out = round(sum(l["amount"] for l in shown if l["dir"] == "out"), 2)
    short = body["likely"]["short_on"]
    body.update(start={"cash": round(cash, 2), "bank": round(start - cash, 2), "imported": 0, "total": start},
                money_in=money_in, money_out=money_out, lines=shown, line_count=len(shown),
                late_to_receive=round(sum(l["amount"] for l in lines if l["dir"] == "in" and l["late"]), 2),
                doubtful=round(sum(l["amount"] for l in lines if l["dir"] == "in" and l["doubtful"]), 2),
                level="short" if short else "watch" if body["safe"]["short_on"] else "ok",
                headline="Cash runs short on %s on the likely run" % short if short else
                "Enough cash for the next %d days" % days)
    return body
