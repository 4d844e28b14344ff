"""Stand-in for the app's backend: the endpoints of the Executive (BD) shell's and Admin's further jobs (tests and the start command only; see server.py)."""
import json
from store import err, ok, route
import views as V

@route("POST", "billing/subscriptions/*/cancel")
def cancel_subscription(c, tok):
    """A subscription stops at the end of its period; never paid here, it charges nothing."""
    s = next((s for s in V.items(c, "billing/subscriptions") if s.get("token") == tok), None)
    if not s:
        return err(404, "NOT_FOUND", "No such subscription")
    s.update(cancel_at_end=True, status="cancelled")
    return ok(s)

# ---------------------------------------------------------------- Distributor Zone hub
def fy_start(y):
    m = V.re.match(r"\D*(\d{4})", y.get("year") or "")
    return int(m.group(1)) if m else None

def lakh_amount(rupees, **extra):
    return dict(extra, amount_rupees=rupees, amount_lakhs=round(rupees / 1e5, 2))

@route("GET", "executive/distributor-zone")
def distributor_zone(c):
    """A card per distributor for one financial year (April to March; the current one unless year_id picks a
    Target vs Achievement year): its target there, the monthly achievement entries, its secondary sale and the
    feedback of the market visits linked to it."""
    today = V.dt.date.today()
    years = V.items(c, "target-achievement/years")
    start = today.year if today.month >= 4 else today.year - 1
    year = V.find(c, "target-achievement/years", c.query.get("year_id")) or next((y for y in years if fy_start(y) == start), None)
    start = fy_start(year) if year else start
    months = ["%04d-%02d" % (start + (k > 8), (k + 3) % 12 + 1) for k in range(12)]
    fy = V.fy_label(start, 4)
    mine = [y for y in years if fy_start(y) == start]
    cards = []
    for d in V.items(c, "masters/distributors"):
        name = (V.name_of(d) or "").strip()
        same = lambda e: (e.get("distributor_name") or "").strip().lower() == name.lower()
        target = sum(V.num(t.get("target_rupees")) for y in mine for t in V.ta_of(c, "target-achievement/dist-targets", y) if same(t))
        got = {m: sum(V.num(e.get("amount_rupees")) for e in V.items(c, "target-achievement/monthly")
                      if e.get("year_month") == m and same(e)) for m in months}
        ach = sum(got.values())
        sec = sorted(V.of_dist(c, "distributor-secondary-sales/entries", d), key=lambda e: (e["year"], e["month"]))
        sec_months = [lakh_amount(V.num(e.get("amount")), year=e["year"], month=e["month"], month_key="%04d-%02d" % (e["year"], e["month"]),
                                  label=V.dt.date(e["year"], e["month"], 1).strftime("%b %Y")) for e in sec]
        this_fy = [m for m in sec_months if m["month_key"] in months]
        visits = [v for v in V.items(c, "dsr-market/visits") if not v.get("is_draft")
                  and (str(v.get("linked_distributor_id")) == str(d["id"]) or (v.get("customer_name") or "").strip().lower() == name.lower())]
        feedback = [{"visit_id": v["id"], "visit_date": v.get("visit_date"), "text": v.get(k), "source": k}
                    for v in sorted(visits, key=lambda v: v.get("visit_date") or "", reverse=True)
                    for k in ("retailer_feedback", "sm_remarks") if (v.get(k) or "").strip()]
        cards.append({"id": d["id"], "distributor_code": d.get("distributor_code") or d.get("code"), "name": name, "nick": d.get("nick"),
                      "city": d.get("city"), "zone": d.get("zone"), "phone": d.get("phone"), "status": d.get("status"),
                      "is_active": d.get("is_active", True) is not False,
                      "primary_year": {"fy_label": fy, "year_id": year and year["id"], "target_rupees": target,
                                       "target_lakhs": round(target / 1e5, 2), "achievement_rupees": ach,
                                       "achievement_lakhs": round(ach / 1e5, 2),
                                       "percentage": round(ach * 100 / target, 1) if target else 0.0,
                                       "months": [lakh_amount(v, month_key=m, year=int(m[:4]), month=int(m[5:])) for m, v in got.items() if v]},
                      "secondary_year": {"fy_label": fy, **lakh_amount(sum(m["amount_rupees"] for m in this_fy))},
                      "secondary_months": this_fy, "latest_secondary_month": (sec_months or [None])[-1],
                      "important_feedbacks": feedback[:5]})
    return ok({"year_id": year and year["id"], "fy_label": fy, "unit": "lakhs", "cards": cards, "count": len(cards),
               "years": [{"id": y["id"], "fy_label": y.get("year")} for y in years]})

# ---------------------------------------------------------------- market visit: a draft's party matched by name
def words(s):
    return set(V.re.findall(r"[a-z0-9]+", (s or "").lower()))

@route("POST", "dsr-market/party-match")
def dsr_party_match(c):
    """The distributors and retailers whose name shares words with the one asked for, best first; a phone or city
    in common adds to the score."""
    b = c.body
    if not words(b.get("name")):
        return err(400, "NAME_REQUIRED", "Type the party's name")
    out = party_candidates(c, b)
    return ok({"candidates": out[:10], "ambiguous": len(out) > 1 or any(x["needs_user_help"] for x in out),
               "message": None if out else "No party of that name yet"})

