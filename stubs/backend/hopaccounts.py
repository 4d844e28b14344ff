"""Stand-in for the app's backend: the Business account and party books (GET hop/books/{key}): balance sheet, trial
balance, cash flow and loan statement, the sale and purchase aging of unpaid bills, party-wise profit, a party's items
and sales and purchases by party group, computed from the documents, parties, items, cash and bank accounts, loans
and fixed assets the stand-in stores, within the asked dates (or as-of day) and the party and item filters.  For
tests and the start command only; see server.py and hopbooks.py.
"""
import copy
import datetime as dt

import hopstock
import views as V
from hopbooks import (BOOKS, CASH, PARTY_DR_CR, as_of, balances, base, day, docs, line_amount, parties, party_asked, period, price,
                      profit_loss, total)
from store import err, num, ok, route, today

LOAN_IN = {"disbursement", "top_up"}   # loan entries that borrow more; every other entry pays the loan down
ASSETS = {"Cash & bank", "Current assets", "Fixed assets"}   # balance-sheet groups on the assets side
# the book a balance-sheet or trial-balance line opens (by its account, else its group), where one explains it
BOOK_OF = {"Cash & bank": "cash_flow", "Sundry debtors": "outstanding", "Sundry creditors": "outstanding", "Loans": "loan_statement",
           "Duties & taxes (GST)": "gst_report", "Stock": "stock_summary", "Net profit": "profit_loss", "Sales": "sale_report",
           "Purchases": "purchase_report", "Indirect incomes": "other_income", "Indirect expenses": "expense_report"}
AGES = ((0, "Not due"), (30, "1-30 days"), (60, "31-60 days"), (90, "61-90 days"), (10 ** 6, "Over 90 days"))


def at(c, **q):
    """c asking the query q instead (no party or item filter)."""
    o = copy.copy(c)
    o.query = q
    return o


def r2(v):
    return round(v + 0.0, 2)


def loan_moves(l):
    """(day, change of what is owed, loan entry or None) of loan l, the balance it was opened with first."""
    out = [((e.get("entry_date") or e.get("created_at") or "")[:10],
            num(e.get("amount")) * (1 if e.get("entry_type") in LOAN_IN else -1), e) for e in l.get("entries") or []]
    return [((l.get("start_date") or l.get("created_at") or "")[:10], num(l.get("opening_balance")), None)] + sorted(out, key=lambda m: m[0])


def money_moves(c, hi):
    """(day, account, amount, what) of each move of money up to day hi: documents paid (CASH), bank entries (one
    leg each; with no counter account the other leg is cash in hand) and loan entries; account is a bank account's
    name or "Cash in hand"."""
    names = {str(a["id"]): a.get("name") or "Account %s" % a["id"] for a in V.items(c, "hop/bank-accounts")}

    def acct(i):
        return names.get(str(i), "Cash in hand")
    out = [(day(d), acct(d.get("payment_account_id")), CASH[d["txn_type"]](d), d) for d in docs(c, CASH, "0000", hi, asked=False)]
    for e in V.items(c, "hop/bank-entries"):
        when, s = (e.get("entry_date") or e.get("created_at") or "")[:10], hopstock.signed(e)
        out += [(when, acct(e.get("account_id")), s, "transfer"), (when, acct(e.get("counterparty_account_id")), -s, "transfer")]
    out += [(when, acct(e.get("bank_account_id")), q, l) for l in V.items(c, "hop/loan-accounts")
            for when, q, e in loan_moves(l) if e is not None]
    return [m for m in out if m[0] <= hi]


def cash_at(c, hi):
    """{account: balance} of cash in hand and each bank account at the end of day hi."""
    out = {"Cash in hand": 0.0}
    out.update({a.get("name") or "Account %s" % a["id"]: num(a.get("opening_balance")) for a in V.items(c, "hop/bank-accounts")})
    for _, a, q, _ in money_moves(c, hi):
        out[a] = out.get(a, 0.0) + q
    return {a: r2(v) for a, v in out.items()}


def line(a, g, **figs):
    """A balance-sheet or trial-balance line: its account (the card's title), figures and the book it opens."""
    book = BOOK_OF.get(a) or BOOK_OF.get(g)
    return dict({"category": a}, **figs, **({"account": book} if book in BOOKS else {}))


