"""Stand-in for the app's backend: the generic store (tests and the start command only).

Everything the app creates is kept here in memory, per workspace, keyed by its path under
/api/v1: POST on a collection creates an item with an id and timestamps, GET lists what was
stored (in the list shape the app's models read), GET/PUT/PATCH/DELETE work on `coll/{id}`, and
an action such as `coll/{id}/done` changes the item's state.
"""
import csv
import datetime as dt
import io
import re
import zipfile
import xml.etree.ElementTree as ET

# How GET on a collection answers: "A" data is the array, "K:key" data is {key: [...]}, "T:key" the
# array sits beside "success" at the top, "P" a page of results, "S" a list of names; any other path
# gets {"items", "rows", "count"}.  SPECS maps path -> (shape, key wrapping one item, collection the
# path stands for).
SHAPES = {
    "A": "dsr-market/visits dsr-market/approach-distributors call-lists masters/distributors masters/retailers "
         "executive/visits hop/customers hop/vendors hop/products hop/samples hop/dispatches hop/complaints "
         "hop/orders hop/party-transactions hop/bank-entries hop/commission/invoices hop/work/people",
    "S": "dsr-market/competitor-brands dsr-market/main-categories dsr-market/visit-issues call-lists/brands "
         "dsr-market/placement-categories dsr-market/low-stock-reasons call-lists/deals",
    "K:rows": "hop/front/enquiries hop/front/claims hop/front/wa-inbox hop/work/tasks hop/work/task-requests "
              "hop/work/approvals hop/dist/so hop/dist/goods-received",
    "K:entries": "order-fulfillment/auto-match-log distributor-secondary-sales/entries "
                 "order-fulfillment/payment-collection/entries",
    "K:items": "mail-sync/log mail-sync/pending so-mail/imports",
    "K:questions": "call-lists/daily-retailers/questions ask-nexora/troubleshoot",
    "K:years": "target-achievement/years hop/financial-years",
    "K:categories": "hop/item-categories hop/expense-categories",
    "K:todos": "personal-todos", "K:grievances": "distributor-grievances", "K:deposits": "distributor-payments/deposits",
    "K:files": "storage/files", "K:accounts": "hop/bank-accounts", "K:cheques": "hop/cheques", "K:units": "hop/units",
    "K:loans": "hop/loan-accounts", "K:assets": "hop/fixed-assets", "K:godowns": "hop/godowns",
    "K:uses": "hop/passcode-uses", "K:targets": "hop/targets", "K:notes": "hop/notes", "K:tickets": "hop/feedback",
    "K:staff": "hop/salary/staff", "K:employees": "hop/employees",
    "K:tokens": "hop/push-token", "K:codes": "subscription/codes", "K:subscriptions": "billing/subscriptions",
    "K:requests": "subscription/team-requests invites/login-requests",
}
SPECS = {p: (shape, None, None) for shape, ps in SHAPES.items() for p in ps.split()}
SPECS.update({
    "article-master": ("T:articles", "article", None), "article-master/list": ("T:articles", None, "article-master"),
    "article-master/manual": ("T:articles", "article", "article-master"),
    "filled-orders": ("T:filled_orders", "filled_order", None),
    "filled-orders/list": ("T:filled_orders", None, "filled-orders"),
    "order-fulfillment/order-match/list": ("K:runs", None, "order-fulfillment/order-match"),
    "personal-todos/due-reminders": ("K:todos", None, "personal-todos"),
    "dsr-market/drafts": ("A", None, "dsr-market/visits"), "call-lists/upload": ("A", None, "call-lists"),
    "parties/distributors": ("P", None, "masters/distributors"), "parties/retailers": ("P", None, "masters/retailers"),
    "storage/files/upload": ("K:files", None, "storage/files"), "hop/stock": ("A", None, "hop/products"),
    "hop/items": ("K:items", None, "hop/products"),
})
# names a new workspace starts with in the "S" (list of names) masters
DEFAULT_NAMES = {
    "dsr-market/competitor-brands": ["Bombay Dyeing", "Spaces", "Portico"],
    "dsr-market/main-categories": ["Bed Linen", "Bath Linen", "Top of Bed"],
    "dsr-market/visit-issues": ["Stock shortage", "Payment pending", "Display needed"],
    "dsr-market/placement-categories": ["Window", "Shelf", "Counter"],
    "dsr-market/low-stock-reasons": ["Fast moving", "Supply delay"],
}
# verb -> status it gives the item
VERBS = {"done": "done", "hold": "hold", "reopen": "open", "snooze": "snoozed", "resolve": "closed",
         "confirm": "confirmed", "reject": "rejected", "undo": "pending", "close": "closed",
         "cancel": "cancelled", "approve": "approved", "decline": "declined", "deny": "denied",
         "revoke": "revoked", "restore": "active", "activate": "active", "submit": "submitted",
         "pay": "paid", "receive": "received", "signout": "signed_out", "remove": "removed",
         "mark-paid": "paid", "archive": "archived", "read": "read", "commit": "committed"}
