// Shared parts of the native library `torrent`: Java classes cached in JNI_OnLoad and
// conversion between Java strings and UTF-8.
#pragma once
#include <jni.h>
#include <string>

#define JNI(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_selrerix_tapeer_bitTorrent_LibTorrent_##name

extern jclass gString, gObject, gTracker, gPeer, gTorrentInfo, gRssItem, gRssManager;

std::string str(JNIEnv* env, jstring s);          // "" for null
jstring jstr(JNIEnv* env, std::string const& s);  // invalid UTF-8 becomes U+FFFD
void rssInit();