def position(c):
    """(as-of day, profit and loss from the start to it, [(account, group, debit balance)] of the balance-sheet
    accounts): the whole firm's, whatever party or item is asked."""
    when, whole = as_of(c), at(c)
    pl = profit_loss(at(c, to=when))[1]["data"]
    known = {(k, str(p["id"])) for k, p in parties(whole)}
    bals = [(k, b) for k, p, b in balances(whole, when)]
    for d in docs(whole, PARTY_DR_CR, "0000", when):   # bills of parties not kept (a cash sale, a named seller)
        if (d.get("party_type"), str(d.get("party_id"))) not in known:
            dr, cr = PARTY_DR_CR[d["txn_type"]](d)
            bals.append((d.get("party_type"), (dr - cr) * (1 if d.get("party_type") == "customer" else -1)))
    owed = sum(max(b if k == "customer" else -b, 0.0) for k, b in bals)
    owing = sum(max(b if k == "vendor" else -b, 0.0) for k, b in bals)
    tax = sum(num(d.get("tax_amount")) * (1 if d["txn_type"] in (1, 29, 16) else -1)
              for d in docs(whole, [1, 29, 16, 21, 2, 7], "0000", when))
    fixed, loans = V.items(c, "hop/fixed-assets"), V.items(c, "hop/loan-accounts")
    owed_on = [(l.get("name") or "Loan", sum(q for w, q, _ in loan_moves(l) if w <= when),
                sum(q for w, q, e in loan_moves(l) if e is None and w <= when)) for l in loans]
    # what the firm was started with: the opening balances of parties, accounts, stock, assets and loans
    capital = (sum(num(p.get("opening_balance")) * (1 if k == "customer" else -1) for k, p in parties(whole)) + pl["opening_stock"]
               + sum(num(a.get("opening_balance")) for a in V.items(c, "hop/bank-accounts"))
               + sum(num(a.get("purchase_cost")) for a in fixed) - sum(o for _, _, o in owed_on))
    heads = [(a, "Cash & bank", v) for a, v in cash_at(c, when).items()]
    heads += [("Sundry debtors", "Current assets", owed)]
    heads += [(a.get("name") or "Asset", "Fixed assets", num(a.get("purchase_cost")) - num(a.get("accumulated_dep"))) for a in fixed]
    heads += [("Capital", "Capital", -capital), ("Sundry creditors", "Current liabilities", -owing)]
    heads += [(n, "Loans", -b) for n, b, _ in owed_on] + [("Duties & taxes (GST)", "Current assets" if tax < 0 else "Duties & taxes", -tax)]
    return when, pl, [(a, g, r2(v)) for a, g, v in heads]


def balance_sheet(c):
    """What the firm owns against what it owes and its capital with the profit to date, at the end of the as-of
    day (a party or item chosen for other books does not narrow it)."""
    when, pl, heads = position(c)
    dep = r2(sum(num(a.get("accumulated_dep")) for a in V.items(c, "hop/fixed-assets")))
    assets = [h for h in heads if h[1] in ASSETS] + [("Closing stock", "Stock", pl["closing_stock"])]
    owes = [(a, g, -v) for a, g, v in heads if g not in ASSETS]
    owes[1:1] = [("Net profit", "Capital", pl["net_profit"]), ("Depreciation", "Fixed assets", -dep)]   # after the capital
    ta, tl = r2(sum(v for _, _, v in assets)), r2(sum(v for _, _, v in owes))
    return ok({"as_of": when, "total_assets": ta, "total_liabilities_equity": tl, "balanced": abs(ta - tl) < 0.01,
               "assets": [line(a, g, amount=v) for a, g, v in assets if v],
               "liabilities": [line(a, g, amount=v) for a, g, v in owes if v]})


def trial_balance(c):
    """Every account's balance at the end of the as-of day, debit or credit: the balance-sheet accounts with the
    opening stock, sales, purchases, returns, other income and expenses from the start (the whole firm)."""
    when, pl, heads = position(c)
    dep = r2(sum(num(a.get("accumulated_dep")) for a in V.items(c, "hop/fixed-assets")))
    heads += [("Opening stock", "Stock", pl["opening_stock"]), ("Sales", "Sales", -pl["sales"]),
              ("Sale returns", "Sales", pl["sale_returns"]), ("Purchases", "Purchases", pl["purchases"]),
              ("Purchase returns", "Purchases", -pl["purchase_returns"]), ("Other income", "Indirect incomes", -pl["total_other_income"]),
              ("Depreciation", "Fixed assets", dep)] + [(e["head"], "Indirect expenses", e["amount"]) for e in pl["expenses"]]
    rows = [line(a, g, group=g, debit=max(v, 0.0), credit=max(-v, 0.0)) for a, g, v in heads if v]
    dr, cr = total(rows, lambda r: r["debit"]), total(rows, lambda r: r["credit"])
    return ok({"as_of": when, "total_debit": dr, "total_credit": cr, "balanced": abs(dr - cr) < 0.01, "count": len(rows), "rows": rows})


