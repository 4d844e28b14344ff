"""Stand-in for the app's backend: a Business bill's sheet and form extras (share, SMS, GST references, copies, linked payments, a party's open bills, part billing, warnings, loyalty, salespeople, AI and voice drafts)."""
import base64
import mimetypes
import re
import sys
import urllib.parse

import store as S
import views as V
from store import Raw, err, num, ok, route

DOCS = "hop/party-transactions"


def party_of(c, d):
    return V.find(c, "hop/vendors" if d.get("party_type") == "vendor" else "hop/customers", d.get("party_id")) or {}


@route("GET", "hop/party-transactions/*/share")
def share(c, did):
    """The bill's (or its dues reminder's) message, the party's phone and a WhatsApp link carrying the message."""
    d = V.need(c, DOCS, did)
    phone = V.phone_of(party_of(c, d))
    if c.query.get("kind") == "reminder":
        text = "Dear %s, Rs %.2f is due on %s dated %s." % (d.get("party_name"), num(d.get("balance_amount")),
                                                            d.get("txn_number"), d.get("txn_date"))
    else:
        text = "%s %s dated %s for %s: Rs %.2f." % (d.get("txn_label"), d.get("txn_number"), d.get("txn_date"),
                                                    d.get("party_name"), num(d.get("total_amount")))
    digits = "".join(ch for ch in phone if ch.isdigit())
    return ok({"phone": phone, "text": text, "whatsapp_url": "https://wa.me/%s?text=%s" % (digits, urllib.parse.quote(text))})


@route("GET", "hop/party-transactions/*/receipt")
def receipt(c, did):
    d = V.need(c, DOCS, did)
    lines = [{"text": d.get("txn_label") or "Bill", "center": True, "bold": True}, {"text": "%s  %s" % (d.get("txn_number"), d.get("txn_date"))},
             {"text": d.get("party_name") or ""}]
    lines += [{"text": "%s %g x %g" % (l.get("item_name"), num(l.get("qty")), num(l.get("rate")))} for l in d.get("lines") or []]
    return ok({"copies": 1, "lines": lines + [{"text": "Total %.2f" % num(d.get("total_amount")), "bold": True}]})


@route("POST", "hop/sms/send")
def sms_send(c):
    """The SMS is not sent anywhere here: it is written to stderr and kept in the SMS log."""
    if not (c.body.get("phone") or "").strip():
        return err(400, "PHONE_REQUIRED", "No mobile number on this party")
    s = V.DB.add(c.scope, "hop/sms-log", c.body, sent_by=c.user["username"])
    print("SMS to %s: %s" % (s.get("phone"), s.get("text")), file=sys.stderr, flush=True)
    return ok({"sent": True, "id": s["id"]})


@route("POST", "hop/party-transactions/*/gst-refs")
def gst_refs(c, did):
    d = V.need(c, DOCS, did)
    d.update({k: c.body.get(k) for k in ("irn", "ack_no", "eway_bill_no") if k in c.body})
    return ok({k: d.get(k) for k in ("id", "irn", "ack_no", "eway_bill_no")})


@route("GET", "hop/party-transactions/*/copies")
@route("POST", "hop/party-transactions/*/copies")
def copies(c, did):
    """The bill's copies (photos or PDFs of the paper bill); a POST adds one, as a file or as base64 `data`."""
    d = V.need(c, DOCS, did)
    if c.method == "POST":
        f = V.first_file(c)
        data = f["content"] if f else base64.b64decode(c.body.get("data") or "")
        cid = str(V.DB.new_id())
        d.setdefault("copies", []).append({"id": cid, "name": (f and f["filename"]) or c.body.get("name") or "copy", "size": len(data)})
        V.DB.blobs[cid] = (d["copies"][-1]["name"], data)
        return ok(d["copies"][-1])
    return ok(d.get("copies") or [])


@route("GET", "hop/party-transactions/*/copies/*")
@route("DELETE", "hop/party-transactions/*/copies/*")
def copy_one(c, did, cid):
    d = V.need(c, DOCS, did)
    cp = next((x for x in d.get("copies") or [] if x["id"] == cid), None)
    if not cp:
        return err(404, "NOT_FOUND", "No such copy")
    if c.method == "GET":
        name, data = V.DB.blobs.get(cid, ("", b""))
        return Raw(data, mimetypes.guess_type(name)[0] or "application/octet-stream", name)
    d["copies"].remove(cp)
    V.DB.blobs.pop(cid, None)
    return ok({"deleted": True, "id": cid})


