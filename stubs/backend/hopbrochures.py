"""Stand-in for the app's backend: the Business catalogue brochures (files kept, renamed, removed, sent to Google Drive).

For tests and the start command only; see server.py.  A brochure's bytes sit in the store's blobs; an image is its own
cover.  Drive is the stand-in's own: a brochure sent there becomes a file of storage/files in the "Catalogues" folder.
"""
import mimetypes
import re

import views as V
from store import Raw, err, list_body, now, ok, route

BROCHURES = "hop/brochures"

def drive_on(c):
    return bool(V.DB.doc(c.user["workspace_id"], "storage/conn").get("connected"))

def to_drive(c, b):
    """Puts the brochure's file in the Drive's Catalogues folder."""
    name, data = V.DB.blobs[b["blob"]]
    f = V.DB.add(c.user["workspace_id"], "storage/files", {}, file_name=name, file_size=len(data), folder_path="Catalogues",
                 file_type=name.rsplit(".", 1)[-1], mime_type=b["mime"], modified_at=now())
    f["file_id"] = str(f["id"])
    V.DB.blobs[f["id"]] = (name, data)
    b["on_drive"] = True

@route("GET", "hop/brochures")
def brochures(c):
    return list_body("K:brochures", sorted(V.items(c, BROCHURES), key=lambda b: -b["id"]))

@route("POST", "hop/brochures")
def brochure_add(c):
    f = V.first_file(c)
    if not f or not f["size"]:
        return err(400, "FILE_REQUIRED", "Pick a file")
    mime = mimetypes.guess_type(f["filename"])[0] or "application/octet-stream"
    blob = str(V.DB.new_id())
    V.DB.blobs[blob] = (f["filename"], f["content"])
    b = V.DB.add(c.scope, BROCHURES, {}, name=(c.body.get("name") or "").strip() or f["filename"].rsplit(".", 1)[0],
                 brand=(c.body.get("brand") or "").strip(), file_name=f["filename"], mime=mime, size=f["size"], blob=blob,
                 has_cover=mime.startswith("image/"), on_drive=False)
    if drive_on(c):
        to_drive(c, b)
    return ok(b)

@route("POST", "hop/brochures/suggest")
def brochure_suggest(c):
    """A name and brand from the file's name: its first word is taken for the brand."""
    words = [w for w in re.split(r"[\s_\-]+", (c.body.get("file_name") or "").rsplit(".", 1)[0]) if w]
    return ok({"brand": words[0] if len(words) > 1 else "", "name": " ".join(words[1:] if len(words) > 1 else words)})

@route("PATCH", "hop/brochures/*")
def brochure_change(c, bid):
    b = V.need(c, BROCHURES, bid)
    for k in ("name", "brand"):
        if k in c.body:
            b[k] = str(c.body[k] or "").strip()
    b["updated_at"] = now()
    return ok(b)

@route("DELETE", "hop/brochures/*")
def brochure_delete(c, bid):
    b = V.need(c, BROCHURES, bid)
    V.DB.drop(c.scope, BROCHURES, b)
    V.DB.blobs.pop(b["blob"], None)
    return ok({"deleted": 1})

@route("GET", "hop/brochures/*/view")
@route("GET", "hop/brochures/*/cover")
def brochure_file(c, bid):
    b = V.need(c, BROCHURES, bid)
    if c.segs[-1] == "cover" and not b["has_cover"]:
        return err(404, "NO_COVER", "This brochure has no cover")
    name, data = V.DB.blobs[b["blob"]]
    return Raw(data, b["mime"], name)

@route("POST", "hop/brochures/send-to-drive")
def brochures_to_drive(c):
    """Sends each brochure not yet on Drive; gives how many went."""
    if not drive_on(c):
        return err(400, "NOT_CONNECTED", "Google Drive is not connected")
    todo = [b for b in V.items(c, BROCHURES) if not b.get("on_drive")]
    for b in todo:
        to_drive(c, b)
    return ok({"sent": len(todo)})
