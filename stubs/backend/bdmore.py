"""Stand-in for the app's backend: the endpoints of the Executive (BD) shell's and Admin's further jobs (tests and the start command only; see server.py)."""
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
