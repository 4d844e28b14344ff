"""Stand-in for the app's backend: the business rules (policy drafts checked, submitted, activated), the targets by region and category, the One Office records and a supplier bill's PDF copy.  For tests and the start command only; see server.py.
"""
import datetime as dt

import views as V
from hopbooks import docs, line_amount
from store import err, now, num, ok, pdf_bytes, route

# ---------------------------------------------------------------- business rules
# rule -> (label, default, lowest, highest, warn above)
RULES = {"credit_days": ("Credit days", 30, 0, 365, 90),
         "max_discount_pct": ("Highest discount %", 10, 0, 100, 50),
         "approval_above": ("Approval needed above ₹", 50000, 0, None, None)}


def policy(c):
    values = {k: r[1] for k, r in RULES.items()}
    return V.DB.doc(c.scope, "hop/work/policies", {"id": V.DB.new_id(), "revision": 1, "status": "active", "values": values,
                                                    "active": {"values": dict(values), "revision": 1, "activated_at": now()}})


def check(values):
    """(errors, warnings) of the values against the rules."""
    errors, warnings = [], []
    for k, (label, _, lo, hi, warn) in RULES.items():
        raw = values.get(k)
        try:
            v = float(str(raw).replace(",", ""))
        except ValueError:
            errors.append("%s must be a number" % label)
            continue
        if v < lo or (hi is not None and v > hi):
            errors.append("%s must be from %s%s" % (label, lo, " to %s" % hi if hi is not None else " up"))
        elif warn is not None and v > warn:
            warnings.append("%s is above %s" % (label, warn))
    return errors, warnings


@route("GET", "hop/work/policies/current")
def policy_current(c):
    return ok(dict(policy(c), labels={k: r[0] for k, r in RULES.items()}))


@route("POST", "hop/work/policies/validate")
def policy_validate(c):
    """Checks the values; they are kept as the draft's (a new revision)."""
    p, values = policy(c), {k: v for k, v in (c.body.get("values") or {}).items() if k in RULES}
    p.update(values=dict(p["values"], **values), revision=p["revision"] + 1, status="draft")
    errors, warnings = check(p["values"])
    return ok({"errors": errors, "warnings": warnings})


@route("POST", "hop/work/policies/*/submit")
def policy_submit(c, pid):
    p = policy(c)
    if str(p["id"]) != pid:
        return err(404, "NOT_FOUND", "No such policy")
    errors = check(p["values"])[0]
    if errors:
        return err(400, "POLICY_INVALID", "Fix first: " + "; ".join(errors))
    p.update(status="submitted", submitted_by=c.user["username"])
    return ok(p)


@route("POST", "hop/work/policies/*/activate")
def policy_activate(c, pid):
    p = policy(c)
    if str(p["id"]) != pid:
        return err(404, "NOT_FOUND", "No such policy")
    if p["status"] != "submitted":
        return err(400, "NOT_SUBMITTED", "Submit the draft before activating it")
    if c.body.get("expected_revision") is not None and int(c.body["expected_revision"]) != p["revision"]:
        return err(409, "REVISION_CHANGED", "The draft changed since you opened it")
    p.update(status="active", active={"values": dict(p["values"]), "revision": p["revision"], "activated_at": now()})
    return ok(p)


# ---------------------------------------------------------------- targets by region and category
GT = "hop/work/targets/groups"
DIMS = {"region": "Region (customer's city)", "category": "Category (item's category)"}


def choices(c):
    cities = sorted({(p.get("city") or "").strip() for p in V.items(c, "hop/customers")} - {""})
    cats = sorted({(p.get("category") or "").strip() for p in V.items(c, "hop/products")} - {""})
    return {"region": [{"key": k, "label": k} for k in cities], "category": [{"key": k, "label": k} for k in cats]}


def achieved(c, t):
    """What the lines of the period's sale bills (billed) or sale orders (orders) came to before tax in the target's region or category."""
    month = t["period"]
    total = 0.0
    for d in docs(c, [1 if t["basis"] == "billed" else 65], month + "-01", month + "-31", asked=False):
        if t["dimension"] == "region":
            p = V.find(c, "hop/customers", d.get("party_id")) or {}
            total += sum(line_amount(l) for l in d.get("lines") or []) if (p.get("city") or "").strip() == t["key"] else 0.0
        else:
            total += sum(line_amount(l) for l in d.get("lines") or []
                         if ((V.find(c, "hop/products", l.get("product_id")) or {}).get("category") or "").strip() == t["key"])
    return round(total, 2)


