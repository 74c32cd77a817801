// JNI side of com.selrerix.tapeer.bitTorrent.LibTorrent on libtorrent-rasterbar 2.0: one session
// whose torrents are keyed by info-hash hex, with resume data, magnets, and reading and creating
// .torrent files. RSS lives in rss.cpp.
#include "common.h"

#include <libtorrent/add_torrent_params.hpp>
#include <libtorrent/alert_types.hpp>
#include <libtorrent/announce_entry.hpp>
#include <libtorrent/bencode.hpp>
#include <libtorrent/create_torrent.hpp>
#include <libtorrent/hasher.hpp>
#include <libtorrent/magnet_uri.hpp>
#include <libtorrent/peer_info.hpp>
#include <libtorrent/read_resume_data.hpp>
#include <libtorrent/session.hpp>
#include <libtorrent/session_params.hpp>
#include <libtorrent/settings_pack.hpp>
#include <libtorrent/torrent_handle.hpp>
#include <libtorrent/torrent_info.hpp>
#include <libtorrent/torrent_status.hpp>
#include <libtorrent/write_resume_data.hpp>

#include <sys/vfs.h>

#include <algorithm>
#include <atomic>
#include <cctype>
#include <chrono>
#include <climits>
#include <condition_variable>
#include <filesystem>
#include <fstream>
#include <map>
#include <mutex>
#include <set>
#include <thread>

namespace fs = std::filesystem;
using Clock = std::chrono::steady_clock;
using lt::settings_pack;

jclass gString, gObject, gTracker, gPeer, gTorrentInfo, gRssItem, gRssManager;

std::string str(JNIEnv* env, jstring s) {
    std::string out;
    if (!s) return out;
    jsize n = env->GetStringLength(s);
    const jchar* c = env->GetStringChars(s, nullptr);
    for (jsize i = 0; i < n; i++) {
        std::uint32_t cp = c[i];
        if (cp >= 0xD800 && cp < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000)
            cp = 0x10000 + ((cp - 0xD800) << 10) + (c[++i] - 0xDC00);
        if (cp < 0x80) {
            out += char(cp);
        } else if (cp < 0x800) {
            out += char(0xC0 | cp >> 6);
            out += char(0x80 | (cp & 0x3F));
        } else if (cp < 0x10000) {
            out += char(0xE0 | cp >> 12);
            out += char(0x80 | (cp >> 6 & 0x3F));
            out += char(0x80 | (cp & 0x3F));
        } else {
            out += char(0xF0 | cp >> 18);
            out += char(0x80 | (cp >> 12 & 0x3F));
            out += char(0x80 | (cp >> 6 & 0x3F));
            out += char(0x80 | (cp & 0x3F));
        }
    }
    env->ReleaseStringChars(s, c);
    return out;
}

jstring jstr(JNIEnv* env, std::string const& s) {
    std::u16string out;
    for (size_t i = 0; i < s.size();) {
        unsigned char b = s[i];
        int len = b < 0x80 ? 1 : (b >> 5) == 6 ? 2 : (b >> 4) == 14 ? 3 : (b >> 3) == 30 ? 4 : 0;
        std::uint32_t cp = len == 1 ? b : len == 2 ? b & 0x1F : len == 3 ? b & 0x0F : b & 0x07;
        bool ok = len > 0 && i + len <= s.size();
        for (int k = 1; ok && k < len; k++) {
            unsigned char c = s[i + k];
            ok = (c & 0xC0) == 0x80;
            cp = cp << 6 | (c & 0x3F);
        }
        if (!ok) {
            out += u'\uFFFD';
            i++;
            continue;
        }
        i += len;
        if (cp >= 0x10000) {
            cp -= 0x10000;
            out += char16_t(0xD800 + (cp >> 10));
            out += char16_t(0xDC00 + (cp & 0x3FF));
        } else {
            out += char16_t(cp);
        }
    }
    return env->NewString(reinterpret_cast<const jchar*>(out.data()), jsize(out.size()));
}