# nouns that, posted on an item, add an entry to a list on it rather than change it
SUBS = {"notes", "follow-up", "lines", "files", "entries", "docs", "reply", "message", "copies",
        "advances", "dues", "schemes", "shades"}
DATE_KEYS = ("visit_date", "txn_date", "entry_date", "plan_date", "due_date", "date", "payment_date",
             "problem_date", "created_at")
PAGING = {"page", "page_size", "limit", "offset", "sort", "order", "seen", "ui", "fields"}

def now():
    return dt.datetime.now().replace(microsecond=0).isoformat()

def today():
    return dt.date.today().isoformat()

def num(v, d=0.0):
    try:
        return float(str(v).replace(",", "")) if v not in (None, "") else d
    except ValueError:
        return d

def rows_of(f):
    """Rows (lists of strings) of an uploaded CSV/TSV/text or .xlsx file; none for other files."""
    try:
        return table(f.get("content", b""), (f.get("filename") or "").lower())
    except (zipfile.BadZipFile, IndexError, KeyError, ValueError, ET.ParseError, csv.Error):
        return []

def table(data, name):
    if data[:2] == b"PK":
        z = zipfile.ZipFile(io.BytesIO(data))
        ns = {"m": "http://schemas.openxmlformats.org/spreadsheetml/2006/main"}
        shared = []
        if "xl/sharedStrings.xml" in z.namelist():
            for si in ET.fromstring(z.read("xl/sharedStrings.xml")).findall("m:si", ns):
                shared.append("".join(t.text or "" for t in si.iter("{%s}t" % ns["m"])))
        sheet = sorted(n for n in z.namelist() if n.startswith("xl/worksheets/sheet"))[0]
        out = []
        for row in ET.fromstring(z.read(sheet)).iter("{%s}row" % ns["m"]):
            vals = {}
            for c in row.findall("m:c", ns):
                col = re.sub(r"\d", "", c.get("r", "A"))
                idx = 0
                for ch in col:
                    idx = idx * 26 + ord(ch) - 64
                v = c.find("m:v", ns)
                t = c.find("m:is/m:t", ns)
                text = t.text if t is not None else (v.text if v is not None else "")
                vals[idx - 1] = shared[int(text)] if c.get("t") == "s" else (text or "")
            out.append([vals.get(i, "") for i in range(max(vals) + 1)] if vals else [])
        return [r for r in out if any(x.strip() for x in r)]
    text = data.decode("utf-8-sig", "replace").replace("\0", "")
    delim = "\t" if "\t" in text.split("\n", 1)[0] or name.endswith(".tsv") else ","
    return [r for r in csv.reader(io.StringIO(text), delimiter=delim) if any(x.strip() for x in r)]

def records_of(f):
    """Uploaded table as dicts keyed by the header row (keys lower-case, spaces as _)."""
    rows = rows_of(f)
    if not rows:
        return []
    head = [re.sub(r"[^a-z0-9]+", "_", h.strip().lower()).strip("_") for h in rows[0]]
    return [dict(zip(head, r)) for r in rows[1:]]

class Store:
    def __init__(self):
        self.cols = {}   # (scope, path) -> {id: item}
        self.docs = {}   # (scope, path) -> dict (single documents such as settings)
        self.blobs = {}  # item id -> (filename, bytes)
        self.seq = 1000

    def new_id(self):
        self.seq += 1
        return self.seq

    # ---- collections ----
    def coll(self, scope, path):
        return self.cols.setdefault((scope, path), {})

    def items(self, scope, path):
        return list(self.cols.get((scope, path), {}).values())

    def add(self, scope, path, body, **extra):
        item = dict(body)
        item.update(extra)
        iid = self.new_id()
        item["id"] = iid
        item.setdefault("created_at", now())
        item["updated_at"] = now()
        self.coll(scope, path)[str(iid)] = item
        return item

    def find(self, scope, path, key):
        c = self.cols.get((scope, path))
        if not c:
            return None
        if key in c:
            return c[key]
        for it in c.values():
            if key and key in (str(it.get("code")), str(it.get("token")), str(it.get("file_id"))):
                return it
        return None

    def drop(self, scope, path, item):
        c = self.cols.get((scope, path), {})
        for k, v in list(c.items()):
            if v is item:
                del c[k]

    def doc(self, scope, path, default=None):
        return self.docs.setdefault((scope, path), dict(default or {}))

    def names(self, scope, path):
        c = self.coll(scope, path)
        if not c and path in DEFAULT_NAMES:
            for n in DEFAULT_NAMES[path]:
                self.add(scope, path, {"name": n, "default": True})
        return [i.get("name") for i in c.values()]

    def resolve(self, scope, segs):
        """(collection path, item or None, rest of the segments, missing id or None)."""
        for i in range(len(segs) - 1, 0, -1):
            path = canon("/".join(segs[:i]))
            it = self.find(scope, path, segs[i])
            if it is not None:
                return path, it, segs[i + 1:], None
        for i in range(1, len(segs)):
            if segs[i].isdigit():
                return canon("/".join(segs[:i])), None, segs[i + 1:], segs[i]
        return canon("/".join(segs)), None, [], None

