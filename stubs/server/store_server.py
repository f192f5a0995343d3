#!/usr/bin/env python3
"""Stand-in for the app store and EMM report server, which cannot be had here.

Serves the store from data.json (categories, app lists, search, my apps, ads, documents, app detail,
check update), the packages zipped from packages/<id>/ (a widget's zip or a native app's APK bytes),
the download, version and analytics reports (kept in memory, answered with success) and the
sub-widget start-up report. Usage: python3 store_server.py [port], on this machine's loopback."""
import io, json, os, sys, zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = json.load(open(os.path.join(HERE, "data.json"), encoding="utf-8"))
APPS = DATA["apps"]
REPORTS = []


def version(text):
    return tuple(int(part) for part in text.split("."))


def package_url(host, app, ver):
    return "http://%s/download/%s-%s.%s" % (host, app["id"], ver, "apk" if app["type"] == 2 else "zip")


def public(app, host):
    """An app as the client sees it: the data without the server's own keys, with its download url."""
    shown = {k: v for k, v in app.items() if k not in ("lists", "update", "emm")}
    shown["downloadUrl"] = package_url(host, app, app["appVer"])
    return shown


def package(app_id):
    """A widget's folder zipped under its widget id, or a native app's folder as APK bytes."""
    app = next(a for a in APPS if a["id"] == app_id)
    folder = os.path.join(HERE, "packages", app_id)
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        for name in sorted(os.listdir(folder)):
            z.write(os.path.join(folder, name), name if app["type"] == 2 else app["wgtAppId"] + "/" + name)
    return buf.getvalue()


def check_update(form, host):
    app = next((a for a in APPS if a["id"] == form.get("subAppId")), None)
    update = app and app.get("update")
    if not update or version(update["version"]) <= version(form.get("version") or "0"):
        return {}
    return dict(update, pkgUrl=package_url(host, app, update["version"]))


def startup(body, host):
    app = next((a for a in APPS if a.get("wgtAppId") == json.loads(body).get("appId")), None)
    if app is None:
        return {"status": "error", "info": "error"}
    answer = dict(app.get("emm", {}), status="ok")
    if "update" in app:
        update = app["update"]
        answer.update(newAppUrl=package_url(host, app, update["version"]),
                      needConfirm=str(update["needConfirm"]).lower(), forceUpdate=str(update["forceUpdate"]).lower())
    return answer


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, kind="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        host = self.headers["Host"]
        parts = url.path.strip("/").split("/")
        if url.path == "/store/categories":
            return self.send(200, DATA["categories"])
        if url.path in ("/store/apps", "/store/myApps"):
            if url.path == "/store/myApps":
                query = {"list": "my"}
            found = [a for a in APPS if ("list" not in query or query["list"] in a["lists"])
                     and ("category" not in query or query["category"] == a["category"])
                     and ("name" not in query or query["name"] in a["appName"])]
            return self.send(200, [public(a, host) for a in found])
        if url.path == "/store/ads":
            return self.send(200, DATA["ads"])
        if url.path == "/store/documents":
            return self.send(200, DATA["documents"])
        if parts[:2] == ["store", "app"] and len(parts) == 3:
            app = next((a for a in APPS if a["id"] == parts[2]), None)
            return self.send(200, public(app, host)) if app else self.send(404, {"status": "error"})
        if parts[0] == "download" and len(parts) == 2:
            app_id = parts[1].split("-")[0]
            if any(a["id"] == app_id for a in APPS):
                return self.send(200, package(app_id), "application/octet-stream")
        self.send(404, {"status": "error"})

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        path, host = urlparse(self.path).path, self.headers["Host"]
        form = {k: v[0] for k, v in parse_qs(body).items()}
        if path == "/store/checkUpdate":
            return self.send(200, check_update(form, host))
        if path.startswith("/widgetStartup/postData/"):
            try:
                return self.send(200, startup(body, host))
            except ValueError:
                return self.send(400, {"status": "error"})
        if path in ("/report/download", "/report/version") or path.startswith(("/anEvent/byFile/", "/anError/byFile/")):
            REPORTS.append((path, body))
            print("report %s: %s" % (path, body.strip()), flush=True)
            return self.send(200, {"status": "success"})
        self.send(404, {"status": "error"})

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    print("store stub server on http://localhost:%d" % port, flush=True)
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