namespace {

struct Torrent {
    lt::torrent_handle h;
    std::string stateDir;     // holds a resolved magnet's <id>.torrent and .resume/<id>.resume
    bool javaPaused = false;  // set by PauseTorrent; a magnet is really paused once it has metadata
    lt::torrent_status st;    // refreshed by UpdateTorrentStatus, read by the other getters
    bool hasStatus = false;
};

// Allocated once and never destroyed: the alert thread may still run while the process exits.
std::mutex& mu = *new std::mutex;  // guards ses, torrents and signals
std::condition_variable& cv = *new std::condition_variable;
lt::session* ses;
auto& torrents = *new std::map<std::string, Torrent>;  // lower-case info-hash hex -> torrent
auto& signals = *new std::set<std::string>;  // "resume:<id>", "removed:<ih>", "deleted:<ih>" seen in alerts
std::thread* alertThread;
std::atomic<bool> stopping{false};

std::string hex(const char* p, size_t n) {
    static const char digits[] = "0123456789abcdef";
    std::string s;
    for (size_t i = 0; i < n; i++) {
        s += digits[(p[i] >> 4) & 0xF];
        s += digits[p[i] & 0xF];
    }
    return s;
}

std::string hex(lt::sha1_hash const& h) { return hex(h.data(), h.size()); }

std::string ihKey(lt::info_hash_t const& ih) { return hex(ih.get_best()); }

// The id Java uses: SHA-1 of the bencoded info dictionary (the v1 info-hash).
lt::sha1_hash sha1Of(lt::torrent_info const& ti) { return lt::hasher(ti.info_section()).final(); }

std::string idOf(lt::torrent_info const& ti) { return hex(sha1Of(ti)); }

std::string idOf(JNIEnv* env, jstring id) {
    std::string s = str(env, id);
    for (char& c : s) c = char(std::tolower(static_cast<unsigned char>(c)));
    return s;
}

std::string idOf(JNIEnv* env, jbyteArray bytes) {
    if (!bytes || env->GetArrayLength(bytes) != 20) return "";
    char b[20];
    env->GetByteArrayRegion(bytes, 0, 20, reinterpret_cast<jbyte*>(b));
    return hex(b, 20);
}

std::string join(std::string dir, std::string const& name) {
    while (dir.size() > 1 && dir.back() == '/') dir.pop_back();
    return dir + "/" + name;
}

std::string dirOf(std::string const& path) {
    std::string d = fs::path(path).parent_path().string();
    return d.empty() ? "." : d;
}

std::string resumePath(Torrent const& t, std::string const& id) { return t.stateDir + "/.resume/" + id + ".resume"; }

bool writeFile(std::string const& path, std::vector<char> const& data) {
    std::error_code ec;
    fs::create_directories(fs::path(path).parent_path(), ec);
    std::ofstream out(path, std::ios::binary | std::ios::trunc);
    out.write(data.data(), std::streamsize(data.size()));
    return bool(out.flush());
}

std::vector<char> readFile(std::string const& path) {
    std::ifstream in(path, std::ios::binary);
    return {std::istreambuf_iterator<char>(in), std::istreambuf_iterator<char>()};
}

std::vector<std::string> strings(JNIEnv* env, jobjectArray a) {
    std::vector<std::string> out;
    for (jsize i = 0, n = a ? env->GetArrayLength(a) : 0; i < n; i++) {
        auto s = static_cast<jstring>(env->GetObjectArrayElement(a, i));
        std::string v = str(env, s);
        env->DeleteLocalRef(s);
        if (!v.empty()) out.push_back(v);
    }
    return out;
}

bool hasMetadata(lt::torrent_handle const& h) { return h.torrent_file() != nullptr; }

int kib(jint v) { return v <= 0 ? 0 : v >= INT_MAX / 1024 ? INT_MAX : v * 1024; }

// Runs f on the torrent with that id under the lock; fallback when the id is unknown or libtorrent throws.
template <class R, class F>
R withTorrent(std::string const& id, R fallback, F f) {
    std::lock_guard<std::mutex> l(mu);
    auto it = torrents.find(id);
    if (it == torrents.end()) return fallback;
    try {
        return f(it->second);
    } catch (std::exception const&) {
        return fallback;
    }
}

template <class R, class F>
R fromStatus(JNIEnv* env, jstring id, F f) {
    return withTorrent(idOf(env, id), R(0), [&](Torrent& t) { return t.hasStatus ? R(f(t.st)) : R(0); });
}

// Applies a settings change to the running session; false before SetSession.
template <class F>
bool configure(F f) {
    std::lock_guard<std::mutex> l(mu);
    if (!ses) return false;
    settings_pack p;
    f(p);
    ses->apply_settings(std::move(p));
    return true;
}

Torrent* byHandle(lt::torrent_handle const& h, std::string* id) {
    for (auto& [key, t] : torrents)
        if (t.h == h) {
            if (id) *id = key;
            return &t;
        }
    return nullptr;
}

void signal(std::string const& key) {
    {
        std::lock_guard<std::mutex> l(mu);
        signals.insert(key);
    }
    cv.notify_all();
}

// Waits for a signal the caller cleared before starting the operation that raises it.
bool waitSignal(std::string const& key, Clock::time_point until) {
    std::unique_lock<std::mutex> l(mu);
    bool ok = cv.wait_until(l, until, [&] { return signals.count(key) > 0; });
    signals.erase(key);
    return ok;
}

void onAlert(lt::alert* a) {
    if (auto* r = lt::alert_cast<lt::save_resume_data_alert>(a)) {
        std::string id, path;
        {
            std::lock_guard<std::mutex> l(mu);
            if (Torrent* t = byHandle(r->handle, &id)) path = resumePath(*t, id);
        }
        if (!path.empty()) writeFile(path, lt::write_resume_data_buf(r->params));
        if (!id.empty()) signal("resume:" + id);
    } else if (auto* f = lt::alert_cast<lt::save_resume_data_failed_alert>(a)) {
        std::string id;
        {
            std::lock_guard<std::mutex> l(mu);
            byHandle(f->handle, &id);
        }
        if (!id.empty()) signal("resume:" + id);
    } else if (auto* m = lt::alert_cast<lt::metadata_received_alert>(a)) {
        std::lock_guard<std::mutex> l(mu);
        Torrent* t = byHandle(m->handle, nullptr);
        if (t && t->javaPaused) {
            t->h.unset_flags(lt::torrent_flags::auto_managed);
            t->h.pause();
        }
    } else if (auto* rm = lt::alert_cast<lt::torrent_removed_alert>(a)) {
        signal("removed:" + ihKey(rm->info_hashes));
    } else if (auto* d = lt::alert_cast<lt::torrent_deleted_alert>(a)) {
        signal("deleted:" + ihKey(d->info_hashes));
    } else if (auto* df = lt::alert_cast<lt::torrent_delete_failed_alert>(a)) {
        signal("deleted:" + ihKey(df->info_hashes));
    }
}

void alertLoop() {
    while (!stopping) {
        std::vector<lt::alert*> alerts;
        ses->wait_for_alert(std::chrono::milliseconds(500));
        ses->pop_alerts(&alerts);
        for (lt::alert* a : alerts) {
            try {
                onAlert(a);
            } catch (std::exception const&) {
            }
        }
    }
}

// Asks for resume data of every torrent with metadata in ids and waits up to 10 s for the files.
bool saveResume(std::vector<std::string> const& ids) {
    std::vector<std::string> keys;
    {
        std::lock_guard<std::mutex> l(mu);
        for (auto const& id : ids) {
            auto it = torrents.find(id);
            try {
                if (it == torrents.end() || !hasMetadata(it->second.h)) continue;
                signals.erase("resume:" + id);
                it->second.h.save_resume_data(lt::torrent_handle::flush_disk_cache);
                keys.push_back("resume:" + id);
            } catch (std::exception const&) {
            }
        }
    }
    auto until = Clock::now() + std::chrono::seconds(10);
    bool ok = true;
    for (auto const& k : keys) ok = waitSignal(k, until) && ok;
    return ok;
}

std::vector<bool> havePieces(lt::torrent_handle const& h) {
    lt::torrent_status st = h.status(lt::torrent_handle::query_pieces);
    auto ti = h.torrent_file();
    std::vector<bool> out(ti ? size_t(ti->num_pieces()) : 0);
    for (size_t i = 0; i < out.size(); i++)
        out[i] = int(i) < st.pieces.size() ? st.pieces.get_bit(lt::piece_index_t(int(i))) : st.is_seeding;
    return out;
}

jbooleanArray boolArray(JNIEnv* env, std::vector<bool> const& v, size_t from, size_t count) {
    std::vector<jboolean> b(count);
    for (size_t i = 0; i < count; i++) b[i] = v[from + i];
    jbooleanArray a = env->NewBooleanArray(jsize(count));
    env->SetBooleanArrayRegion(a, 0, jsize(count), b.data());
    return a;
}

int stateCode(Torrent const& t) {
    if (!t.hasStatus || t.st.errc) return -1;
    if (t.javaPaused) return 8;
    if (t.st.flags & lt::torrent_flags::paused) return (t.st.flags & lt::torrent_flags::auto_managed) ? 9 : 8;
    return int(t.st.state);
}

}  // namespace