def canon(path):
    spec = SPECS.get(path)
    return spec[2] if spec and spec[2] else path

def filtered(items, query):
    """Items matching the query: field=value (or field list for a plural name), q, from/to."""
    out = []
    for it in items:
        ok = True
        for k, v in query.items():
            if v in ("", "all", None) or k in PAGING:
                continue
            if k in ("q", "search", "query"):
                ok = v.lower() in " ".join(str(x) for x in it.values()).lower()
            elif k in it:
                ok = str(it[k]).lower() == v.lower() or (isinstance(it[k], bool) and it[k] == (v == "1"))
            elif k.endswith("s") and k[:-1] in it:
                ok = str(it[k[:-1]]) in v.split(",")
            elif k in ("date", "day", "from", "date_from", "from_date", "to", "date_to", "to_date"):
                day = str(next((it[d] for d in DATE_KEYS if it.get(d)), ""))[:10]
                ok = day == v if k in ("date", "day") else day >= v if "from" in k else day <= v
            if not ok:
                break
        if ok:
            out.append(it)
    return out

def page(items, query):
    lim = int(query.get("limit") or query.get("page_size") or 0)
    off = int(query.get("offset") or 0)
    if query.get("page") and lim:
        off = (int(query["page"]) - 1) * lim
    return items[off:off + lim] if lim else items[off:]

def list_body(shape, items, total=None, extra=None):
    """The envelope for a list in the given SPECS shape."""
    n = len(items) if total is None else total
    if shape == "A":
        body = {"success": True, "data": items, "count": n}
    elif shape.startswith("K:"):
        body = {"success": True, "data": {shape[2:]: items, "count": n, "total": n}}
    elif shape.startswith("T:"):
        body = {"success": True, shape[2:]: items, "count": n}
    elif shape == "P":
        body = {"success": True, "data": {"results": items, "count": n, "page": 1, "limit": max(n, 1)}}
    else:  # default for lists nobody named: an object with the common keys
        body = {"success": True, "data": {"items": items, "rows": items, "count": n, "total": n}}
    if extra:
        (body["data"] if isinstance(body.get("data"), dict) else body).update(extra)
    return 200, body

# ---- routes and answers shared by server.py and views.py ----
ROUTES = []  # (method, compiled pattern, function); "*" stands for one path segment

def route(method, pattern):
    rx = re.compile("^" + "/".join("([^/]+)" if s == "*" else re.escape(s) for s in pattern.split("/")) + "$")

    def deco(fn):
        ROUTES.append((method, rx, fn))
        return fn
    return deco

class Raw:
    """A non-JSON answer (a download)."""
    def __init__(self, data, ctype="application/octet-stream", name=None, headers=None):
        self.data, self.ctype, self.headers = data, ctype, dict(headers or {})
        if name:
            self.headers["Content-Disposition"] = 'attachment; filename="%s"' % name

class Missing(Exception):
    pass

def missing():
    raise Missing()

def ok(data=None, **top):
    body = {"success": True, "data": {} if data is None else data}
    body.update(top)
    return 200, body

def err(status, code, message, **extra):
    e = {"code": code, "message": message}
    e.update(extra)
    return status, {"success": False, "error": e, "message": message}

def csv_bytes(items):
    keys = []
    for it in items:
        keys += [k for k, v in it.items() if k not in keys and not isinstance(v, (dict, list))]
    out = io.StringIO()
    w = csv.writer(out)
    w.writerow(keys)
    for it in items:
        w.writerow([it.get(k, "") for k in keys])
    return out.getvalue().encode("utf-8")

def pdf_bytes(lines):
    """A one-page PDF showing the given text lines."""
    text = "BT /F1 11 Tf 40 800 Td 14 TL " + " ".join(
        "(%s) '" % str(l).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") for l in lines) + " ET"
    objs = ["<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R "
            "/Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length %d >>\nstream\n%s\nendstream" % (len(text), text),
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"]
    out, offs = b"%PDF-1.4\n", []
    for i, o in enumerate(objs, 1):
        offs.append(len(out))
        out += ("%d 0 obj\n%s\nendobj\n" % (i, o)).encode("latin-1", "replace")
    xref = len(out)
    out += ("xref\n0 %d\n0000000000 65535 f \n" % (len(objs) + 1)).encode()
    out += "".join("%010d 00000 n \n" % o for o in offs).encode()
    out += ("trailer << /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objs) + 1, xref)).encode()
    return out
