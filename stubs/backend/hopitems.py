"""Stand-in for the app's backend: the Item Master's item checks, photos and find by photo, bulk update, and the items / parties import (tests and the start command only)."""
import hashlib
import re

import views as V
from store import Raw, err, num, ok, records_of, route, rows_of

NUMS = ("gst_pct", "selling_price", "purchase_price", "stock_qty", "mrp", "opening_balance")


def photos(c):
    """Each item's photo bytes, by item id."""
    return V.DB.doc(c.scope, "hop/products/photos")


@route("POST", "hop/products")
@route("PUT", "hop/products/*")
def product_save(c, pid=None):
    if (pid is None or "name" in c.body) and not str(c.body.get("name") or "").strip():
        return err(400, "NAME_REQUIRED", "Type the item's name")
    return V.generic(c)


@route("POST", "hop/products/*/photo")
def photo_put(c, pid):
    f = V.first_file(c) or {}
    if not f.get("content"):
        return err(400, "NO_PHOTO", "No photo was sent")
    photos(c)[str(V.need(c, "hop/products", pid)["id"])] = f["content"]
    return ok({"id": int(pid), "has_photo": True})


@route("GET", "hop/products/*/photo")
def photo_get(c, pid):
    data = photos(c).get(str(pid))
    return Raw(data, "image/jpeg", "photo.jpg") if data else err(404, "NOT_FOUND", "No photo")


@route("DELETE", "hop/products/*/photo")
def photo_delete(c, pid):
    return ok({"deleted": photos(c).pop(str(pid), None) is not None})


@route("POST", "hop/products/match-photo")
def match_photo(c):
    """The items whose photo is the same picture (the same bytes) as the one sent."""
    data = (V.first_file(c) or {}).get("content")
    if not data:
        return err(400, "NO_PHOTO", "No photo was sent")
    want = hashlib.sha256(data).hexdigest()
    hits = [dict(p, score=100) for p in V.items(c, "hop/products")
            if hashlib.sha256(photos(c).get(str(p["id"]), b"")).hexdigest() == want]
    return ok({"matches": hits})


@route("POST", "hop/utilities/bulk-update-items")
def bulk_update(c):
    b, ids = c.body, [str(i) for i in c.body.get("ids") or []]
    ps = [p for p in V.items(c, "hop/products")
          if (str(p["id"]) in ids if ids else b.get("category") and p.get("category") == b.get("category"))]
    sets = {k: b.get(k) for k in ("gst_pct", "unit", "hsn") if b.get(k) not in (None, "")}
    if b.get("new_category"):
        sets["category"] = b["new_category"]
    rows = []
    for p in ps:
        new = dict(sets)
        for f in ("selling_price", "purchase_price", "mrp"):
            if b.get(f + "_pct") is not None and p.get(f) is not None:
                new[f] = round(num(p.get(f)) * (1 + num(b[f + "_pct"]) / 100), 2)
        changes = {k: [p.get(k), v] for k, v in new.items() if p.get(k) != v}
        if changes:
            rows.append({"id": p["id"], "name": p.get("name"), "changes": changes})
            if b.get("apply"):
                p.update(new)
    return ok({"updated": len(rows), "rows": rows, "applied": bool(b.get("apply"))})


# ---------------------------------------------------------------- import
COLUMNS = {
    "items": {"item_name": "name", "name": "name", "hsn": "hsn", "gst": "gst_pct", "sale_price": "selling_price",
              "purchase_price": "purchase_price", "opening_stock": "stock_qty", "unit": "unit", "mrp": "mrp",
              "barcode": "barcode"},
    "parties": {"party_name": "company", "name": "company", "phone": "mobile", "gstin": "gst_no", "type": "type",
                "group": "group", "city": "city", "state": "state", "opening_balance": "opening_balance"},
}


def known(c, kind):
    """The records already in the app that an import row of this kind may repeat, by lower-case name."""
    paths = ["hop/products"] if kind == "items" else ["hop/customers", "hop/vendors"]
    return {str(V.name_of(p) or "").strip().lower(): p for path in paths for p in V.items(c, path)}