def cash_flow(c):
    """Money in and out of cash and the bank accounts in the period, whole firm (moves between them left out)."""
    lo, hi = period(c)
    ms = [m for m in money_moves(c, hi) if m[3] != "transfer"]
    opening = r2(sum(num(a.get("opening_balance")) for a in V.items(c, "hop/bank-accounts")) + sum(m[2] for m in ms if m[0] < lo))
    rows = [dict({"txn_id": w["id"], "number": w.get("txn_number"), "party": w.get("party_name"), "type": w.get("txn_label")}
                 if "txn_type" in w else {"party": w.get("name"), "type": "Loan"},
                 date=when, account=a, money_in=r2(max(q, 0.0)), money_out=r2(max(-q, 0.0))) for when, a, q, w in ms if when >= lo and q]
    cin, cout = total(rows, lambda r: r["money_in"]), total(rows, lambda r: r["money_out"])
    return ok({"from_date": lo, "to_date": hi, "opening_cash": opening, "cash_in": cin, "cash_out": cout,
               "closing_cash": r2(opening + cin - cout), "rows": sorted(rows, key=lambda r: r["date"]),
               "accounts": [{"account": a, "balance": v} for a, v in cash_at(c, hi).items()]})


def loan_statement(c):
    """Each loan over the period: owed at the start, borrowed (credit), repaid (debit), owed at the end."""
    lo, hi = period(c)
    loans, rows = [], []
    for l in V.items(c, "hop/loan-accounts"):
        ms, name = loan_moves(l), l.get("name") or "Loan"
        bal = opening = r2(sum(q for w, q, _ in ms if w < lo))
        for when, q, e in ms:
            if lo <= when <= hi:
                bal = r2(bal + q)
                rows.append({"date": when, "account": name, "type": (e or {}).get("entry_type") or "Opening balance",
                             "debit": r2(max(-q, 0.0)), "credit": r2(max(q, 0.0)), "balance": bal, "notes": (e or {}).get("notes")})
        loans.append({"account": name, "lender": l.get("lender"), "opening_balance": opening, "closing_balance": bal})
    dr, cr = total(rows, lambda r: r["debit"]), total(rows, lambda r: r["credit"])
    return ok({"from_date": lo, "to_date": hi, "opening_balance": total(loans, lambda r: r["opening_balance"]),
               "total_debit": dr, "total_credit": cr, "closing_balance": total(loans, lambda r: r["closing_balance"]),
               "loans": loans, "rows": sorted(rows, key=lambda r: r["date"])})


def aging(c, t, total_key):
    """The bills of type t (of the asked party) unpaid at the end of the as-of day, by how long they are overdue
    (due 30 days after the bill unless it names a due date)."""
    when = as_of(c)
    then = dt.date.fromisoformat(today() if when == "9999" else when)
    later = {}   # bill id -> what payments made after the day settled on it
    for p in docs(c, [3, 4], asked=False):
        for a in p.get("allocations") or [] if day(p) > when else []:
            k = str(a.get("party_txn_id") or a.get("txn_id"))
            later[k] = later.get(k, 0.0) + num(a.get("amount"))
    rows, ages, by_party = [], {n: {"name": n, "bills": 0, "due": 0.0} for _, n in AGES}, {}
    for d in docs(c, [t], "0000", when):
        due = r2(num(d.get("balance_amount")) + later.get(str(d["id"]), 0.0))
        if due <= 0:
            continue
        due_on = hopstock.day(d.get("due_date") or "") or hopstock.day(day(d)) + dt.timedelta(30)
        late = (then - due_on).days
        age = next(n for top, n in AGES if late <= top)
        rows.append({"txn_id": d["id"], "date": day(d), "number": d.get("txn_number"), "party": d.get("party_name"),
                     "party_type": d.get("party_type"), "party_id": d.get("party_id"), "due_date": due_on.isoformat(),
                     "days": max(late, 0), "age": age, "amount": d["total_amount"], "due": due})
        ages[age].update(bills=ages[age]["bills"] + 1, due=r2(ages[age]["due"] + due))
        p = by_party.setdefault((d.get("party_type"), d.get("party_id"), d.get("party_name")), {
            "party": d.get("party_name"), "party_type": d.get("party_type"), "party_id": d.get("party_id"), "bills": 0, "due": 0.0})
        p.update(bills=p["bills"] + 1, due=r2(p["due"] + due))
    return ok({"as_of": when, "count": len(rows), total_key: total(rows, lambda r: r["due"]),
               "by_age": [a for a in ages.values() if a["bills"]], "by_party": list(by_party.values()), "rows": rows})


def asked_lines(c, d):
    """(line, item or None) of document d's lines, of the asked item only."""
    item = c.query.get("product_id")
    return [(l, V.find(c, "hop/products", l.get("product_id"))) for l in d.get("lines") or []
            if not item or str(l.get("product_id")) == item]


