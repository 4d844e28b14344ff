"""Stand-in for the app's backend: Ask Nexora's bill answers, a card computed from the stored bills (tests and the start command only; see server.py)."""
import re

import views as V
from store import num

plain_answer = V.answer


def bill_card(d):
    """The card of bill d: its first lines, the rest counted, and its totals."""
    lines = [{"item": l.get("item_name"), "qty": num(l.get("qty")), "unit": l.get("unit") or "", "rate": num(l.get("rate")),
              "amount": round(num(l.get("qty")) * num(l.get("rate")), 2)} for l in d.get("lines") or []]
    total, due = num(d.get("total_amount")), num(d.get("balance_amount"))
    return {"id": d["id"], "number": d.get("txn_number"), "party": d.get("party_name"), "kind": d.get("txn_label"),
            "date": d.get("txn_date"), "status": "Paid" if total and not due else "Due",
            "lines": lines[:5], "more_lines": max(len(lines) - 5, 0), "total": total, "paid": round(total - due, 2), "due": due}


def answer(c, q):
    """A question asking for a bill gets the bill it names (by number, else by party), else the latest one."""
    if not re.search(r"\b(bill|invoice)\b", q, re.I):
        return plain_answer(c, q)
    bills = [d for d in V.items(c, "hop/party-transactions") if d.get("lines") and d.get("status") != "cancelled"]
    words = q.lower()
    pick = next((d for d in bills if (d.get("txn_number") or "").lower() in words.split()), None) \
        or next((d for d in reversed(bills) if d.get("party_name") and d["party_name"].lower() in words), None) \
        or (bills[-1] if bills and re.search(r"\b(last|latest)\b", words) else None)
    if not pick:
        return {"intent": "bill", "query": q, "answer": "I found no bill for that."}
    card = bill_card(pick)
    return {"intent": "bill", "query": q, "bill": card,
            "answer": "%s %s for %s: \u20b9%s, \u20b9%s due." % (card["kind"], card["number"], card["party"],
                                                                 format(round(card["total"]), ","), format(round(card["due"]), ","))}


V.answer = answer
