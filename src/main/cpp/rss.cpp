// RSS for LibTorrent.AddRss/UpdateRss/DeleteRss (libtorrent 2.0 has none): feeds are fetched
// with libcurl and read as RSS with libxml2, then copied into the Java RssManager.
#include "common.h"

#include <curl/curl.h>
#include <libtorrent/hasher.hpp>
#include <libxml/parser.h>
#include <libxml/tree.h>

#include <future>
#include <map>
#include <mutex>
#include <thread>
#include <vector>

namespace {

struct Item {
    std::string title, link, description;
};

struct Feed {
    std::string error;  // empty on success
    std::string title;
    std::vector<Item> items;
};

std::mutex rssMu;  // guards urls and pending
std::map<int, std::string> urls;
std::map<int, std::shared_future<Feed>> pending;  // fetch started by AddRss, used by the next UpdateRss

size_t append(char* data, size_t size, size_t n, void* out) {
    static_cast<std::string*>(out)->append(data, size * n);
    return size * n;
}

xmlNode* child(xmlNode* n, const char* name) {
    for (xmlNode* c = n ? n->children : nullptr; c; c = c->next)
        if (c->type == XML_ELEMENT_NODE && xmlStrcmp(c->name, BAD_CAST name) == 0) return c;
    return nullptr;
}

// Element text with CDATA and entities resolved, trimmed.
std::string text(xmlNode* n) {
    if (!n) return "";
    xmlChar* c = xmlNodeGetContent(n);
    std::string s = c ? reinterpret_cast<const char*>(c) : "";
    xmlFree(c);
    size_t b = s.find_first_not_of(" \t\r\n"), e = s.find_last_not_of(" \t\r\n");
    return b == std::string::npos ? "" : s.substr(b, e - b + 1);
}

// RSS 2.0 (items inside <channel>) and RSS 1.0 (items beside it).
Feed parse(std::string const& data) {
    Feed f;
    xmlDoc* doc = xmlReadMemory(data.data(), int(data.size()), nullptr, nullptr,
                                XML_PARSE_NOERROR | XML_PARSE_NOWARNING | XML_PARSE_NONET);
    xmlNode* root = doc ? xmlDocGetRootElement(doc) : nullptr;
    xmlNode* channel = child(root, "channel");
    if (!channel) {
        f.error = doc ? "Not an RSS feed" : "Not an XML document";
        if (doc) xmlFreeDoc(doc);
        return f;
    }
    f.title = text(child(channel, "title"));
    for (xmlNode* parent : {channel, root})
        for (xmlNode* c = parent->children; c; c = c->next) {
            if (c->type != XML_ELEMENT_NODE || xmlStrcmp(c->name, BAD_CAST "item") != 0) continue;
            Item it{text(child(c, "title")), text(child(c, "link")), text(child(c, "description"))};
            xmlNode* enclosure = child(c, "enclosure");
            if (it.link.empty() && enclosure) {
                xmlChar* url = xmlGetProp(enclosure, BAD_CAST "url");
                if (url) it.link = reinterpret_cast<const char*>(url);
                xmlFree(url);
            }
            f.items.push_back(it);
        }
    xmlFreeDoc(doc);
    return f;
}

Feed fetch(std::string const& url) {
    std::string body;
    char err[CURL_ERROR_SIZE] = "";
    CURL* c = curl_easy_init();
    if (!c) return Feed{"Cannot start a download", "", {}};
    curl_easy_setopt(c, CURLOPT_URL, url.c_str());
    curl_easy_setopt(c, CURLOPT_WRITEFUNCTION, append);
    curl_easy_setopt(c, CURLOPT_WRITEDATA, &body);
    curl_easy_setopt(c, CURLOPT_ERRORBUFFER, err);
    curl_easy_setopt(c, CURLOPT_FOLLOWLOCATION, 1L);
    curl_easy_setopt(c, CURLOPT_MAXREDIRS, 5L);
    curl_easy_setopt(c, CURLOPT_TIMEOUT, 10L);
    curl_easy_setopt(c, CURLOPT_NOSIGNAL, 1L);
    curl_easy_setopt(c, CURLOPT_FAILONERROR, 1L);
    curl_easy_setopt(c, CURLOPT_ACCEPT_ENCODING, "");
    curl_easy_setopt(c, CURLOPT_USERAGENT, "Tapeer");
    CURLcode rc = curl_easy_perform(c);
    curl_easy_cleanup(c);
    if (rc != CURLE_OK) return Feed{*err ? err : curl_easy_strerror(rc), "", {}};
    return parse(body);
}

// Fetches on a detached thread so that dropping the future never waits for the network.
std::shared_future<Feed> fetchLater(std::string const& url) {
    std::promise<Feed> promise;
    std::shared_future<Feed> result = promise.get_future().share();
    std::thread([url](std::promise<Feed> p) { p.set_value(fetch(url)); }, std::move(promise)).detach();
    return result;
}

}  // namespace