def party_candidates(c, b):
    want = words(b.get("name"))
    out = []
    for kind, path in (("distributor", "masters/distributors"), ("retailer", "masters/retailers")):
        for p in V.items(c, path):
            have = words(V.name_of(p))
            common = want & have
            if not common:
                continue
            score, reasons = round(100 * len(common) / len(want | have)), ["same name" if want == have else "name shares: " + " ".join(sorted(common))]
            city = (p.get("city") or p.get("city_area") or p.get("location") or "").strip()
            if city and city.lower() in {(b.get(k) or "").strip().lower() for k in ("city", "location")}:
                score, reasons = score + 10, reasons + ["same city"]
            phone = V.re.sub(r"\D", "", p.get("phone") or p.get("contact_nos") or "")[-10:]
            if phone and phone == V.re.sub(r"\D", "", b.get("phone") or "")[-10:]:
                score, reasons = score + 20, reasons + ["same phone"]
            out.append({"id": p["id"], "kind": kind, "name": V.name_of(p), "city": city or None, "phone": p.get("phone"),
                        "address": p.get("address"), "distributor_id": p.get("distributor_id"), "score": min(score, 100),
                        "reasons": reasons, "needs_user_help": score < 100})
    out.sort(key=lambda x: -x["score"])
    return out

@route("POST", "dsr-market/drafts/*/resolve")
def dsr_resolve(c, vid):
    """A draft made a visit of its party: the one picked (link_party_id), else a new one from the draft's fields; a
    party of much the same name asks first (409 with the candidates) unless force_create."""
    v, b = V.find(c, "dsr-market/visits", vid), c.body
    if not v:
        return err(404, "NOT_FOUND", "No such draft")
    kind = (b.get("kind") or v.get("draft_party_kind") or "retailer").lower()
    path = "masters/distributors" if kind == "distributor" else "masters/retailers"
    party = V.find(c, path, b.get("link_party_id")) if b.get("link_party_id") else None
    if party is None and not b.get("force_create"):
        near = [x for x in party_candidates(c, b) if x["score"] >= 50]
        if near:
            return err(409, "POSSIBLE_DUPLICATE", "A party of much the same name exists — pick it or create anyway",
                       data={"candidates": near})
    if party is None:
        party = V.DB.add(c.scope, path, {}, firm_name=b.get("name"), name=b.get("name"), owner_name=b.get("owner_name"),
                         contact_person=b.get("contact_person") or b.get("owner_name"), phone=b.get("phone"),
                         address=b.get("address"), city=b.get("city") or b.get("location"), location=b.get("location"),
                         distributor_id=b.get("distributor_id"))
    v.update({k: b[k] for k in ("owner_name", "address", "location") if b.get(k)}, is_draft=False, status="saved",
             updated_at=V.now(), **{"linked_%s_id" % kind: party["id"]})
    v.update({k: b[f] for k, f in (("contact_nos", "phone"), ("city_area", "city")) if b.get(f)})
    sync_approach(c, v)
    return ok(dict(v, party_id=party["id"], party_kind=kind))

# ---------------------------------------------------------------- market visit: a new distributor's visit in Approach
def new_distributor(v):
    """As the app tells it: a distributor draft, a new distributor's answers, or a new AWD with no distributor linked."""
    intel = v.get("visit_intel_json") or ""
    return ((v.get("draft_party_kind") or "").lower() == "distributor" or "new_distributor_qa" in intel
            or "new distributor" in intel.lower() or ((v.get("existing_or_new") or "").lower() == "new"
                                                     and (v.get("channel_type") or "").upper() == "AWD" and not v.get("linked_distributor_id")))

def sync_approach(c, v):
    """A new distributor's visit kept as its prospect in Approach (one for each visit), from the visit's fields."""
    if not new_distributor(v):
        return
    try:
        intel = json.loads(v.get("visit_intel_json") or "{}")
    except ValueError:
        intel = {}
    cats = intel.get("main_categories") or []
    a = next((a for a in V.items(c, "dsr-market/approach-distributors") if a.get("source_visit_id") == v["id"]), None) \
        or V.DB.add(c.scope, "dsr-market/approach-distributors", {}, source_visit_id=v["id"])
    a.update(firm_name=v.get("customer_name"), owner_name=v.get("owner_name"), contact_nos=v.get("contact_nos"),
             city_area=v.get("city_area") or v.get("area_text"), location=v.get("location"), address=v.get("address"),
             monthly_ht=intel.get("monthly_ht_business"), main_categories=", ".join(cats), main_categories_list=cats,
             channel_type=v.get("channel_type"), existing_or_new=v.get("existing_or_new"), customer_type=v.get("customer_type"),
             source_visit_date=v.get("visit_date"), updated_at=V.now())

@route("POST", "dsr-market/visits")
@route("PATCH", "dsr-market/visits/*")
def dsr_visit_saved(c, vid=None):
    """A visit kept (a draft edited in place), then its prospect in Approach where it is a new distributor's."""
    code, body = V.generic(c)
    v = code == 200 and V.find(c, "dsr-market/visits", (body.get("data") or {}).get("id"))
    if v:
        if vid:
            v["status"] = "draft" if v.get("is_draft") else "saved"
        sync_approach(c, v)
    return code, body
