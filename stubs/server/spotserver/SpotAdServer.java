/*
 * A stand-in ad server for local runs and tests; it is not part of the library jar. Clients reach
 * it as an HTTP proxy (the JVM's http.proxyHost/http.proxyPort), so the library's URLs stay as they
 * are. It answers each request from what that request carried, nothing more.
 */
package spotserver;

import MobWin.AppModeSetting;
import MobWin.ReqActivateApp;
import MobWin.ReqAppLaunch;
import MobWin.ResActivateApp;
import MobWin.SettingVersions;

import MobWinSpot.ReqCheckSpot;
import MobWinSpot.ReqClickSpot;
import MobWinSpot.ReqGetSpot;
import MobWinSpot.ReqSpotPlay;
import MobWinSpot.ResCheckSpot;
import MobWinSpot.ResClickSpot;
import MobWinSpot.ResGetSpot;
import MobWinSpot.ResSpotAppLaunch;
import MobWinSpot.ResSpotPlay;
import MobWinSpot.SpotAppSetting;
import MobWinSpot.SpotInfo;
import MobWinSpot.SpotSysSetting;

import com.qq.jce.wup.UniPacket;
import com.qq.taf.jce.JceStruct;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SpotAdServer {
    /** Version of both setting blocks; a client that sent anything else gets an update. */
    private static final long SETTINGS_TIME_STAMP = 1L;
    private static final String RES_SPOT_URL = "http://files.example:8080/mobwin/spot_res/";
    private static final String AD_IMAGE_URL = "http://files.example:8080/mobwin/ads/";
    private static final String PAGE_URL = "http://ads.example/spot/page/";

    private final HttpServer server;
    private final Map<String, List<JceStruct>> received = new HashMap<String, List<JceStruct>>();
    private final Set<Integer> pendingDeletes = new LinkedHashSet<Integer>();
    private int checkCounter = 0;

    private SpotAdServer(HttpServer server) {
        this.server = server;
    }

    /** Binds 127.0.0.1 on the given port (0 picks a free one) and starts serving. */
    public static SpotAdServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            SpotAdServer s = new SpotAdServer(http);
            http.createContext("/", s::handle);
            http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The request structs received for funcName, oldest first; the list is a copy. */
    public synchronized List<JceStruct> requests(String funcName) {
        List<JceStruct> list = received.get(funcName);
        return list == null ? new ArrayList<JceStruct>() : new ArrayList<JceStruct>(list);
    }

    /** The next check_spot answer lists spotId in its deleteList. */
    public synchronized void askDelete(int spotId) {
        pendingDeletes.add(spotId);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if ("POST".equals(method) && path.startsWith("/spot/")) {
                handlePost(ex, path.substring("/spot/".length()));
            } else if (!"GET".equals(method)) {
                send(ex, 405, "text/plain", bytes("method not allowed"));
                log(method + " " + path + " -> 405");
            } else if (path.matches("/spot/page/\\d+\\.html")) {
                String id = path.substring("/spot/page/".length(), path.length() - ".html".length());
                String html = "<html><head><title>Spot " + id + "</title></head><body><h1>Spot " + id
                        + "</h1><p>Landing page of spot " + id + ".</p></body></html>";
                send(ex, 200, "text/html; charset=utf-8", bytes(html));
                log("GET page of spot " + id + " -> 200");
            } else {
                String name = path.substring(path.lastIndexOf('/') + 1);
                byte[] png = readPicture(name);
                if (png == null) {
                    send(ex, 404, "text/plain", bytes("no picture " + name));
                    log("GET " + name + " -> 404");
                } else {
                    send(ex, 200, "image/png", png);
                    log("GET " + name + " -> 200, " + png.length + " bytes");
                }
            }
        } finally {
            ex.close();
        }
    }

    private void handlePost(HttpExchange ex, String func) throws IOException {
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        UniPacket packet = new UniPacket();
        packet.setEncodeName("UTF-8");
        try {
            packet.decode(body);
        } catch (IllegalArgumentException e) {
            send(ex, 400, "text/plain", bytes("undecodable packet"));
            log(func + " received " + body.length + " undecodable bytes -> 400");
            return;
        }
        StringBuilder line = new StringBuilder(func).append(" received ");
        JceStruct answer = answer(func, packet, line);
        if (answer == null) {
            send(ex, 400, "text/plain", bytes("unknown function or request"));
            log(func + " received a packet without a matching request -> 400");
            return;
        }
        UniPacket reply = new UniPacket();
        reply.setEncodeName("UTF-8");
        reply.setServantName("spot");
        reply.setFuncName(packet.getFuncName());
        reply.put("res", answer);
        send(ex, 200, "application/octet-stream", reply.encode());
        log(line.toString());
    }

    /**
     * Records the request under func and builds its answer, appending what was received and what
     * is answered to line. Returns null for an unknown func or a missing "req" of the right type.
     */
    private synchronized JceStruct answer(String func, UniPacket packet, StringBuilder line) {
        JceStruct req;
        JceStruct res;
        if ("launch_spot_app".equals(func) && (req = packet.getByClass("req", new ReqAppLaunch())) != null) {
            ResSpotAppLaunch r = new ResSpotAppLaunch();
            SettingVersions sv = ((ReqAppLaunch) req).settingVersions;
            r.appSetting = appSetting(sv);
            r.sysSetting = sysSetting(sv);
            line.append(versions(sv)).append(" -> ").append(settings(r.appSetting, r.sysSetting));
            res = r;
        } else if ("activate_spot_app".equals(func) && (req = packet.getByClass("req", new ReqActivateApp())) != null) {
            line.append("sid '").append(((ReqActivateApp) req).sid).append("' -> answered");
            res = new ResActivateApp();
        } else if ("get_spot".equals(func) && (req = packet.getByClass("req", new ReqGetSpot())) != null) {
            ReqGetSpot g = (ReqGetSpot) req;
            ResGetSpot r = new ResGetSpot();
            r.appSetting = appSetting(g.settingVersions);
            r.sysSetting = sysSetting(g.settingVersions);
            SpotInfo spot = newSpot(g.cacheList);
            r.spotList.add(spot);
            line.append("cache=").append(g.cacheList).append(", ").append(versions(g.settingVersions))
                    .append(" -> ").append(settings(r.appSetting, r.sysSetting)).append(", spot ").append(spot.spotId)
                    .append(", vertical ").append(spot.imageUrls.get("vertical"))
                    .append(", horizontal ").append(spot.imageUrls.get("horizontal"));
            res = r;
        } else if ("check_spot".equals(func) && (req = packet.getByClass("req", new ReqCheckSpot())) != null) {
            ReqCheckSpot c = (ReqCheckSpot) req;
            ResCheckSpot r = new ResCheckSpot();
            r.appSetting = appSetting(c.settingVersions);
            r.sysSetting = sysSetting(c.settingVersions);
            List<Integer> checks = c.getCheckList();
            // An ad that is being deleted is not recommended; with none left, a new one is preloaded.
            for (int i = 0; checks != null && i < checks.size(); i++) {
                if (!pendingDeletes.contains(checks.get(i))) {
                    r.recommendSpotId = checks.get(i);
                    break;
                }
            }
            if (r.recommendSpotId == 0) {
                r.preloadSpot = newSpot(checks);
            }
            r.checkSid = "check-" + (++checkCounter);
            r.deleteList = new ArrayList<Integer>(pendingDeletes);
            pendingDeletes.clear();
            line.append("check=").append(checks).append(", ").append(versions(c.settingVersions))
                    .append(" -> ").append(settings(r.appSetting, r.sysSetting))
                    .append(", recommend ").append(r.recommendSpotId).append(", check sid ").append(r.checkSid)
                    .append(", delete ").append(r.deleteList);
            if (r.preloadSpot != null) {
                line.append(", preload spot ").append(r.preloadSpot.spotId);
            }
            res = r;
        } else if ("report_spot_play".equals(func) && (req = packet.getByClass("req", new ReqSpotPlay())) != null) {
            ReqSpotPlay p = (ReqSpotPlay) req;
            line.append("spot ").append(p.spotId).append(", check sid ").append(p.checkSid).append(", ")
                    .append(p.costMilliseconds).append(" ms -> answered");
            res = new ResSpotPlay();
        } else if ("click_spot".equals(func) && (req = packet.getByClass("req", new ReqClickSpot())) != null) {
            ReqClickSpot k = (ReqClickSpot) req;
            line.append("spot ").append(k.spotId).append(", click type ").append(k.clickType)
                    .append(", check sid ").append(k.checkSid).append(" -> answered");
            res = new ResClickSpot();
        } else {
            return null;
        }
        received.computeIfAbsent(func, f -> new ArrayList<JceStruct>()).add(req);
        return res;
    }

    /** A new image spot with the first id not in taken; each spot has its own image URLs. */
    private static SpotInfo newSpot(List<Integer> taken) {
        int id = 1;
        while (taken != null && taken.contains(id)) {
            id++;
        }
        SpotInfo spot = new SpotInfo();
        spot.spotId = id;
        spot.type = 1; // displayMode and expireTime stay 0
        spot.linkUrl = PAGE_URL + id + ".html";
        spot.imageUrls = new HashMap<String, String>();
        spot.imageUrls.put("vertical", AD_IMAGE_URL + id + "/ad_vertical.png");
        spot.imageUrls.put("horizontal", AD_IMAGE_URL + id + "/ad_horizontal.png");
        return spot;
    }

    /** A full app setting when the client's app version differs from the server's, else no update. */
    private static SpotAppSetting appSetting(SettingVersions sv) {
        SpotAppSetting s = new SpotAppSetting();
        if (sv != null && sv.appSetting == SETTINGS_TIME_STAMP) {
            return s;
        }
        s.hasUpdate = true;
        s.timeStamp = SETTINGS_TIME_STAMP;
        s.playStatusOption = 2;
        s.defaultPrompt = "The show goes on after this ad.";
        s.appModeSetting = new AppModeSetting();
        s.appModeSetting.isUseSDKDefault = true;
        s.appModeSetting.appMode = 1;
        return s;
    }

    /** A full system setting when the client's sys version differs from the server's, else no update. */
    private static SpotSysSetting sysSetting(SettingVersions sv) {
        SpotSysSetting s = new SpotSysSetting();
        if (sv != null && sv.sysSetting == SETTINGS_TIME_STAMP) {
            return s;
        }
        s.hasUpdate = true;
        s.timeStamp = SETTINGS_TIME_STAMP;
        s.safeLevel = 0;
        s.fileDeletePeriodDays = 30;
        s.resourceUrls = new HashMap<String, String>();
        s.resourceUrls.put("res_spot", RES_SPOT_URL);
        s.regetRates = new HashMap<String, Long>();
        s.regetRates.put("2G", 24L);
        s.regetRates.put("3G", 1L);
        s.regetRates.put("WIFI", 0L);
        return s;
    }

    private static String versions(SettingVersions sv) {
        return sv == null ? "no versions" : "versions app " + sv.appSetting + "/sys " + sv.sysSetting;
    }

    private static String settings(SpotAppSetting app, SpotSysSetting sys) {
        return "app " + (app.hasUpdate ? "update" : "unchanged") + ", sys " + (sys.hasUpdate ? "update" : "unchanged");
    }

    /** The bytes of /pictures/name on the classpath, or null when there is no such picture. */
    private static byte[] readPicture(String name) throws IOException {
        if (name.isEmpty() || name.startsWith(".")) {
            return null;
        }
        try (InputStream in = SpotAdServer.class.getResourceAsStream("/pictures/" + name)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void log(String line) {
        System.out.println("[ad server] " + line);
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        SpotAdServer s = start(port);
        System.out.println("[ad server] listening on 127.0.0.1:" + s.getPort() + "; run the JVM with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.getPort());
        Thread.currentThread().join();
    }
}
