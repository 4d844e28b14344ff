"""Stand-in for the app's backend: the WhatsApp expenses review.  For tests and the start command only; see server.py.

The drafts are the imported chat lines that wait in the chat ledger (views.wa_import reads them, views.wa_ledger_save
books them).  Until a draft is answered it asks: "duplicate" when a payment of its amount on its day is already in the books or
an earlier draft, else "split" when it has no project yet; and, when it is no duplicate and has no category, "what"
(the firm's categories as one-tap options).  An answer (or an edit of
the draft: amount, payee, date, UTR) sets the draft's category, note, project or parts, or leaves the line out (the ledger save books one expense per part) and may be remembered for its payee.
"""
import views as V
from store import num, ok, route

LEDGER = "hop/wa/ledger"

def names(c, path, key):
    return [i.get(key) for i in V.items(c, path) if i.get(key)]

def draft(r, books, rows, memory, categories=()):
    """The draft of ledger row [r] with its open question."""
    m = memory.get(r.get("payee"))
    if m is not None and not r.get("answered"):  # what was remembered for this payee says what it is for
        r.update(category=r.get("category") or m.get("category") or "",
                 parts=r.get("parts") or ([{"project": m["project"], "amount": r["amount"]}] if m.get("project") else []))
    d = {"id": r["id"], "amount": r["amount"], "payee": r.get("payee"), "pay_date": r.get("date"), "utr": r.get("utr", ""),
         "note": r.get("note"), "category": r.get("category", ""), "parts": r.get("parts") or [], "chat": r.get("chat")}
    this = {"amount": r["amount"], "party": r.get("payee"), "date": r.get("date"), "app": "WhatsApp · %s" % r.get("chat"),
            "utr": r.get("utr", ""), "note": r.get("note")}
    same = [dict(source="books", amount=b["total_amount"], party=b.get("party_name"), date=b.get("txn_date"),
                 note=b.get("notes") or "", number=b.get("txn_number")) for b in books
            if b.get("txn_date") == r.get("date") and num(b.get("total_amount")) == num(r["amount"])]
    same += [dict(source="whatsapp", amount=o["amount"], party=o.get("payee"), date=o.get("date"), note=o.get("note"))
             for o in rows if o["id"] < r["id"] and o.get("date") == r.get("date") and num(o["amount"]) == num(r["amount"])]
    q = None if r.get("answered") else \
        {"kind": "duplicate", "compare": same, "choices": [{"value": "other", "label": "Not a duplicate — say what it was"}]} if same else \
        {"kind": "split", "count": 2, "choices": [{"value": "split", "label": "Split over projects"},
                                                  {"value": "other", "label": "One expense"}]} if not d["parts"] and m is None else None
    if q:
        q.update(draft_id=r["id"], this=this)
    d["questions"] = [q] if q else []
    if not r.get("answered") and not same and not d["category"]:
        d["questions"].append({"kind": "what", "draft_id": r["id"], "options": list(categories),
                               "text": "What was the ₹{:,.0f} to {} for?".format(num(r["amount"]), r.get("payee") or "the payee")})
    return d

def review(c):
    rows = sorted((r for r in V.items(c, LEDGER) if r.get("status") == "ready"), key=lambda r: r["id"])
    books = [b for b in V.items(c, "hop/party-transactions") if b.get("txn_type") == 7 and b.get("status") != "cancelled"]
    memory = V.DB.doc(c.scope, "hop/wa/memory")
    categories = sorted({k for k in names(c, "hop/expense-categories", "name") + [r.get("category") for r in V.items(c, LEDGER)] if k})
    drafts = [draft(r, books, rows, memory, categories) for r in rows]
    accounts = [{"id": a["id"], "name": a.get("name") or a.get("account_name")} for a in V.items(c, "hop/bank-accounts")]
    used = [p.get("project") for r in V.items(c, LEDGER) for p in r.get("parts") or []]
    projects = names(c, "hop/front/enquiries", "project_name") + names(c, "hop/dispatches", "project_name") + used
    return {"count": len(drafts), "drafts": drafts, "questions": [q for d in drafts for q in d["questions"]], "matched": [],
            "accounts": accounts, "paid_from": accounts[0]["id"] if accounts else 0, "waiting": 0,
            "projects": sorted({p for p in projects if p}), "categories": categories}

@route("GET", "hop/wa/review")
def wa_review(c):
    return ok(review(c))

@route("POST", "hop/wa/drafts/*")
def wa_answer(c, did):
    """Applies an answer to one draft ("delete" drops the drafts: all, or the given ids); gives the refreshed review."""
    b = c.body
    if did == "delete":
        ids = [str(i) for i in b.get("ids") or []]
        for r in V.items(c, LEDGER):
            if r.get("status") == "ready" and (b.get("all") or str(r["id"]) in ids):
                V.DB.drop(c.scope, LEDGER, r)
        return ok(review(c))
    r = V.need(c, LEDGER, did)
    for k, f in (("category", "category"), ("note", "note"), ("narration", "note"), ("payee", "payee"), ("date", "date"),
                 ("pay_date", "date"), ("utr", "utr")):
        if str(b.get(k) or "").strip():
            r[f] = str(b[k]).strip()
    if num(b.get("amount")):
        r["amount"] = round(num(b["amount"]), 2)
    if b.get("parts"):
        r["parts"] = [{"project": str(p.get("project") or "").strip(), "amount": round(num(p.get("amount")), 2)} for p in b["parts"]]
    elif str(b.get("project") or "").strip():
        r["parts"] = [{"project": b["project"].strip(), "amount": r["amount"]}]
    if b.get("leave_out"):
        r["status"] = "left_out"
    r["answered"] = True
    if b.get("remember") and r.get("payee"):
        V.DB.doc(c.scope, "hop/wa/memory")[r["payee"]] = {
            "category": r.get("category"), "project": r["parts"][0]["project"] if len(r.get("parts") or []) == 1 else ""}
    return ok(review(c))