@route("GET", GT)
def targets(c):
    period = dt.date.today().strftime("%Y-%m")
    rows = []
    for t in V.items(c, GT):
        if t["period"] != period:
            continue
        got = achieved(c, t)
        rows.append(dict(t, dimension_label=DIMS[t["dimension"]], dim_label=t["key"], achieved=got,
                         pct=round(got * 100 / t["amount"], 1), shortfall=round(max(t["amount"] - got, 0.0), 2),
                         actions=[{"key": "unpublish", "label": "Unpublish", "enabled": t["status"] == "published"}]))
    return ok({"period": period, "enabled": list(DIMS), "labels": DIMS, "can_manage": True, "rows": rows})


@route("GET", GT + "/choices")
def target_choices(c):
    return ok(choices(c))


@route("POST", GT)
def target_publish(c):
    b = c.body
    if b.get("dimension") not in DIMS or not b.get("key"):
        return err(400, "KEY_REQUIRED", "Pick a region or category")
    if num(b.get("amount")) <= 0:
        return err(400, "AMOUNT_REQUIRED", "Give a target above zero")
    return ok(V.DB.add(c.scope, GT, {}, period=b.get("period") or dt.date.today().strftime("%Y-%m"), dimension=b["dimension"],
                       key=b["key"], basis=b.get("basis") or "billed", amount=num(b["amount"]), status="published",
                       published_by=c.user["username"]))


@route("POST", GT + "/*/unpublish")
def target_unpublish(c, tid):
    t = V.need(c, GT, tid)
    if not (c.body.get("reason") or "").strip():
        return err(400, "REASON_REQUIRED", "Give a reason")
    t.update(status="unpublished", reason=c.body["reason"].strip())
    return ok(t)


# ---------------------------------------------------------------- One Office records
# kind -> its required fields
RECORDS = {"orders": ["party_name", "item"], "operations": ["title"], "supplier_bills": ["purchase_bill", "bill_no"],
           "samples": ["party_name", "item"], "movements": ["what"], "demands": ["item"],
           "service_tickets": ["party_name", "problem"], "occasions": ["party_name", "occasion"],
           "lost": ["party_name", "reason"], "handovers": ["what", "to_person"]}


def record_list(kind):
    return lambda c: ok({"rows": sorted(V.items(c, "hop/front/" + kind), key=lambda r: -r["id"])})


def record_add(kind):
    def add(c):
        b = {k: v for k, v in c.body.items() if v not in (None, "")}
        missing = [k for k in RECORDS[kind] if k not in b]
        if missing:
            return err(400, "REQUIRED", "Fill in: " + ", ".join(missing))
        if kind == "supplier_bills":
            return supplier_bill(c, b)
        return ok(V.DB.add(c.scope, "hop/front/" + kind, b, status="open", created_by=c.user["username"]))
    return add


def supplier_bill(c, b):
    """The supplier's bill against a purchase bill: a PDF copy of it is kept on that bill."""
    pb = V.find(c, "hop/party-transactions", b["purchase_bill"])
    if not pb or pb.get("txn_type") != 2:
        return err(400, "NO_PURCHASE_BILL", "No such purchase bill")
    copy = {"id": str(V.DB.new_id()), "file_name": "Supplier bill %s.pdf" % b["bill_no"]}
    V.DB.blobs[copy["id"]] = (copy["file_name"], pdf_bytes(["Supplier bill %s" % b["bill_no"], "Supplier: %s" % pb.get("party_name"),
                                                            "Against %s of %s" % (pb.get("txn_number"), (pb.get("txn_date") or "")[:10]),
                                                            "Amount: %s" % (b.get("amount") or pb["total_amount"])]))
    pb.setdefault("copies", []).append(copy)
    return ok(V.DB.add(c.scope, "hop/front/supplier_bills", b, status="open", supplier=pb.get("party_name"), txn_id=pb["id"],
                       amount=b.get("amount") or pb["total_amount"], copies=[copy], created_by=c.user["username"]))


for _kind in RECORDS:
    route("GET", "hop/front/" + _kind)(record_list(_kind))
    route("POST", "hop/front/" + _kind)(record_add(_kind))