def party_pl(c):
    """Each customer's sales of the period less returns (before tax), against what the goods sold cost (the item's
    purchase price); lines with no known cost count in lines_without_cost."""
    lo, hi = period(c)
    rows, blind = {}, 0
    for d in docs(c, [1, 21], lo, hi):
        sign, ls = (1 if d["txn_type"] == 1 else -1), asked_lines(c, d)
        blind += sum(1 for l, p in ls if not p or not price(p)) + (not ls)
        r = rows.setdefault((d.get("party_type"), d.get("party_id"), d.get("party_name")), {
            "party": d.get("party_name"), "party_type": d.get("party_type"), "party_id": d.get("party_id"), "sales": 0.0, "cost": 0.0})
        r["sales"] = r2(r["sales"] + sign * (sum(line_amount(l) for l, _ in ls) if c.query.get("product_id") else base(d)))
        r["cost"] = r2(r["cost"] + sign * sum(num(l.get("qty")) * price(p) for l, p in ls if p))
    for r in rows.values():
        r.update(profit=r2(r["sales"] - r["cost"]), margin_pct=r2((r["sales"] - r["cost"]) * 100 / r["sales"]) if r["sales"] else 0.0)
    rs = list(rows.values())
    return ok({"from_date": lo, "to_date": hi, "total_sales": total(rs, lambda r: r["sales"]), "total_cost": total(rs, lambda r: r["cost"]),
               "total_profit": total(rs, lambda r: r["profit"]), "lines_without_cost": blind, "rows": rs})


def party_item(c):
    """What the chosen party bought from us and sold to us in the period, item by item (returns taken off)."""
    asked = party_asked(c)
    p = asked and V.find(c, "hop/%ss" % asked[0], asked[1])
    if not p:
        return err(400, "PARTY_REQUIRED", "Choose a party")
    lo, hi = period(c)
    rows = {}
    for d in docs(c, [1, 21, 2, 16], lo, hi):
        side, sign = ("sale" if d["txn_type"] in (1, 21) else "purchase"), (1 if d["txn_type"] in (1, 2) else -1)
        for l, it in asked_lines(c, d):
            r = rows.setdefault(str(l.get("product_id") or l.get("item_name")), {
                "item": (it or {}).get("name") or l.get("item_name") or l.get("description"), "product_id": l.get("product_id"),
                "sale_qty": 0.0, "sale_amount": 0.0, "purchase_qty": 0.0, "purchase_amount": 0.0})
            r[side + "_qty"] += sign * num(l.get("qty"))
            r[side + "_amount"] = r2(r[side + "_amount"] + sign * line_amount(l))
    rs = list(rows.values())
    return ok({"from_date": lo, "to_date": hi, "party": V.name_of(p), "count": len(rs),
               "total_sales": total(rs, lambda r: r["sale_amount"]), "total_purchases": total(rs, lambda r: r["purchase_amount"]), "rows": rs})


def by_group(c, t, total_key):
    """The period's documents of type t (of the asked party and item) by the party's group (its type)."""
    lo, hi = period(c)
    rows = {}
    for d in docs(c, [t], lo, hi):
        p = V.find(c, "hop/%ss" % d.get("party_type"), d.get("party_id")) or {}
        g = (p.get("customer_type") or "").strip() or "No group"
        r = rows.setdefault(g, {"group": g, "bills": 0, "amount": 0.0})
        r.update(bills=r["bills"] + 1, amount=r2(r["amount"] + d["total_amount"]))
    rs = sorted(rows.values(), key=lambda r: -r["amount"])
    return ok({"from_date": lo, "to_date": hi, "count": sum(r["bills"] for r in rs), total_key: total(rs, lambda r: r["amount"]), "rows": rs})


MINE = {"balance_sheet": ("Balance Sheet", balance_sheet), "trial_balance": ("Trial Balance", trial_balance),
        "cash_flow": ("Cash Flow", cash_flow), "loan_statement": ("Loan Statement", loan_statement),
        "sale_aging": ("Sale Aging", lambda c: aging(c, 1, "total_receivable")),
        "purchase_aging": ("Purchase Aging", lambda c: aging(c, 2, "total_payable")),
        "party_pl": ("Party-wise Profit & Loss", party_pl), "party_item": ("Party Report by Item", party_item),
        "group_sale": ("Sale by Party Group", lambda c: by_group(c, 1, "total_sales")),
        "group_purchase": ("Purchase by Party Group", lambda c: by_group(c, 2, "total_purchases"))}
BOOKS.update(MINE)
for _key, (_title, _fn) in MINE.items():
    route("GET", "hop/books/" + _key)(_fn)
