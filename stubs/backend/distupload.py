"""Stand-in for the app's backend: the Distribution upload's column roles, its PDF files read one by one, and the articles added from its lines (tests and the start command only; see dist.py's bulk import)."""
import datetime as dt
import hashlib
import re

import views as V
from orderdesk import field, pdf_lines
from store import err, num, ok, route

DOC = ("ref", "date", "amount", "company", "reason", "season", "category")
LINE = ("code", "item_name", "qty", "rate", "tax_pct", "hsn")
LINE_COLS = {"code": ("code", "item_code", "article_code", "sku"), "item_name": ("item_name", "item", "article", "description"),
             "qty": ("qty", "quantity"), "rate": ("rate", "price"), "tax_pct": ("tax_pct", "gst_pct", "gst"), "hsn": ("hsn", "hsn_code")}
# Words of a header, in the order they are tried: the first role whose word the header holds is its role.
WORDS = (("hsn", ("hsn",)), ("tax_pct", ("gst", "tax", "vat")), ("code", ("code", "sku")),
         ("item_name", ("item", "article", "product", "description", "goods")), ("qty", ("qty", "quantity", "pcs", "units")),
         ("rate", ("rate", "price", "cost", "dp")), ("date", ("date", "day", "dated")),
         ("amount", ("amount", "value", "total", "net", "sum")), ("company", ("company", "vendor", "supplier", "principal", "brand")),
         ("reason", ("reason", "remark", "remarks")), ("season", ("season",)), ("category", ("category", "group")),
         ("ref", ("no", "number", "num", "ref", "invoice", "bill", "so", "ci", "note")))

def norm(h):
    return re.sub(r"[^a-z0-9]+", "_", (h or "").strip().lower()).strip("_")

def sheet_of(job):
    head = job.get("head") or []
    cols = [{"i": i, "header": h, "samples": [r[i] for r in job["recs"] if i < len(r) and r[i].strip()][:3]}
            for i, h in enumerate(head)]
    return {"sig": hashlib.sha1("|".join(map(norm, head)).encode()).hexdigest()[:12], "columns": cols}

def named_roles(kind, head, cols):
    """The roles of the columns whose header is one of the names the upload knows as they stand."""
    names = dict({k: cols["ref"][kind] if k == "ref" else cols[k] for k in DOC}, **LINE_COLS)
    out = {}
    for role, ns in names.items():
        i = next((i for n in ns for i, h in enumerate(head) if norm(h) == n and str(i) not in out), None)
        if i is not None:
            out[str(i)] = role
    return out

def iso_day(text):
    """A sheet's date (dd/mm/yyyy, dd-mm-yyyy or yyyy-mm-dd) as yyyy-mm-dd: "" where there is none, None where it can't be read."""
    for form in ("%d/%m/%Y", "%d-%m-%Y", "%Y-%m-%d"):
        try:
            return dt.datetime.strptime(text.strip(), form).date().isoformat()
        except ValueError:
            pass
    return None if text.strip() else ""

def read(job, kind_label):
    """The job's rows from its sheet (by the column roles) and from its PDF files already read."""
    rows = []
    for n, rec in enumerate(job["recs"] + job.get("read", []), 1):
        if isinstance(rec, dict):
            got = rec
        else:
            got = {role: rec[int(i)].strip() for i, role in (job.get("roles") or {}).items() if int(i) < len(rec)}
        row = dict({k: got.get(k, "") for k in DOC}, key="r%d" % n, type=kind_label, date=iso_day(got.get("date", "")))
        if got.get("code") or got.get("item_name"):
            row["line"] = {k: got.get(k, "") for k in LINE}
        rows.append(row)
    job["rows"] = rows

def article_of(c, code, name):
    return next((p for p in V.items(c, "hop/products") if code and str(p.get("code") or "").lower() == code.lower()
                 or not code and name and (p.get("name") or "").strip().lower() == name.strip().lower()), None)