@route("POST", "hop/import/*/preview")
def import_preview(c, kind):
    cols = COLUMNS.get(kind) or {}
    f = V.first_file(c) or {}
    recs, raw = records_of(f), (rows_of(f) or [[]])[0]
    if not recs:
        return err(400, "BAD_FILE", "No rows found: use Excel or CSV with column names in the first row")
    heads = [h for h in recs[0] if h in cols]
    heads.sort(key=lambda h: cols[h] not in ("name", "company"))
    have, seen, rows = known(c, kind), set(), []
    for r in recs:
        data = {cols[h]: r.get(h, "").strip() for h in heads}
        name = (data.get("name") or data.get("company") or "").lower()
        probs = [] if name else ["No name"]
        st = "error" if probs else "duplicate_in_file" if name in seen else "existing" if name in have else "new"
        seen.add(name)
        rows.append({"status": st, "data": data, "problems": probs})
    counts = {}
    for r in rows:
        counts[r["status"]] = counts.get(r["status"], 0) + 1
    named = {re.sub(r"[^a-z0-9]+", "_", h.strip().lower()).strip("_"): h.strip() for h in raw}
    return ok({"counts": counts, "columns": [{"heading": named.get(h, h), "field": cols[h]} for h in heads], "rows": rows})


@route("POST", "hop/import/*/commit")
def import_commit(c, kind):
    have, added, updated, skipped, errors = known(c, kind), 0, 0, 0, []
    for d in c.body.get("rows") or []:
        d = {k: (num(v) if k in NUMS else v) for k, v in d.items() if v not in (None, "")}
        name = str(d.get("name") or d.get("company") or "").strip()
        if not name:
            errors.append("A row has no name")
            continue
        old = have.get(name.lower())
        if old is not None:
            if kind == "items" and c.body.get("update_existing"):
                old.update(d)
                updated += 1
            else:
                skipped += 1
            continue
        if kind == "items":
            have[name.lower()] = V.DB.add(c.scope, "hop/products", d)
        else:
            path = "hop/vendors" if str(d.pop("type", "")).lower().startswith("s") else "hop/customers"
            have[name.lower()] = V.DB.add(c.scope, path, d, party_kind=path[4:-1])
        added += 1
    return ok({"added": added, "updated": updated, "skipped": skipped, "errors": errors})


# ---------------------------------------------------------------- parties
def bills_of(c, kind, pid):
    return [d for d in V.items(c, "hop/party-transactions")
            if str(d.get("party_id")) == str(pid) and (d.get("party_type") or "customer") == kind]


@route("GET", "hop/customers/*/usage")
@route("GET", "hop/vendors/*/usage")
def party_usage(c, pid):
    kind = c.segs[1][:-1]
    n = len(bills_of(c, kind, V.need(c, "hop/%ss" % kind, pid)["id"]))
    return ok({"in_use": n > 0, "counts": {"party_transactions": n}})


@route("POST", "hop/customers/bulk-delete")
@route("POST", "hop/vendors/bulk-delete")
def parties_bulk_delete(c):
    """Deletes the parties picked that have no bills; those with bills are kept."""
    kind, gone, kept = c.segs[1][:-1], 0, 0
    for p in [V.find(c, "hop/%ss" % kind, i) for i in c.body.get("ids") or []]:
        if p and bills_of(c, kind, p["id"]):
            kept += 1
        elif p:
            V.DB.drop(c.scope, "hop/%ss" % kind, p)
            gone += 1
    if kept:
        return err(409, "PARTY_IN_USE", "%d party(ies) in use were kept" % kept, deleted=gone)
    return ok({"deleted": gone})


@route("POST", "hop/customers/assign")
def customers_assign(c):
    u = next((u for u in V.USERS.values() if str(u.get("id")) == str(c.body.get("user_id"))), None) or {}
    ps = [p for p in (V.find(c, "hop/customers", i) for i in c.body.get("customer_ids") or []) if p]
    for p in ps:
        p.update(assigned_to=u.get("full_name") or u.get("username"), assigned_user_id=u.get("id"))
    return ok({"assigned": len(ps)})


# ---------------------------------------------------------------- loans
@route("GET", "hop/loan-accounts")
def loans(c):
    import hopaccounts as A   # what a loan owes: its opening balance and its entries (hopaccounts.loan_moves)
    ls = [dict(l, outstanding=round(sum(q for _, q, _ in A.loan_moves(l)), 2)) for l in V.items(c, "hop/loan-accounts")]
    return ok({"loans": ls, "count": len(ls)})


@route("POST", "hop/loan-accounts")
def loan_create(c):
    if not str(c.body.get("name") or "").strip():
        return err(400, "NAME_REQUIRED", "Type the loan's name")
    return V.generic(c)
