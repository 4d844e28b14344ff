"""Stand-in for the app's backend: a Business firm's settings (app settings, print theme, firms, data
wipe, server backups), answered from what is stored.  For tests and the start command only; see server.py.
"""
import json

import views as V
from store import Raw, err, missing, ok, route

# the bill print themes the server offers: id, name, accent colour (RGB)
THEMES = [("classic", "Classic blue", [37, 99, 235]), ("forest", "Forest green", [21, 128, 61]),
          ("maroon", "Maroon", [128, 0, 32]), ("slate", "Slate grey", [71, 85, 105])]

def theme(t, active):
    return {"id": t[0], "name": t[1], "accent": t[2], "active": t[0] == active}

@route("GET", "hop/print-theme")
@route("PUT", "hop/print-theme")
def print_theme(c):
    d = V.DB.doc(c.scope, "hop/print-theme", {"theme_id": THEMES[0][0]})
    if c.method == "PUT":
        t = next((t for t in THEMES if t[0] == c.body.get("theme_id")), None)
        if not t:
            return err(400, "UNKNOWN_THEME", "No such print theme")
        d["theme_id"] = t[0]
        return ok(theme(t, t[0]))
    active = next(t for t in THEMES if t[0] == d["theme_id"])
    return ok({"active": theme(active, active[0]), "presets": [theme(t, active[0]) for t in THEMES]})

@route("POST", "hop/firm/add")
def firm_add(c):
    ws, b = c.user["workspace_id"], c.body
    if not str(b.get("printName") or "").strip():
        return err(400, "NAME_REQUIRED", "Type the firm's name")
    f = V.DB.add(ws, "hop/firm/add", {}, name=b["printName"].strip(), gstin=b.get("GSTINNo"))
    # The firm just added becomes this user's active firm: the next firm list tells the app to switch to it.
    V.DB.doc(ws, "hop/firm-active")[c.user["id"]] = str(f["id"])
    return ok(dict(f, firm_ws=str(f["id"])))

@route("POST", "hop/settings/wipe-data")
def wipe(c):
    if not c.user.get("is_workspace_owner"):
        return err(403, "FORBIDDEN", "Only the owner can wipe this firm's data.")
    if not c.body.get("password"):
        return err(400, "PASSWORD_REQUIRED", "Type your login password to confirm.")
    if c.body["password"] != c.user.get("password"):
        return err(400, "INVALID_PASSWORD", "That password is not right.")
    keep = {"hop/firm/add", "hop/backups"} | (set() if c.body.get("delete_notes") else {"hop/notes"})
    gone = 0
    for (scope, path), coll in V.DB.cols.items():
        if scope == c.scope and path.startswith("hop/") and path not in keep:
            gone += len(coll)
            coll.clear()
    return ok({"message": "All data of this Business firm is wiped (%d records)" % gone})

# the firm's app settings: which documents and books are switched on (print keys are added when set)
SETTINGS = {"doc_estimate_on": True, "doc_proforma_on": True, "doc_orders_on": True, "doc_challan_on": True,
            "doc_other_income_on": True, "doc_fa_on": True, "accounting_on": True, "journal_entries_on": True}

LEVELS = {"alone": "basic", "team": "team", "company": "full"}

@route("GET", "hop/app-settings")
@route("PUT", "hop/app-settings")
@route("POST", "hop/app-settings/use-level-defaults")
def app_settings(c):
    d = V.DB.doc(c.scope, "hop/app-settings", SETTINGS)
    if c.method == "PUT":
        d.update(c.body)
        if "how_you_work" in c.body:   # the way the firm works brings its level of team rules
            d["level"] = LEVELS.get(c.body["how_you_work"], "basic")
    elif c.method == "POST":
        how = {k: d[k] for k in ("how_you_work", "level") if k in d}
        d.clear()
        d.update(SETTINGS, **how)
    gstin = V.DB.doc(c.user["workspace_id"], "hop/firm-profile").get("gstin") or c.workspace.get("gst_number")
    return ok({"values": d, "gst_warning": None if gstin else "Add the firm's GSTIN in Company profile: bills print without it."})

