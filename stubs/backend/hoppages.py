"""Stand-in for the app's backend: Business order-flow pages (complaints, vendor compare, fabric library and preview)."""
import secrets

import store as S
import views as V
from store import Raw, err, num, ok, route

# the fabrics a customer can always try on, before the firm adds its own
DEMO_FABRICS = [{"id": 1, "name": "Plain linen"}, {"id": 2, "name": "Cotton twill"}]


def items(c, path):
    return V.DB.items(c.scope, path)


# ---------------------------------------------------------------- complaints
@route("POST", "hop/complaints")
def complaint_create(c):
    if not str(c.body.get("issue") or "").strip():
        return err(400, "ISSUE_REQUIRED", "Write the issue")
    cust = V.find(c, "hop/customers", c.body.get("customer_id"))
    return ok(V.DB.add(c.scope, "hop/complaints", c.body, customer_company=V.name_of(cust)))


# ---------------------------------------------------------------- samples
def sample_created(c, item):
    """A sample names its customer (one of the business's parties) as the list reads it."""
    item["customer_company"] = V.name_of(V.find(c, "hop/customers", item.get("customer_id")))


V.ON_CREATE["hop/samples"] = sample_created


# ---------------------------------------------------------------- vendor compare
@route("GET", "hop/rate-compare")
def rate_compare(c):
    """Each item's rate per supplier from the purchase bills (a later bill's rate stands), the lowest the best."""
    quotes, suppliers = {}, {}
    bills = sorted((d for d in items(c, "hop/party-transactions") if d.get("txn_type") == 2 and d.get("status") != "cancelled"),
                   key=lambda d: (d.get("txn_date") or "", d["id"]))
    for d in bills:
        who = d.get("party_name") or "Supplier"
        suppliers.setdefault(who, {"sheet_id": d.get("party_id") or d["id"], "supplier_name": who})
        for l in d.get("lines") or []:
            label = (l.get("item_name") or "").strip()
            if not label or not num(l.get("rate")):
                continue
            key = str(l.get("product_id") or label.lower())
            p = quotes.setdefault(key, {"product_key": key, "label": label, "size": l.get("size"), "rates": {}})
            p["rates"][who] = num(l.get("rate"))
    products = []
    for p in quotes.values():
        best = min(p["rates"], key=lambda s: p["rates"][s])
        products.append({"product_key": p["product_key"], "label": p["label"], "size": p["size"],
                         "best_rate": p["rates"][best], "best_supplier": best, "rates": p["rates"]})
    return ok({"suppliers": list(suppliers.values()), "products": sorted(products, key=lambda p: p["label"].lower()),
               "summary": {"product_count": len(products), "supplier_count": len(suppliers),
                           "quote_count": sum(len(p["rates"]) for p in products)}})


# ---------------------------------------------------------------- fabric library
def link_of(c):
    return V.DB.doc(c.scope, "hop/fabrics/link", {"code": "", "active": False})


def shade_row(s):
    return {k: s.get(k) for k in ("id", "name", "code", "version", "created_at", "parent_id", "files")}


@route("GET", "hop/fabrics")
def fabrics(c):
    """The shades, and the levels above them: collections, each with its articles."""
    arts = items(c, "hop/fabrics/articles")
    cols = [dict(col, articles=[a for a in arts if str(a.get("parent_id")) == str(col["id"])]) for col in items(c, "hop/fabrics/collections")]
    return ok({"shades": [shade_row(s) for s in items(c, "hop/fabrics/shades")], "collections": cols, "link": link_of(c)})


@route("POST", "hop/fabrics/shades")
def shade_add(c):
    return ok(shade_row(V.DB.add(c.scope, "hop/fabrics/shades", c.body, version=0, files=[])))


@route("POST", "hop/fabrics/collections")
@route("POST", "hop/fabrics/articles")
def fabric_level_add(c):
    """A collection, or an article under its collection (parent_id)."""
    kind = c.path.rsplit("/", 1)[-1]
    if not str(c.body.get("name") or "").strip():
        return err(400, "NAME_REQUIRED", "Type the name")
    if kind == "articles" and not V.find(c, "hop/fabrics/collections", c.body.get("parent_id")):
        return err(400, "PARENT_REQUIRED", "Pick the collection")
    return ok(V.DB.add(c.scope, "hop/fabrics/" + kind, c.body, name=c.body["name"].strip()))


@route("PUT", "hop/fabrics/link")
def fabric_link(c):
    link = link_of(c)
    if "active" in c.body:
        link["active"] = bool(c.body["active"])
    elif c.body.get("new_code") or not link["code"]:  # a first link starts on; a new code keeps the old one's state
        link.update(code=secrets.token_hex(4), active=link["active"] or not link["code"])
    return ok(link)


def shade(c, sid):
    return V.find(c, "hop/fabrics/shades", sid) or S.missing()


@route("POST", "hop/fabrics/shades/*/files")
def shade_file(c, sid):
    s, f = shade(c, sid), V.first_file(c)
    if not f or not f["content"]:
        return err(400, "NO_FILE", "Pick a file")
    kind = c.body.get("kind") or "texture"
    mime = "image/png" if f["content"][:4] == b"\x89PNG" else "image/jpeg"
    if kind == "texture":  # the texture is what the thumbnail and the preview show
        s["version"] = int(s.get("version") or 0) + 1
        V.DB.blobs[("fabric", c.scope, str(s["id"]))] = (f["filename"], f["content"], mime)
    else:
        V.DB.blobs[("fabric", c.scope, str(s["id"]), kind)] = (f["filename"], f["content"], mime)
    s["files"] = list(dict.fromkeys((s.get("files") or []) + [kind]))
    return ok({"id": s["id"], "kind": kind, "filename": f["filename"], "size": f["size"], "version": s.get("version") or 0})


@route("GET", "hop/fabrics/shades/*/files/thumb")
def shade_thumb(c, sid):
    got = V.DB.blobs.get(("fabric", c.scope, str(shade(c, sid)["id"])))
    if not got:
        return err(404, "NOT_FOUND", "No texture yet")
    return Raw(got[1], got[2], got[0])


# ---------------------------------------------------------------- fabric preview
@route("GET", "hop/fabric-preview/fabrics")
def fabric_bank(c):
    mine = [{"id": s["id"], "name": s.get("name")} for s in items(c, "hop/fabrics/shades") if int(s.get("version") or 0) > 0]
    return ok({"catalogue": mine, "demo_fabrics": DEMO_FABRICS, "engine": "2d",
               "hint": "Shades with a texture in the Fabric library show here." if not mine else None})