void rssInit() {
    curl_global_init(CURL_GLOBAL_DEFAULT);
    xmlInitParser();
}

JNI(jboolean, AddRss)(JNIEnv* env, jobject, jstring url, jint key) {
    std::string u = str(env, url);
    std::lock_guard<std::mutex> l(rssMu);
    urls[key] = u;
    pending[key] = fetchLater(u);
    return true;
}

JNI(jboolean, DeleteRss)(JNIEnv*, jobject, jint key) {
    std::lock_guard<std::mutex> l(rssMu);
    pending.erase(key);
    return urls.erase(key) > 0;
}

// Fills rss from the fetch AddRss started, or from a new one: title and items, or the error.
JNI(jboolean, UpdateRss)(JNIEnv* env, jobject, jint key, jobject rss) {
    if (!rss) return false;
    std::string url;
    std::shared_future<Feed> started;
    {
        std::lock_guard<std::mutex> l(rssMu);
        auto u = urls.find(key);
        if (u != urls.end()) url = u->second;
        auto p = pending.find(key);
        if (p != pending.end()) {
            started = p->second;
            pending.erase(p);
        }
    }
    if (url.empty() && !started.valid()) {
        auto getUrl = env->CallObjectMethod(rss, env->GetMethodID(gRssManager, "getUrl", "()Ljava/lang/String;"));
        url = str(env, static_cast<jstring>(getUrl));
    }
    Feed f = started.valid() ? started.get() : fetch(url);

    jmethodID ctor = env->GetMethodID(gRssItem, "<init>", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[B)V");
    jobjectArray items = env->NewObjectArray(jsize(f.items.size()), gRssItem, nullptr);
    for (size_t i = 0; i < f.items.size(); i++) {
        Item const& it = f.items[i];
        lt::sha1_hash h = lt::hasher(it.link.data(), int(it.link.size())).final();
        jbyteArray hash = env->NewByteArray(20);
        env->SetByteArrayRegion(hash, 0, 20, reinterpret_cast<const jbyte*>(h.data()));
        jstring title = jstr(env, it.title), link = jstr(env, it.link), description = jstr(env, it.description);
        jobject o = env->NewObject(gRssItem, ctor, title, link, description, hash);
        env->SetObjectArrayElement(items, jsize(i), o);
        for (jobject ref : {jobject(o), jobject(hash), jobject(title), jobject(link), jobject(description)})
            env->DeleteLocalRef(ref);
    }
    env->SetObjectField(rss, env->GetFieldID(gRssManager, "items", "[Lcom/selrerix/tapeer/bitTorrent/RssItem;"), items);
    if (!f.error.empty()) {
        env->CallVoidMethod(rss, env->GetMethodID(gRssManager, "setError", "(Ljava/lang/String;)V"), jstr(env, f.error));
        return false;
    }
    env->SetObjectField(rss, env->GetFieldID(gRssManager, "title", "Ljava/lang/String;"), jstr(env, f.title));
    env->CallVoidMethod(rss, env->GetMethodID(gRssManager, "setFailed", "(Z)V"), JNI_FALSE);
    return true;
}