# ---------------------------------------------------------------- the firm's server backups
SNAPS = {}   # (scope, backup name) -> {collection path: [items]}

def firm_data(c):
    return {path: [dict(i) for i in coll.values()] for (scope, path), coll in V.DB.cols.items()
            if scope == c.scope and path.startswith("hop/") and path not in ("hop/backups", "hop/firm/add")}

def put_data(scope, data):
    for path, rows in data.items():
        coll = V.DB.coll(scope, path)
        coll.clear()
        coll.update({str(i["id"]): dict(i) for i in rows})

@route("GET", "hop/backups")
@route("POST", "hop/backups")
def backups(c):
    if c.method == "POST":
        data = firm_data(c)
        b = V.DB.add(c.scope, "hop/backups", {}, records=sum(len(r) for r in data.values()), by=c.user["username"])
        b["name"] = "backup-%s" % b["id"]
        SNAPS[(c.scope, b["name"])] = data
        return ok(b)
    return ok({"backups": sorted(V.items(c, "hop/backups"), key=lambda b: b["id"], reverse=True)})

@route("GET", "hop/backups/*")
def backup_file(c, name):
    data = SNAPS.get((c.scope, name)) or missing()
    return Raw(json.dumps(data, default=str).encode(), "application/octet-stream", name + ".kunwar")

@route("POST", "hop/backups/*/restore")
def backup_restore(c, name):
    data = SNAPS.get((c.scope, name)) or missing()
    if c.body.get("mode") == "replace":
        if c.body.get("password") != c.user.get("password"):
            return err(400, "INVALID_PASSWORD", "That password is not right.")
        SNAPS[(c.scope, "before-replace-%s" % name)] = firm_data(c)
        V.DB.add(c.scope, "hop/backups", {}, name="before-replace-%s" % name, label="Before replace", by=c.user["username"])
        put_data(c.scope, data)
        return ok({"replaced": True})
    if not str(c.body.get("name") or "").strip():
        return err(400, "NAME_REQUIRED", "Type the new firm's name")
    ws = c.user["workspace_id"]
    f = V.DB.add(ws, "hop/firm/add", {}, name=c.body["name"].strip(), restored_from=name)
    put_data(ws + "#" + str(f["id"]), data)
    return ok(dict(f, firm_ws=str(f["id"])))

@route("POST", "hop/firms/restore")
def restore_file(c):
    """A backup file read: with ?preview=1 what it holds, else the new firm it becomes."""
    f = V.first_file(c)
    try:
        data = json.loads((f or {}).get("content") or b"")
        assert isinstance(data, dict) and all(isinstance(r, list) for r in data.values())
    except (ValueError, AssertionError):
        return err(400, "BAD_BACKUP", "This is not a NEXORA backup file")
    firm = next((r.get("name") for r in data.get("hop/firm-profile") or []), "")
    if c.query.get("preview"):
        return ok({"firm_name": firm, "records": sum(len(r) for r in data.values()),
                   "collections": {p: len(r) for p, r in data.items()}})
    if not str(c.body.get("name") or "").strip():
        return err(400, "NAME_REQUIRED", "Type the new firm's name")
    ws = c.user["workspace_id"]
    new = V.DB.add(ws, "hop/firm/add", {}, name=c.body["name"].strip(), restored_from="file")
    put_data(ws + "#" + str(new["id"]), data)
    return ok(dict(new, firm_ws=str(new["id"])))

@route("POST", "hop/drive/disconnect")
def drive_disconnect(c):
    d = V.DB.doc(c.user["workspace_id"], "storage/conn")
    if not d.get("connected"):
        return err(400, "NOT_CONNECTED", "Google Drive is not connected")
    d["connected"] = False
    return ok({"status": "disconnected"})

# the screens marked "Tested & Passed" in the testing phase, with the checks each passed
QA_MARKS = {"app_settings": {"title": "Settings", "date": "2026-12-01",
                             "passed": ["Each switch is saved at once", "How you work sets the level of team rules"]}}

@route("GET", "hop/qa-marks")
def qa_marks(c):
    return ok({"show": True, "screens": QA_MARKS})
