package com.yy.sword.plugin;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.yy.base.utils.DontProguardClass;
import com.yy.sword.core.Sword;
import com.yy.sword.plugin.iocanary.IOCanaryPlugin;

import java.util.List;

import leakcanary.AppWatcher;

@DontProguardClass
public class PluginHelper {

    private static final String SWORD_CANARY_THREAD_NAME = "SwordCanary-HandlerThread";

    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    public static Handler backgroundHandler;

    public static HandlerThread handlerThread = new HandlerThread(SWORD_CANARY_THREAD_NAME);

    static {
        // The thread must be running before getLooper is called, otherwise getLooper returns null
        // and backgroundHandler cannot be built.
        handlerThread.start();
        backgroundHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * 观察给定的对象
     *
     * @param watchedObject 观察对象
     * @param description   对象描述
     */
    public static void watch(Object watchedObject, String description) {
        // Hands the object to LeakCanary's object watcher under the given description.
        AppWatcher.INSTANCE.getObjectWatcher().watch(watchedObject, description);
    }

    /**
     * Throws unless the caller is on the main looper's thread.
     */
    private static void checkMainThread() {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new UnsupportedOperationException(
                    "Should be called from the main thread, not " + Thread.currentThread());
        }
    }


    /**
     * 判断 matchName 是否在需要被处理的列表中，
     * whiteList 不为空时，表示只处理白名单中的类名
     * whiteList 为空且 blackList 不为空时，不处理 blackList 中的类名
     *
     * @param whiteList 白名单列表
     * @param blackList 黑名单列表
     * @param matchName 要匹配的类名
     * @return 返回是否需要处理
     */
    public static boolean isNeedTrace(List<String> whiteList, List<String> blackList, String matchName) {
        // A non-empty whitelist decides alone and the blacklist is ignored. Matching is by prefix:
        // with whitelist ["com.yy"], "com.yy.a.B" is traced and "org.x.C" is not. matchName must
        // not be null.
        if (whiteList != null && whiteList.size() > 0) {
            boolean inWhiteList = false;
            for (String white : whiteList) {
                if (matchName.startsWith(white)) {
                    inWhiteList = true;
                }
            }
            return inWhiteList;
        }

        // Reached only when the whitelist is null or empty. Null or empty for both lists means
        // everything is traced.
        if (blackList != null && blackList.size() > 0) {
            boolean inBlackList = false;
            for (String black : blackList) {
                if (matchName.startsWith(black)) {
                    inBlackList = true;
                }
            }
            return !inBlackList;
        }
        return true;
    }

    /**
     * Substring match, not prefix. Returns false for a null or empty list and stops at the first
     * hit.
     */
    public static boolean isInkeyWordList(List<String> keyWordList, String matchName) {
        boolean inkeyWordList = false;
        if (keyWordList == null || keyWordList.size() <= 0) {
            return false;
        }

        for (String keyWord : keyWordList) {
            if (matchName.contains(keyWord)) {
                inkeyWordList = true;
                break;
            }
        }
        return inkeyWordList;
    }

    /**
     * 将文件操作转发给 IO 插件
     *
     * @param opFlag 操作类型
     * @param path   文件路径
     * @param size   大小
     * @param cost   耗时
     */
    public static void onFileOperate(int opFlag, String path, long size, long cost) {
        // If no plugin is registered under the "io" tag, the operation is dropped without error.
        IOCanaryPlugin ioCanaryPlugin = (IOCanaryPlugin) Sword.with().getPluginByTag(SharePluginInfo.TAG_PLUGIN);
        if (ioCanaryPlugin != null) {
            ioCanaryPlugin.onFileOperate(opFlag, path, size, cost);
        }
    }
}
