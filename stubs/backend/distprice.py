"""Stand-in for the app's backend: Distribution prices and photos (an article read from its photo, price lists read and applied, a company's prices, scheme letters)."""
import hashlib
import re

import dist as D
import hopitems
from distupload import article_of
import orderdesk
import store as S
import views as V
from store import err, num, ok, route

ROLES = ("code", "name", "category", "mrp", "dp", "ptr", "gst", "hsn", "barcode")
FIELD = {"mrp": "mrp", "dp": "purchase_price", "ptr": "selling_price"}


def sha(b):
    return hashlib.sha256(b or b"").hexdigest()


# ---------------------------------------------------------------- an article read from its photo
@route("POST", "hop/products/read-photo")
def read_photo(c):
    """The article whose photo this is (the same bytes), else what Tesseract reads on it: a name, an MRP, and the
    articles whose names share a word with it."""
    data, photos = (V.first_file(c) or {}).get("content") or b"", hopitems.photos(c)
    existing = next((p for p in V.items(c, "hop/products") if str(p["id"]) in photos and sha(photos[str(p["id"])]) == sha(data)), None)
    lines = [] if existing else V.ocr(data) or []
    name = next((l for l in lines if not re.search(r"\d{3}", l)), "")
    mrp = next((m.group(1) for m in (re.search(r"MRP\D{0,6}([\d,]+(?:\.\d+)?)", l, re.I) for l in lines) if m), None)
    words = {w for w in re.findall(r"[a-z]{3,}", name.lower())}
    similar = [p for p in V.items(c, "hop/products") if words & set(re.findall(r"[a-z]{3,}", str(p.get("name") or "").lower()))]
    checks = [] if existing or lines else ["Nothing could be read on the photo: type the article's details."]
    return ok({"fields": {"name": name, "mrp": num(mrp, None) if mrp else None, "ean": c.body.get("ean") or ""},
               "gst": {}, "existing": existing, "similar": similar, "checks": checks})


# ---------------------------------------------------------------- a company's price list
def role_of(header):
    h = header.lower()
    for role, keys in (("hsn", ("hsn",)), ("gst", ("gst", "tax")), ("barcode", ("barcode", "ean")), ("mrp", ("mrp",)),
                       ("ptr", ("ptr", "retail", "selling")), ("dp", ("dp", "dealer", "net rate", "cost")),
                       ("category", ("categ",)), ("code", ("code", "article", "sku", "style")),
                       ("name", ("name", "desc", "item", "product"))):
        if any(k in h for k in keys):
            return role
    return None


@route("POST", "hop/dist/price-list/read")
def price_list_read(c):
    """The sheet's columns (header and first values) and its rows; a sheet laid out as one before comes with its roles."""
    f = V.first_file(c)
    rows = f and S.rows_of(f)
    if not rows or len(rows) < 2:
        return err(400, "NO_ROWS", "No rows could be read from %s" % (f and f["filename"] or "the file"))
    head, body = rows[0], rows[1:]
    sig = sha("|".join(h.strip().lower() for h in head).encode())[:16]
    cols = [{"i": n, "header": h.strip(), "samples": [r[n] for r in body[:3] if n < len(r)]} for n, h in enumerate(head)]
    return ok({"sheet": {"sig": sig, "columns": cols}, "rows": [{"cells": r} for r in body],
               "roles": V.DB.doc(c.scope, "hop/dist/price-list/roles").get(sig, {})})


@route("POST", "hop/dist/price-list/ai-columns")
def price_list_ai_columns(c):
    """Each column's role worked out from its header."""
    roles = {str(col.get("i")): role_of(str(col.get("header") or "")) for col in c.body.get("columns") or []}
    return ok({"roles": {k: v for k, v in roles.items() if v}})


@route("POST", "hop/dist/price-list/apply")
def price_list_apply(c):
    """The picked rows' prices set on the articles of the same code (or name); the rest made new articles. A row with
    both an MRP and a PTR keeps the retailer's margin it gives (for Terms & margins)."""
    roles = {int(k): v for k, v in (c.body.get("roles") or {}).items() if v in ROLES}
    if not {"code", "name"} & set(roles.values()):
        return err(400, "NO_KEY_COLUMN", "Set which column holds the article's code or name")
    if c.body.get("sig"):
        V.DB.doc(c.scope, "hop/dist/price-list/roles")[c.body["sig"]] = {str(k): v for k, v in roles.items()}
    created = updated = margins = 0
    for r in c.body.get("rows") or []:
        cells = r.get("cells") or []
        got = {role: str(cells[n]).strip() for n, role in roles.items() if n < len(cells) and str(cells[n]).strip()}
        if not (got.get("code") or got.get("name")):
            continue
        p = article_of(c, got.get("code"), got.get("name"))
        if p is None:
            p = V.DB.add(c.scope, "hop/products", {}, name=got.get("name") or got["code"], stock_qty=0.0)
            created += 1
        else:
            updated += 1
        for role in ("code", "category", "hsn", "barcode"):
            if got.get(role):
                p[role] = got[role]
        if got.get("gst"):
            p["gst_pct"] = num(got["gst"])
        if c.body.get("vendor_id"):
            p["vendor_id"] = c.body["vendor_id"]
        for role, f in FIELD.items():
            if got.get(role):
                D.set_price(c, p, f, num(got[role]), source="price_list", by=c.user["username"])
        if got.get("mrp") and got.get("ptr") and num(got["mrp"]):
            p["sheet_margin_pct"] = round((num(got["mrp"]) - num(got["ptr"])) * 100 / num(got["mrp"]), 2)
            margins += 1
    return ok({"created": created, "updated": updated, "margins": margins})


# ---------------------------------------------------------------- a company's prices and scheme letters
route("POST", "hop/dist/companies/*/apply-prices")(D.terms_apply)


@route("POST", "hop/dist/schemes/read-letter")
def scheme_letter(c):
    """The schemes a company's letter (a PDF or a photo) gives: each line with a discount % is one, its dates its period."""
    data = (V.first_file(c) or {}).get("content") or b""
    lines = orderdesk.pdf_lines(data) if data[:4] == b"%PDF" else V.ocr(data) or []
    found = []
    for l in lines:
        pct = re.search(r"(\d+(?:\.\d+)?)\s*%", l)
        if not pct:
            continue
        days = re.findall(r"\d{4}-\d{2}-\d{2}", l)
        found.append({"name": re.split(r"[-:,]?\s*\d", l, maxsplit=1)[0].strip() or "Scheme", "discount_pct": num(pct.group(1)),
                      "valid_from": days[0] if days else None, "valid_to": days[1] if len(days) > 1 else None})
    return ok({"schemes": found, "note": None if found else "No scheme could be read in the letter."})
