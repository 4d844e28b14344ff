"""Stand-in for the app's backend: the Business payment reminders as the reminder cards read them (tests and the start command only)."""
import datetime as dt
import urllib.parse

import views as V
from store import ROUTES, ok, route, today

# ---------------------------------------------------------------- payment reminders: each unpaid bill as its card
@route("GET", "hop/reminders")
def reminders(c):
    status, body = V.bills(c)
    sent = V.items(c, "hop/reminders/sent")
    for key in ("overdue", "today", "soon"):
        for r in body["data"][key]:
            p = V.find(c, "hop/customers", r.get("party_id")) or next(
                (p for p in V.items(c, "hop/customers") if V.name_of(p) == r.get("party_name")), {})
            phone = "".join(ch for ch in str(V.phone_of(p)) if ch.isdigit())
            text = "Dear %s, bill %s of Rs %.2f is due on %s." % (r.get("party_name"), r["txn_number"], r["balance"], r["due_date"])
            last = [s["created_at"] for s in sent if str(s.get("bill_id")) == str(r["id"])]
            r.update(party=r.get("party_name"), number=r["txn_number"], phone=phone, email=p.get("email") or "", text=text,
                     days=(dt.date.fromisoformat(r["due_date"]) - dt.date.today()).days, last_reminded=max(last or [""]),
                     whatsapp_url="https://wa.me/%s?text=%s" % (phone, urllib.parse.quote(text)))
    return status, body
ROUTES.insert(0, ROUTES.pop())  # before views' plain list of the same path