def more(c, job):
    """What the preview adds for the upload: the sheet and its roles, the files still to read, each line's article."""
    missing = {}
    for r in job["rows"]:
        ln = r.get("line")
        if not ln:
            continue
        a = article_of(c, ln["code"], ln["item_name"])
        ln.update(product_id=a and a["id"], article=a and a.get("name"))
        if not a:
            missing.setdefault((ln["code"] or ln["item_name"]).lower(), {
                "code": ln["code"], "name": ln["item_name"], "purchase_price": num(ln["rate"], None),
                "gst_pct": num(ln["tax_pct"], None), "hsn": ln["hsn"]})
    return {"files_waiting": len(job.get("waiting") or []), "sheet": sheet_of(job) if job.get("head") else None,
            "roles": job.get("roles") or {}, "missing_articles": list(missing.values())}

def same_sheet(c, jid):
    job = V.need(c, "hop/dist/bulk", jid)
    return job, job.get("head") and c.body.get("sig") == sheet_of(job)["sig"]

@route("POST", "hop/dist/bulk/*/ai-columns")
def ai_columns(c, jid):
    """Each column's role guessed from the words of its header, or from its values where the header says nothing."""
    job, same = same_sheet(c, jid)
    if not same:
        return err(409, "SHEET_CHANGED", "This sheet is not the one uploaded; upload it again")
    roles, taken = {}, set()
    for col in sheet_of(job)["columns"]:
        words = set(norm(col["header"]).split("_"))
        role = next((r for r, ws in WORDS if r not in taken and words & set(ws)), None)
        vals = col["samples"]
        if not role and vals and all(re.match(r"^\d{1,4}[-/.]\d{1,2}[-/.]\d{1,4}$", v.strip()) for v in vals):
            role = "date"
        elif not role and vals and all(re.match(r"^[\d,]+(\.\d+)?$", v.strip()) for v in vals):
            role = "amount"
        if role and role not in taken:
            roles[str(col["i"])] = role
            taken.add(role)
    return ok({"roles": roles})

@route("POST", "hop/dist/bulk/*/roles")
def save_roles(c, jid):
    """Keeps the column roles and reads the sheet's rows again by them."""
    import dist
    job, same = same_sheet(c, jid)
    if not same:
        return err(409, "SHEET_CHANGED", "This sheet is not the one uploaded; upload it again")
    job["roles"] = {str(k): v for k, v in (c.body.get("roles") or {}).items() if v}
    read(job, dist.KIND[job["kind"]])
    return ok(dist.bulk_view(c, job))

@route("POST", "hop/dist/bulk/*/read-ai")
def read_files(c, jid):
    """Reads up to n of the files waiting: a PDF's text lines "<label>: <value>" (number, date, amount, company...)."""
    import dist
    job = V.need(c, "hop/dist/bulk", jid)
    n = max(int(num(c.body.get("n"), 1)), 1)
    take, job["waiting"] = job["waiting"][:n], job["waiting"][n:]
    for f in take:
        lines = pdf_lines(f["content"])
        job.setdefault("read", []).append({
            "ref": field(lines, r"(?:SO|CI|Invoice|Credit\s*Note|Note|Bill)\s*No") or "", "date": field(lines, "Date") or "",
            "amount": field(lines, "Amount", "Total") or "", "company": field(lines, "Company", "Vendor", "Supplier") or "",
            "reason": field(lines, "Reason") or "", "season": field(lines, "Season") or "",
            "category": field(lines, "Category") or ""})
    read(job, dist.KIND[job["kind"]])
    return ok(dist.bulk_view(c, job))

@route("POST", "hop/dist/bulk/*/missing-articles")
def missing_articles(c, jid):
    """Adds the sent articles to the Article Master (those already there are kept); an article with no name is refused."""
    import dist
    job, errors, added = V.need(c, "hop/dist/bulk", jid), [], 0
    for a in c.body.get("articles") or []:
        code, name = str(a.get("code") or "").strip(), str(a.get("name") or "").strip()
        if not name:
            errors.append("%s has no name: give it one in the sheet" % (code or "A line"))
        elif not article_of(c, code, name):
            V.DB.add(c.scope, "hop/products", {}, code=code, name=name, purchase_price=num(a.get("purchase_price"), None),
                     gst_pct=num(a.get("gst_pct"), None), hsn=str(a.get("hsn") or ""), stock_qty=0.0)
            added += 1
    return ok(dict(dist.bulk_view(c, job), errors=errors, added=added))