extern "C" JNIEXPORT jint JNI_OnLoad(JavaVM* vm, void*) {
    JNIEnv* env;
    if (vm->GetEnv(reinterpret_cast<void**>(&env), JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    auto global = [env](const char* name) {
        jclass c = env->FindClass(name);
        if (!c) return jclass(nullptr);
        auto g = static_cast<jclass>(env->NewGlobalRef(c));
        env->DeleteLocalRef(c);
        return g;
    };
    const char* pkg = "com/selrerix/tapeer/bitTorrent/";
    gString = global("java/lang/String");
    gObject = global("java/lang/Object");
    gTracker = global((std::string(pkg) + "Tracker").c_str());
    gPeer = global((std::string(pkg) + "Peer").c_str());
    gTorrentInfo = global((std::string(pkg) + "TorrentInfo").c_str());
    gRssItem = global((std::string(pkg) + "RssItem").c_str());
    gRssManager = global((std::string(pkg) + "RssManager").c_str());
    if (!gString || !gObject || !gTracker || !gPeer || !gTorrentInfo || !gRssItem || !gRssManager) return JNI_ERR;
    rssInit();
    return JNI_VERSION_1_6;
}

// ---- session ----

JNI(jboolean, SetSession)(JNIEnv* env, jobject, jint port, jint uploadKiB, jint downloadKiB, jstring agent) {
    settings_pack p;
    std::string ports = std::to_string(port > 0 && port < 65536 ? port : 0);
    p.set_str(settings_pack::listen_interfaces, "0.0.0.0:" + ports + ",[::]:" + ports);
    std::string name = str(env, agent);
    if (!name.empty()) p.set_str(settings_pack::user_agent, name);
    p.set_int(settings_pack::upload_rate_limit, kib(uploadKiB));
    p.set_int(settings_pack::download_rate_limit, kib(downloadKiB));
    std::lock_guard<std::mutex> l(mu);
    try {
        if (ses) {
            ses->apply_settings(std::move(p));
            return true;
        }
        p.set_bool(settings_pack::enable_dht, false);
        p.set_bool(settings_pack::enable_lsd, false);
        p.set_bool(settings_pack::enable_upnp, false);
        p.set_bool(settings_pack::enable_natpmp, false);
        p.set_bool(settings_pack::allow_multiple_connections_per_ip, true);
        // Java pauses and resumes torrents (the add screen's paused magnet, kicks after ResumeSession):
        // reconnect to the peers a pause dropped after 5 s instead of libtorrent's 60 s.
        p.set_int(settings_pack::min_reconnect_time, 5);
        p.set_int(settings_pack::alert_mask, int(static_cast<std::uint32_t>(
            lt::alert_category::status | lt::alert_category::storage | lt::alert_category::error)));
        ses = new lt::session(lt::session_params(std::move(p)));
        stopping = false;
        alertThread = new std::thread(alertLoop);
        return true;
    } catch (std::exception const&) {
        return false;
    }
}

JNI(jboolean, SetSessionOptions)(JNIEnv*, jobject, jboolean lsd, jboolean upnp, jboolean natpmp) {
    return configure([&](settings_pack& p) {
        p.set_bool(settings_pack::enable_dht, false);
        p.set_bool(settings_pack::enable_lsd, lsd);
        p.set_bool(settings_pack::enable_upnp, upnp);
        p.set_bool(settings_pack::enable_natpmp, natpmp);
    });
}

JNI(jboolean, SetNATPMP)(JNIEnv*, jobject, jboolean on) {
    return configure([&](settings_pack& p) { p.set_bool(settings_pack::enable_natpmp, on); });
}

JNI(jboolean, SetLSD)(JNIEnv*, jobject, jboolean on) {
    return configure([&](settings_pack& p) { p.set_bool(settings_pack::enable_lsd, on); });
}

JNI(jboolean, SetUPNP)(JNIEnv*, jobject, jboolean on) {
    return configure([&](settings_pack& p) { p.set_bool(settings_pack::enable_upnp, on); });
}

JNI(jboolean, SetProxy)(JNIEnv* env, jobject, jint type, jstring host, jint port, jstring user, jstring pass) {
    std::string h = str(env, host), u = str(env, user), pw = str(env, pass);
    return configure([&](settings_pack& p) {
        p.set_int(settings_pack::proxy_type, h.empty() || type < 0 || type > 5 ? 0 : type);
        p.set_str(settings_pack::proxy_hostname, h);
        p.set_int(settings_pack::proxy_port, port);
        p.set_str(settings_pack::proxy_username, u);
        p.set_str(settings_pack::proxy_password, pw);
    });
}

JNI(jboolean, SetPESettings)(JNIEnv*, jobject, jint in, jint out, jint level, jboolean preferRc4) {
    return configure([&](settings_pack& p) {
        p.set_int(settings_pack::in_enc_policy, std::clamp(in, 0, 2));
        p.set_int(settings_pack::out_enc_policy, std::clamp(out, 0, 2));
        p.set_int(settings_pack::allowed_enc_level, std::clamp(level, 1, 3));
        p.set_bool(settings_pack::prefer_rc4, preferRc4);
    });
}

JNI(void, SetPeerId)(JNIEnv* env, jobject, jstring id) {
    std::string s = str(env, id);
    if (!s.empty()) configure([&](settings_pack& p) { p.set_str(settings_pack::peer_fingerprint, s); });
}

JNI(jstring, GetPeerId)(JNIEnv* env, jobject) {
    std::lock_guard<std::mutex> l(mu);
    return ses ? jstr(env, ses->get_settings().get_str(settings_pack::peer_fingerprint)) : nullptr;
}

JNI(void, SetDownloadLimit)(JNIEnv*, jobject, jint v) {
    configure([&](settings_pack& p) { p.set_int(settings_pack::download_rate_limit, kib(v)); });
}

JNI(void, SetUploadLimit)(JNIEnv*, jobject, jint v) {
    configure([&](settings_pack& p) { p.set_int(settings_pack::upload_rate_limit, kib(v)); });
}

JNI(void, SetMaxDownloads)(JNIEnv*, jobject, jint n) {
    configure([&](settings_pack& p) { p.set_int(settings_pack::active_downloads, n > 0 ? n : -1); });
}

JNI(jboolean, PauseSession)(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> l(mu);
    if (ses) ses->pause();
    return ses != nullptr;
}

JNI(jboolean, ResumeSession)(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> l(mu);
    if (ses) ses->resume();
    return ses != nullptr;
}

JNI(jboolean, AbortSession)(JNIEnv*, jobject) {
    {
        std::lock_guard<std::mutex> l(mu);
        if (!ses) return false;
        stopping = true;
    }
    alertThread->join();
    delete alertThread;
    std::lock_guard<std::mutex> l(mu);
    torrents.clear();
    delete ses;
    ses = nullptr;
    return true;
}

JNI(jboolean, SaveSession)(JNIEnv*, jobject) {
    std::vector<std::string> ids;
    {
        std::lock_guard<std::mutex> l(mu);
        if (!ses) return false;
        for (auto const& entry : torrents) ids.push_back(entry.first);
    }
    return saveResume(ids);
}

JNI(jboolean, IsFAT)(JNIEnv* env, jobject, jstring folder) {
    struct statfs s;
    if (statfs(str(env, folder).c_str(), &s) != 0) return false;
    return s.f_type == 0x4d44 || s.f_type == 0x2011BAB0;
}

// ---- adding and removing ----

JNI(jboolean, AddTorrent)(JNIEnv* env, jobject, jstring saveDir, jstring torrentPath, jint, jboolean) {
    std::string save = str(env, saveDir), path = str(env, torrentPath);
    std::lock_guard<std::mutex> l(mu);
    if (!ses) return false;
    try {
        auto ti = std::make_shared<lt::torrent_info>(path);
        std::string id = idOf(*ti);
        auto it = torrents.find(id);
        if (it != torrents.end()) {  // e.g. a resolved magnet added again: adopt it
            it->second.stateDir = dirOf(path);
            return true;
        }
        Torrent t;
        t.stateDir = dirOf(path);
        lt::add_torrent_params atp;
        std::vector<char> resume = readFile(resumePath(t, id));
        if (!resume.empty()) {
            lt::error_code ec;
            lt::add_torrent_params r = lt::read_resume_data(resume, ec);
            if (!ec) atp = std::move(r);
        }
        atp.ti = ti;
        atp.save_path = save;
        atp.flags = (atp.flags | lt::torrent_flags::auto_managed) & ~lt::torrent_flags::paused;
        t.h = ses->add_torrent(std::move(atp));
        torrents[id] = t;
        return true;
    } catch (std::exception const&) {
        return false;
    }
}

JNI(jboolean, AddTorrentMagnet)(JNIEnv* env, jobject, jstring saveDir, jstring magnet, jint, jbyteArray hash) {
    std::string id = idOf(env, hash), save = str(env, saveDir), uri = str(env, magnet);
    if (id.empty()) return false;
    std::lock_guard<std::mutex> l(mu);
    if (!ses) return false;
    if (torrents.count(id)) return true;
    try {
        lt::error_code ec;
        lt::add_torrent_params atp = lt::parse_magnet_uri(uri, ec);
        if (ec) atp = lt::add_torrent_params();
        jbyte b[20];
        env->GetByteArrayRegion(hash, 0, 20, b);
        atp.info_hashes.v1 = lt::sha1_hash(reinterpret_cast<const char*>(b));
        atp.save_path = save;
        atp.flags = (atp.flags | lt::torrent_flags::auto_managed) & ~lt::torrent_flags::paused;
        Torrent t;
        t.stateDir = join(save, ".tapeer");
        t.h = ses->add_torrent(std::move(atp));
        torrents[id] = t;
        return true;
    } catch (std::exception const&) {
        return false;
    }
}

JNI(jboolean, RemoveTorrent)(JNIEnv* env, jobject, jstring jid, jboolean deleteFiles, jboolean deleteMetadata) {
    std::string id = idOf(env, jid), resume, key;
    {
        std::lock_guard<std::mutex> l(mu);
        auto it = torrents.find(id);
        if (!ses || it == torrents.end()) return false;
        resume = resumePath(it->second, id);
        try {
            key = (deleteFiles ? "deleted:" : "removed:") + ihKey(it->second.h.info_hashes());
            signals.erase(key);
            ses->remove_torrent(it->second.h, deleteFiles ? lt::session::delete_files : lt::remove_flags_t{});
        } catch (std::exception const&) {
            key.clear();
        }
        torrents.erase(it);
    }
    bool ok = !key.empty() && waitSignal(key, Clock::now() + std::chrono::seconds(10));
    if (deleteMetadata) {
        std::error_code ec;
        fs::remove(resume, ec);
    }
    return ok;
}

JNI(void, RemapTorrentFiles)(JNIEnv* env, jobject, jbyteArray hash, jstring newPath) {
    std::string path = str(env, newPath);
    withTorrent(idOf(env, hash), 0, [&](Torrent& t) {
        t.h.move_storage(path);
        return 0;
    });
}

JNI(void, AddTrackers)(JNIEnv* env, jobject, jstring id, jboolean, jobjectArray urls) {
    std::vector<std::string> list = strings(env, urls);
    withTorrent(idOf(env, id), 0, [&](Torrent& t) {
        for (auto const& url : list) t.h.add_tracker(lt::announce_entry(url));
        return 0;
    });
}

// ---- per-torrent control ----

JNI(jboolean, PauseTorrent)(JNIEnv* env, jobject, jstring id) {
    return withTorrent(idOf(env, id), false, [](Torrent& t) {
        t.javaPaused = true;
        if (hasMetadata(t.h)) {  // a magnet keeps fetching metadata; the alert thread pauses it then
            t.h.unset_flags(lt::torrent_flags::auto_managed);
            t.h.pause();
        }
        return true;
    });
}

JNI(jboolean, ResumeTorrent)(JNIEnv* env, jobject, jstring id) {
    return withTorrent(idOf(env, id), false, [](Torrent& t) {
        t.javaPaused = false;
        t.h.set_flags(lt::torrent_flags::auto_managed);
        t.h.resume();
        return true;
    });
}

JNI(void, ForceRean)(JNIEnv* env, jobject, jstring id) {
    withTorrent(idOf(env, id), 0, [](Torrent& t) {
        t.h.force_recheck();
        return 0;
    });
}

JNI(void, SetTorrentMaxConnections)(JNIEnv* env, jobject, jstring id, jint n) {
    withTorrent(idOf(env, id), 0, [&](Torrent& t) {
        t.h.set_max_connections(n);
        return 0;
    });
}

JNI(jboolean, SetTorrentFilesPriority)(JNIEnv* env, jobject, jbyteArray data, jstring id) {
    jsize n = data ? env->GetArrayLength(data) : 0;
    if (n == 0) return false;
    std::vector<jbyte> b(n);
    env->GetByteArrayRegion(data, 0, n, b.data());
    std::vector<lt::download_priority_t> prio;
    for (jbyte v : b) prio.push_back(lt::download_priority_t(std::uint8_t(std::clamp(int(v), 0, 7))));
    return withTorrent(idOf(env, id), false, [&](Torrent& t) {
        t.h.prioritize_files(prio);
        return true;
    });
}

JNI(jbyteArray, GetTorrentFilesPriority)(JNIEnv* env, jobject, jstring id) {
    return withTorrent(idOf(env, id), jbyteArray(nullptr), [&](Torrent& t) {
        std::vector<jbyte> b;
        for (auto p : t.h.get_file_priorities()) b.push_back(jbyte(static_cast<std::uint8_t>(p)));
        jbyteArray a = env->NewByteArray(jsize(b.size()));
        env->SetByteArrayRegion(a, 0, jsize(b.size()), b.data());
        return a;
    });
}

JNI(void, SetQueuePosition)(JNIEnv* env, jobject, jstring id, jint pos) {
    if (pos < 0) return;
    withTorrent(idOf(env, id), 0, [&](Torrent& t) {
        t.h.queue_position_set(lt::queue_position_t(pos));
        return 0;
    });
}

JNI(jint, GetQueuePosition)(JNIEnv* env, jobject, jstring id) {
    return withTorrent(idOf(env, id), -1, [](Torrent& t) { return static_cast<int>(t.h.queue_position()); });
}

JNI(void, SetSequentialDownload)(JNIEnv* env, jobject, jstring id, jboolean on) {
    withTorrent(idOf(env, id), 0, [&](Torrent& t) {
        if (on) t.h.set_flags(lt::torrent_flags::sequential_download);
        else t.h.unset_flags(lt::torrent_flags::sequential_download);
        return 0;
    });
}

JNI(jboolean, IsSequentialDownload)(JNIEnv* env, jobject, jstring id) {
    return withTorrent(idOf(env, id), false,
                       [](Torrent& t) { return bool(t.h.flags() & lt::torrent_flags::sequential_download); });
}

JNI(void, SaveResumeData)(JNIEnv* env, jobject, jstring id) { saveResume({idOf(env, id)}); }

JNI(void, FlushCache)(JNIEnv* env, jobject, jstring id) {
    withTorrent(idOf(env, id), 0, [](Torrent& t) {
        t.h.flush_cache();
        return 0;
    });
}

// ---- status ----

JNI(void, UpdateTorrentStatus)(JNIEnv* env, jobject, jstring id) {
    withTorrent(idOf(env, id), 0, [](Torrent& t) {
        t.st = t.h.status(lt::torrent_handle::query_accurate_download_counters);
        t.hasStatus = true;
        return 0;
    });
}

JNI(jint, GetTorrentState)(JNIEnv* env, jobject, jstring id) {
    return withTorrent(idOf(env, id), -1, [](Torrent& t) { return stateCode(t); });
}

JNI(jint, GetTorrentMagnetState)(JNIEnv* env, jobject, jbyteArray hash) {
    return withTorrent(idOf(env, hash), -1, [](Torrent& t) {
        lt::torrent_status s = t.h.status(lt::status_flags_t{});
        if (!s.has_metadata) return int(lt::torrent_status::downloading_metadata);
        return s.state == lt::torrent_status::downloading_metadata ? int(lt::torrent_status::downloading) : int(s.state);
    });
}

// libtorrent keeps the last rates of a paused torrent: report 0 instead.
JNI(jint, GetDownSpeed)(JNIEnv* env, jobject, jstring id) {
    return fromStatus<jint>(env, id, [](lt::torrent_status const& s) {
        return s.flags & lt::torrent_flags::paused ? 0 : s.download_payload_rate;
    });
}

JNI(jint, GetUpSpeed)(JNIEnv* env, jobject, jstring id) {
    return fromStatus<jint>(env, id, [](lt::torrent_status const& s) {
        return s.flags & lt::torrent_flags::paused ? 0 : s.upload_payload_rate;
    });
}

JNI(jint, GetConnectedPeersCount)(JNIEnv* env, jobject, jstring id) {
    return fromStatus<jint>(env, id, [](lt::torrent_status const& s) { return s.num_peers; });
}

JNI(jint, GetPeersCount)(JNIEnv* env, jobject, jstring id) {
    return fromStatus<jint>(env, id, [](lt::torrent_status const& s) { return s.list_peers; });
}

JNI(jint, GetConnectedSeedsCount)(JNIEnv* env, jobject, jstring id) {
    return fromStatus<jint>(env, id, [](lt::torrent_status const& s) { return s.num_seeds; });
}

JNI(jint, GetSeedsCount)(JNIEnv* env, jobject, jstring id) {
    return fromStatus<jint>(env, id, [](lt::torrent_status const& s) { return s.list_seeds; });
}

JNI(jlong, GetTorrentSize)(JNIEnv* env, jobject, jstring id) {
    return fromStatus<jlong>(env, id, [](lt::torrent_status const& s) { return s.total_wanted; });
}

JNI(jlong, GetTorrentProgressSize)(JNIEnv* env, jobject, jstring id) {
    return fromStatus<jlong>(env, id, [](lt::torrent_status const& s) { return s.total_wanted_done; });
}

JNI(jlong, GetTorrentBytesUploaded)(JNIEnv* env, jobject, jstring id) {
    return fromStatus<jlong>(env, id, [](lt::torrent_status const& s) { return s.all_time_upload; });
}

JNI(jlong, GetTorrentBytesDownloaded)(JNIEnv* env, jobject, jstring id) {
    return fromStatus<jlong>(env, id, [](lt::torrent_status const& s) { return s.all_time_download; });
}

JNI(jint, GetAllTorrentsProgress)(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> l(mu);
    std::int64_t done = 0, wanted = 0;
    for (auto const& entry : torrents)
        if (entry.second.hasStatus) {
            done += entry.second.st.total_wanted_done;
            wanted += entry.second.st.total_wanted;
        }
    return wanted > 0 ? jint(done * 100 / wanted) : 0;
}

JNI(jlongArray, GetFilesDownloadInfo)(JNIEnv* env, jobject, jstring id) {
    return withTorrent(idOf(env, id), jlongArray(nullptr), [&](Torrent& t) {
        std::vector<std::int64_t> progress;
        if (hasMetadata(t.h)) t.h.file_progress(progress);
        std::vector<jlong> v(progress.begin(), progress.end());
        jlongArray a = env->NewLongArray(jsize(v.size()));
        env->SetLongArrayRegion(a, 0, jsize(v.size()), v.data());
        return a;
    });
}

JNI(jbooleanArray, GetBytePieces)(JNIEnv* env, jobject, jstring id) {
    return withTorrent(idOf(env, id), jbooleanArray(nullptr), [&](Torrent& t) {
        std::vector<bool> have = havePieces(t.h);
        return boolArray(env, have, 0, have.size());
    });
}

JNI(jbooleanArray, GetPiecesForFile)(JNIEnv* env, jobject, jstring id, jint index) {
    return withTorrent(idOf(env, id), jbooleanArray(nullptr), [&](Torrent& t) {
        auto ti = t.h.torrent_file();
        if (!ti || index < 0 || index >= ti->num_files()) return jbooleanArray(nullptr);
        lt::file_storage const& files = ti->files();
        std::int64_t off = files.file_offset(lt::file_index_t(index)), size = files.file_size(lt::file_index_t(index));
        if (size == 0) return boolArray(env, {}, 0, 0);
        std::int64_t first = off / ti->piece_length(), last = (off + size - 1) / ti->piece_length();
        return boolArray(env, havePieces(t.h), size_t(first), size_t(last - first + 1));
    });
}

JNI(jobjectArray, GetTrackers)(JNIEnv* env, jobject, jstring id) {
    return withTorrent(idOf(env, id), jobjectArray(nullptr), [&](Torrent& t) {
        std::vector<lt::announce_entry> list = t.h.trackers();
        jmethodID ctor = env->GetMethodID(gTracker, "<init>", "(Ljava/lang/String;I)V");
        jobjectArray a = env->NewObjectArray(jsize(list.size()), gObject, nullptr);
        for (size_t i = 0; i < list.size(); i++) {
            jstring url = jstr(env, list[i].url);
            jobject o = env->NewObject(gTracker, ctor, url, jint(list[i].tier));
            env->SetObjectArrayElement(a, jsize(i), o);
            env->DeleteLocalRef(o);
            env->DeleteLocalRef(url);
        }
        return a;
    });
}

JNI(jobjectArray, GetPeers)(JNIEnv* env, jobject, jstring id) {
    return withTorrent(idOf(env, id), jobjectArray(nullptr), [&](Torrent& t) {
        std::vector<lt::peer_info> list;
        t.h.get_peer_info(list);
        jmethodID ctor = env->GetMethodID(gPeer, "<init>", "(Ljava/lang/String;Ljava/lang/String;IIII)V");
        jobjectArray a = env->NewObjectArray(jsize(list.size()), gObject, nullptr);
        for (size_t i = 0; i < list.size(); i++) {
            lt::peer_info const& p = list[i];
            jstring ip = jstr(env, p.ip.address().to_string()), client = jstr(env, p.client);
            jobject o = env->NewObject(gPeer, ctor, ip, client, jint(static_cast<std::uint8_t>(p.source)),
                                       jint(static_cast<std::uint32_t>(p.flags)), jint(p.down_speed), jint(p.up_speed));
            env->SetObjectArrayElement(a, jsize(i), o);
            env->DeleteLocalRef(o);
            env->DeleteLocalRef(ip);
            env->DeleteLocalRef(client);
        }
        return a;
    });
}

// ---- metadata ----

JNI(jstring, GetTorrentName)(JNIEnv* env, jobject, jstring torrentPath) {
    lt::error_code ec;
    lt::torrent_info ti(str(env, torrentPath), ec);
    return ec ? nullptr : jstr(env, ti.name());
}

JNI(jobject, GetTorrentInfo)(JNIEnv* env, jobject, jstring torrentPath) {
    jobject o = env->NewObject(gTorrentInfo, env->GetMethodID(gTorrentInfo, "<init>", "()V"));
    if (!o) return nullptr;
    auto field = [&](const char* name, const char* sig) { return env->GetFieldID(gTorrentInfo, name, sig); };
    std::string error;
    try {
        lt::torrent_info ti(str(env, torrentPath));
        lt::file_storage const& files = ti.files();
        int n = files.num_files();
        jlongArray sizes = env->NewLongArray(n);
        jobjectArray paths = env->NewObjectArray(n, gString, nullptr);
        std::string root = ti.name() + "/";
        for (int i = 0; i < n; i++) {
            jlong size = files.file_size(lt::file_index_t(i));
            env->SetLongArrayRegion(sizes, i, 1, &size);
            std::string path = files.file_path(lt::file_index_t(i));
            if (path.compare(0, root.size(), root) == 0) path.erase(0, root.size());
            jstring s = jstr(env, path);
            env->SetObjectArrayElement(paths, i, s);
            env->DeleteLocalRef(s);
        }
        lt::sha1_hash hash = sha1Of(ti);
        jbyteArray f = env->NewByteArray(20);
        env->SetByteArrayRegion(f, 0, 20, reinterpret_cast<const jbyte*>(hash.data()));
        env->SetObjectField(o, field("name", "Ljava/lang/String;"), jstr(env, ti.name()));
        env->SetLongField(o, field("creationDate", "J"), jlong(ti.creation_date()));
        env->SetObjectField(o, field("comment", "Ljava/lang/String;"), jstr(env, ti.comment()));
        env->SetLongField(o, field("totalSize", "J"), jlong(ti.total_size()));
        env->SetObjectField(o, field("infoHash", "[B"), f);
        env->SetIntField(o, field("fileCount", "I"), n);
        env->SetObjectField(o, field("fileSizes", "[J"), sizes);
        env->SetObjectField(o, field("filePaths", "[Ljava/lang/String;"), paths);
    } catch (std::exception const& e) {
        error = e.what();
        if (error.empty()) error = "invalid torrent file";
    }
    env->SetObjectField(o, field("error", "Ljava/lang/String;"), jstr(env, error));
    return o;
}

JNI(jstring, GetTorrentNameFromHandle)(JNIEnv* env, jobject, jbyteArray hash) {
    std::string id = idOf(env, hash);
    return withTorrent(id, jstring(nullptr), [&](Torrent& t) {
        return hasMetadata(t.h) ? jstr(env, join(t.stateDir, id + ".torrent")) : nullptr;
    });
}

JNI(jstring, GetTorrentMagnetName)(JNIEnv* env, jobject, jbyteArray hash) {
    return withTorrent(idOf(env, hash), jstring(nullptr), [&](Torrent& t) {
        std::string name = t.h.status(lt::torrent_handle::query_name).name;
        return name.empty() ? nullptr : jstr(env, name);
    });
}

JNI(void, SaveTorrentFile)(JNIEnv* env, jobject, jbyteArray hash) {
    std::string id = idOf(env, hash);
    withTorrent(id, 0, [&](Torrent& t) {
        auto ti = t.h.torrent_file();
        if (!ti) return 0;
        lt::add_torrent_params atp;
        atp.ti = std::make_shared<lt::torrent_info>(*ti);
        for (auto const& ae : t.h.trackers()) {
            atp.trackers.push_back(ae.url);
            atp.tracker_tiers.push_back(ae.tier);
        }
        writeFile(join(t.stateDir, id + ".torrent"), lt::write_torrent_file_buf(atp, {}));
        return 0;
    });
}

JNI(jstring, GetTorrentMagnet)(JNIEnv* env, jobject, jstring id) {
    return withTorrent(idOf(env, id), jstring(nullptr), [&](Torrent& t) { return jstr(env, lt::make_magnet_uri(t.h)); });
}

JNI(void, CreateTorrent)(JNIEnv* env, jobject, jstring jSource, jstring parent, jstring name, jobjectArray webSeeds,
                         jobjectArray trackers, jstring comment, jint pieceSize) {
    std::string source = str(env, jSource), text = str(env, comment);
    while (source.size() > 1 && source.back() == '/') source.pop_back();
    std::string out = join(str(env, parent), str(env, name) + ".torrent");
    std::vector<std::string> seeds = strings(env, webSeeds), urls = strings(env, trackers);
    try {
        lt::file_storage files;
        lt::add_files(files, source);
        if (files.num_files() == 0) return;
        bool pow2 = pieceSize >= 16384 && (pieceSize & (pieceSize - 1)) == 0;
        lt::create_torrent ct(files, pow2 ? pieceSize : 0, lt::create_torrent::v1_only);
        for (size_t i = 0; i < urls.size(); i++) ct.add_tracker(urls[i], int(i));
        for (auto const& url : seeds) ct.add_url_seed(url);
        if (!text.empty()) ct.set_comment(text.c_str());
        ct.set_creator("Tapeer");
        lt::set_piece_hashes(ct, dirOf(source));
        std::vector<char> buf;
        lt::bencode(std::back_inserter(buf), ct.generate());
        writeFile(out, buf);
    } catch (std::exception const&) {
    }
}
