package com.yy.sword.plugin.iocanary.util;

import android.util.Pair;

import com.yy.sword.plugin.PluginHelper;
import com.yy.sword.plugin.SharePluginInfo;
import com.yy.sword.plugin.iocanary.IOCanaryPlugin;
import com.yy.sword.plugin.iocanary.detect.IODetector;

import java.util.Arrays;
import java.util.List;

public class IOCanaryUtil {

    /**
     * The classes a file operation passes through on its way to the detector.
     */
    private static final List<String> DETECTION_PATH = Arrays.asList(IODetector.class.getName(),
            IOCanaryPlugin.class.getName(), PluginHelper.class.getName());

    /**
     * First: the stack, one frame a line, from the first frame outside the detection path. Second:
     * a key made of the classes and methods of those frames, the same for the same call path.
     */
    public static Pair<String, String> getThrowableStack(Throwable throwable) {
        StackTraceElement[] frames = throwable.getStackTrace();
        int first = 0;
        while (first < frames.length && DETECTION_PATH.contains(frames[first].getClassName())) {
            first++;
        }
        StringBuilder stack = new StringBuilder();
        StringBuilder key = new StringBuilder();
        for (int i = first; i < frames.length; i++) {
            stack.append(frames[i]).append('\n');
            key.append(frames[i].getClassName()).append('.').append(frames[i].getMethodName()).append(';');
        }
        return new Pair<>(stack.toString(), key.toString());
    }

    public static String getOptName(int opFlag) {
        switch (opFlag) {
            case SharePluginInfo.FileOptFlag.FILE_COPY:
                return "copy";
            case SharePluginInfo.FileOptFlag.FILE_READ:
                return "read";
            case SharePluginInfo.FileOptFlag.FILE_WRITE:
                return "write";
            case SharePluginInfo.FileOptFlag.FILE_MD5:
                return "md5";
            case SharePluginInfo.FileOptFlag.FILE_UNZIP:
                return "unzip";
            default:
                return "unknown";
        }
    }
}