def unused(p):
    return round(num(p.get("total_amount")) - sum(num(a.get("amount")) for a in p.get("allocations") or []), 2)


def party_payments(c, bill):
    """The party's payments (in for a sale bill, out for a purchase bill) with money not yet set against a bill."""
    key = lambda d: (d.get("party_type"), d.get("party_id") or d.get("party_name"))
    t = 3 if bill["txn_type"] == 1 else 4
    return [p for p in V.items(c, DOCS) if p["txn_type"] == t and p.get("status") != "cancelled" and key(p) == key(bill) and unused(p) > 0]


@route("GET", "hop/party-transactions/*/unused-payments")
def unused_payments(c, did):
    b = V.need(c, DOCS, did)
    return ok({"bill_due": num(b.get("balance_amount")), "payments": [
        {"id": p["id"], "txn_number": p.get("txn_number"), "txn_date": p.get("txn_date"), "amount": p.get("total_amount"),
         "unused": unused(p)} for p in party_payments(c, b)]})


@route("POST", "hop/party-transactions/*/link-payments")
def link_payments(c, did):
    """Sets each payment's amount (no more than it has unused and the bill still owes) against the bill."""
    b = V.need(c, DOCS, did)
    mine = {str(p["id"]): p for p in party_payments(c, b)}
    linked = 0.0
    for l in c.body.get("links") or []:
        p = mine.get(str(l.get("payment_txn_id")))
        if not p:
            return err(400, "BAD_PAYMENT", "That payment is not this party's, or is used up")
        amt = round(min(num(l.get("amount")), unused(p), num(b.get("balance_amount"))), 2)
        if amt <= 0:
            continue
        p.setdefault("allocations", []).append({"party_txn_id": b["id"], "amount": amt})
        b["balance_amount"] = round(num(b.get("balance_amount")) - amt, 2)
        linked += amt
    return ok({"linked": linked, "balance_amount": b["balance_amount"]})


@route("GET", "hop/open-bills")
def open_bills(c):
    """The party's bills a payment settles (sale bills for a payment-in, purchase bills for a payment-out) that still
    owe something, oldest first, each with what it owes."""
    t = 1 if str(c.query.get("payment_type")) == "3" else 2
    pid, kind = str(c.query.get("party_id") or ""), c.query.get("party_type")
    bills = sorted((d for d in V.items(c, DOCS) if d["txn_type"] == t and d.get("status") != "cancelled"
                    and num(d.get("balance_amount")) > 0.009 and (not pid or str(d.get("party_id")) == pid)
                    and (not kind or d.get("party_type") == kind)), key=lambda d: (d.get("txn_date") or "", d["id"]))
    return ok({"bills": [{"id": d["id"], "txn_number": d.get("txn_number"), "txn_date": d.get("txn_date"),
                          "txn_label": d.get("txn_label"), "party_name": d.get("party_name"), "total_amount": d.get("total_amount"),
                          "balance_amount": d.get("balance_amount"), "due": d.get("balance_amount")} for d in bills]})


@route("GET", "hop/party-transactions/*/links")
def links(c, did):
    """The documents made from this one, and its part billing: each line's quantity billed so far and left to bill."""
    d = V.need(c, DOCS, did)
    kids = [k for k in V.items(c, DOCS) if k.get("status") != "cancelled" and (str(k.get("linked_from_txn_id")) == str(d["id"])
            or d["id"] in (k.get("linked_from_txn_ids") or []))]
    billed = {}
    for k in kids:
        for l in k.get("lines") or []:
            n = (l.get("item_name") or "").lower()
            billed[n] = billed.get(n, 0.0) + num(l.get("qty"))
    rows = []
    for l in d.get("lines") or []:
        n = (l.get("item_name") or "").lower()
        took = min(billed.get(n, 0.0), num(l.get("qty")))
        billed[n] = billed.get(n, 0.0) - took
        rows.append({"item_name": l.get("item_name") or "", "qty": num(l.get("qty")), "billed": took, "left": num(l.get("qty")) - took})
    status = "closed" if rows and all(r["left"] <= 0 for r in rows) else "part" if any(r["billed"] for r in rows) else "open"
    return ok({"children": [{"id": k["id"], "txn_number": k.get("txn_number"), "txn_type": k["txn_type"]} for k in kids],
               "part_billing": {"status": status, "lines": rows}})


@route("POST", "hop/entry-warnings")
def entry_warnings(c):
    """What to look at before a bill is saved: its number already used on another of its type."""
    b, out = c.body, []
    n = (b.get("txn_number") or "").strip()
    if n and any(d.get("txn_number") == n and d["txn_type"] == int(b.get("txn_type") or 0) and str(d["id"]) != str(b.get("exclude_txn_id"))
                 for d in V.items(c, DOCS)):
        out.append({"code": "DUP_NUMBER", "message": "Number %s is already used on another bill." % n})
    return ok({"warnings": out})


def sale_bills(c, cid):
    return [d for d in V.items(c, DOCS) if d["txn_type"] == 1 and d.get("status") != "cancelled" and str(d.get("customer_id")) == str(cid)]


@route("GET", "hop/loyalty")
def loyalty(c):
    """A customer's loyalty points: one for each Rs 100 of their sale bills, less those redeemed (the bill being edited left out)."""
    bills = [d for d in sale_bills(c, c.query.get("customer_id")) if str(d["id"]) != str(c.query.get("bill_id"))]
    earned = sum(int(num(d.get("total_amount")) // 100) for d in bills)
    return ok({"on": True, "points": earned - sum(num(d.get("redeem_points")) for d in bills), "rupees_per_point": 1})


@route("GET", "hop/commission/people")
def commission_people(c):
    """The salespeople named on sale bills so far, and the customer's usual one (on their last bill)."""
    people, usual = {}, None
    for d in sorted(V.items(c, DOCS), key=lambda d: d["id"]):
        for s in d.get("salespeople") or []:
            people[s.get("name")] = {"name": s.get("name"), "commission_pct": s.get("commission_pct"), "kind": s.get("kind")}
            if c.query.get("customer_id") and str(d.get("customer_id")) == str(c.query.get("customer_id")):
                usual = people[s.get("name")]
    return ok({"people": list(people.values()), "customer_usual": usual})


@route("POST", "hop/commission/preview")
def commission_preview(c):
    amt = num(c.body.get("amount"))
    rows = [{"name": s.get("name"), "pct": num(s.get("pct")), "amount": round(amt * num(s.get("pct")) / 100, 2)} for s in c.body.get("salespeople") or []]
    return ok({"rows": rows, "total": round(sum(r["amount"] for r in rows), 2)})


def product_named(c, name):
    return next((p for p in V.items(c, "hop/products") if (p.get("name") or "").lower() == name.lower()), None)


BILL_HEADS = {"bill no": "bill_no", "so no": "bill_no", "invoice no": "bill_no", "date": "bill_date", "bill date": "bill_date",
              "so date": "bill_date", "invoice date": "bill_date", "total": "total", "amount": "total", "grand total": "total"}


def pdf_rows(data):
    """A PDF's text lines as rows: "<label>: <value>" as two cells, "<item> <qty> <rate>" as three."""
    from orderdesk import pdf_lines
    rows = []
    for line in pdf_lines(data):
        item = re.match(r"^(.+?)\s+(\d+(?:\.\d+)?)\s+(\d+(?:\.\d+)?)$", line)
        field = re.match(r"^([A-Za-z][A-Za-z .]*?)\s*[:#]\s*(.+)$", line)
        rows.append(list(item.groups()) if item else [field.group(1), field.group(2)] if field else [line])
    return rows


@route("POST", "hop/ai/read-bill")
def read_bill(c):
    """No model reads the bill here: a page that is a text or CSV file is read row by row ("Supplier, name", "GSTIN, no",
    then "item, qty, rate, GST %"); any other page gives nothing to fill and says so."""
    rows = [r for f in c.files.values() for r in (pdf_rows(f["content"]) if f["content"][:5] == b"%PDF-" else S.rows_of(f))]
    out, checks = {"lines": [], "handwritten": False}, []
    for r in rows:
        r = [x.strip() for x in r] + ["", "", ""]
        head = r[0].lower().rstrip(":")
        if head in BILL_HEADS and r[1]:
            key = BILL_HEADS[head]
            out[key] = num(r[1]) if key == "total" else r[1]
            if key == "total":  # the expense and payment forms read it as the amount
                out["amount"] = out[key]
        elif head in ("supplier", "customer", "party", "from", "to") and r[1]:
            out["party_name"] = r[1]
            out.setdefault("vendor", {})["company"] = r[1]
        elif head == "gstin" and r[1]:
            out.setdefault("vendor", {})["gst_no"] = r[1]
        elif r[0] and num(r[1], None) is not None:
            p = product_named(c, r[0])
            out["lines"].append({"item_name": r[0], "qty": num(r[1]), "rate": num(r[2]) if r[2] else num((p or {}).get("selling_price")),
                                 "tax_pct": num(r[3]) if r[3] else num((p or {}).get("gst_pct")), "product_id": p and p["id"]})
    if not out["lines"]:
        checks.append("No item lines could be read from this page")
    p = out.get("party_name") and next((x for k in ("hop/vendors", "hop/customers") for x in V.items(c, k)
                                        if (x.get("company") or "").lower() == out["party_name"].lower()), None)
    out.update(party_id=p and p["id"], checks=checks)
    return ok(out)


S.ROUTES.insert(0, S.ROUTES.pop())  # read-bill goes before views' catch-all "hop/ai/*"


@route("POST", "hop/party-transactions/voice-draft")
def voice_draft(c):
    """A bill drafted from what was said: "party, 10 item 719 ke rate se, 5 other item"; an item said that matches no saved
    item exactly is marked unsure with the near ones as options (a pick remembered by voice-learn is taken at once)."""
    said = [s.strip() for s in (c.body.get("text") or "").replace(" and ", ",").split(",") if s.strip()]
    learnt = V.DB.doc(c.scope, "hop/voice-learn")
    kind = "hop/vendors" if c.body.get("kind") == "purchase" else "hop/customers"
    out, lines, opts = {}, [], []
    if said and not re.match(r"^\d", said[0]):
        name = said.pop(0)
        hits = [p for p in V.items(c, kind) if name.lower() in (p.get("company") or "").lower()]
        exact = [p for p in hits if (p.get("company") or "").lower() == name.lower()]
        if len(exact) == 1 or len(hits) == 1:
            out.update(party_id=(exact or hits)[0]["id"], party_name=(exact or hits)[0].get("company"))
        else:
            out["party_name"] = name
            opts = [{"id": p["id"], "name": p.get("company")} for p in hits]
    for s in said:
        m = re.match(r"^(\d+(?:\.\d+)?)\s+(.+?)(?:\s+(?:at|@)\s+(\d+(?:\.\d+)?)|\s+(\d+(?:\.\d+)?)\s+ke rate se)?$", s)
        if not m:
            continue
        item = m.group(2).strip()
        p = product_named(c, item) or V.find(c, "hop/products", learnt.get(item.lower()))
        near = [] if p else [x for x in V.items(c, "hop/products") if any(w in (x.get("name") or "").lower() for w in item.lower().split())]
        rate = m.group(3) or m.group(4)
        lines.append({"item_name": p["name"] if p else item, "said": item, "qty": num(m.group(1)),
                      "rate": num(rate) if rate else num((p or {}).get("selling_price")), "tax_pct": num((p or {}).get("gst_pct")),
                      "product_id": p and p["id"], "unsure": not p and bool(near),
                      "options": [{"id": x["id"], "name": x["name"], "selling_price": x.get("selling_price")} for x in near]})
    total = sum(l["qty"] * l["rate"] for l in lines)
    out.update(lines=lines, party_options=opts, say="%s: %d item(s), Rs %.0f" % (out.get("party_name") or "Cash", len(lines), total))
    return ok(out)


@route("POST", "hop/party-transactions/voice-learn")
def voice_learn(c):
    """Remembers which saved item a word said stands for, for the next bill spoken."""
    V.DB.doc(c.scope, "hop/voice-learn")[(c.body.get("said") or "").lower()] = c.body.get("id")
    return ok({"learnt": True})
